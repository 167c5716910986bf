/*
 * Click handler for a line row. It selects the captured line id in the controller's store, reloads
 * through the controller with true, and shows a toast with the captured line name.
 */
package unnamed;

import android.view.View;

public final class UseLineClickListener implements View.OnClickListener {

    public final LineSelectorUi owner;

    public final String lineId;

    public final String lineName;

    public UseLineClickListener(LineSelectorUi owner, String lineId, String lineName) {
        this.owner = owner;
        this.lineId = lineId;
        this.lineName = lineName;
    }

    @Override
    public final void onClick(View v) {
        owner.store.selectLine(lineId);
        owner.reload(true);
        owner.activity.showToast("已改用“" + lineName + "”");
    }
}
