/*
 * Host stand-in: under Robolectric WebView.getWebViewClassLoader() returns null. This shadow keeps
 * Robolectric's WebView shadow and returns the class loader that holds the glue stand-in
 * (org.chromium.support_lib_glue.SupportLibReflectionUtil), as the WebView APK's loader would. As
 * Robolectric's WebView loads nothing, every load counts as complete: the progress reads 100.
 */
package host;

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
}
