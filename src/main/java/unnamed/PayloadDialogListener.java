package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import net.pritelix.ulb.MainActivity;

/**
 * One listener serves several dialogs. The action value picks the branch and fixes the runtime
 * types of target and payload, so a mismatched pair fails with ClassCastException on click.
 */
public final class PayloadDialogListener implements DialogInterface.OnClickListener {

    public PayloadDialogListener(Object target, Object payload, byte action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }


@Override
    public final void onClick(DialogInterface dialog, int which) {
        Object p1 = payload, target = this.target;
        switch (action) {
            case 0: {
                LineSelectorUi ui = (LineSelectorUi) target;
                Subscription sub = (Subscription) p1;
                // Button 0 downloads the subscription again on a background thread; any other
                // button deletes it.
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
                        // Iterates over a copy so that removeLine can change store.lines without
                        // disturbing the loop.
                        for (Object o : new ArrayList<>(store.lines)) {
                            Line line = (Line) o;
                            if (line.sub.equals(id)) store.removeLine(line.id);
                        }
                    }
                    // The list reloads even when the subscription was already gone.
                    ui.reload(false);
                }
                return;
            }
            case 1: {
                LineSelectorUi ui = (LineSelectorUi) target;
                EditText input = (EditText) p1;
                var list = new ArrayList<String>();
                // Splits on LF or CRLF, drops blank lines and trims the rest, e.g. "a\r\n\r\n b "
                // gives [a, b].
                for (String line : input.getText().toString().split("\\r?\\n"))
                    if (!line.trim().isEmpty()) list.add(line.trim());
                if (!list.isEmpty()) {
                    // More than 64 non-blank lines rejects the whole paste rather than importing
                    // the first 64. An empty paste does nothing.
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
                MainActivity ui = (MainActivity) target;
                var p = (ArrayList<UserScript>) p1;
                // which is the clicked row, so this list must be in the same order as the dialog
                // items.
                UserScript s = p.get(which);
                UserScriptManager manager = ui.scriptManager;
                String id = s.id;
                boolean enabled = !s.enabled;
                ArrayList scripts = manager.scripts;
                for (int i = 0; i < scripts.size(); i++) {
                    UserScript old = (UserScript) scripts.get(i);
                    if (old.id.equals(id)) {
                        // Flips enabled by storing a new UserScript instead of changing the old
                        // one. Only the first entry with this id is replaced.
                        scripts.set(i, new UserScript(old.id, old.name, old.source, enabled));
                        manager.saveScripts();
                        manager.reloadWebViews();
                        break;
                    }
                }
                // The script list is shown again even when no id matched.
                ui.showUserScripts();
                return;
            }
            case 3: {
                MainActivity ui = (MainActivity) target;
                UserScript s = (UserScript) p1;
                UserScriptManager manager = ui.scriptManager;
                manager.scripts.removeIf(new StringMatcher(s.id, (byte) 1));
                manager.saveScripts();
                manager.reloadWebViews();
                ui.showUserScripts();
                return;
            }
            case 4: {
                MainActivity ui = (MainActivity) target;
                String[] modes = (String[]) p1;
                dialog.dismiss();
                // setProxyMode is skipped when the chosen mode is already the current one.
                if (!modes[which].equals(ui.proxyMode)) ui.setProxyMode(modes[which]);
                return;
            }
            // Every action other than 0–4 is handled as find-in-page.
            default: {
                MainActivity ui = (MainActivity) target;
                EditText input = (EditText) p1;
                ui.currentTab.webView.findAllAsync(input.getText().toString());
                ui.currentTab.webView.setFindListener(new FindResultListener(ui));
            }
        }
    }

    public final Object target;

public final byte action;

public final Object payload;
}
