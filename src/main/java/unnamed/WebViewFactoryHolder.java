/*
 * Resolves the WebViewFactoryBoundary used elsewhere once, in the static initializer. It asks
 * WebViewProviderLoader for the provider's factory handler. If that class is not found, it uses
 * FallbackWebViewFactory. Otherwise it wraps the handler in a dynamic proxy of
 * WebViewProviderFactoryBoundaryInterface and stores that proxy in a WebViewProviderAdapter.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class WebViewFactoryHolder {
   public static final WebViewFactoryBoundary factory;

   static {
      WebViewFactoryBoundary resolved;
      resolve: {
         InvocationHandler handler;
         try {
            handler = WebViewProviderLoader.loadProviderFactory();
         } catch (ClassNotFoundException e) {
            // the installed WebView provider has no support library glue
            resolved = new FallbackWebViewFactory();
            break resolve;
         } catch (IllegalAccessException e) {
            // Other reflection failures escape the static initializer, so loading this class fails
            // instead of falling back.
            throw new RuntimeException(e);
         } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
         } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
         }

         Class boundaryClass = WebViewProviderFactoryBoundaryInterface.class;
         WebViewProviderFactoryBoundaryInterface boundary = (WebViewProviderFactoryBoundaryInterface)WebViewProviderLoader.newProxy(boundaryClass, handler);
         WebViewProviderAdapter adapter = new WebViewProviderAdapter();
         resolved = adapter;
         adapter.providerInstance = boundary;
      }

      factory = resolved;
   }
}
