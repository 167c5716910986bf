package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import net.pritelix.ulb.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogShowListener(MainActivity delegate, AlertDialog dialog0) {
        activity = delegate;
        dialog = dialog0;
    }

    @Override
    public final void onShow(DialogInterface dialog0) {
        Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        MainActivity main = activity;
        button.setOnClickListener(new ToolbarClickListener(main, (byte)9));
    }

}
