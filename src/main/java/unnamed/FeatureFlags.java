package unnamed;

import org.chromium.support_lib_boundary.util.Features;

/**
 * The WebView features this app asks for, and the lookup by public name.
 */
public abstract class FeatureFlags {
    public static final FeatureFlag PROXY_OVERRIDE = new FeatureFlag("PROXY_OVERRIDE", Features.PROXY_OVERRIDE);
    public static final FeatureFlag PROXY_OVERRIDE_REVERSE_BYPASS =
            new FeatureFlag("PROXY_OVERRIDE_REVERSE_BYPASS", Features.PROXY_OVERRIDE_REVERSE_BYPASS);
    public static final FeatureFlag DOCUMENT_START_SCRIPT =
            new FeatureFlag("DOCUMENT_START_SCRIPT", Features.DOCUMENT_START_SCRIPT);
    public static final FeatureFlag MULTI_PROCESS = new FeatureFlag("MULTI_PROCESS", Features.MULTI_PROCESS_QUERY);
    // Reported by no WebView: a provider wrapper is made for each call.
    public static final FeatureFlag WEBVIEW_PROVIDER_CACHING = new ImplementationOnlyFeature("WEBVIEW_PROVIDER_CACHING");

    /**
     * True when any registered flag with this public name is supported.
     */
    public static boolean isSupported(String publicName) {
        for (Object instance : InstanceRegistry.INSTANCES) {
            if (instance instanceof FeatureFlag && ((FeatureFlag) instance).publicName.equals(publicName)
                    && ((FeatureFlag) instance).isSupported()) {
                return true;
            }
        }
        return false;
    }
}
