/*
 * Long-press handler for the user-script list. It looks up the pressed script by position and asks
 * for confirmation; removal happens only through the PayloadDialogListener with action 3 on the
 * positive button.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import net.pritelix.ulb.MainActivity;

/// 用户脚本 长按删除
public final class ScriptLongClickListener implements AdapterView.OnItemLongClickListener {

    public final MainActivity activity;
    public final ArrayList scripts;

    public ScriptLongClickListener(MainActivity activity, ArrayList scripts) {
        this.activity = activity;
        this.scripts = scripts;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapter, View view, int index, long id) {
        // The list position must line up with the order in scripts.
        UserScript script = (UserScript)scripts.get(index);
        // 确认删除
        new AlertDialog.Builder(activity).setTitle("删除脚本").setMessage("删除“" + script.name + "”？").setPositiveButton("删除", new PayloadDialogListener(activity, script, (byte)3))
                .setNegativeButton("取消", null).show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

}
