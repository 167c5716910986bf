/*
 * Registers JavaScript to run at document start in a WebView through the support-library boundary
 * interfaces. It requires DOCUMENT_START_SCRIPT, then gets a provider wrapper for the WebView from
 * the factory. When provider caching is supported, one wrapper per WebView is reused. The
 * provider's script handler comes back wrapped in a typed proxy inside a ScriptHandlerHolder.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Set;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;

/*
 * 为 WebView 注入文档开始时运行的脚本；按 WebView 缓存其提供者包装。
 */
public abstract class WebViewScriptSupport {

    /**
     * Weak keys let a WebView's cached wrapper be dropped once the WebView itself is no longer
     * referenced.
     */
    public static final WeakHashMap providerCache;

    static {
        Uri.parse("*");
        Uri.parse("");
        providerCache = new WeakHashMap();
    }

    static public ScriptHandlerHolder addDocumentStartScript(WebView webView, String javaScript, Set allowedOriginRules) {
        if (!FeatureFlags.DOCUMENT_START_SCRIPT.isSupported()) {
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
        }
        WebViewProviderWrapper wrapper;
        if (FeatureFlags.WEBVIEW_PROVIDER_CACHING.isSupported()) {
            WeakHashMap cache = providerCache;
            // With caching, later calls for the same WebView reuse the first wrapper; without it,
            // every call builds a new one.
            WebViewProviderWrapper cached = (WebViewProviderWrapper)cache.get(webView);
            if (cached == null) {
                cached = new WebViewProviderWrapper(WebViewFactoryHolder.factory.createWebView(webView));
                cache.put(webView, cached);
            }
            wrapper = cached;
        } else {
            wrapper = new WebViewProviderWrapper(WebViewFactoryHolder.factory.createWebView(webView));
        }
        // The origin rules are copied into a String array for the boundary call, and the raw
        // handler returned by the provider is turned into a ScriptHandlerBoundaryInterface proxy.
        return new ScriptHandlerHolder((ScriptHandlerBoundaryInterface)WebViewProviderLoader.newProxy(ScriptHandlerBoundaryInterface.class, wrapper.provider.addDocumentStartJavaScript(javaScript, (String[])allowedOriginRules.toArray(new String[0]))));
    }

}
