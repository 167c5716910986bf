package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;

import net.pritelix.ulb.MainActivity;

/**
 * One click listener for the toolbar and the overview. action picks the behaviour, and unknown
 * codes only hide the overview.
 */
public final class ToolbarClickListener implements View.OnClickListener {

    public final byte action; // 类型
    public final MainActivity activity; // 所属 Activity

    public ToolbarClickListener(MainActivity activity0, byte type) {
        action = type;
        activity = activity0;
    }

    @Override
    public final void onClick(View view) {
        byte b = action;
        MainActivity main = activity;
        String urlStr = null;
        switch (b) {
            // 网络线路信息
            case 0:
                new AlertDialog.Builder(main).setTitle(main.proxyLabel()).setMessage(main.statusText).setPositiveButton("网络线路…", new DialogClickListener(main, (byte)1)).setNegativeButton("关闭", null).show();
                return;
            // URL 输入
            case 1:
                // The URL text keeps its space while the reload button collapses and the editor
                // shows.
                main.urlText.setVisibility(View.INVISIBLE);
                main.reloadButton.setVisibility(View.GONE);
                main.urlEditor.setVisibility(View.VISIBLE);
                Tab tab = main.currentTab;
                if (tab != null) {
                    urlStr = tab.webView.getUrl();
                }
                EditText editText = main.urlEditor;
                if (urlStr == null) urlStr = "";
                editText.setText(urlStr);
                main.urlEditor.requestFocus();
                main.urlEditor.selectAll();
                main.getSystemService(InputMethodManager.class).showSoftInput(main.urlEditor, InputMethodManager.SHOW_IMPLICIT);
                return;
            // 刷新/停止
            case 2: {
                Tab current = main.currentTab;
                if (current != null) {
                    int progress = current.webView.getProgress();
                    current = main.currentTab;
                    // Progress below 100 means a load is under way, so the same button stops it;
                    // otherwise it reloads.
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
                Tab current = main.currentTab;
                if (current != null && current.webView.canGoBack()) {
                    main.currentTab.webView.goBack();
                }
                return;
            }
            // 前进
            case 4: {
                Tab current = main.currentTab;
                if (current != null && current.webView.canGoForward()) {
                    main.currentTab.webView.goForward();
                }
                return;
            }
            // 分享
            case 5:
                Tab currentTab = main.currentTab;
                if (currentTab != null && currentTab.webView.getUrl() != null) {
                    main.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, main.currentTab.webView.getUrl()), "分享"));
                }
                return;
            // 主菜单
            case 6:
                PopupMenu popupMenu = new PopupMenu(main, view);
                Menu menu = popupMenu.getMenu();
                // Item ids are what the menu listener receives. The order argument only sets
                // display position, so ids and order differ.
                menu.add(0, 1, 0, "新建标签页");
                menu.add(0, 2, 1, "拷贝链接");
                menu.add(0, 6, 2, "在页面中查找");
                menu.add(0, 8, 3, "用户脚本…");
                menu.add(0, 3, 4, "网络线路：".concat(main.proxyLabel()));
                menu.add(0, 4, 5, "管理我的线路…");
                menu.add(0, 7, 6, "清除浏览数据并退出");
                menu.add(0, 5, 7, "关于");
                popupMenu.setOnMenuItemClickListener(new MainMenuListener(main));
                popupMenu.show();
                return;
            // Actions 7 and 8 both open the tab overview.
            case 7:
                main.showTabOverview();
                return;
            case 8:
                main.showTabOverview();
                return;
            case 9:
                new AlertDialog.Builder(main).setTitle("用户脚本说明").setMessage("选择 .user.js 或 .js 文件导入。油猴脚本需在头部声明 @match 或 @include；普通 JS 脚本导入时可指定运行网址。点脚本切换启用状态，长按脚本可删除。\n\n支持常用 GM_info、GM_getValue、GM_setValue、GM_deleteValue、GM_addStyle。脚本只在当前浏览器配置文件中保存。").setPositiveButton("好", null).show();
                return;
            case 10:
                main.hideOverview();
                // Leaves the overview first, then opens a new tab on the search start page.
                main.newTab("https://search.brave.com/");
                return;
            default:
                main.hideOverview();
        }
    }

}
