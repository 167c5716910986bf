package unnamed;

/**
 * A WebView feature under its public name, supported when the WebView reports its internal name.
 * Every flag registers itself in InstanceRegistry, so FeatureFlags can find it by public name.
 */
public class FeatureFlag {
    public final String publicName;
    public final String internalName;

    public FeatureFlag(String publicName, String internalName) {
        this.publicName = publicName;
        this.internalName = internalName;
        InstanceRegistry.INSTANCES.add(this);
    }

    public boolean isSupported() {
        return isSupportedByWebView();
    }

    public final boolean isSupportedByWebView() {
        return SupportedFeatures.SUPPORTED.contains(internalName);
    }
}
