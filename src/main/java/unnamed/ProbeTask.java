/*
 * Runnable for line probing and link import; the meaning of items and extra depends on kind. The
 * default kind sends the links in items to the helper with -probe, parses the output and posts a
 * kind 0 task. That kind 0 task gets the ids of the links as items and the parsed results as
 * extra. Kind 0 stores a text result per id in the controller and refreshes the open dialog. Kind
 * 1 adds the links in items, saves, and reports counts together with the failure text in extra.
 */
package unnamed;

import android.app.AlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.pritelix.ulb.MainActivity;

public final class ProbeTask implements Runnable {

    public final byte kind;

    public final LineSelectorUi owner;

    public final ArrayList items;

    public final Serializable extra;

    public ProbeTask(LineSelectorUi owner, ArrayList items, Serializable extra, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.items = items;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                HashMap results = (HashMap) extra;
                for (int i = 0; i < items.size(); i++) {
                    // The lookup is by position i, so the result map must be keyed by index in the
                    // same order as items.
                    String value = (String) results.get(i);
                    // A missing result or one starting with "fail" shows as unavailable; anything
                    // else is trimmed and gets " ms" appended, so "123\n" becomes "123 ms".
                    owner.pingResults.put((String) items.get(i), value == null || value.startsWith("fail") ? "不可用" : value.trim() + " ms");
                }
                // The results stay in pingResults even when the dialog is closed; only the refresh
                // is skipped.
                if (owner.dialog.isShowing()) {
                    owner.refreshList();
                }
                break;
            }
            case 1: {
                StringBuilder failures = (StringBuilder) extra;
                MainActivity activity = owner.activity;
                int added = owner.store.addLines(items, "");
                owner.store.save();
                owner.refreshList();
                // Everything not added is reported as already existing; e.g. 10 links with 7 added
                // reports 7 imported and 3 existing.
                String title = "已导入 " + added + " 条" + (items.size() > added ? "，" + (items.size() - added) + " 条已存在" : "");
                if (failures.length() > 0) {
                    new AlertDialog.Builder(activity).setTitle(title)
                        .setMessage("以下链接无法使用：\n\n" + failures)
                        .setPositiveButton("好", null)
                        .show();
                } else {
                    activity.showToast(title);
                }
                break;
            }
            default: {
                // The ids are passed on as items of the kind 0 task, so each result is matched to
                // its id by position.
                final ArrayList ids = (ArrayList) extra;
                // The links are joined with newlines into ULB_PROBE, and the helper gets up to 90
                // seconds.
                Map<String, String> env = Collections.singletonMap("ULB_PROBE", String.join("\n", items));
                String out = WarpProcessManager.runCommand(owner.activity, Collections.singletonList("-probe"), env, 90_000L);
                final HashMap results = LineSelectorUi.parseProbeResults(out);
                owner.handler.post(new ProbeTask(owner, ids, results, (byte) 0));
                break;
            }
        }
    }
}
