/*
 * Click handler shared by the browser toolbar and related buttons; the action byte chosen at
 * construction picks the command. Tab commands act on activity.currentTab's WebView and do nothing
 * when no tab exists. Other commands open dialogs, a popup main menu whose item IDs
 * MainMenuListener handles, or the tab overview. DialogShowListener reuses action 9 for the
 * script-help dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import net.pritelix.ulb.MainActivity;

public final class ToolbarClickListener implements View.OnClickListener {

    public final byte action; // 类型
    public final MainActivity activity; // 所属 Activity

    public ToolbarClickListener(MainActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            // 网络线路信息
            case 0:
                // The positive button chains into DialogClickListener action 1, which opens the
                // network choice.
                new AlertDialog.Builder(activity).setTitle(activity.proxyLabel()).setMessage(activity.statusText).setPositiveButton("网络线路…", new DialogClickListener(activity, (byte)1)).setNegativeButton("关闭", null).show();
                return;
            // URL 输入
            case 1:
                // The URL text keeps its space while the reload button collapses and the editor
                // shows.
                activity.urlText.setVisibility(View.INVISIBLE);
                activity.reloadButton.setVisibility(View.GONE);
                activity.urlEditor.setVisibility(View.VISIBLE);
                String url = null;
                Tab tab = activity.currentTab;
                if (tab != null) {
                    url = tab.webView.getUrl();
                }
                // With no tab, or a page without a URL, the editor starts empty instead of showing
                // "null".
                activity.urlEditor.setText(url == null ? "" : url);
                activity.urlEditor.requestFocus();
                // Selecting all lets the first keystroke replace the old URL.
                activity.urlEditor.selectAll();
                // showSoftInput works on the focused view, which is why requestFocus comes first;
                // SHOW_IMPLICIT asks for the keyboard without forcing it.
                activity.getSystemService(InputMethodManager.class).showSoftInput(activity.urlEditor, InputMethodManager.SHOW_IMPLICIT);
                return;
            // 刷新/停止
            case 2: {
                Tab current = activity.currentTab;
                if (current != null) {
                    int progress = current.webView.getProgress();
                    // Progress under 100 means a load is still running, so the same button stops
                    // it; at 100 it reloads.
                    if (progress < 100) {
                        current.webView.stopLoading();
                    } else {
                        current.webView.reload();
                    }
                }
                return;
            }
            // 后退
            case 3: {
                Tab current = activity.currentTab;
                if (current != null && current.webView.canGoBack()) {
                    current.webView.goBack();
                }
                return;
            }
            // 前进
            case 4: {
                Tab current = activity.currentTab;
                if (current != null && current.webView.canGoForward()) {
                    current.webView.goForward();
                }
                return;
            }
            // 分享
            case 5:
                Tab currentTab = activity.currentTab;
                // Shares only when the page has a URL, sent as plain text through a chooser.
                if (currentTab != null && currentTab.webView.getUrl() != null) {
                    activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, currentTab.webView.getUrl()), "分享"));
                }
                return;
            // 主菜单
            case 6:
                PopupMenu popupMenu = new PopupMenu(activity, view);
                Menu menu = popupMenu.getMenu();
                // The second argument is the item ID MainMenuListener dispatches on, the third the
                // display order; the IDs are not in display order, e.g. ID 8 appears fourth.
                menu.add(0, 1, 0, "新建标签页");
                menu.add(0, 2, 1, "拷贝链接");
                menu.add(0, 6, 2, "在页面中查找");
                menu.add(0, 8, 3, "用户脚本…");
                // The line name is read when the menu opens and does not update while it is shown.
                menu.add(0, 3, 4, "网络线路：".concat(activity.proxyLabel()));
                menu.add(0, 4, 5, "管理我的线路…");
                menu.add(0, 7, 6, "清除浏览数据并退出");
                menu.add(0, 5, 7, "关于");
                popupMenu.setOnMenuItemClickListener(new MainMenuListener(activity));
                popupMenu.show();
                return;
            case 7:
            // Actions 7 and 8 both open the tab overview.
            case 8:
                activity.showTabOverview();
                return;
            case 9:
                new AlertDialog.Builder(activity).setTitle("用户脚本说明").setMessage("选择 .user.js 或 .js 文件导入。油猴脚本需在头部声明 @match 或 @include；普通 JS 脚本导入时可指定运行网址。点脚本切换启用状态，长按脚本可删除。\n\n支持常用 GM_info、GM_getValue、GM_setValue、GM_deleteValue、GM_addStyle。脚本只在当前浏览器配置文件中保存。").setPositiveButton("好", null).show();
                return;
            case 10:
                // Closes the overview before opening a new tab on the search page.
                activity.hideOverview();
                activity.newTab("https://search.brave.com/");
                return;
            default:
                // Any other action just closes the overview.
                activity.hideOverview();
        }
    }

}
