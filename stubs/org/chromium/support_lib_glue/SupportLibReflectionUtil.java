/*
 * Stand-in for the WebView APK's support-library glue (part of the WebView, a renderer, so not
 * rebuilt). It answers through androidx.webkit's boundary interfaces: the factory reports the
 * features this app uses, the proxy controller keeps the rules of the last setProxyOverride until
 * clearProxyOverride, each WebView keeps its document-start scripts until their handler's remove(),
 * and the statics report a single-process WebView. Nothing is loaded or routed.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {

    /** The rules of the last setProxyOverride, as {scheme filter, proxy URL} pairs; null when cleared. */
    public static volatile String[][] proxyRules;

    private static final WeakHashMap<WebView, List<String>> SCRIPTS = new WeakHashMap<>();

    /** The document-start scripts registered on a WebView and not removed, in order. */
    public static synchronized List<String> scripts(WebView webView) {
        List<String> list = SCRIPTS.get(webView);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[]{Features.PROXY_OVERRIDE, Features.DOCUMENT_START_SCRIPT,
                            Features.MULTI_PROCESS_QUERY};
                case "getProxyController":
                    return (InvocationHandler) SupportLibReflectionUtil::proxyController;
                case "getStatics":
                    return (InvocationHandler) (p, m, a) -> {
                        if (m.getName().equals("isMultiProcessEnabled")) {
                            return false;
                        }
                        throw new UnsupportedOperationException(m.getName());
                    };
                case "createWebView":
                    return webViewProvider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static Object proxyController(Object proxy, java.lang.reflect.Method method, Object[] args) {
        switch (method.getName()) {
            case "setProxyOverride":
                proxyRules = (String[][]) args[0];
                ((Executor) args[3]).execute((Runnable) args[2]);
                return null;
            case "clearProxyOverride":
                proxyRules = null;
                ((Executor) args[1]).execute((Runnable) args[0]);
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private static InvocationHandler webViewProvider(WebView webView) {
        return (proxy, method, args) -> {
            if (!method.getName().equals("addDocumentStartJavaScript")) {
                throw new UnsupportedOperationException(method.getName());
            }
            String script = (String) args[0];
            synchronized (SupportLibReflectionUtil.class) {
                SCRIPTS.computeIfAbsent(webView, k -> new ArrayList<>()).add(script);
            }
            return (InvocationHandler) (p, m, a) -> {
                if (!m.getName().equals("remove")) {
                    throw new UnsupportedOperationException(m.getName());
                }
                synchronized (SupportLibReflectionUtil.class) {
                    List<String> list = SCRIPTS.get(webView);
                    if (list != null) {
                        list.remove(script);
                    }
                }
                return null;
            };
        };
    }
}
