/*
 * Runs MainActivity end to end through ActivityTestBase. Each test launches the activity and
 * drives it through views, menus, dialogs, intents and WebView client callbacks. It then checks
 * loaded URLs, the tab list, status text and icon colour, stored preferences, the proxy rules
 * recorded by SupportLibReflectionUtil, and the helper process. Several tests use real loopback
 * sockets and wait for the helper to connect, so they poll with waitFor rather than a single idle.
 */
package net.pritelix.ulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;

import unnamed.Tab;

public class JobsTest extends ActivityTestBase {

    @Test
    public void launchLoadsStartPageThroughHelperProxy() {
        start(new Intent(Intent.ACTION_MAIN));
        Tab first = activity.tabs.get(0);
        // Nothing loads before the override is set and the helper reports STATE up.
        assertNull(loaded(first));
        waitFor(() -> activity.connected);

        // Once connected, the first tab has loaded the start page.
        assertEquals("https://search.brave.com/", loaded(first));
        assertEquals("已连接", activity.statusText);
        // Green marks the connected state; the direct and blocked tests below expect orange and
        // red.
        assertEquals(0xFF34C759, activity.securityIcon.getCurrentTextColor());
        // proxyRules[0][1] holds the first recorded rule's proxy URL, which must point at the
        // local SOCKS port the activity reports.
        assertEquals("socks5://127.0.0.1:" + activity.proxyPort, SupportLibReflectionUtil.proxyRules[0][1]);
        assertTrue(activity.proxyPort > 0);
        // WARP mode keeps the helper's account file.
        assertTrue(new File(activity.getFilesDir(), "warp-account.json").exists());
    }

    @Test
    public void viewAndWebSearchIntentsOpenTabs() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a")));
        assertEquals("https://example.com/a", loaded(activity.tabs.get(0)));

