package unnamed;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import net.pritelix.ulb.MainActivity;

/**
 * Handles the main popup menu with fixed item ids 1 to 8. Any other id returns false, so the click
 * is left unhandled.
 */
public final class MainMenuListener implements PopupMenu.OnMenuItemClickListener {
   public final MainActivity activity;

   public MainMenuListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      int itemId = item.getItemId();
      int flag = MainActivity.NO_FLAGS;
      MainActivity activity;
      boolean handled;
      switch (itemId) {
         case 1:
            activity = this.activity;
            // Opens a new tab on a fixed search page.
            activity.newTab("https://search.brave.com/");
            handled = true;
            break;
         case 2:
            activity = this.activity;
            Tab tab = activity.currentTab;
            // The link is copied only when a tab exists and its WebView reports a URL. Otherwise
            // the item still counts as handled, with no toast.
            if (tab != null && tab.webView.getUrl() != null) {
               tab = activity.currentTab;
               String url = tab.webView.getUrl();
               Class managerClass = ClipboardManager.class;
               ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(managerClass);
               ClipData clip = ClipData.newPlainText("link", url);
               clipboard.setPrimaryClip(clip);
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
            activity = this.activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            StringBuilder text = new StringBuilder();
            String version = "";
            String title = text.append("UltraLight 浏览器 ").append(version).toString();

            // A failed package lookup is ignored and leaves the version empty.
            try {
               PackageManager packageManager = activity.getPackageManager();
               String packageName = activity.getPackageName();
               version = packageManager.getPackageInfo(packageName, 0).versionName;
            } catch (Exception e) {
            }

            title = text.append(version).toString();
            builder = builder.setTitle(title);
            text = new StringBuilder();
            // The message shows the proxy label and status text as they are at the moment of the
            // click.
            String message = "自带 Cloudflare WARP 和线路的翻墙浏览器。所有网页都经网络线路访问，线路不通时不会直接联网。关闭浏览器时清除 Cookie、网站数据和缓存。\n\n当前："
               + activity.proxyLabel();
            message = text.append(message).append("\n状态：").toString();
            String status = activity.statusText;
            message = text.append(status).append("\n\ngitlab.com/example-user/example-project").toString();
            builder.setMessage(message).setPositiveButton("好", null).show();
            handled = true;
            break;
         case 6:
            activity = this.activity;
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
               String cancel = "取消";
               findDialog.setNegativeButton(cancel, new DialogClickListener(activity, (byte)3)).show();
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
