/*
 * Long-press handler for a line row. It opens a three-item dialog titled with the given title, and
 * a kind 0 SubscriptionDialogListener, given the controller, line id and entry, handles the
 * choice. Returning true consumes the press.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

public final class LineLongClickListener implements View.OnLongClickListener {

    public final LineSelectorUi owner;

    public final String title;

    public final String lineId;

    public final Line line;

    public LineLongClickListener(LineSelectorUi owner, String title, String lineId, Line line) {
        this.owner = owner;
        this.title = title;
        this.lineId = lineId;
        this.line = line;
    }

    @Override
    public final boolean onLongClick(View v) {
        new AlertDialog.Builder(owner.activity).setTitle(title)
            .setItems(new String[] {"测速", "重命名", "删除"}, new SubscriptionDialogListener(owner, lineId, line, (byte) 0))
            .show();
        return true;
    }
}
