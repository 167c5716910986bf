/*
 * Decides whether a named feature flag is supported from a one-byte kind code. Some kinds are
 * always supported, some never, and the rest depend on the device API level.
 */
package unnamed;

import android.os.Build;

public class ImplementationOnlyFeature extends FeatureFlag {
    public final byte kind;

    @Override // unnamed.FeatureFlag
    public boolean isSupported() {
        // Kinds 0, 1 and 4 are always supported, 2 and 3 never, 5 from API 27 and 6 from API 28.
        // Any other value, including negative bytes, needs API 29.
        switch (this.kind) {
            case 0:
            case 1:
            case 4:
                return true;
            case 2:
            case 3:
                return false;
            case 5:
                return Build.VERSION.SDK_INT >= 27;
            case 6:
                return Build.VERSION.SDK_INT >= 28;
            default:
                return Build.VERSION.SDK_INT >= 29;
        }
    }

    public ImplementationOnlyFeature(String str) {
        super("IMPLEMENTATION_ONLY_FEATURE", str);
        // Kind 3 falls in the never-supported group, so a flag built this way always reports
        // unsupported.
        this.kind = (byte) 3;
    }

    public ImplementationOnlyFeature(String str, String str2, byte b) {
        super(str, str2);
        this.kind = b;
    }
}
