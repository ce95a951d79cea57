/*
 * Lists the cast routes known to the shared CastPlaybackManager and lets the user pick one. The
 * dialog registers itself as a connection listener when built and unregisters in onStop. Each
 * activity change reloads the package-visible routes list, which CastRouteAdapter renders and
 * CastItemClickListener indexes by position. When no routes remain, the dialog closes itself.
 */
package com.sothree.umano.dialog;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.b.af;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.audio.CastPlaybackManager;
import com.sothree.umano.audio.CastStateListener;
import com.sothree.umano.util.MixpanelTracker;

import java.util.ArrayList;
import java.util.List;

public class CastChooserDialog extends BaseDialog implements CastStateListener {

    private CastRouteAdapter adapter;

    List<af> routes;
    CastPlaybackManager mediaRouter;

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaRouter != null) {
            mediaRouter.removeConnectionListener(this);
        }
    }

    public CastChooserDialog(final Activity activity) {
        super(activity);
        setContentView(R.layout.dialog_cast_chooser);

        UmanoApplication application = (UmanoApplication) activity.getApplication();
        mediaRouter = CastPlaybackManager.getInstance(application);
        mediaRouter.addConnectionListener(this);

        TextView header = (TextView) findViewById(R.id.lbl_dialog_header);
        header.setTypeface(application.getTypeface("Regular"));
        Button dismissButton = (Button) findViewById(R.id.btn_dismiss);
        dismissButton.setTypeface(application.getTypeface("Light"));
        dismissButton.setOnClickListener(new CastChooserDismissClickListener(this));

        // Routes must be loaded before the adapter is created, because the adapter's getCount
        // reads routes.size() directly.
        routes = loadRoutes();
        final ListView mediaRouteList = ((ListView) findViewById(R.id.media_route_list));
        adapter = new CastRouteAdapter(this, activity);
        mediaRouteList.setAdapter(adapter);
        mediaRouteList.setOnItemClickListener(new CastItemClickListener(this));

        MixpanelTracker.getInstance(getContext()).track("cast.dialog.select.render");
    }

    @Override
    public void onActiveChanged(boolean active) {
        routes = loadRoutes();
        // The list is reassigned before notifying, because the adapter reads routes from this
        // dialog and keeps no copy of its own.
        adapter.notifyDataSetChanged();
        if (routes.isEmpty()) {
            // Dismissal is posted to the current thread's looper, so it runs after this callback
            // returns instead of inside it.
            new Handler().post(new CastChooserDismissRunnable(this));
        }
    }

    // non-default routes that match the cast route selector
    private List<af> loadRoutes() {
        List<af> mediaRoutes;
        // With no manager or no router, the result is an empty list rather than null, so callers
        // can size and index it without checks.
        if (mediaRouter == null || mediaRouter.getMediaRouter() == null) {
            mediaRoutes = new ArrayList<>();
        } else {
            mediaRoutes = new ArrayList<>(mediaRouter.getMediaRouter().a().size());
            for (af route : mediaRouter.getMediaRouter().a()) {
                // A route is kept only when g() is false, a selector exists, and a(selector)
                // returns true.
                if (!route.g() && mediaRouter.getRouteSelector() != null && route.a(mediaRouter.getRouteSelector())) {
                    mediaRoutes.add(route);
                }
            }
        }
        return mediaRoutes;
    }
}
