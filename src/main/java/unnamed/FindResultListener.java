/*
 * Shows the final find-in-page result as a toast: callbacks are ignored until done is true, and
 * then either the match count or, when total is zero, a not-found message is shown.
 */
package unnamed;

import android.webkit.WebView;

import net.pritelix.ulb.MainActivity;

public final class FindResultListener implements WebView.FindListener {

    public final MainActivity activity;

    public FindResultListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFindResultReceived(int sel, int total, boolean done) {
        if (!done) {
            return;
        }
        activity.showToast(total == 0 ? "没有找到" : "共 " + total + " 处");
    }
}
