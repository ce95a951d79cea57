/*
 * Checks that a car host can browse and play the app's feed through its media browser service.
 * installCar registers a fake package under a fixed uid, signed with the certificate listed in the
 * app's allowed callers XML, so the service accepts it as caller. The nested Car class plays the
 * system's side of the binder: it calls the service stub by method name and captures the root and
 * child lists through a dynamic proxy of the callbacks interface. The test lists the roots, loads
 * the recommended feed's clips, then plays the second through the media session and checks it
 * becomes the current clip.
 */
package com.sothree.umano.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.media.browse.MediaBrowser;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.service.media.MediaBrowserService;
import android.util.Base64;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.PlaylistType;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.xmlpull.v1.XmlPullParser;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaBrowserTest {
    /**
     * Package name searched for in the allowed callers XML and installed as the car.
     */
    private static final String CAR = "com.google.android.projection.gearhead";
    /**
     * Uid the car package is registered under and that the binder reports as caller during
     * connect, so the service can map the call to the car's package and signature.
     */
    private static final int CAR_UID = 10123;

    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void endServices() {
        Player.endServices();
    }

    @Test
    public void carBrowsesTheFeedAndPlaysAClipOfIt() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        UmanoApplication app = (UmanoApplication) home.getApplication();
        DataManager data = DataManager.getInstance(app);
        Clip second = data.getClipAt(PlaylistType.RECOMMENDED.toString(), 1);
        installCar(app);

        // the car connects to the app's media browser
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE);
        // The service is created but not started; onBind with the browser interface intent returns
        // the binder the car then calls directly.
        UmanoMediaBrowserService browser = Robolectric.buildService(UmanoMediaBrowserService.class, bind).create().get();
        Car car = new Car(browser.onBind(bind));
        assertEquals("__ROOT__", car.connect());

        // its lists, then the clips of the first one, the recommended feed
        List<MediaBrowser.MediaItem> top = car.children("__ROOT__");
        // assertEquals on lists compares order too, so the roots must come in exactly this order.
        assertEquals(Arrays.asList("Recommended", "My Playlist", "My channels", "Popular", "Recent"), titles(top));
        List<MediaBrowser.MediaItem> clips = car.children(top.get(0).getMediaId());
        Playlist feed = data.getPlaylist(PlaylistType.RECOMMENDED.toString());
        assertEquals(feed.size(), clips.size());
        assertEquals(second.getTitle(), clips.get(1).getDescription().getTitle().toString());

        // the car plays the second clip: the app plays it as it plays a clip of its own feed
        Player.systemPresses(browser.mediaSession, "onPlayFromMediaId", clips.get(1).getMediaId(), new Bundle());
        // A fresh Player has no service yet; the wait inside afterJingle delivers the start intent
        // this press caused and so creates the streaming service.
        new Player().afterJingle(second);
        assertEquals(second, data.getCurrentClip());
    }

    private static List<String> titles(List<MediaBrowser.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowser.MediaItem item : items) {
            titles.add(item.getDescription().getTitle().toString());
        }
        return titles;
    }

    /** The car host is installed with the certificate the app lists for it, under its own uid. */
    private static void installCar(UmanoApplication app) throws Exception {
        // The XML is walked until the first start tag for the car package marked release="true";
        // its text, trimmed, is the Base64 certificate, and the loop stops once it is found.
        XmlResourceParser callers = app.getResources().getXml(R.xml.allowed_media_browser_callers);
        String certificate = null;
        for (int event = callers.next(); certificate == null && event != XmlPullParser.END_DOCUMENT; event = callers.next()) {
            if (event == XmlPullParser.START_TAG && CAR.equals(callers.getAttributeValue(null, "package"))
                    && "true".equals(callers.getAttributeValue(null, "release"))) {
                certificate = callers.nextText().trim();
            }
        }
        PackageInfo info = new PackageInfo();
        info.packageName = CAR;
        // The signature is built from the decoded certificate bytes, so the installed package
        // carries the same signature the allowed callers list names.
        info.signatures = new Signature[] {new Signature(Base64.decode(certificate, Base64.DEFAULT))};
        PackageManager packages = app.getPackageManager();
        shadowOf(packages).installPackage(info);
        // Mapping the uid to the package lets the service resolve which package a call from
        // CAR_UID comes from.
        shadowOf(packages).setPackagesForUid(CAR_UID, CAR);
    }

    /** The car's side of the media browser connection, as the system passes it to the service. */
    private static final class Car {
        private final IBinder service;
        /**
         * Proxy of the callbacks interface that the service calls back with the root and the child
         * lists.
         */
        private final Object callbacks;
        /**
         * One token passed with every subscription, so all of this car's subscriptions share it.
         */
        private final Binder token = new Binder();
        /**
         * Set only from the callback proxy; null until the matching callback arrives, which is
         * what connect and children wait for.
         */
        private String root;
        private List<MediaBrowser.MediaItem> children;

        Car(IBinder service) throws Exception {
            this.service = service;
            // The callbacks interface is loaded by name and implemented through a Proxy, with each
            // callback handled by method name.
            Class<?> type = Class.forName("android.service.media.IMediaBrowserServiceCallbacks");
            Binder self = new Binder();
            callbacks = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "asBinder":
                        // asBinder returns the same Binder every time, so the service sees one
                        // callbacks object across calls.
                        return self;
                    case "onConnect":
                        root = (String) args[0];
                        break;
                    case "onLoadChildren":
                        // The second argument is unwrapped by calling its getList method
                        // reflectively to get the media items.
                        children = (List<MediaBrowser.MediaItem>) args[1].getClass().getMethod("getList").invoke(args[1]);
                        break;
                    default:
                        break;
                }
                // Every method returns null; results are kept in the fields instead.
                return null;
            });
        }

        String connect() throws Exception {
            // The calling uid is the car's only during the connect call, so the service's caller
            // check sees the car; finally restores the test's own uid even if the call throws.
            ShadowBinder.setCallingUid(CAR_UID);
            try {
                call("connect", CAR, null, callbacks);
            } finally {
                ShadowBinder.setCallingUid(Process.myUid());
            }
            // The root is awaited rather than read at once, since it arrives through the callback.
            Host.waitFor(() -> root != null);
            return root;
        }

        List<MediaBrowser.MediaItem> children(String parent) throws Exception {
            // Clearing the previous list makes the wait below end only on the answer to this
            // subscription.
            children = null;
            // Four arguments: the parent id, the token, no options bundle and the callbacks; call
            // picks the method by this count.
            call("addSubscription", parent, token, null, callbacks);
            Host.waitFor(() -> children != null);
            return children;
        }

        private void call(String name, Object... args) throws Exception {
            for (Method method : service.getClass().getMethods()) {
                // Methods are matched by name and argument count only, so the first one with that
                // count is invoked.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    method.invoke(service, args);
                    return;
                }
            }
            throw new AssertionError("no " + name);
        }
    }
}
