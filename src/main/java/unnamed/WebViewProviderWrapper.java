/*
 * Holds a WebView provider boundary object in a final field and adds no behaviour of its own.
 */
package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class WebViewProviderWrapper {
   public final WebViewProviderBoundaryInterface provider;

   public WebViewProviderWrapper(WebViewProviderBoundaryInterface provider) {
      this.provider = provider;
   }
}
