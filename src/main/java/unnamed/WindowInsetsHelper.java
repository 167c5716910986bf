package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {

    /**
     * Applies {@code appearance} to system bars in the
     * APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS mask
     * (24 = 8 | 16).
     */
    public static void setBarAppearance(WindowInsetsController controller,
                                        int appearance) {
        // Bits outside mask 24 are left unchanged, so passing 0 clears both light-bar flags.
        controller.setSystemBarsAppearance(appearance, 24);
    }

    /**
     * Opts the window into edge-to-edge by disabling the decor view's
     * fit-system-windows behavior.
     */
    public static void disableFitsSystemWindows(Window window) {
        // After this, the views themselves must apply the system bar insets.
        window.setDecorFitsSystemWindows(false);
    }
}
