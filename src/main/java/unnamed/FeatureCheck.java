/*
 * Implementation-only WebView feature whose support check depends on a variant. Variant 0 also
 * requires the installed WebView version code to reach a threshold. Variant 1 also requires
 * MULTI_PROCESS and then asks the WebView factory whether multi-process mode is actually on. Other
 * variants require MULTI_PROFILE before the base check.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.WeakHashMap;

/// 按变体附加 WebView 版本、多进程或多配置检查的特性
public final class FeatureCheck extends ImplementationOnlyFeature {

    /**
     * Set at construction; the base class always gets type 2, so this field alone selects the
     * extra check.
     */
    public final byte variant;

    public FeatureCheck(String aliasString, String name0, byte type) {
        super(aliasString, name0, (byte)2);
        variant = type;
    }

    @Override
    public final boolean isSupported() {
        byte b = variant;
        boolean superSupport;
        switch (b) {
            case 0:
                superSupport = super.isSupported();
                if (superSupport) {
                    WeakHashMap cache = WebViewScriptSupport.providerCache;
                    PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
                    if (packageInfo == null) {
                        return false;
                    }
                    // getLongVersionCode exists only from API 28; older releases fall back to the
                    // int versionCode widened to long.
                    long longVersionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : (long)packageInfo.versionCode;
                    // Below 636700000, or with no package reported, the feature is unsupported.
                    return longVersionCode >= 636700000L;
                }
                return superSupport;
            case 1:
                superSupport = super.isSupported();
                if (superSupport && FeatureFlags.isSupported("MULTI_PROCESS")) {
                    WeakHashMap cache = WebViewScriptSupport.providerCache;
                    if (!FeatureFlags.MULTI_PROCESS.isSupported()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    // Returns the runtime setting, so a WebView that supports multi-process but
                    // has it off reports false.
                    return WebViewFactoryHolder.factory.getStatics().isMultiProcessEnabled();
                }
                return false;
            default:
                // The base check runs only once MULTI_PROFILE passes.
                if (FeatureFlags.isSupported("MULTI_PROFILE")) {
                    return super.isSupported();
                }
                return false;
        }
    }

}
