package com.sothree.umano.fragments;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.SyncServiceClips;
import com.sothree.umano.data.authenticator.GenericAccountsService;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/** The host's part in the browse tests: the system's sync manager, and the app's other clients of the backend. */
final class BrowseHost {
    static final String CLIPS = "com.sothree.umano.data.clips";

    private BrowseHost() {
    }

    /** The extras of the clips sync the app last requested for this account and that is still pending, or null. */
    static Bundle pendingClipsSync(String accountName) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(GenericAccountsService.getAccount(accountName), CLIPS);
        return status == null || status.syncRequests == 0 ? null : new Bundle(status.syncExtras);
    }

    /**
     * Runs the pending clips sync as the system's sync manager does: it binds the app's sync service and,
     * as the system, starts a sync through the adapter's binder, which runs onPerformSync on its own thread.
     */
    static void runClipsSync(String accountName) throws Exception {
        Account account = GenericAccountsService.getAccount(accountName);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, CLIPS);
        if (status == null || status.syncRequests == 0) {
            throw new AssertionError("no clips sync was requested");
        }
        Bundle extras = new Bundle(status.syncExtras);
        status.syncRequests = 0;
        SyncServiceClips service = Robolectric.buildService(SyncServiceClips.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        int uid = Binder.getCallingUid();
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(null, CLIPS, account, extras);
        } finally {
            ShadowBinder.setCallingUid(uid);
        }
    }

    /** A call to the backend as the app makes it, for the signed-in user (e.g. another device of theirs). */
    static ApiResponse call(ApiEndpoint endpoint, String pathArg, String... namesAndValues) {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return ApiClient.getInstance(RuntimeEnvironment.getApplication()).execute(new ApiRequest(endpoint, pathArg, params));
    }

    /** Actions (listens, likes...) of the signed-in user, as the app's action queue sends them. */
    static ApiResponse actions(String json) {
        ApiRequest request = new ApiRequest(ApiEndpoint.USER_ACTIONS, null, null);
        request.setBody(json);
        return ApiClient.getInstance(RuntimeEnvironment.getApplication()).execute(request);
    }

    /** The page of this type that the home screen's tabs show. */
    static <T extends Fragment> T tab(FragmentActivity home, Class<T> type) {
        return child(home.getSupportFragmentManager().findFragmentById(R.id.main_container), type);
    }

    /** The page of this type that a pager fragment shows. */
    static <T extends Fragment> T child(Fragment pager, Class<T> type) {
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page shows a " + type.getSimpleName());
    }

    /** The view that takes a tap on the item showing this text: the item's selector, or the item itself. */
    static View item(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        for (; view != root; view = (View) view.getParent()) {
            if (view.findViewById(R.id.selector) != null) {
                return view.findViewById(R.id.selector);
            }
            if (view.hasOnClickListeners()) {
                return view;
            }
        }
        throw new AssertionError(text + " can't be tapped");
    }

    /** The shown text view with this text, or null. */
    static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown under the root, in the order of its views. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** The views of this type under the root, shown or not. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static UmanoApplication app() {
        return (UmanoApplication) RuntimeEnvironment.getApplication();
    }
}
