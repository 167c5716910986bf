package unnamed;

import net.pritelix.ulb.MainActivity;

/**
 * Dispatches on action. Codes 0 and unknown codes re-post as action 1 on the UI thread, and code 2
 * is the delayed fallback.
 */
public final class ActivityAction implements Runnable {

    public final byte action;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity0, byte type) {
        action = type;
        activity = activity0;
    }

    @Override
    public final void run() {
        MainActivity activity0 = activity;
        switch (action) {
            case 0:
                activity0.runOnUiThread(new ActivityAction(activity0, (byte)1));
                return;
            case 1:
                activity0.proxyReady = true;
                if (activity0.connected) {
                    activity0.flushPendingLoads();
                } else {
                    // While not connected, pending loads are flushed anyway after 30000 ms.
                    activity0.rootLayout.postDelayed(new ActivityAction(activity0, (byte)2), 30000L);
                }
                return;
            case 2:
                activity0.flushPendingLoads();
                return;
            default:
                activity0.runOnUiThread(new ActivityAction(activity0, (byte)1));
        }
    }

}
