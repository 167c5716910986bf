/*
 * Builds a set of WebView features once, at class initialization, from the factory's
 * supported-feature names.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class SupportedFeatures {
    public static final HashSet SUPPORTED = new HashSet(Arrays.asList(WebViewFactoryHolder.factory.getSupportedFeatures()));
}
