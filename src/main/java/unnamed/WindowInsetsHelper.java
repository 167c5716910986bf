package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {

    /**
     * Applies {@code appearance} to system bars in the
     * APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS mask.
     */
    public static void setBarAppearance(WindowInsetsController controller,
                                        int appearance) {
        // Bits outside the mask are left unchanged, so passing 0 clears both light-bar flags.
        controller.setSystemBarsAppearance(appearance,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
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
