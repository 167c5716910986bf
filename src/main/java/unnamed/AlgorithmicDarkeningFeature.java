/*
 * Feature flag for algorithmic darkening that adds a WebView version gate below API 29. There the
 * base check must pass, and the current WebView package's versionName must start with a major
 * number of at least 105.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Android 10 以下要求 WebView 主版本号不低于 105
 */
public final class AlgorithmicDarkeningFeature extends FeatureFlag {

    /**
     * Matches only the run of digits at the very start of the string, e.g. "104.0.5112.97" yields
     * 104, which fails the check.
     */
    public final Pattern versionPattern = Pattern.compile("\\A\\d+");

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isSupported() {
        boolean support = super.isSupported();
        if (support && Build.VERSION.SDK_INT < 29) {
            WeakHashMap cache = WebViewScriptSupport.providerCache;
            PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
            // With no WebView package reported, the version cannot be checked, so the feature
            // counts as unsupported.
            if (packageInfo == null) {
                return false;
            }
            String versionName = packageInfo.versionName;
            Matcher matcher = versionPattern.matcher(versionName);
            // A versionName without leading digits fails find() and gives false.
            return matcher.find() && Integer.parseInt(versionName.substring(matcher.start(), matcher.end())) >= 105;
        }
        return support;
    }

}
