/*
 * WebChromeClient for one tab. It handles file choosers, popup windows, window closing, permission
 * prompts, progress and titles. Progress changes the activity's shared progress bar and reload
 * button only for the current tab, while titles are stored on the tab whether or not it is shown.
 * Geolocation and other permission requests are always denied.
 */
package unnamed;

import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

import net.pritelix.ulb.MainActivity;
import net.pritelix.ulb.R;

public final class TabChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public final Tab tab;

    public TabChromeClient(MainActivity activity, Tab tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public final boolean onShowFileChooser(WebView v, ValueCallback callback, WebChromeClient.FileChooserParams params) {
        // Only one chooser may be pending; an older callback is answered with null so its page is
        // not left waiting.
        if (activity.fileCallback != null) {
            activity.fileCallback.onReceiveValue(null);
        }
        activity.fileCallback = callback;
        try {
            // Request code 7 marks this chooser's result; the callback stays in
            // activity.fileCallback until that result answers it.
            activity.startActivityForResult(params.createIntent(), 7);
            return true;
        } catch (Exception ignored) {
            // If the intent cannot be started, the callback is dropped, and returning false tells
            // the WebView no chooser was shown.
            activity.fileCallback = null;
            return false;
        }
    }

    @Override
    public final void onCloseWindow(WebView v) {
        // Iterates over a copy because closeTab may change activity.tabs during the loop.
        for (Tab candidate : new ArrayList<Tab>(activity.tabs)) {
            if (candidate.webView == v) {
                activity.closeTab(candidate);
            }
        }
    }

    @Override
    public final boolean onCreateWindow(WebView v, boolean dialog, boolean gesture, Message resultMsg) {
        // Popups that are not triggered by a user gesture are refused.
        if (!gesture) {
            return false;
        }
        Tab newTab = activity.newTab(null);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newTab.webView);
        // The new tab's WebView travels back in the transport object, and sending the message
        // completes the popup.
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The false retain argument denies without remembering, so the site may ask again.
        callback.invoke(origin, false, false);
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    @Override
    public final void onProgressChanged(WebView v, int newProgress) {
        if (tab != activity.currentTab) {
            return;
        }
        activity.progressBar.setProgress(newProgress);
        // At 100 the bar hides and the button switches from the stop icon to the reload icon.
        activity.progressBar.setVisibility(newProgress >= 100 ? View.INVISIBLE : View.VISIBLE);
        activity.reloadButton.setImageResource(newProgress >= 100 ? R.drawable.ic_reload : R.drawable.ic_stop);
    }

    @Override
    public final void onReceivedTitle(WebView v, String title) {
        tab.title = title;
    }
}
