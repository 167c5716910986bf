/*
 * Serves a WebView factory interface by forwarding each call to providerInstance cast to
 * WebViewProviderFactoryBoundaryInterface. Object results are wrapped by
 * WebViewProviderLoader.newProxy in a proxy of the matching boundary interface. The feature-name
 * array is returned unwrapped. providerInstance must be assigned before any call, or the casts
 * will fail.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * Forwards calls to the provider's {@code WebViewProviderFactoryBoundaryInterface},
 * wrapping returned objects in proxies of the matching boundary interfaces.
 */
public final class WebViewProviderAdapter implements WebViewFactoryBoundary {
    /**
     * The provider's factory object, kept untyped and cast on every call.
     */
    public Object providerInstance;

    /**
     * On WebViewProviderLoader.proxyController: the proxy-controller boundary, fetched once.
     */
    public Object boundary;

    @Override
    public final WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The WebView's provider object is wrapped as well, so callers see only the boundary
        // interface.
        return (WebViewProviderBoundaryInterface) WebViewProviderLoader.newProxy(
                WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) providerInstance).createWebView(webView));
    }

    @Override
    public final String[] getSupportedFeatures() {
        // The string array needs no proxy and is passed through as the provider returns it.
        return ((WebViewProviderFactoryBoundaryInterface) providerInstance).getSupportedFeatures();
    }

    @Override
    public final ProxyControllerBoundaryInterface getProxyController() {
        return (ProxyControllerBoundaryInterface) WebViewProviderLoader.newProxy(
                ProxyControllerBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) providerInstance).getProxyController());
    }

    @Override
    public final StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) WebViewProviderLoader.newProxy(
                StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) providerInstance).getStatics());
    }
}
