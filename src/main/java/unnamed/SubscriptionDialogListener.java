/*
 * Handles clicks in the line selector's dialogs, with mode choosing the action and what input and
 * item hold. Mode 0 is a line's action menu, 1 is the rename box that menu opens, and any other
 * value is the add-subscription box. Each branch works through the owner LineSelectorUi, its store
 * and its activity.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import net.pritelix.ulb.MainActivity;

public final class SubscriptionDialogListener implements DialogInterface.OnClickListener {
    public SubscriptionDialogListener(LineSelectorUi owner, Object input, Object item, byte mode) {
        this.mode = mode;
        this.owner = owner;
        this.input = input;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            default: {
                var input = (EditText) this.input;
                var url = input.getText().toString().trim();
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    owner.activity.showToast("订阅地址要以 https:// 开头");
                    return;
                }
                var name = ((EditText) this.item).getText().toString();
                owner.activity.showToast("正在下载订阅…");
                new Thread(new ImportTask(owner, url, null, name, (byte) 0)).start();
                break;
            }
            case 1: {
                var input = (EditText) this.input;
                var item = (Line) this.item;
                var newName = input.getText().toString().trim();
                // A blank or whitespace-only name falls back to LineStore.displayName of the link;
                // the store is saved before the list is refreshed.
                item.name = newName.isEmpty() ? LineStore.displayName(item.link) : newName;
                owner.store.save();
                owner.refreshList();
                break;
            }
            case 0: {
                var address = (String) this.input;
                var item = (Line) this.item;
                // input holds the line's address here; row 0 measures latency for that one
                // address, row 1 opens a rename dialog, and any other row deletes the line.
                if (which == 0) {
                    owner.measureLatencies(Collections.singletonList(address));
                } else if (which == 1) {
                    MainActivity activity = owner.activity;
                    TextView input = new EditText(activity);
                    input.setText(item.name);
                    input.setSingleLine(true);
                    // The rename dialog comes back into this class in mode 1, with the new
                    // EditText as input and the same line as item.
                    new AlertDialog.Builder(activity).setTitle("重命名").setView(input).setPositiveButton("好", new SubscriptionDialogListener(owner, input, item, (byte) 1)).setNegativeButton("取消", null).show();
                } else {
                    owner.store.removeLine(address);
                    owner.reload(false);
                }
            }
        }
    }

    public final byte mode;

    public final LineSelectorUi owner;

    public final Object input;

    public final Object item;
}
