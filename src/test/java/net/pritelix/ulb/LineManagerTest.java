/*
 * Drives the line manager the way a user would: it opens the manager from the activity menu,
 * clicks its action buttons and list rows, fills in dialog fields and then reads the dialog
 * titles, messages and toasts that come back. The tests cover pasting links, where skipped and
 * duplicate links are reported, and importing a WireGuard file through the document picker. They
 * also add, refresh and delete a subscription served by a local HTTP server, and they measure,
 * rename, delete and pick lines. Many checks also build a fresh LineStore, so a change is proven
 * to be saved and not just held in memory.
 */
package net.pritelix.ulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.util.Base64;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import unnamed.Line;
import unnamed.LineSelectorUi;
import unnamed.LineStore;

/** Job 9: the line manager, driven through its buttons, rows and dialogs. */
public class LineManagerTest extends ActivityTestBase {

    /**
     * Launches the activity and picks menu entry 4, which these tests rely on to show the line
     * manager, then hands back that manager.
     */
    LineSelectorUi openManager() {
        launch();
        menu(4);
        return activity.lineManager;
    }

    static void action(LineSelectorUi manager, int index) {
        // The buttons are reached relative to the list: two parents up from lineList is the
        // content view, and its first child holds the buttons. As used here, index 0 pastes links,
        // 1 picks a WireGuard file, 2 adds a subscription and 3 runs the speed test.
        ViewGroup content = (ViewGroup) manager.lineList.getParent().getParent();
        ((ViewGroup) content.getChildAt(0)).getChildAt(index).performClick();
        // Lets the work posted by the click run before the caller asserts.
        idle();
    }

    @Test
    public void importsCheckedLinksListingBadOnesAndWireGuardFile() {
        LineSelectorUi manager = openManager();
        action(manager, 0);
        // The blank line and the spaces around the Work link are dropped, and the TUIC link is
        // listed as unsupported, so only Home and Work are stored.
        field(0).setText("vless://id@127.0.0.1:443?security=tls#Home\n\n trojan://pw@127.0.0.1:8443#Work \ntuic://x@127.0.0.1:1#Bad");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // The import finishes asynchronously, so the test polls the store size before reading the
        // result dialog.
        waitFor(() -> manager.store.lines.size() == 2);
        assertEquals("已导入 2 条", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("• Bad：不支持 TUIC"));
        assertEquals("Home", manager.store.lines.get(0).name);
        action(manager, 0);
        // Pasting Work a second time adds nothing, and the toast reports it as already present.
        field(0).setText("trojan://pw@127.0.0.1:8443#Work");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "已导入 0 条，1 条已存在".equals(toast()));
        action(manager, 0);
        // Sixty-five copies is one over the 64-link cap for a single paste, so the refusal toast
        // is already showing when the button click returns.
        field(0).setText(String.join("\n", java.util.Collections.nCopies(65, "vless://id@127.0.0.1:1")));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("一次最多导入 64 条，订阅请用“添加订阅”", toast());

        String conf = "[Interface]\nPrivateKey = k\nAddress = 10.7.0.2/32\nDNS = 10.7.0.1\n"
                + "[Peer]\nPublicKey = p\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n";
        action(manager, 1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers the picker result as if the user had chosen home.conf.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pickedFile("home.conf", conf));
        waitFor(() -> "WireGuard 配置已导入".equals(toast()));
        Line wireGuard = manager.store.lines.get(2);
        assertEquals("WireGuard 配置", wireGuard.name);
        assertEquals(conf, new String(Base64.decode(wireGuard.link.substring(12), Base64.URL_SAFE)));
        assertEquals(3, new LineStore(activity).lines.size());

