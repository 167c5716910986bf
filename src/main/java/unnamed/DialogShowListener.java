/*
 * Once the dialog is shown, replaces its neutral button's listener with toolbar action 9, the
 * user-script help. AlertDialog buttons exist only after show, which is why this runs from the
 * show callback, and a listener set directly on the button keeps the dialog open on tap.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import net.pritelix.ulb.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogShowListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface shown) {
        Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setOnClickListener(new ToolbarClickListener(activity, (byte)9));
    }

}
