/*
 * Checks the plain rules the jobs rest on. It covers how typed text becomes a URL or a search,
 * which intents yield a URL, and how LineStore loads, adds, caps, selects and names lines for each
 * scheme. It also covers how UserScriptManager checks, stores and builds user scripts, how probe
 * output is keyed, and how the helper's status lines turn into status text. The LineStore checks
 * write lines.json into the app's files folder directly and then load it through a new LineStore,
 * so the stored format is exercised as well.
 */
package net.pritelix.ulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.LineSelectorUi;
import unnamed.LineStore;
import unnamed.ProcessMonitor;
import unnamed.UserScriptManager;
import unnamed.WarpProcessManager;

/** The rules the jobs rest on. */
public class RulesTest extends ActivityTestBase {

    @Test
    public void normalizeUrlKeepsUrlsAddsHttpsOrSearches() {
        // Input that is blank after trimming gives null.
        assertNull(MainActivity.normalizeUrl("  "));
        // The text is trimmed, but a given scheme is kept in the case it was typed.
        assertEquals("HTTP://a.b/c", MainActivity.normalizeUrl(" HTTP://a.b/c "));
        assertEquals("about:blank", MainActivity.normalizeUrl("about:blank"));
        assertEquals("https://example.com/x?y", MainActivity.normalizeUrl("example.com/x?y"));
        assertEquals("https://192.168.1.1:8080/a", MainActivity.normalizeUrl("192.168.1.1:8080/a"));
        assertEquals("https://[::1]:80", MainActivity.normalizeUrl("[::1]:80"));
        assertEquals("https://localhost:3000", MainActivity.normalizeUrl("localhost:3000"));
        // A space makes the text a search, and the space is encoded as "+".
        assertEquals("https://www.google.com/search?q=a.com+b", MainActivity.normalizeUrl("a.com b"));
        // Text without a dot, such as "2024" or "cafe", is searched. localhost with a port is
        // still treated as a host.
        assertEquals("https://www.google.com/search?q=2024", MainActivity.normalizeUrl("2024"));
        assertEquals("https://www.google.com/search?q=cafe", MainActivity.normalizeUrl("cafe"));
        // Non-ASCII text is percent-encoded as UTF-8 bytes.
        assertEquals("https://www.google.com/search?q=%E6%B5%8F%E8%A7%88", MainActivity.normalizeUrl("浏览"));
    }

