package unnamed;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {

    /**
     * Registers {@code callback} with the back-invoked dispatcher at default priority.
     */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher,
                                            MainBackCallback callback) {
        // Callbacks registered at a higher priority receive the back event before this one.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