        // newIntent delivers a second intent to the running activity; the search opens a second
        // tab instead of replacing the first, and the query is form-encoded, its space becoming +.
        controller.newIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "ultra light"));
        assertEquals(2, activity.tabs.size());
        assertEquals("https://www.google.com/search?q=ultra+light", loaded(activity.tabs.get(1)));
        assertEquals("2", activity.tabCountText.getText().toString());
    }

    @Test
    public void addressBarLoadsTypedAddress() {
        launch();
        activity.urlText.performClick();
        assertEquals(View.VISIBLE, activity.urlEditor.getVisibility());
        activity.urlEditor.setText("example.org/page");
        activity.urlEditor.onEditorAction(EditorInfo.IME_ACTION_GO);

        assertEquals("https://example.org/page", loaded(activity.currentTab));
        assertEquals(View.GONE, activity.urlEditor.getVisibility());
    }

    @Test
    public void backForwardReloadAndShare() {
        launch();
        Tab tab = activity.currentTab;
        // Two history entries let the back click reach the WebView; the assertions only count
        // invocations on the shadow.
        shadowOf(tab.webView).pushEntryToHistory("https://search.brave.com/");
        shadowOf(tab.webView).pushEntryToHistory("https://example.com/next");
        activity.backButton.performClick();
        assertEquals(1, shadowOf(tab.webView).getGoBackInvocations());
        activity.forwardButton.performClick();
        assertEquals(1, shadowOf(tab.webView).getGoForwardInvocations());
        activity.reloadButton.performClick();
        assertEquals(1, shadowOf(tab.webView).getReloadInvocations());

        ((android.view.ViewGroup) activity.backButton.getParent()).getChildAt(2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; its text must be the current
        // page URL.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(tab.webView.getUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The overview's cards in tab order, then its footer (+, count, done). */
    ViewGroup overviewCard(int index) {
        ViewGroup page = (ViewGroup) activity.tabOverview.getChildAt(0);
        // The card list sits three levels down the overview's first child, and index 0 is the
        // first tab's card.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) page.getChildAt(0)).getChildAt(0)).getChildAt(index);
    }

    ViewGroup overviewFooter() {
        // Footer children are 0 for adding a tab, 1 for the count and 2 for done.
        return (ViewGroup) ((ViewGroup) activity.tabOverview.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void tabsOverviewSwitchCloseAndPopups() {
        launch();
        Tab first = activity.currentTab;
        menu(1);
        assertEquals(2, activity.tabs.size());
        assertEquals("https://search.brave.com/", loaded(activity.currentTab));

        activity.tabCountText.performClick();
        assertEquals(View.VISIBLE, activity.tabOverview.getVisibility());
        // Adding from the footer makes a third tab and also hides the overview.
        overviewFooter().getChildAt(0).performClick();
        assertEquals(3, activity.tabs.size());
        assertEquals(View.GONE, activity.tabOverview.getVisibility());

        activity.tabCountText.performClick();
        overviewCard(0).performClick();
        assertEquals(first, activity.currentTab);
        activity.tabCountText.performClick();
        ((ViewGroup) overviewCard(0).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(2, activity.tabs.size());
        assertTrue(shadowOf(first.webView).wasDestroyCalled());
        overviewFooter().getChildAt(2).performClick();
        assertEquals(View.GONE, activity.tabOverview.getVisibility());

        // A popup opened by a user gesture becomes a tab, and window.close closes it.
        Tab opener = activity.currentTab;
        WebChromeClient chrome = shadowOf(opener.webView).getWebChromeClient();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = opener.webView.new WebViewTransport();
        // Without a user gesture, onCreateWindow returns false and adds no tab. With one, it
        // returns true, makes the popup current and hands its WebView back through the transport.
        assertFalse(chrome.onCreateWindow(opener.webView, false, false, message));
        assertTrue(chrome.onCreateWindow(opener.webView, false, true, message));
        Tab popup = activity.currentTab;
        assertEquals(popup.webView, ((WebView.WebViewTransport) message.obj).getWebView());
        // onCloseWindow from the page's window.close removes the popup tab.
        shadowOf(popup.webView).getWebChromeClient().onCloseWindow(popup.webView);
        assertFalse(activity.tabs.contains(popup));

        // Closing the last tab opens the start page.
        while (activity.tabs.size() > 1) {
            activity.closeTab(activity.tabs.get(0));
        }
        Tab last = activity.tabs.get(0);
        // Closing the only tab replaces it with a fresh start-page tab, so the list never becomes
        // empty.
        activity.closeTab(last);
        assertEquals(1, activity.tabs.size());
        assertFalse(activity.tabs.contains(last));
        assertEquals("https://search.brave.com/", loaded(activity.currentTab));
    }

    @Test
    public void backKeyClosesOverviewThenEditorThenHistoryThenTabThenFinishes() {
        launch();
        menu(1);
        Tab second = activity.currentTab;
        shadowOf(second.webView).pushEntryToHistory("https://search.brave.com/");
        shadowOf(second.webView).pushEntryToHistory("https://example.com/");
        activity.tabCountText.performClick();
        activity.urlText.performClick();

        // The overview opened before the editor, so the first press closes only the overview and
        // the editor stays up.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.tabOverview.getVisibility());
        assertEquals(View.VISIBLE, activity.urlEditor.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.urlEditor.getVisibility());
        // With history available, back goes back in the page instead of closing the tab.
        activity.onBackPressed();
        assertEquals(1, shadowOf(second.webView).getGoBackInvocations());
        // Once history runs out, the next press closes the second tab; only the press after that,
        // with one tab left, finishes the activity.
        shadowOf(second.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, activity.tabs.size());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuCopiesLinkFindsInPageAndShowsAbout() {
        launch();
        shadowOf(activity.currentTab.webView).pushEntryToHistory("https://example.com/x");
        menu(2);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(activity.currentTab.webView.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已拷贝链接", toast());

        menu(6);
        field(0).setText("ultra");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Reports 3 matches with isDone true; the listener the find dialog installed turns that
        // into the count toast.
        findListener(activity.currentTab.webView).onFindResultReceived(0, 3, true);
        assertEquals("共 3 处", toast());

        menu(5);
        assertEquals("UltraLight 浏览器 1.0", shadowOf(dialog()).getTitle().toString());
        String about = shadowOf(dialog()).getMessage().toString();
        // The about text carries the current network mode and its status.
        assertTrue(about.contains("当前：Cloudflare WARP\n状态：已连接"));
    }

    /** The listener the page's find results go to (the WebView keeps it in a private field). */
    static WebView.FindListener findListener(WebView view) {
        try {
            // Reads the private mFindListener of the framework WebView, then its
            // mUserFindListener; a renamed field turns into an AssertionError.
            java.lang.reflect.Field field = WebView.class.getDeclaredField("mFindListener");
            field.setAccessible(true);
            Object wrapper = field.get(view);
            java.lang.reflect.Field user = wrapper.getClass().getDeclaredField("mUserFindListener");
            user.setAccessible(true);
            return (WebView.FindListener) user.get(wrapper);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void networkChoiceRestartsHelperInModeOrGoesDirect() throws Exception {
        // Listens on an ephemeral loopback port with backlog 1, so the trojan line added below has
        // a reachable entry server until the socket closes at the end.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        launch();
        activity.securityIcon.performClick();
        assertEquals("Cloudflare WARP", shadowOf(dialog()).getTitle().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // In the network choice list, item 2 is direct and item 1 is the saved line.
        clickItem(2);
        assertEquals("direct", activity.prefs.getString("net", ""));
        // Direct mode clears the proxy rules and runs no helper process, and the icon turns
        // orange.
        assertNull(SupportLibReflectionUtil.proxyRules);
        assertNull(activity.proxyService.process);
        assertEquals("直接连接（网站能看到你的真实 IP）", activity.statusText);
        assertEquals(0xFFFF9F0A, activity.securityIcon.getCurrentTextColor());

        // An empty subscription id marks the line as the user's own; the first added line gets id
        // l1, as selectLine assumes.
        activity.proxyConfig.addLines(Collections.singletonList("trojan://p@127.0.0.1:" + server.getLocalPort() + "#L"), "");
        activity.proxyConfig.selectLine("l1");
        activity.proxyConfig.save();
        activity.showNetworkChoice();
        clickItem(1);
        assertEquals("line", activity.proxyService.mode);
        waitFor(() -> activity.connected);
        assertEquals("socks5://127.0.0.1:" + activity.proxyPort, SupportLibReflectionUtil.proxyRules[0][1]);
        assertTrue(activity.proxyService.process.isAlive());
        server.close();
    }

    @Test
    public void storedDirectModeLoadsAtOnceWithoutHelper() {
        // Stored before launch, so the activity starts in direct mode, loads at once and never
        // starts a helper.
        storeMode("direct");
        launch();
        assertEquals("https://search.brave.com/", loaded(activity.currentTab));
        assertNull(activity.proxyService.process);
    }

    @Test
    public void badLineReportsStatusAndHelperExitRestartsAndReloadsFailedTab() throws Exception {
        unnamed.LineStore store = new unnamed.LineStore(org.robolectric.RuntimeEnvironment.getApplication());
        // Binding and then closing gives a loopback port with no listener, so the trojan line l2
        // is expected to fail to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // Lines are numbered in order: l1 is the tuic line and l2 the trojan line.
        store.addLines(Arrays.asList("tuic://x@127.0.0.1:1#T", "trojan://p@127.0.0.1:" + closed.getLocalPort() + "#C"), "");
        store.selectLine("l1");
        store.save();
        storeMode("line");
        start(new Intent(Intent.ACTION_MAIN));
        // With l1 selected the status reports networking blocked, the icon turns red and nothing
        // loads.
        waitFor(() -> "未连接（已阻止联网）".equals(activity.statusText));
        assertEquals(0xFFFF453A, activity.securityIcon.getCurrentTextColor());
        assertNull(loaded(activity.currentTab));
        store.selectLine("l2");
        store.save();
        // Switching to l2 and restarting line mode reports that the entry server cannot be
        // reached.
        activity.setProxyMode("line");
        waitFor(() -> "未连接：连不到入口服务器".equals(activity.statusText));

        // Back to WARP: the page loads; a failed main frame is reloaded when the helper comes back.
        activity.setProxyMode("warp");
        waitFor(() -> activity.connected);
        Tab tab = activity.currentTab;
        // A main-frame error on the tab marks it failed, so it is reloaded once the helper
        // reconnects.
        shadowOf(tab.webView).getWebViewClient().onReceivedError(tab.webView,
                request("https://search.brave.com/", true), null);
        Process helper = activity.proxyService.process;
        helper.destroy();
        waitFor(() -> "网络组件已退出，正在重启…".equals(activity.statusText));
        // Advances the main looper clock by 5000 ms so delayed posts come due before waiting for
        // the reconnect.
        idleFor(5000);
        waitFor(() -> activity.connected);
        assertTrue(activity.proxyService.process != helper);
        // The failed tab is reloaded exactly once and its loadFailed flag is cleared.
        assertEquals(1, shadowOf(tab.webView).getReloadInvocations());
        assertFalse(tab.loadFailed);
    }
}
