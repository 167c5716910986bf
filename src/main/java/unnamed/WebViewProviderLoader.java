/*
 * Finds the WebView implementation's class loader and asks its support-library glue class for a
 * provider factory, returned as a reflection InvocationHandler; newProxy wraps such handlers as
 * typed interfaces. It also holds the shared empty arrays HashIndexMap uses as its zero-capacity
 * state.
 */
package unnamed;

import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class WebViewProviderLoader
{
    public static final Object[] EMPTY_OBJECTS;
    public static final WebViewProviderAdapter proxyController;
    public static final int[] EMPTY_INTS;

    public static Object newProxy(final Class clazz, final InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        // The proxy is defined in this class's loader, so clazz must be visible from it.
        return clazz.cast(Proxy.newProxyInstance(WebViewProviderLoader.class.getClassLoader(), new Class[] { clazz }, invocationHandler));
    }

    public static InvocationHandler loadProviderFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader classLoader;
        // API 28 and later expose the WebView loader directly; older releases reach it through the
        // hidden static getFactory method.
        if (Build.VERSION.SDK_INT >= 28) {
            classLoader = WebView.getWebViewClassLoader();
        }
        else {
            Method declaredMethod;
            Object invoke;
            try {
                declaredMethod = WebView.class.getDeclaredMethod("getFactory", (Class[])new Class[0]);
                declaredMethod.setAccessible(true);
                invoke = declaredMethod.invoke(null, new Object[0]);
            }
            catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
            classLoader = invoke.getClass().getClassLoader();
        }
        // Loads the glue class without initializing it and calls its no-argument static factory
        // method.
        return (InvocationHandler)Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader).getDeclaredMethod("createWebViewProviderFactory", (Class[])new Class[0]).invoke(null, new Object[0]);
    }

    static {
        EMPTY_INTS = new int[0];
        EMPTY_OBJECTS = new Object[0];
        proxyController = new WebViewProviderAdapter();
    }
}
