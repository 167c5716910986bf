/*
 * Handles the main popup menu by item id, calling into MainActivity for each action: a new tab on
 * a search page, copying the current tab's URL, the network, proxy and user-script screens, an
 * about dialog, find in page, and exit. Every id from 1 to 8 reports the click as handled, even
 * when nothing is done. Any other id returns false, which leaves the item to the menu's default
 * handling.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import net.pritelix.ulb.MainActivity;

public final class MainMenuListener implements PopupMenu.OnMenuItemClickListener {
   public final MainActivity activity;

   public MainMenuListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case 1:
            // Each new tab opens on a fixed search page instead of a blank page.
            activity.newTab("https://search.brave.com/");
            handled = true;
            break;
         case 2:
            Tab tab = activity.currentTab;
            // With no open tab or no loaded URL, nothing is copied and no toast is shown, but the
            // item still counts as handled.
            if (tab != null && tab.webView.getUrl() != null) {
               String url = tab.webView.getUrl();
               ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
               clipboard.setPrimaryClip(ClipData.newPlainText("link", url));
               activity.showToast("已拷贝链接");
            }

            handled = true;
            break;
         case 3:
            this.activity.showNetworkChoice();
            handled = true;
            break;
         case 4:
            this.activity.showProxyManager();
            handled = true;
            break;
         case 5:
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Stays empty if the package lookup fails, because the exception is swallowed, so the
            // title then shows no version.
            String version = "";

            try {
               version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception e) {
            }

            builder.setTitle("UltraLight 浏览器 " + version);
            // Joins the description with the current proxy label and the activity's status text,
            // both read when the dialog opens.
            String message = "自带 Cloudflare WARP 和线路的翻墙浏览器。所有网页都经网络线路访问，线路不通时不会直接联网。关闭浏览器时清除 Cookie、网站数据和缓存。\n\n当前："
               + activity.proxyLabel()
               + "\n状态：" + activity.statusText + "\n\ngitlab.com/example-user/example-project";
            builder.setMessage(message).setPositiveButton("好", null).show();
            handled = true;
            break;
         case 6:
            // Find in page is offered only when a tab is open. The find button passes the input
            // field to PayloadDialogListener with kind 5, and cancel uses DialogClickListener with
            // kind 3.
            if (activity.currentTab != null) {
               EditText findInput = new EditText(activity);
               findInput.setSingleLine(true);
               AlertDialog.Builder findDialog = new AlertDialog.Builder(activity)
                  .setTitle("在页面中查找")
                  .setView(findInput)
                  .setPositiveButton("查找", new PayloadDialogListener(activity, findInput, (byte)5));
               findDialog.setNegativeButton("取消", new DialogClickListener(activity, (byte)3)).show();
            }
            handled = true;
            break;
         case 7:
            this.activity.finish();
            handled = true;
            break;
         case 8:
            this.activity.showUserScripts();
            handled = true;
            break;
         default:
            handled = false;
            break;
      }

      return handled;
   }
}
