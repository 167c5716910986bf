/*
 * Runnable that hands off the "proxy ready" state on a MainActivity. Action 0 and any unlisted
 * code re-post action 1 to the UI thread. Action 1 marks the proxy ready and flushes pending loads
 * at once if connected, otherwise it schedules action 2, which flushes them later.
 */
package unnamed;

import net.pritelix.ulb.MainActivity;

public final class ActivityAction implements Runnable {

    public final byte action;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.runOnUiThread(new ActivityAction(activity, (byte)1));
                return;
            case 1:
                activity.proxyReady = true;
                if (activity.connected) {
                    activity.flushPendingLoads();
                } else {
                    // Without a connection, pending loads are still flushed after 30000 ms (30 s);
                    // posting on rootLayout runs the flush on the UI thread.
                    activity.rootLayout.postDelayed(new ActivityAction(activity, (byte)2), 30000L);
                }
                return;
            case 2:
                activity.flushPendingLoads();
                return;
            default:
                activity.runOnUiThread(new ActivityAction(activity, (byte)1));
        }
    }

}
