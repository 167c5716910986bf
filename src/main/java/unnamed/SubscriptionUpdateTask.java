/*
 * Applies the result of a subscription download to the picker's store. A negative skipped count
 * shows an error dialog and stops. Otherwise the target subscription key is resolved, either given
 * or found or created by URL. That subscription's lines are then replaced and recounted, and the
 * selection is kept on a line with the same link where one exists. Finally the picker reloads and
 * a toast reports the line count.
 */
package unnamed;

import android.app.AlertDialog;

import java.util.ArrayList;

import net.pritelix.ulb.MainActivity;

// Applies a finished subscription download: shows the error, or replaces the
// subscription's lines in the store and keeps the selected line where possible.
public final class SubscriptionUpdateTask implements Runnable {
    public final LineSelectorUi host;
    /**
     * Negative means failure. Zero or more counts the lines skipped as unsupported.
     */
    public final int skipped;
    public final ArrayList lines;
    public final String errorMessage;
    public final String subscriptionName;
    public final String subscriptionKey;
    public final String subscriptionUrl;

    @Override
    public final void run() {
        LineSelectorUi ui = host;
        MainActivity activity = ui.activity;
        // A negative skipped count means the download failed. A positive one counts unsupported
        // lines that were skipped.
        if (skipped < 0) {
            new AlertDialog.Builder(activity)
                    .setTitle("订阅下载失败")
                    .setMessage(errorMessage.isEmpty() ? "未知错误" : errorMessage)
                    .setPositiveButton("好", null).show();
            return;
        }
        // Given a key, the subscription is updated. Otherwise subscriptionUrl is matched against
        // the stored subscriptions or given a new "s<n>" key.
        String key = subscriptionKey == null ? subscriptionUrl : subscriptionKey;
        LineStore store = ui.store;
        if (subscriptionKey == null) {
            ArrayList subs = store.subs;
            Subscription sub = null;
            for (int i = 0, n = subs.size(); i < n; i++) {
                Subscription sub2 = (Subscription) subs.get(i);
                if (sub2.url.equals(subscriptionUrl)) {
                    sub = sub2;
                    break;
                }
            }
            if (sub == null) {
                sub = new Subscription();
                // The new key uses the store's running counter, so nextId 4 gives "s4" and the
                // counter becomes 5.
                sub.key = "s" + store.nextId++;
                // A blank name gets a numbered default taken before the add. With two existing
                // subscriptions, the title ends in 3.
                sub.title = (subscriptionName == null || subscriptionName.trim().isEmpty())
                        ? "订阅 " + (subs.size() + 1) : subscriptionName.trim();
                sub.url = subscriptionUrl;
                subs.add(sub);
            }
            key = sub.key;
        }
        LineStore store2 = ui.store;
        long now = System.currentTimeMillis();
        ArrayList lines2 = store2.lines;
        Subscription sub3 = store2.findSub(key);
        ArrayList newLines = lines;
        // When a given key matches no subscription, the store is left unchanged, but the reload
        // and the toast still happen.
        if (sub3 != null) {
            String keepSel = null;
            Line selLine = store2.findLine(store2.selected);
            // The selection is remembered by link, not by id, because the lines are removed and
            // added again for this key.
            if (selLine != null && selLine.sub.equals(key)) keepSel = selLine.link;
            // The StringMatcher built with this key chooses which stored lines are removed before
            // addLines adds the new ones under the same key.
            lines2.removeIf(new StringMatcher(key, (byte) 0));
            store2.addLines(newLines, key);
            sub3.updatedAt = now;
            sub3.lineCount = 0;
            // lineCount is recounted after adding. refreshList shows it as "N 条".
            for (int i = 0, n = lines2.size(); i < n; i++) {
                Line record = (Line) lines2.get(i);
                // Only lines now tagged with this key are counted. For example, 12 new lines give
                // a lineCount of 12 whatever the old count was.
                if (record.sub.equals(key)) sub3.lineCount++;
            }
            if (keepSel != null) {
                store2.selected = "public";
                // The selection falls back to the public line unless a line with the remembered
                // link still exists. If several share that link, the last one wins.
                for (int i = 0, n = lines2.size(); i < n; i++) {
                    Line line = (Line) lines2.get(i);
                    if (line.link.equals(keepSel)) store2.selected = line.id;
                }
            } else if (!store2.selectLine(store2.selected)) store2.selected = "public";
        }
        // Passing false keeps the current proxy mode. The store is saved and reloaded before the
        // toast is shown.
        ui.reload(false);
        // The count is the size of the downloaded list. For example, 10 lines with 2 skipped adds
        // a note about the 2.
        activity.showToast("订阅有 " + newLines.size() + " 条线路"
                + (skipped > 0 ? "，" + skipped + " 条格式不支持已跳过" : ""));
    }

    public SubscriptionUpdateTask(LineSelectorUi host, int skipped, String errorMessage,
                                  String subscriptionKey, String subscriptionName, String subscriptionUrl,
                                  ArrayList lines) {
        this.host = host;
        this.skipped = skipped;
        this.errorMessage = errorMessage;
        this.subscriptionKey = subscriptionKey;
        this.subscriptionName = subscriptionName;
        this.subscriptionUrl = subscriptionUrl;
        this.lines = lines;
    }
}
