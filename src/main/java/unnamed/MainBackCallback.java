/*
 * Passes each back-invoked event from the platform straight to the activity's handleBack.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import net.pritelix.ulb.MainActivity;

public final class MainBackCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public MainBackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        activity.handleBack();
    }
}
