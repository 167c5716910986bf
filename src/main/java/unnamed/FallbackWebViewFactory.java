package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * The factory for a WebView without support-library glue: it reports no features, so no caller
 * reaches the other methods.
 */
public final class FallbackWebViewFactory implements WebViewFactoryBoundary {
    @Override
    public final ProxyControllerBoundaryInterface getProxyController() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String[] getSupportedFeatures() {
        return new String[0];
    }
}
