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
     * 0 imports links, 1 imports a file, 2 adds a subscription, and any other value measures every
     * line.
     */
    public final byte action;

    public MenuClickListener(LineSelectorUi lineSelectorUi, byte b) {
        this.action = b;
        this.owner = lineSelectorUi;
    }

    @Override
    public final void onClick(View view) {
        byte action = this.action;
        LineSelectorUi ui = this.owner;
        switch (action) {
            case 0: // import link
                MainActivity activity = ui.activity;
                EditText field = new EditText(activity);
                field.setHint("每行一条分享链接");
                field.setMinLines(4);
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                new AlertDialog.Builder(activity).setTitle("导入线路链接")
                        .setView(field).setPositiveButton("导入", new PayloadDialogListener(ui, field, (byte) 1))
                        .setNegativeButton("取消", null).show();
                return;
            case 1: // import file
                MainActivity activity2 = ui.activity;
                // This records which picker gets the file result for request code 9. It is cleared
                // again if the chooser cannot start, so no later result reaches this manager.
                activity2.lineManager = ui;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "application/octet-stream"})
                        .addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    activity2.startActivityForResult(intent, 9);
                    return;
                } catch (Exception e) {
                    activity2.lineManager = null;
                    activity2.showToast("无法打开文件选择器");
                    return;
                }
            case 2: // add subscription
                MainActivity activity3 = ui.activity;
                LinearLayout box = new LinearLayout(activity3);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(ui.dpToPx(20), 0, ui.dpToPx(20), 0);
                EditText urlField = new EditText(activity3);
                urlField.setHint("订阅地址 https://…");
                urlField.setSingleLine(true);
                urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                EditText titleField = new EditText(activity3);
                titleField.setHint("名称（可不填）");
                titleField.setSingleLine(true);
                box.addView(urlField);
                box.addView(titleField);
                new AlertDialog.Builder(activity3).setTitle("添加订阅").setView(box)
                        .setPositiveButton("添加", new SubscriptionDialogListener(
                                ui, urlField, titleField, (byte) 2)).setNegativeButton("取消", null).show();
                return;
            default: // measure all
                // All stored line ids are passed, and measureLatencies probes at most 64 of them.
                ArrayList ids = new ArrayList();
                ArrayList lines = ui.store.lines;
                for (int i = 0, n = lines.size(); i < n; i++) {
                    ids.add(((Line) lines.get(i)).id);
                }
                ui.measureLatencies(ids);
                return;
        }
    }
}