        action(manager, 1);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pickedFile("bad.conf", conf.replace("0.0.0.0/0", "10.9.0.0/16")));
        waitFor(() -> toast().startsWith("WireGuard 配置无效"));
        assertEquals("WireGuard 配置无效：DNS 10.7.0.1 不在 AllowedIPs 内", toast());
        action(manager, 1);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // 65537 characters is one past 64 KB (65536), so the file fails the size check before its
        // contents matter.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pickedFile("big.conf", new String(new char[65537])));
        waitFor(() -> toast().startsWith("导入 WireGuard"));
        assertEquals("导入 WireGuard 配置失败：WireGuard 配置不能超过 64 KB", toast());
        // Neither rejected file added a line, so the count stays at 3.
        assertEquals(3, manager.store.lines.size());
    }

    @Test
    public void addsUpdatesAndDeletesSubscriptionFromLocalServer() throws Exception {
        // Port 0 lets the system pick a free port, and the test reads it back when it builds the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body sits in a one-element array so the handler can serve new content later in the
        // test.
        String[] body = {"vless://a@127.0.0.1:443#A\ntrojan://b@127.0.0.1:443#B\ntuic://c@127.0.0.1:1#C\n"};
        server.createContext("/sub", exchange -> {
            // The server always sends the body Base64-encoded, so the import has to decode it
            // before it splits the lines.
            byte[] bytes = Base64.encode(body[0].getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            LineSelectorUi manager = openManager();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sub";
            action(manager, 2);
            // The URL field must use the URI keyboard variant.
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, field(0).getInputType());
            field(0).setText(url);
            field(1).setText("Mine");
            clickButton(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> toast().startsWith("订阅有"));
            assertEquals("订阅有 2 条线路，1 条格式不支持已跳过", toast());
            assertEquals("Mine", manager.store.subs.get(0).title);
            assertEquals(2, manager.store.subs.get(0).lineCount);
            String key = manager.store.subs.get(0).key;
            // Lines that come from a subscription carry its key, and index 1 is line B.
            assertEquals(key, manager.store.lines.get(1).sub);

            // The new body replaces the old one, so a refresh must remove A and B and leave only
            // S.
            body[0] = "ss://YWVzLTI1Ni1nY206cHc@127.0.0.1:8388#S\n";
            // Row 2 is treated here as the subscription row; the first item in its menu refreshes
            // it and the second deletes it.
            manager.lineList.getChildAt(2).performClick();
            clickItem(0);
            waitFor(() -> "订阅有 1 条线路".equals(toast()));
            assertEquals(1, manager.store.lines.size());
            assertEquals("S", manager.store.lines.get(0).name);

            manager.lineList.getChildAt(2).performClick();
            clickItem(1);
            assertTrue(manager.store.subs.isEmpty());
            // Deleting the subscription also removes its lines, and the fresh store shows that the
            // removal was saved.
            assertTrue(new LineStore(activity).lines.isEmpty());

            action(manager, 2);
            // An unknown path returns 404, and the failure dialog shows the HTTP status as its
            // message.
            field(0).setText(url.replace("/sub", "/missing"));
            clickButton(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> "订阅下载失败".equals(String.valueOf(shadowOf(dialog()).getTitle())));
            assertEquals("HTTP 404", shadowOf(dialog()).getMessage().toString());
        } finally {
            // Stops the server even when an assertion fails, with no grace period.
            server.stop(0);
        }
    }

    @Test
    public void measuresRenamesDeletesAndPicksLines() throws Exception {
        // One socket keeps listening; the other is closed at once so its port refuses connections.
        // Closing it again at the end of the try-with-resources has no effect.
        try (ServerSocket open = new ServerSocket(0); ServerSocket closed = new ServerSocket(0)) {
            int closedPort = closed.getLocalPort();
            closed.close();
            LineSelectorUi manager = openManager();
            // On an empty store these become l1 (Up) and l2 (Down). The empty subscription key
            // marks them as pasted lines.
            manager.store.addLines(java.util.Arrays.asList(
                    "trojan://p@127.0.0.1:" + open.getLocalPort() + "#Up",
                    "trojan://p@127.0.0.1:" + closedPort + "#Down"), "");
            // Rebuilds the rows so the new lines are shown before the speed test runs.
            manager.reload(false);
            action(manager, 3);
            // Each result reads as in progress until its probe ends. The test waits on l2, the
            // line that cannot connect.
            waitFor(() -> !"测速中…".equals(manager.pingResults.get("l2")));
            assertTrue(((String) manager.pingResults.get("l1")).matches("\\d+ ms"));
            assertEquals("不可用", manager.pingResults.get("l2"));

            // A long click on row 2 (Up) opens its menu, where item 1 renames the line and, for
            // row 3 below, item 2 deletes it.
            manager.lineList.getChildAt(2).performLongClick();
            clickItem(1);
            field(0).setText("Renamed");
            clickButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals("Renamed", new LineStore(activity).findLine("l1").name);

            manager.lineList.getChildAt(3).performLongClick();
            clickItem(2);
            assertEquals(1, new LineStore(activity).lines.size());

            // A plain click on a row picks that line. This switches proxyMode to "line" and
            // reconnects, and the label joins the group name with the line's new name.
            manager.lineList.getChildAt(2).performClick();
            assertEquals("已改用“Renamed”", toast());
            assertEquals("l1", new LineStore(activity).selected);
            assertEquals("line", activity.proxyMode);
            waitFor(() -> activity.connected);
            assertEquals("我的线路 · Renamed", activity.proxyLabel());
        }
    }
}
