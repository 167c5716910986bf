/*
 * Keeps the saved proxy lines and subscriptions in memory and stores them as one JSON document in
 * the app's files directory. The constructor loads that document. It drops lines with an empty id
 * or link and subscriptions with an empty id or url, and keeps the defaults if the file is missing
 * or unreadable. addLines appends trimmed, deduplicated links with generated ids and computed
 * display names, and save writes the whole state back. The selection is either one of two reserved
 * tokens or a line id, and selectLine and removeLine keep it pointing at something that exists.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LineStore {

    /**
     * Reserved selection token that selectLine always accepts; it is the fallback whenever the
     * current selection stops being valid.
     */
    private static final String PUBLIC = "public";

    /**
     * Reserved selection token that selectLine accepts only while at least one line exists.
     */
    private static final String AUTO = "auto";

    /**
     * Cap enforced by addLines; once it is reached, further input is ignored and older lines are
     * never replaced.
     */
    private static final int MAX_LINES = 500;

    public final File file;

    public final ArrayList<Line> lines = new ArrayList<>();

    public final ArrayList<Subscription> subs = new ArrayList<>();

    /**
     * Holds PUBLIC, AUTO or the id of an entry in lines.
     */
    public String selected = PUBLIC;

    /**
     * Counter for generated ids such as "l1" and "l2"; it is saved as "next" so ids are not reused
     * after a restart.
     */
    public long nextId = 1;

    public LineStore(Context context) {
        file = new File(context.getFilesDir(), "lines.json");
        try {
            // Any failure here, such as no file yet, bad JSON or a non-object array element, goes
            // to the empty catch. The lists keep whatever was parsed before the failure, and the
            // other fields keep their defaults.
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray jsonLines = o.optJSONArray("lines");
            for (int i = 0; jsonLines != null && i < jsonLines.length(); i++) {
                JSONObject x = jsonLines.getJSONObject(i);
                Line f = new Line();
                f.id = x.optString("id");
                f.name = x.optString("name");
                f.link = x.optString("link");
                f.sub = x.optString("sub");
                if (!f.id.isEmpty() && !f.link.isEmpty()) {
                    lines.add(f);
                }
            }
            JSONArray jsonSubs = o.optJSONArray("subs");
            for (int i = 0; jsonSubs != null && i < jsonSubs.length(); i++) {
                JSONObject x = jsonSubs.getJSONObject(i);
                Subscription s = new Subscription();
                s.key = x.optString("id");
                s.title = x.optString("name");
                s.url = x.optString("url");
                s.updatedAt = x.optLong("updated");
                s.lineCount = x.optInt("count");
                if (!s.key.isEmpty() && !s.url.isEmpty()) {
                    subs.add(s);
                }
            }
            // Clamped to at least 1 so a missing or corrupt counter cannot produce "l0" or
            // negative ids.
            nextId = Math.max(1, o.optLong("next", 1));
            selected = o.optString("selected", PUBLIC);
            // Runs after lines is loaded, so a saved id is checked against the loaded entries. An
            // AUTO selection with no lines, or an id that no longer exists, falls back to PUBLIC.
            if (!selectLine(selected)) {
                selected = PUBLIC;
            }
        } catch (Exception ignored) {
        }
    }

    public static String displayName(String link) {
        try {
            if (scheme(link).equals("vmess")) {
                String ps = decodeVmess(link).optString("ps").trim();
                if (!ps.isEmpty()) {
                    return ps.length() > 60 ? ps.substring(0, 60) : ps;
                }
            } else {
                int i = link.indexOf('#');
                if (i >= 0) {
                    // '+' is escaped to %2B before decoding so URLDecoder keeps literal plus signs
                    // instead of turning them into spaces.
                    String fragment = URLDecoder.decode(link.substring(i + 1).replace("+", "%2B"), "UTF-8");
                    // Tabs and line breaks become spaces so the name fits on one row.
                    fragment = fragment.replaceAll("[\\r\\n\\t]", " ").trim();
                    if (!fragment.isEmpty()) {
                        return fragment.length() > 60 ? fragment.substring(0, 60) : fragment;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when decoding fails (bad base64, JSON or percent escapes) or the name part is
        // blank.
        String server = serverSummary(link);
        String label = protocolLabel(link);
        return server.isEmpty() ? label : label + " " + server;
    }

    public static String protocolLabel(String link) {
        String s = scheme(link);
        switch (s) {
            case "vmess":
                return "VMess";
            case "vless":
                return "VLESS";
            case "trojan":
                return "Trojan";
            case "ss":
                return "Shadowsocks";
            case "hysteria2":
            case "hy2":
                return "Hysteria2";
            case "tuic":
                return "TUIC";
            case "wireguard":
                return "WireGuard";
            default:
                // Unknown schemes are shown as their lowercase scheme string, which is empty when
                // the link has no "://".
                return s;
        }
    }

    public static String scheme(String link) {
        int i = link.indexOf("://");
        return i < 0 ? "" : link.substring(0, i).toLowerCase(Locale.ROOT);
    }

    /**
     * Returns host:port for display, or an empty string when none can be found or parsing throws.
     */
    public static String serverSummary(String link) {
        try {
            String s = scheme(link);
            if (s.equals("wireguard")) {
                return "wg-quick 配置";
            }
            if (s.equals("vmess")) {
                JSONObject o = decodeVmess(link);
                if (!o.optString("add").isEmpty()) {
                    return o.optString("add") + ":" + o.optString("port");
                }
            } else {
                // The scheme and fragment are dropped so an '@' or '?' inside the name cannot
                // mislead the search below.
                String body = link.substring(link.indexOf("://") + 3);
                int h = body.indexOf('#');
                if (h >= 0) {
                    body = body.substring(0, h);
                }
                // Shadowsocks links without '@' carry their user part and host in base64. URL-safe
                // characters are mapped to the standard alphabet and decoded before the search for
                // '@'.
                if (s.equals("ss") && !body.contains("@")) {
                    int q = body.indexOf('?');
                    String data = q >= 0 ? body.substring(0, q) : body;
                    data = data.trim().replace('-', '+').replace('_', '/');
                    body = new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
                }
                int at = body.lastIndexOf('@');
                if (at >= 0) {
                    String hostPort = body.substring(at + 1);
                    int cut = hostPort.length();
                    for (char c : new char[]{'/', '?'}) {
                        int x = hostPort.indexOf(c);
                        if (x >= 0 && x < cut) {
                            cut = x;
                        }
                    }
                    return hostPort.substring(0, cut);
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Treats everything after "://" as base64 JSON, mapping URL-safe characters to standard ones
     * first; non-JSON text throws, and callers catch it.
     */
    public static JSONObject decodeVmess(String link) throws JSONException {
        String data = link.substring(link.indexOf("://") + 3).trim();
        data = data.trim().replace('-', '+').replace('_', '/');
        return new JSONObject(new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    /**
     * Returns how many links were actually added and changes memory only, so callers must call
     * save. Links without "://" and exact duplicates of a stored link are skipped, and the loop
     * stops at MAX_LINES. A null sub is stored as empty.
     */
    public final int addLines(List<String> data, String sub) {
        int added = 0;
        for (String raw : data) {
            String link = raw.trim();
            if (link.isEmpty() || !link.contains("://")) {
                continue;
            }
            if (lines.size() >= MAX_LINES) {
                break;
            }
            boolean dup = false;
            // Linear scan per link, so importing n links against m stored ones costs up to n·m
            // string comparisons.
            for (Line f : lines) {
                if (f.link.equals(link)) {
                    dup = true;
                    break;
                }
            }
            if (dup) {
                continue;
            }
            Line f = new Line();
            f.id = "l" + nextId++;
            f.name = displayName(link);
            f.link = link;
            f.sub = sub == null ? "" : sub;
            lines.add(f);
            added++;
        }
        return added;
    }

    public final Line findLine(String id) {
        for (Line f : lines) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }

    public final Subscription findSub(String id) {
        for (Subscription s : subs) {
            if (s.key.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public final void removeLine(String id) {
        Line target = findLine(id);
        if (target == null) {
            return;
        }
        lines.remove(target);
        // && binds tighter than ||. Removing the selected line, or removing the last line while
        // AUTO is selected, resets the selection to PUBLIC.
        if (selected.equals(id) || selected.equals(AUTO) && lines.isEmpty()) {
            selected = PUBLIC;
        }
    }

    /**
     * Writes every line and subscription plus the selection and the counter; all errors are
     * swallowed, so callers get no sign of failure.
     */
    public final void save() {
        try {
            JSONArray jl = new JSONArray();
            for (Line x : lines) {
                jl.put(new JSONObject().put("id", x.id).put("name", x.name).put("link", x.link).put("sub", x.sub));
            }
            JSONArray js = new JSONArray();
            for (Subscription s : subs) {
                js.put(new JSONObject().put("id", s.key).put("name", s.title).put("url", s.url)
                    .put("updated", s.updatedAt).put("count", s.lineCount));
            }
            JSONObject root = new JSONObject().put("lines", jl).put("subs", js)
                .put("selected", selected).put("next", nextId);
            // Write to a temporary file first, then move it over the real one.
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            tmp.renameTo(file);
        } catch (Exception ignored) {
        }
    }

    public final boolean selectLine(String id) {
        // && binds tighter than ||, so this accepts PUBLIC, or AUTO while lines exist, or an
        // existing id. Otherwise it returns false and leaves selected unchanged.
        if (PUBLIC.equals(id) || AUTO.equals(id) && !lines.isEmpty() || findLine(id) != null) {
            selected = id;
            return true;
        }
        return false;
    }

    public final String selectedName() {
        if (PUBLIC.equals(selected)) {
            return "内置公共线路";
        }
        if (AUTO.equals(selected)) {
            return "自动选择";
        }
        Line f = findLine(selected);
        // A selected id that no longer exists shows the same label as PUBLIC.
        return f != null ? f.name : "内置公共线路";
    }
}
