/*
 * Runs one of the line picker's menu actions, chosen by the action byte given at construction.
 * Action 0 opens a dialog for pasted share links, action 1 launches a document chooser, and action
 * 2 opens a dialog for a subscription address and an optional name. Any other value measures every
 * own line. The dialogs hand their input fields to PayloadDialogListener or
 * SubscriptionDialogListener, and the chooser result comes back to the activity under request code
 * 9.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.pritelix.ulb.MainActivity;

// Actions of the line picker: import share links, import a file, add a
// subscription, or measure all latencies.
public final class MenuClickListener implements View.OnClickListener {
    public final LineSelectorUi owner;
    /**
     * Values 0 to 2 pick a dialog or the chooser. Every other value, not only 3, runs the
     * measure-all branch.
     */
    public final byte action;

    public MenuClickListener(LineSelectorUi owner, byte action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = owner.activity;
        switch (action) {
            case 0: // import link
                EditText field = new EditText(activity);
                field.setHint("每行一条分享链接");
                field.setMinLines(4);
                // Multi-line input lets several links be pasted at once. Suggestions are turned
                // off so autocorrect does not alter link text.
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // The field itself goes to PayloadDialogListener, so its text is read only when
                // the import button is pressed.
                new AlertDialog.Builder(activity).setTitle("导入线路链接")
                        .setView(field).setPositiveButton("导入", new PayloadDialogListener(owner, field, (byte) 1))
                        .setNegativeButton("取消", null).show();
                return;
            case 1: // import file
                // This records which picker gets the file result for request code 9. It is cleared
                // again if the chooser cannot start, so no later result reaches this manager.
                activity.lineManager = owner;
                // Only plain text and octet-stream types are offered. The openable category limits
                // the chooser to documents whose content can actually be opened.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "application/octet-stream"})
                        .addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    activity.startActivityForResult(intent, 9);
                    return;
                } catch (Exception e) {
                    activity.lineManager = null;
                    activity.showToast("无法打开文件选择器");
                    return;
                }
            case 2: // add subscription
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                // Horizontal padding of 20 dp matches the row padding used in the picker list.
                box.setPadding(owner.dpToPx(20), 0, owner.dpToPx(20), 0);
                EditText urlField = new EditText(activity);
                urlField.setHint("订阅地址 https://…");
                urlField.setSingleLine(true);
                urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                EditText titleField = new EditText(activity);
                titleField.setHint("名称（可不填）");
                titleField.setSingleLine(true);
                box.addView(urlField);
                box.addView(titleField);
                new AlertDialog.Builder(activity).setTitle("添加订阅").setView(box)
                        .setPositiveButton("添加", new SubscriptionDialogListener(
                                owner, urlField, titleField, (byte) 2)).setNegativeButton("取消", null).show();
                return;
            default: // measure all
                // All own line ids are gathered, but measureLatencies probes at most 64 of them
                // and skips ids it cannot find.
                ArrayList ids = new ArrayList();
                ArrayList<Line> lines = owner.store.lines;
                for (int i = 0, n = lines.size(); i < n; i++) {
                    ids.add(lines.get(i).id);
                }
                owner.measureLatencies(ids);
                return;
        }
    }
}
