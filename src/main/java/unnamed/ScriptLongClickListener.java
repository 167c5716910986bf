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

    public ScriptLongClickListener(MainActivity activity0, ArrayList list) {
        activity = activity0;
        scripts = list;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapter, View view, int index, long id) {
        MainActivity main = activity;
        // index is the adapter position and must line up with scripts.
        UserScript script = (UserScript)scripts.get(index);
        // 确认删除
        AlertDialog.Builder builder = new AlertDialog.Builder(main).setTitle("删除脚本").setMessage("删除“" + script.name + "”？").setPositiveButton("删除", new PayloadDialogListener(main, script, (byte)3));
        builder.setNegativeButton("取消", null).show();
        // Returning true consumes the long press, so no normal item click follows it.
        return true;
    }

}
