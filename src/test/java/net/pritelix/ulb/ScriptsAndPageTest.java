/*
 * Drives the activity through importing, listing, turning off and deleting user scripts, and
 * checks which scripts are registered on the WebViews of the current and new tabs. Other tests
 * cover what a page can ask for: downloads, file choosers, links to other schemes, and camera and
 * location prompts. One test checks that the clear-data-and-exit menu entry wipes cookies and each
 * tab's data and stops the helper process.
 */
package net.pritelix.ulb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.Tab;

/** Jobs 10, 11, 13 and 14: user scripts, downloads, clearing data, and what a page asks for. */
public class ScriptsAndPageTest extends ActivityTestBase {

    List<String> registered() {
        // Lists the scripts registered on the current tab's WebView, in order.
        return SupportLibReflectionUtil.scripts(activity.currentTab.webView);
    }

    void importScript(String name, String text) {
        // Menu entry 8 opens a dialog whose positive button starts an ACTION_OPEN_DOCUMENT picker,
        // and the file is then delivered as its result.
        menu(8);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pickedFile(name, text));
        idle();
    }

    @Test
    public void userScriptsImportToggleDeleteAndRegisterOnTabs() {
        launch();
        // A fresh tab already has one registered script, so user scripts start at index 1.
        assertEquals(1, registered().size());
        importScript("hello.user.js", "// ==UserScript==\n// @name Hello\n// @match https://*.example.com/*\n"
                + "// ==/UserScript==\nconsole.log('hello');");
        assertEquals("脚本已导入：用户脚本", toast());
        assertEquals("Hello", ((unnamed.UserScript) activity.scriptManager.scripts.get(0)).name);
        assertEquals(2, registered().size());
        assertTrue(registered().get(1).contains("console.log('hello');"));

        // Plain JS with no header brings up the dialog asking for a site. The site is trimmed and
        // ends up as the script's only match.
        importScript("plain.js", "document.title='x';");
        assertEquals("指定脚本运行网址", shadowOf(dialog()).getTitle().toString());
        field(0).setText(" https://example.org/* ");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("脚本已导入：用户脚本", toast());
        assertTrue(registered().get(2).contains("\"matches\":[\"https:\\/\\/example.org\\/*\"]"));
        // A new tab registers the enabled scripts too.
        activity.newTab(null);
        assertEquals(3, registered().size());

        activity.showUserScripts();
        // Clicking the first entry turns Hello off without removing it, so it shows the off marker
        // and registration drops to 2.
        clickItem(0);
        assertFalse(activity.scriptManager.scripts.isEmpty());
        assertEquals("○  Hello", shadowOf(dialog()).getItems()[0].toString());
        assertEquals(2, registered().size());

        ListView list = dialog().getListView();
        // A long click on the second entry asks for deletion, and the positive button confirms it.
        // The list then holds one script and only the first one remains registered.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("用户脚本（1）", shadowOf(dialog()).getTitle().toString());
        assertEquals(1, registered().size());

        // The neutral button opens the help dialog.
        clickButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("用户脚本说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void downloadCopiesItsLink() {
        launch();
        // The download listener copies the link to the clipboard and shows a toast instead of
        // downloading.
        shadowOf(activity.currentTab.webView).getDownloadListener()
                .onDownloadStart("https://example.com/file.zip", "ua", "", "application/zip", 10);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("https://example.com/file.zip", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("暂不支持下载，已复制下载链接", toast());
    }

    @Test
    public void clearDataAndExitWipesEverythingAndStopsHelper() {
        launch();
        CookieManager.getInstance().setCookie("https://example.com", "id=1");
        Tab tab = activity.currentTab;
        Process helper = activity.proxyService.process;
        // Menu entry 7 finishes the activity, and the rest of the lifecycle is driven so that
        // destroy runs before the checks.
        menu(7);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        assertTrue(shadowOf(tab.webView).wasClearCacheCalled());
        assertTrue(shadowOf(tab.webView).wasClearHistoryCalled());
        assertTrue(shadowOf(tab.webView).wasClearFormDataCalled());
        assertTrue(shadowOf(tab.webView).wasDestroyCalled());
        assertTrue(activity.proxyService.stopped);
        // The helper process ends asynchronously, so the test polls until it is no longer alive.
        waitFor(() -> !helper.isAlive());
    }

    @Test
    public void fileChooserOtherSchemesAndPermissionPrompts() {
        launch();
        WebView view = activity.currentTab.webView;
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        Uri[][] chosen = {null};
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        // Returning true means the chooser is handled. The picked Uri is then handed to the
        // callback as a one-element array.
        assertTrue(chrome.onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://files/photo.png");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);

        WebViewClient client = shadowOf(view).getWebViewClient();
        // https stays in the WebView, while mailto is handed off as a BROWSABLE VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://example.com/", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("mailto:a@example.com", true)));
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("mailto:a@example.com", other.getDataString());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));

        boolean[] denied = {false};
        // Camera access is denied outright, and grant throws so that any grant fails the test.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.com"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { throw new AssertionError("granted"); }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        Boolean[] allowed = {null};
        GeolocationPermissions.Callback geolocation = (origin, allow, retain) -> allowed[0] = allow;
        // Location prompts are answered with allow set to false.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", geolocation);
        assertEquals(Boolean.FALSE, allowed[0]);
    }
}
