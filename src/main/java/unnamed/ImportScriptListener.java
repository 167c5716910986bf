/*
 * Handles a dialog button by adding a script from the stored source and name with the trimmed
 * match text the user typed, then confirming with a toast and showing the script list.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import net.pritelix.ulb.MainActivity;

public final class ImportScriptListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public final String source;

    public final String name;

    public final EditText matchInput;

    public ImportScriptListener(MainActivity activity, String source, String name, EditText matchInput) {
        this.activity = activity;
        this.source = source;
        this.name = name;
        this.matchInput = matchInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            activity.scriptManager.addScript(source, name, matchInput.getText().toString().trim());
            activity.showToast("脚本已导入：" + name);
            activity.showUserScripts();
        } catch (Exception e) {
            activity.showToast(e.getMessage());
        }
    }
}
