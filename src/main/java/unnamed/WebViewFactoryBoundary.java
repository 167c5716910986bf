/*
 * Abstracts the WebView support-library provider: it supplies proxy controller and statics
 * boundary objects, wraps an Android WebView in a provider boundary, and lists supported feature
 * names.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface WebViewFactoryBoundary {
   ProxyControllerBoundaryInterface getProxyController();

   StaticsBoundaryInterface getStatics();

   WebViewProviderBoundaryInterface createWebView(WebView webView);

   String[] getSupportedFeatures();
}
