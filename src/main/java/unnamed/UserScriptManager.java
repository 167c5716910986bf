/*
 * Keeps user scripts persisted as a JSON array in the user_scripts preferences and injects each
 * enabled one into WebViews as a document-start script. Each injected script is a self-invoking JS
 * wrapper built from the script's header: it checks match and exclude patterns against the page
 * URL, offers a small GM_ storage and style API backed by localStorage, and runs the source at the
 * requested run-at point. Registrations are tracked per WebView so that inject replaces them and
 * detach removes them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pritelix.ulb.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserScriptManager {

    /**
     * Captures the text between the start and end markers; (?s) lets the lazy body span lines, and
     * callers use only the first block.
     */
    public static final Pattern blockPattern = Pattern.compile(
        "(?s)// ==UserScript==\\s*(.*?)// ==/UserScript==");

    public static final Pattern directivePattern = Pattern.compile(
        "(?m)^\\s*//\\s*@(\\S+)\\s+(.+?)\\s*$");

    public final SharedPreferences prefs;

    public final ArrayList scripts = new ArrayList<>();

    /**
     * Maps each WebView instance to the script registrations added to it.
     */
    public final HashMap scriptsByView = new HashMap<>();

    public UserScriptManager(MainActivity activity) {
        prefs = activity.getSharedPreferences("user_scripts", Context.MODE_PRIVATE);

        JSONArray array;
        // Unparseable stored JSON leaves the list empty; an entry missing id, name or source is
        // skipped on its own, and a missing enabled flag counts as true.
        try {
            array = new JSONArray(prefs.getString("entries", "[]"));
        } catch (Exception e) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                scripts.add(new UserScript(
                    object.getString("id"),
                    object.getString("name"),
                    object.getString("source"),
                    object.optBoolean("enabled", true)));
            } catch (Exception ignored) {
            }
        }
    }

    public static String readScriptFile(MainActivity activity, Uri uri) throws IOException {
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("无法读取文件");

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The total is checked before writing, so a file over 2 MB fails as soon as the
            // running count passes it, without buffering the rest.
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > 2 * 1024 * 1024) throw new IOException("脚本超过 2 MB");
                output.write(buffer, 0, read);
            }

            // Decodes as UTF-8 and strips every U+FEFF, including a leading byte-order mark.
            return new String(output.toByteArray(), StandardCharsets.UTF_8).replace("\uFEFF", "");
        }
    }

    public void inject(WebView webView) {
        // Earlier registrations are removed first, so reinjecting the same WebView does not stack
        // duplicates.
        detach(webView);
        ArrayList array = new ArrayList();
        for (int i = 0, n = scripts.size(); i < n; i++) {
            UserScript script = (UserScript) scripts.get(i);
            if (!script.enabled) continue;

            String js = buildInjectedScript(script);
            try {
                // Registers for every origin, since URL filtering happens inside the generated JS;
                // a failing registration is skipped and the rest still inject.
                ScriptHandlerHolder registration = WebViewScriptSupport.addDocumentStartScript(webView, js, Collections.singleton("*"));
                array.add(registration);
            } catch (RuntimeException ignored) {
            }
        }
        scriptsByView.put(webView, array);
    }

    public void detach(WebView webView) {
        List array = (List) scriptsByView.remove(webView);
        if (array == null) return;

        for (int i = 0, n = array.size(); i < n; i++) {
            ((ScriptHandlerHolder) array.get(i)).mBoundaryInterface.remove();
        }
    }

    public String buildInjectedScript(UserScript script) {
        // A failure while building config keeps whichever keys were already set, and the script is
        // still wrapped.
        JSONObject config = new JSONObject();
        try {
            String source = script.source;
            config.put("id", script.id);
            config.put("name", script.name);
            config.put("source", source);
            config.put("matches", new JSONArray(parseHeaderValues(source, "match", "include")));
            config.put("excludes", new JSONArray(parseHeaderValues(source, "exclude", "exclude-match")));
            config.put("runAt", parseRunAt(source));
            config.put("noframes", hasHeaderFlag(source, "noframes"));
        } catch (Exception ignored) {
        }

        return "(function(c){"
            + "try{"
            + "var u=location.href;"
            + "if(c.noframes&&window.top!==window.self)return;"
            + "function glob(p){if(p.charAt(0)==='/')return new RegExp(p.slice(1,p.lastIndexOf('/'))).test(u);"
            + "var x=p.replace(/[.+^${}()|[\\]\\\\]/g,'\\\\$&').replace(/\\*/g,'.*').replace(/\\?/g,'\\\\?');"
            + "return new RegExp('^'+x+'$','i').test(u)}"
            + "var ok=c.matches.some(glob)&&!c.excludes.some(glob);"
            + "if(!ok)return;"
            + "function run(){"
            + "try{"
            + "var vals=JSON.parse(localStorage.getItem('__ulb_gm_'+c.id)||'{}');"
            + "var api={GM_info:{script:{name:c.name}},"
            + "GM_getValue:function(k,d){return k in vals?vals[k]:d},"
            + "GM_setValue:function(k,v){vals[k]=v;localStorage.setItem('__ulb_gm_'+c.id,JSON.stringify(vals))},"
            + "GM_deleteValue:function(k){delete vals[k];localStorage.setItem('__ulb_gm_'+c.id,JSON.stringify(vals))},"
            + "GM_addStyle:function(s){var e=document.createElement('style');e.textContent=s;"
            + "(document.head||document.documentElement).appendChild(e);return e}};"
            + "new Function('GM_info','GM_getValue','GM_setValue','GM_deleteValue','GM_addStyle',c.source)"
            + "(api.GM_info,api.GM_getValue,api.GM_setValue,api.GM_deleteValue,api.GM_addStyle);"
            + "}catch(e){console.error('[UltraLight user script '+c.name+']',e)}"
            + "}"
            + "if(c.runAt==='document-start')run();"
            + "else if(c.runAt==='document-end'){"
            + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',run,{once:true});"
            + "else run()"
            + "}else{"
            + "if(document.readyState==='complete')setTimeout(run,0);"
            + "else window.addEventListener('load',run,{once:true})"
            + "}"
            + "}catch(e){console.error('[UltraLight user script]',e)}"
            + "})(" + config + ");";
    }

    public void addScript(String source, String fallbackName, String matchRule) throws IOException {
        // Limits: one script at most 2 MB of UTF-8, at most 200 scripts, and all sources together
        // with the new one at most 4 MB.
        if (source.trim().isEmpty()) throw new IOException("脚本内容为空");
        if (source.getBytes(StandardCharsets.UTF_8).length > 2 * 1024 * 1024) {
            throw new IOException("脚本超过 2 MB");
        }
        if (scripts.size() >= 200) throw new IOException("最多保存 200 个脚本");

        int total = 0;
        for (int i = 0, n = scripts.size(); i < n; i++) {
            total += ((UserScript) scripts.get(i)).source.getBytes(StandardCharsets.UTF_8).length;
        }
        if (total + source.getBytes(StandardCharsets.UTF_8).length > 4 * 1024 * 1024) {
            throw new IOException("所有脚本合计不能超过 4 MB");
        }

        String name = fallbackName;
        Matcher blockMatcher = blockPattern.matcher(source);
        // With a header, the last @name replaces fallbackName, and at least one @match or @include
        // is required; matchRule is then ignored.
        if (blockMatcher.find()) {
            Matcher directives = directivePattern.matcher(blockMatcher.group(1));
            ArrayList matches = new ArrayList();
            while (directives.find()) {
                String key = directives.group(1).toLowerCase(Locale.ROOT);
                String value = directives.group(2).trim();
                if (key.equals("name")) name = value;
                if (key.equals("match") || key.equals("include")) matches.add(value);
            }
            if (matches.isEmpty()) {
                throw new IOException("脚本头部缺少 @match 或 @include，无法限定运行网站");
            }
        } else {
            // Without a header, matchRule must be non-empty; stored in the prepended header, it is
            // later parsed like any @match.
            if (TextUtils.isEmpty(matchRule)) {
                throw new IOException("普通 JS 脚本需要指定运行网站");
            }
            // 为普通脚本补上 UserScript 头部和匹配规则。
            source = "// ==UserScript==\n// @name " + name
                + "\n// @match " + matchRule + "\n// ==/UserScript==\n" + source;
        }

        // An empty or null name falls back to a default label.
        if (TextUtils.isEmpty(name)) name = "用户脚本";
        // Each script gets a random UUID, which also keys its GM_ values in localStorage.
        String id = UUID.randomUUID().toString();
        scripts.add(new UserScript(id, name, source, true));
        saveScripts();
        reloadWebViews();
    }

    public void reloadWebViews() {
        // Copies the keys because inject removes and re-puts each entry while the loop runs.
        ArrayList webViews = new ArrayList(scriptsByView.keySet());
        for (int i = 0, n = webViews.size(); i < n; i++) inject((WebView) webViews.get(i));

        webViews = new ArrayList(scriptsByView.keySet());
        for (int i = 0, n = webViews.size(); i < n; i++) {
            WebView webView = (WebView) webViews.get(i);
            // Only WebViews that have loaded a URL are reloaded, so that the new registrations
            // take effect on the current page.
            if (webView.getUrl() != null) webView.reload();
        }
    }

    public ArrayList parseHeaderValues(String source, String... names) {
        ArrayList values = new ArrayList();
        Matcher blockMatcher = blockPattern.matcher(source);
        if (blockMatcher.find()) {
            Matcher directives = directivePattern.matcher(blockMatcher.group(1));
            while (directives.find()) {
                for (int i = 0; i < names.length; i++) {
                    if (directives.group(1).equalsIgnoreCase(names[i])) {
                        String value = directives.group(2).trim();
                        values.add(value);
                        // UserScript 常写 *.example.com，但 https?://*.example.com 无法匹配 example.com；
                        // 同时放入裸域名模式。
                        if (names[i].equals("match") && value.contains("://*.")) {
                            values.add(value.replace("://*.", "://"));
                        }
                    }
                }
            }
            // When there is a header but none of the requested match directives, the default_match
            // preference is returned if it is set. With no header at all, the result is empty.
            if (values.isEmpty() && List.of(names).contains("match")) {
                String defaultMatch = prefs.getString("default_match", "");
                if (!defaultMatch.isEmpty()) values.add(defaultMatch);
            }
        }
        return values;
    }

    private boolean hasHeaderFlag(String source, String key) {
        Matcher blockMatcher = blockPattern.matcher(source);
        // True only for a bare directive line such as "// @noframes", with nothing after the key,
        // matched case-insensitively inside the header.
        return blockMatcher.find() && Pattern.compile("(?m)^\\s*//\\s*@" + Pattern.quote(key) + "\\s*$", Pattern.CASE_INSENSITIVE).matcher(blockMatcher.group(1)).find();
    }

    private String parseRunAt(String source) {
        Matcher blockMatcher = blockPattern.matcher(source);
        if (blockMatcher.find()) {
            Matcher directives = directivePattern.matcher(blockMatcher.group(1));
            while (directives.find()) {
                if (directives.group(1).equalsIgnoreCase("run-at")) {
                    return directives.group(2).trim();
                }
            }
        }
        return "document-idle";
    }

    /**
     * Rewrites the whole list under entries, and apply() stores it asynchronously; a failure while
     * building the JSON still saves the entries built so far.
     */
    public void saveScripts() {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0, n = scripts.size(); i < n; i++) {
                UserScript script = (UserScript) scripts.get(i);
                array.put(new JSONObject()
                    .put("id", script.id)
                    .put("name", script.name)
                    .put("source", script.source)
                    .put("enabled", script.enabled));
            }
        } catch (Exception ignored) {
        }
        prefs.edit().putString("entries", array.toString()).apply();
    }
}
