/*
 * Dialog button handler for MainActivity whose action byte picks the response. 0 opens the system
 * document picker for text files, 1 and 2 open the network-choice and proxy-manager screens, and
 * any other value clears find-in-page highlights on the current tab.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import net.pritelix.ulb.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final byte action;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("text/*").addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // Request code 8 marks this pick when the result comes back to the activity;
                    // if no picker can be launched, a toast appears instead of a crash.
                    activity.startActivityForResult(picker, 8);
                } catch (Exception e) {
                    activity.showToast("无法打开文件选择器");
                }
                return;
            case 1:
                activity.showNetworkChoice();
                return;
            case 2:
                activity.showProxyManager();
                return;
            default:
                // Reads currentTab without a null check, so a tab must be open when this button
                // fires.
                activity.currentTab.webView.clearMatches();
        }
    }

}
