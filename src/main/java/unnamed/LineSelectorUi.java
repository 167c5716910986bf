/*
 * Builds the line picker's rows inside lineList from a LineStore and drives latency probing.
 * refreshList rebuilds every row from the store and pingResults, and createLineRow turns one entry
 * into a clickable row with a highlight and a latency badge. measureLatencies marks ids as
 * pending, redraws, then starts a ProbeTask on a new thread, and parseProbeResults turns probe
 * output into index-to-result maps. reload saves the store, updates the activity's proxy state,
 * swaps in a new store and redraws. The constructor leaves lineList unset, so it must be assigned
 * before refreshList runs.
 */
package unnamed;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.pritelix.ulb.MainActivity;

// The line picker: built-in public line, subscriptions and own lines, with
// per-line latency badges.
public final class LineSelectorUi {
    public AlertDialog dialog;
    public LineStore store;
    public LinearLayout lineList;
    public final boolean darkMode;
    public final Handler handler;
    public final MainActivity activity;
    /**
     * Maps line id to badge text, such as the pending label, "120 ms" or a status word. It is read
     * only while rows are built, so a change shows up after the next refreshList.
     */
    public final HashMap pingResults;

    public LineSelectorUi(MainActivity activity, LineStore store) {
        this.handler = new Handler(Looper.getMainLooper());
        this.pingResults = new HashMap();
        this.activity = activity;
        this.store = store;
        // Read once at construction. It only picks the stronger highlight alpha for the selected
        // row in dark mode.
        this.darkMode = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public final TextView createTextButton(String label, View.OnClickListener action) {
        TextView tv = new TextView(this.activity);
        tv.setText(label);
        tv.setTextColor(0xFF0A84FF);
        tv.setTextSize(15.0f);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, dpToPx(10), 0, dpToPx(10));
        tv.setOnClickListener(action);
        return tv;
    }

    public final int dpToPx(float dp) {
        // 20 dp at density 2.0 gives 40 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                this.activity.getResources().getDisplayMetrics()));
    }

