/*
 * WebViewClient for one tab. It updates the activity's shared toolbar only when its tab is the
 * visible one, and records main-frame load failures in tab.loadFailed. It hands links with non-web
 * schemes to other apps instead of loading them. tab.loadFailed is cleared when a page starts and
 * set when its main frame fails.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.pritelix.ulb.MainActivity;

public final class TabWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public final Tab tab;

    public TabWebViewClient(MainActivity activity, Tab tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView v, String url, boolean reload) {
        // Background tabs also get these callbacks; only the visible tab may change the shared
        // toolbar.
        if (tab == activity.currentTab) {
            activity.updateToolbar();
        }
    }

    @Override
    public final void onPageFinished(WebView v, String url) {
        if (tab == activity.currentTab) {
            activity.updateToolbar();
        }
    }

    @Override
    public final void onPageStarted(WebView v, String url, Bitmap icon) {
        // Cleared at each start so an earlier failure does not carry over to the new page.
        tab.loadFailed = false;
        // Without document-start scripts, hide the WebRTC APIs once the page starts loading.
        if (!FeatureFlags.isSupported("DOCUMENT_START_SCRIPT")) {
            // Each WebRTC constructor is redefined as a non-writable, non-configurable undefined
            // property; the try/catch for each name lets the rest go on if one cannot be
            // redefined.
            v.evaluateJavascript(
                "(function(){try{['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel',"
                    + "'RTCIceCandidate','RTCSessionDescription'].forEach(function(k){try{Object.defineProperty(window,k,"
                    + "{value:undefined,writable:false,configurable:false});}catch(e){}});}catch(e){}})();",
                null
            );
        }
        if (tab == activity.currentTab) {
            activity.updateToolbar();
        }
    }

    @Override
    public final void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
        // Subresource errors are ignored; only a failed top-level page sets the flag.
        if (request.isForMainFrame()) {
            tab.loadFailed = true;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        // Returning false lets the WebView load these schemes itself.
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("about") || scheme.equals("data")) {
            return false;
        }
        try {
            Intent intent = scheme.equals("intent")
                ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                : new Intent(Intent.ACTION_VIEW, uri);
            // Adding BROWSABLE and clearing the component and selector make the intent resolve
            // only by normal browsable matching, never to an explicitly named target.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            // Any failure, such as no app to handle it or an unparsable intent URI, becomes a
            // toast. True is still returned, so the WebView never tries to load the link itself.
            activity.showToast("没有可以打开此链接的应用");
        }
        return true;
    }
}
