/*
 * Host stand-in: under Robolectric WebView.getWebViewClassLoader() returns null. This shadow keeps
 * Robolectric's WebView shadow and returns the class loader that holds the glue stand-in
 * (org.chromium.support_lib_glue.SupportLibReflectionUtil), as the WebView APK's loader would. As
 * Robolectric's WebView loads nothing, every load counts as complete: the progress reads 100.
 * FileChooserParamsShadow does the WebView's part of FileChooserParams.parseResult.
 */
package host;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class GlueShadowWebView extends ShadowWebView {

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return GlueShadowWebView.class.getClassLoader();
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }

    /** The picked files of a chooser's result: none when cancelled or empty. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserParamsShadow {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
                return null;
            }
            return new Uri[]{data.getData()};
        }
    }
}
