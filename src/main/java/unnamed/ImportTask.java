/*
 * Runnable for the two import paths, chosen by kind. The fetch path runs the helper command,
 * parses its line-based output and posts a SubscriptionUpdateTask to the controller's handler
 * rather than touching the store itself. The WireGuard path receives the result of an earlier
 * check in input and the config text in payload. If the check passed, it adds the config as one
 * line named after label, then saves, refreshes the list and reports through toasts.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import net.pritelix.ulb.MainActivity;

public final class ImportTask implements Runnable {

    public final byte kind;

    public final LineSelectorUi owner;

    public final String input;

    public final String label;

    public final String payload;

    public ImportTask(LineSelectorUi owner, String input, String label, String payload, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.input = input;
        this.label = label;
        this.payload = payload;
    }

    // Kind 0 fetches a subscription through the helper process; any other kind finishes a WireGuard import.
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ArrayList<String> args = new ArrayList<>();
                Collections.addAll(args, "-fetch");
                MainActivity activity = owner.activity;
                int port = activity.proxyPort;
                if (port > 0) {
                    Collections.addAll(args, "-socks", "127.0.0.1:" + port);
                }
                // The subscription input reaches the helper through the ULB_FETCH environment
                // variable, not as an argument.
                Map<String, String> env = Collections.singletonMap("ULB_FETCH", input);
                // Waits up to 70 seconds for the helper.
                String out = WarpProcessManager.runCommand(activity, args, env, 70_000L);
                ArrayList<String> links = new ArrayList<>();
                // -1 means the output had no FETCHED line.
                int skipped = -1;
                String err = "";
                String[] lines = out.split("\n");
                for (String l : lines) {
                    // "LINK <link>" lines collect links, a "FETCHED" line gives the number of
                    // skipped entries as its last space-separated field, and the last "ERROR <msg>"
                    // line wins. For example, "FETCHED 12 skipped 1" yields 1.
                    if (l.startsWith("LINK ")) {
                        links.add(l.substring(5));
                    } else if (l.startsWith("FETCHED ")) {
                        skipped = Integer.parseInt(l.substring(l.lastIndexOf(' ') + 1).trim());
                    } else if (l.startsWith("ERROR ")) {
                        err = l.substring(6);
                    }
                }
                // Only a leading "fetch: " prefix is removed from the error text.
                String finalErr = err.replaceFirst("^fetch: ", "");
                owner.handler.post(new SubscriptionUpdateTask(owner, skipped, finalErr, label, payload, input, links));
                break;
            }
            default: {
                MainActivity activity = owner.activity;
                String result = input;
                // Here input holds the check result: only exactly "ok" goes on. "fail <reason>"
                // shows the reason, and null shows a cannot-check message.
                if (!"ok".equals(result)) {
                    activity.showToast("WireGuard 配置无效：" + (result == null ? "无法检查" : result.replaceFirst("^fail ", "")));
                    break;
                }
                LineStore store = owner.store;
                // addLines returns 0 for a config that is already stored; the name is then left
                // alone and the already-exists toast is shown.
                int added = store.addLines(Collections.singletonList(payload), "");
                if (added > 0) {
                    // addLines appends, so the new entry is the last one.
                    Line f = store.lines.get(store.lines.size() - 1);
                    String rawName = label == null ? "" : label.trim();
                    // The label is trimmed and a ".conf" ending is removed regardless of case, so
                    // "home.CONF" becomes "home"; a blank label gets a default name.
                    f.name = rawName.isEmpty() ? "WireGuard 配置" : rawName.replaceFirst("(?i)\\.conf$", "");
                }
                // Saves and refreshes even when nothing was added.
                owner.store.save();
                owner.refreshList();
                activity.showToast(added == 0 ? "此 WireGuard 配置已存在" : "WireGuard 配置已导入");
                break;
            }
        }
    }
}