    /**
     * Parses "PROBE <index> <result>" lines into an index→result map.
     */
    public static HashMap parseProbeResults(String output) {
        // Example: "PROBE 3 120 ms" maps 3 to "120 ms". Lines without the prefix are skipped. A
        // repeated index keeps its last value, and empty output gives an empty map.
        HashMap results = new HashMap();
        for (String line : output.split("\n")) {
            if (line.startsWith("PROBE ")) {
                // A limit of 3 keeps any spaces inside the result, so "120 ms" stays whole.
                String[] parts = line.split(" ", 3);
                if (parts.length >= 3) {
                    try {
                        // A non-numeric index drops only that line.
                        results.put(Integer.parseInt(parts[1]), parts[2]);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
        }
        return results;
    }

    public final void refreshList() {
        // Rows are rebuilt from scratch in a fixed order: the public row, the auto row,
        // subscription headers, own lines, and a hint when there are no lines.
        this.lineList.removeAllViews();
        this.lineList.addView(createLineRow("public", "内置公共线路", "需要 IPv6 网络 · 入口每 3 天更换", null));
        if (!this.store.lines.isEmpty()) {
            // The auto row appears only when the store has lines of its own to choose from.
            this.lineList.addView(createLineRow("auto", "自动选择", "启动时测试前 20 条，用最快的；断开时自动换", null));
        }
        ArrayList<Subscription> subs = this.store.subs;
        for (int i = 0, n = subs.size(); i < n; i++) {
            Subscription sub = subs.get(i);
            TextView header = new TextView(this.activity);
            StringBuilder subLabel = new StringBuilder("订阅：").append(sub.title).append("（")
                    .append(sub.lineCount).append(" 条");
            String timeStr = "";
            // An updatedAt of zero or less means the subscription was never updated, so no time
            // suffix is added.
            if (sub.updatedAt > 0L) {
                timeStr = "，" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                        .format(new Date(sub.updatedAt));
            }
            header.setText(subLabel.append(timeStr).append("）  更新 · 删除").toString());
            header.setTextSize(13.0f);
            header.setTextColor(0xFF0A84FF);
            header.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(4));
            // The whole header is one click target, handled by ActionClickListener with action 2
            // for this subscription.
            header.setOnClickListener(new ActionClickListener(this, sub, (byte) 2));
            this.lineList.addView(header);
        }
        ArrayList<Line> lines = this.store.lines;
        for (int i = 0, n = lines.size(); i < n; i++) {
            Line line = lines.get(i);
            Subscription lineSub;
            String subLabel;
            // The subscription title is appended only when the line names a subscription that
            // findSub still finds. Otherwise the subtitle is just protocol and server.
            if (!line.sub.isEmpty() && (lineSub = this.store.findSub(line.sub)) != null) {
                subLabel = " · " + lineSub.title;
            } else {
                subLabel = "";
            }
            this.lineList.addView(createLineRow(line.id, line.name,
                    new StringBuilder(LineStore.protocolLabel(line.link)).append(" · ")
                            .append(LineStore.serverSummary(line.link)).append(subLabel).toString(), line));
        }
        // The hint follows the headers, so it still shows when subscriptions exist but have no
        // lines.
        if (this.store.lines.isEmpty()) {
            TextView hint = new TextView(this.activity);
            hint.setText("还没有自己的线路。点“导入链接”粘贴分享链接，或“添加订阅”。");
            hint.setAlpha(0.6f);
            hint.setPadding(dpToPx(20), dpToPx(16), dpToPx(20), dpToPx(16));
            this.lineList.addView(hint);
        }
    }

    public final LinearLayout createLineRow(String id, String title, String subtitle, Line line) {
        LinearLayout row = new LinearLayout(this.activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpToPx(20), dpToPx(10), dpToPx(16), dpToPx(10));
        // The highlight and the check mark both come from comparing the stored selection with this
        // row's id.
        boolean selected = this.store.selected.equals(id);
        if (selected) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(this.darkMode ? 0x330A84FF : 0x1A0A84FF);
            row.setBackground(bg);
        }
        LinearLayout col = new LinearLayout(this.activity);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this.activity);
        titleView.setText((selected ? "✓ " : "") + title);
        titleView.setTextSize(16.0f);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        TextView subView = new TextView(this.activity);
        subView.setText(subtitle);
        subView.setTextSize(12.0f);
        subView.setAlpha(0.6f);
        subView.setSingleLine(true);
        subView.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(titleView);
        col.addView(subView);
        // Width 0 with weight 1 gives the text column all the spare width, so the latency badge
        // stays at the right edge.
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));
        String latency = (String) this.pingResults.get(id);
        if (latency != null) {
            TextView latencyView = new TextView(this.activity);
            latencyView.setText(latency);
            latencyView.setTextSize(12.0f);
            int color;
            // "120 ms" parses to 120, under 400, so it is green, while "450 ms" is orange. Other
            // text is red for the unavailable label and grey for anything else, such as the
            // pending label.
            if (latency.endsWith("ms")) {
                int ms = Integer.parseInt(latency.replace(" ms", ""));
                color = ms < 400 ? 0xFF34C759 : 0xFFFF9F0A;
            } else {
                color = latency.equals("不可用") ? 0xFFFF453A : 0xFF8E8E93;
            }
            latencyView.setTextColor(color);
            row.addView(latencyView);
        }
        row.setOnClickListener(new UseLineClickListener(this, id, title));
        if (line != null) {
            // Long press is offered only for own lines. The public and auto rows pass a null line.
            row.setOnLongClickListener(new LineLongClickListener(this, title, id, line));
        }
        return row;
    }

    public final void measureLatencies(List ids) {
        // Select every id that maps to a known Line, up to the cap of 64 lines; mark each as pending.
        ArrayList selectedIds = new ArrayList();
        ArrayList selectedLinks = new ArrayList();
        java.util.Iterator idIterator = ids.iterator();
        while (idIterator.hasNext()) {
            String id = (String) idIterator.next();
            Line line = this.store.findLine(id);
            if (line == null) {
                continue;
            }
            // Ids with no matching Line are skipped. After 64 lines are selected, further ids are
            // neither probed nor marked pending.
            if (selectedIds.size() < 64) {
                selectedIds.add(id);
                selectedLinks.add(line.link);
                this.pingResults.put(id, "测速中…");
            }
        }
        // With nothing to probe, neither a redraw nor a thread happens.
        if (selectedIds.isEmpty()) {
            return;
        }
        // The redraw runs before the probe starts, so the pending labels show at once.
        refreshList();
        new Thread(new ProbeTask(this, selectedLinks, selectedIds, (byte) 2)).start();
    }

    public final void reload(boolean selectionChanged) {
        // Saving comes first, and only then are the new LineStore objects built from the activity.
        this.store.save();
        MainActivity activity = this.activity;
        if (selectionChanged) {
            // A changed selection switches the activity into line mode. When already in line mode,
            // the proxy is simply applied again.
            activity.setProxyMode("line");
        } else if (activity.proxyMode.equals("line")) {
            activity.applyProxy();
        } else {
            // Outside line mode, only the activity's stored config object is replaced, and no
            // proxy is applied.
            activity.proxyConfig = new LineStore(activity);
        }
        // The picker then redraws from a new LineStore rather than from the one it just saved.
        this.store = new LineStore(activity);
        refreshList();
    }
}