    @Test
    public void urlFromIntentTakesWebLinksAndSearchesOnly() {
        assertNull(MainActivity.urlFromIntent(null));
        assertEquals("http://a.b/", MainActivity.urlFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.b/"))));
        assertNull(MainActivity.urlFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/x.html"))));
        assertNull(MainActivity.urlFromIntent(new Intent(Intent.ACTION_VIEW)));
        assertEquals("https://a.bc", MainActivity.urlFromIntent(
                new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "a.bc")));
        assertNull(MainActivity.urlFromIntent(new Intent(Intent.ACTION_WEB_SEARCH)));
        assertNull(MainActivity.urlFromIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://a.b/"))));
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void writeLines(String json) throws IOException {
        // Overwrites the file that each new LineStore reads.
        Files.write(new File(context().getFilesDir(), "lines.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void lineStoreLoadDropsIncompleteEntriesAndFallsBackToPublic() throws IOException {
        // Only l1 has both an id and a link, and s2 has an empty url, so both are dropped. The
        // selection l9 does not exist, and next 0 is raised to 1.
        writeLines("{\"lines\":[{\"id\":\"l1\",\"name\":\"A\",\"link\":\"vless://a@h:1\"},{\"id\":\"\",\"link\":\"x://y\"},"
                + "{\"id\":\"l3\",\"link\":\"\"}],\"subs\":[{\"id\":\"s1\",\"name\":\"S\",\"url\":\"https://s\",\"count\":4},"
                + "{\"id\":\"s2\",\"url\":\"\"}],\"selected\":\"l9\",\"next\":0}");
        LineStore store = new LineStore(context());
        assertEquals(1, store.lines.size());
        // A line with no sub field reads as an empty key.
        assertEquals("", store.lines.get(0).sub);
        assertEquals(1, store.subs.size());
        assertEquals(4, store.subs.get(0).lineCount);
        assertEquals("public", store.selected);
        assertEquals(1, store.nextId);

        // "auto" is not kept when there are no lines, and malformed JSON loads as an empty store
        // without throwing.
        writeLines("{\"lines\":[],\"selected\":\"auto\"}");
        assertEquals("public", new LineStore(context()).selected);
        writeLines("{not json");
        assertTrue(new LineStore(context()).lines.isEmpty());
    }

    @Test
    public void lineStoreAddsTrimmedUniqueLinksUpToCapAndKeepsSelectionValid() {
        LineStore store = new LineStore(context());
        // Of five inputs, the trimmed T and the ss link are added. "no-link" and "" are rejected,
        // and the second T is a duplicate once trimmed, which gives 2. A null key is stored as "".
        assertEquals(2, store.addLines(Arrays.asList(" trojan://p@h:1#T ", "no-link", "", "trojan://p@h:1#T", "ss://x@h:2"), null));
        assertEquals("trojan://p@h:1#T", store.lines.get(0).link);
        assertEquals("T", store.lines.get(0).name);
        assertEquals("", store.lines.get(1).sub);
        assertEquals("l2", store.lines.get(1).id);

        // "auto" can be picked while lines exist. Removing l1 keeps it, but removing the last line
        // resets the selection to "public" and refuses "auto".
        assertTrue(store.selectLine("auto"));
        store.removeLine("l1");
        assertEquals("auto", store.selected);
        store.removeLine("l2");
        assertEquals("public", store.selected);
        assertEquals(false, store.selectLine("auto"));
        store.save();
        LineStore reloaded = new LineStore(context());
        // nextId is saved as 3 even after every line is removed, so old ids are not handed out
        // again.
        assertEquals(3, reloaded.nextId);

        List<String> many = new ArrayList<>();
        for (int i = 0; i < 501; i++) {
            many.add("vless://u@h:" + (i + 1));
        }
        // Only 500 of the 501 links are added, and any later add returns 0. These ids run from l3
        // to l502, so l7 exists, and removing the selected line resets the selection to "public".
        assertEquals(500, reloaded.addLines(many, "s1"));
        assertEquals(0, reloaded.addLines(Collections.singletonList("vless://u@h:9999"), ""));
        reloaded.selectLine("l7");
        reloaded.removeLine("l7");
        assertEquals("public", reloaded.selected);
    }

    @Test
    public void lineNamesAndServersForEachScheme() {
        // The vmess payload is Base64 JSON, so the name comes from ps and the summary from add and
        // port.
        String vmess = "vmess://" + Base64.encodeToString(
                "{\"ps\":\"Tokyo\",\"add\":\"v.example\",\"port\":\"443\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertEquals("Tokyo", LineStore.displayName(vmess));
        assertEquals("v.example:443", LineStore.serverSummary(vmess));
        // The fragment is percent-decoded, but "+" stays literal.
        assertEquals("a+b c", LineStore.displayName("vless://u@h.example:443?x=1#a+b%20c"));
        // The summary ignores the path, the query and the fragment, even one that contains "@".
        assertEquals("h.example:443", LineStore.serverSummary("vless://u@h.example:443/path?x=1#n@m"));
        // A fragment that cannot be decoded falls back to the protocol label plus host:port, and
        // IPv6 brackets are kept.
        assertEquals("VLESS h.example:443", LineStore.displayName("vless://u@h.example:443#%zz"));
        assertEquals("Trojan [::1]:8443", LineStore.displayName("trojan://p@[::1]:8443"));
        // The ss user info is unpadded URL-safe Base64, and an empty fragment gives the default
        // name.
        String ss = "ss://" + Base64.encodeToString("aes-256-gcm:pw@s.example:8388".getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "#";
        assertEquals("Shadowsocks s.example:8388", LineStore.displayName(ss));
        assertEquals("Hysteria2 y.example:9", LineStore.displayName("hy2://k@y.example:9"));
        // The scheme is matched regardless of case.
        assertEquals("TUIC", LineStore.protocolLabel("TUIC://x"));
        assertEquals("WireGuard wg-quick 配置", LineStore.displayName("wireguard://abc"));
        // An undecodable vmess link gives an empty summary, and text without a scheme gives an
        // empty label.
        assertEquals("", LineStore.serverSummary("vmess://not-json"));
        assertEquals("", LineStore.protocolLabel("plain text"));
    }

    UserScriptManager scripts() {
        // Builds the activity without running its lifecycle, just enough to construct the manager.
        return new UserScriptManager(Robolectric.buildActivity(MainActivity.class).get());
    }

    /**
     * Passes only when add throws an IOException with exactly this message. If add returns, fail's
     * AssertionError is not caught and the test fails.
     */
    static void assertRefused(String message, ThrowingRunnable add) {
        try {
            add.run();
            fail("accepted");
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    interface ThrowingRunnable {
        void run() throws IOException;
    }

    @Test
    public void userScriptHeadersRulesAndLimits() throws IOException {
        UserScriptManager manager = scripts();
        // Covers four refusals: an empty script, a header with neither @match nor @include, plain
        // JS with no site given, and a script of 2 MB plus one character.
        assertRefused("脚本内容为空", () -> manager.addScript(" \n", "a", "https://x/*"));
        assertRefused("脚本头部缺少 @match 或 @include，无法限定运行网站",
                () -> manager.addScript("// ==UserScript==\n// @name N\n// ==/UserScript==\nx()", "a", "https://x/*"));
        assertRefused("普通 JS 脚本需要指定运行网站", () -> manager.addScript("x()", "a", ""));
        char[] big = new char[2 * 1024 * 1024 + 1];
        Arrays.fill(big, 'x');
        assertRefused("脚本超过 2 MB", () -> manager.addScript(new String(big), "a", "https://x/*"));

        // The last @name counts, matched regardless of case and trimmed, so the name is "Two".
        // @include is read as well as @match.
        manager.addScript("// ==UserScript==\n// @name One\n// @NAME  Two \n// @include https://*.a.com/*\n"
                + "// @exclude https://b.a.com/*\n// @run-at document-start\n// @noframes\n// ==/UserScript==\nx()", "f", "");
        unnamed.UserScript added = (unnamed.UserScript) manager.scripts.get(0);
        assertEquals("Two", added.name);
        assertEquals(Arrays.asList("https://*.a.com/*"), manager.parseHeaderValues(added.source, "match", "include"));
        // A "*." host pattern also gets the bare domain added, so one @match yields two patterns.
        assertEquals(Arrays.asList("https://*.a.com/*", "https://a.com/*"),
                manager.parseHeaderValues("// ==UserScript==\n// @match https://*.a.com/*\n// ==/UserScript==", "match"));
        String built = manager.buildInjectedScript(added);
        assertTrue(built.contains("\"runAt\":\"document-start\"") && built.contains("\"noframes\":true"));
        // The excludes list is JSON with escaped slashes.
        assertTrue(built.contains("\"excludes\":[\"https:\\/\\/b.a.com\\/*\"]"));
        // The list survives a restart; a header without the asked directive takes default_match.
        UserScriptManager reloaded = scripts();
        assertEquals("Two", ((unnamed.UserScript) reloaded.scripts.get(0)).name);
        // commit writes at once, so a header without @match takes default_match, while a script
        // with no header gets no patterns at all.
        reloaded.prefs.edit().putString("default_match", "https://d/*").commit();
        assertEquals(Arrays.asList("https://d/*"), reloaded.parseHeaderValues(added.source, "match"));
        assertTrue(reloaded.parseHeaderValues("x()", "match").isEmpty());
        // A script without @exclude still gets an empty excludes array.
        assertTrue(reloaded.buildInjectedScript(new unnamed.UserScript("i", "n",
                "// ==UserScript==\n// @match https://m/*\n// ==/UserScript==", true)).contains("\"excludes\":[]"));

        // Three scripts of 1 MB each make 3 MB. A fourth of 1 MB plus one character stays under
        // the 2 MB limit for one script but breaks the 4 MB total.
        char[] part = new char[1024 * 1024];
        Arrays.fill(part, 'y');
        for (int i = 0; i < 3; i++) {
            manager.addScript(new String(part), "p" + i, "https://x/*");
        }
        assertRefused("所有脚本合计不能超过 4 MB", () -> manager.addScript(new String(part) + "z", "p", "https://x/*"));
        // Pads the list with the same object to reach the 200-script cap without building new
        // scripts.
        while (manager.scripts.size() < 200) {
            manager.scripts.add(added);
        }
        assertRefused("最多保存 200 个脚本", () -> manager.addScript("x()", "a", "https://x/*"));
    }

    @Test
    public void probeResultsAreKeyedByIndexKeepingSpaces() {
        // Only "PROBE <index> <text>" lines count, so "x", the index with no value and the noise
        // line are skipped. The later result for 2 replaces "fail no route", which leaves two
        // integer keys.
        HashMap results = LineSelectorUi.parseProbeResults("PROBE 0 ok\nPROBE x 12\nPROBE 2 fail no route\nPROBE 3\n"
                + "noise\nPROBE 2 120\n");
        assertEquals("ok", results.get(0));
        assertEquals("120", results.get(2));
        assertEquals(2, results.size());
        // Everything after the index is kept as the value, spaces included.
        assertEquals("fail no route", LineSelectorUi.parseProbeResults("PROBE 5 fail no route").get(5));
    }

    /** Runs the helper's reader over the given output, as it reads the helper's stdout. */
    String statusAfter(String output) throws Exception {
        WarpProcessManager manager = new WarpProcessManager(activity);
        manager.activity = activity;
        // printf turns the literal "\n" escapes in its format into newlines, so the monitor reads
        // real lines from the process output.
        Process process = new ProcessBuilder("printf", output).start();
        // Runs the monitor on this thread until the output ends, with the manager's current
        // generation. idle then applies the status it posted.
        new ProcessMonitor(manager, process, manager.generation, System.currentTimeMillis()).run();
        idle();
        return activity.statusText;
    }

    @Test
    public void helperStatusLinesMapToStatusText() throws Exception {
        launch();
        // A REASON followed by STATE down shows that reason, and REASON alone is enough. STATE up
        // reads as connected.
        assertEquals("未连接：本机没有 IPv6 网络，这条线路需要 IPv6", statusAfter("REASON noipv6\\nSTATE down\\n"));
        assertEquals("未连接：连不到入口服务器", statusAfter("REASON unreachable\\n"));
        assertEquals("已连接", statusAfter("STATE up\\n"));
        // A later "other" does not replace handshake. "other" with STATE down shows the blocked
        // text, and an ERROR line has its message trimmed.
        assertEquals("未连接：服务器拒绝了连接，链接可能已失效", statusAfter("REASON handshake\\nREASON other\\n"));
        assertEquals("未连接（已阻止联网）", statusAfter("REASON other\\nSTATE down\\n"));
        assertEquals("线路错误：bad key", statusAfter("ERROR line:  bad key\\n"));
    }
}
