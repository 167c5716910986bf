/*
 * Handles a click in one of several dialogs; action picks the handler and decides how target and
 * payload are cast. Action 0 is a subscription's action menu, 1 a paste-links box, 2 and 3 toggle
 * and delete user scripts, 4 is a proxy mode list, and any other value is a find-in-page box. The
 * which argument is a button or row index depending on the dialog. Network work goes to background
 * threads after a toast, and script changes are saved before the WebViews reload and the script
 * list is shown again.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import net.pritelix.ulb.MainActivity;

public final class PayloadDialogListener implements DialogInterface.OnClickListener {

    public PayloadDialogListener(Object target, Object payload, byte action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                LineSelectorUi ui = (LineSelectorUi) target;
                Subscription sub = (Subscription) payload;
                // Choice 0 downloads the subscription again under its existing key and title on a
                // background thread; any other choice deletes it.
                if (which == 0) {
                    ui.activity.showToast("正在下载订阅…");
                    new Thread(new ImportTask(ui, sub.url, sub.key, sub.title, (byte) 0)).start();
                } else {
                    // Delete the subscription together with every line imported from it.
                    LineStore store = ui.store;
                    String id = sub.key;
                    Subscription found = store.findSub(id);
                    if (found != null) {
                        store.subs.remove(found);
                        // A copy of the lines is walked so removeLine can change store.lines
                        // without disturbing the loop; lines whose sub equals the subscription key
                        // are removed.
                        for (Line line : new ArrayList<>(store.lines)) {
                            if (line.sub.equals(id)) store.removeLine(line.id);
                        }
                    }
                    // The reload runs even when no subscription matched the key.
                    ui.reload(false);
                }
                return;
            }
            case 1: {
                LineSelectorUi ui = (LineSelectorUi) target;
                EditText input = (EditText) payload;
                var list = new ArrayList<String>();
                // Splits on LF or CRLF and keeps trimmed non-blank lines, so blank-only input does
                // nothing.
                for (String line : input.getText().toString().split("\\r?\\n"))
                    if (!line.trim().isEmpty()) list.add(line.trim());
                if (!list.isEmpty()) {
                    // Over 64 links rejects the whole batch rather than importing part of it; e.g.
                    // 65 pasted lines import none.
                    if (list.size() > 64) {
                        ui.activity.showToast("一次最多导入 64 条，订阅请用“添加订阅”");
                        return;
                    }
                    ui.activity.showToast("正在检查链接…");
                    new Thread(new TaskRunnable(ui, list, (byte) 3)).start();
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                // which is the tapped row, so the payload list must be in the same order as the
                // rows shown.
                UserScript s = ((ArrayList<UserScript>) payload).get(which);
                UserScriptManager manager = activity.scriptManager;
                String id = s.id;
                boolean enabled = !s.enabled;
                ArrayList scripts = manager.scripts;
                for (int i = 0; i < scripts.size(); i++) {
                    UserScript old = (UserScript) scripts.get(i);
                    if (old.id.equals(id)) {
                        // The script is replaced by a new UserScript with the flipped flag rather
                        // than changed in place; saving and reload happen only when an id matched,
                        // while the list is redrawn either way.
                        scripts.set(i, new UserScript(old.id, old.name, old.source, enabled));
                        manager.saveScripts();
                        manager.reloadWebViews();
                        break;
                    }
                }
                activity.showUserScripts();
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                UserScript s = (UserScript) payload;
                UserScriptManager manager = activity.scriptManager;
                // Removes the entries selected by a matcher built from this script's id, then
                // saves and reloads as the toggle does.
                manager.scripts.removeIf(new StringMatcher(s.id, (byte) 1));
                manager.saveScripts();
                manager.reloadWebViews();
                activity.showUserScripts();
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) target;
                String[] modes = (String[]) payload;
                dialog.dismiss();
                // Only a different mode is applied, so picking the current one just closes the
                // dialog.
                if (!modes[which].equals(activity.proxyMode)) activity.setProxyMode(modes[which]);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                EditText input = (EditText) payload;
                activity.currentTab.webView.findAllAsync(input.getText().toString());
                // The find listener is set on the current tab's WebView after the search has been
                // started.
                activity.currentTab.webView.setFindListener(new FindResultListener(activity));
            }
        }
    }

    public final Object target;

    public final byte action;

    public final Object payload;
}
