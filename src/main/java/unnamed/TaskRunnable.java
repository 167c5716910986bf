/*
 * Runs one of several tasks chosen by kind, with first and second as inputs whose types depend on
 * kind. Kind 0 reports that the network component failed to start, 1 copies a process's output
 * into a shared buffer, 2 imports a WireGuard config file through the probe command, 3 probes a
 * list of links, and any other kind shows an import error. Kinds 2 and 3 post results back through
 * the line selector's handler, and kind 2 posts its failure as kind 4.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(); the casts of first and second must match it.
     */
    public final byte kind;
    public final Object first;
    public final Object second;

    public TaskRunnable(final Object first, final Object second, final byte kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    final WarpProcessManager warpProcessManager = (WarpProcessManager) this.first;
                    final Exception ex = (Exception) this.second;
                    // Marks the connection as down with a message saying the network component
                    // could not start, followed by the exception's message.
                    warpProcessManager.activity.setConnectionStatus(false, "网络组件无法启动：" + ex.getMessage());
                    break;
                }
                case 1: {
                    final Process process = (Process) this.first;
                    final StringBuilder sb = (StringBuilder) this.second;
                    try {
                        // Reads stdout until it ends, appending each line plus a newline under the
                        // builder's own lock, so readers on other threads must lock it too.
                        try (BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                            for (String line = bufferedReader.readLine(); line != null; line = bufferedReader
                                    .readLine()) {
                                synchronized (sb) {
                                    sb.append(line).append('\n');
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // Reading stops quietly once the process output can no longer be read.
                    }
                    break;
                }
                case 2: {
                    final LineSelectorUi lineSelectorUi = (LineSelectorUi) this.first;
                    final Uri uri = (Uri) this.second;
                    final Handler handler = lineSelectorUi.handler;
                    final Context activity = lineSelectorUi.activity;
                    // Default display name, replaced by the provider's DISPLAY_NAME when the
                    // cursor has one.
                    String name = "WireGuard 配置";
                    try {
                        final Cursor query = activity.getContentResolver().query(uri, null, null, null, null);
                        if (query != null) {
                            try {
                                final int columnIndex = query.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                if (columnIndex >= 0 && query.moveToFirst()) {
                                    name = query.getString(columnIndex);
                                }
                            } finally {
                                query.close();
                            }
                        }
                        final String config;
                        try (InputStream openInputStream = activity.getContentResolver().openInputStream(uri)) {
                            if (openInputStream == null) {
                                throw new IllegalArgumentException("无法读取所选文件");
                            }
                            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // Reads 4096-byte chunks and fails once the total passes 65536: with
                            // full reads a 70000-byte file fails on the 17th read at 69632 bytes,
                            // while exactly 65536 bytes passes.
                            final byte[] array = new byte[4096];
                            int i = 0;
                            while (true) {
                                final int read = openInputStream.read(array);
                                if (read == -1) {
                                    break;
                                }
                                i += read;
                                if (i > 65536) {
                                    throw new IllegalArgumentException("WireGuard 配置不能超过 64 KB");
                                }
                                byteArrayOutputStream.write(array, 0, read);
                            }
                            config = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
                        }
                        final String link = "wireguard://" + Base64.encodeToString(config.getBytes(StandardCharsets.UTF_8),
                                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                        // The link goes under ULB_PROBE with -probe -parse-only, and the result
                        // for position 0, the only link, is taken.
                        final String result = (String) LineSelectorUi.parseProbeResults(WarpProcessManager.runCommand(activity,
                                Arrays.asList("-probe", "-parse-only"),
                                Collections.singletonMap("ULB_PROBE", link), 15000L)).get(0);
                        // Hands result, display name and link to an ImportTask on the handler.
                        handler.post(new ImportTask(lineSelectorUi, result, name, link, (byte) 1));
                    } catch (Exception error) {
                        // Any failure, including the size limit, is posted as kind 4, which falls
                        // to the default branch.
                        handler.post(new TaskRunnable(lineSelectorUi, error, (byte) 4));
                    }
                    break;
                }
                case 3: {
                    final LineSelectorUi lineSelectorUi = (LineSelectorUi) this.first;
                    final ArrayList links = (ArrayList) this.second;
                    // All lines are checked in one run, joined by newlines. Results are looked up
                    // by each line's position in links.
                    final HashMap results = LineSelectorUi.parseProbeResults(
                            WarpProcessManager.runCommand(lineSelectorUi.activity,
                                    Arrays.asList("-probe", "-parse-only"), Collections.singletonMap("ULB_PROBE",
                                            String.join("\n", links)),
                                    15000L));
                    final ArrayList<String> valid = new ArrayList<String>();
                    final StringBuilder failures = new StringBuilder();
                    for (int i = 0; i < links.size(); ++i) {
                        // Results are keyed by Integer position; a missing key gives null and is
                        // reported as unable to check.
                        final String result = (String) results.get(i);
                        if ("ok".equals(result)) {
                            valid.add((String) links.get(i));
                        } else {
                            failures.append("• ").append(LineStore.displayName((String) links.get(i))).append("：");
                            String reason;
                            if (result == null) {
                                reason = "无法检查";
                            } else {
                                reason = result;
                                // A result such as "fail timeout" shows as "timeout"; other non-ok
                                // text shows whole.
                                if (result.startsWith("fail ")) {
                                    reason = result.substring(5);
                                }
                            }
                            failures.append(reason).append('\n');
                        }
                    }
                    // Posts the passing links and the failure list, one bullet line each, to a
                    // ProbeTask.
                    lineSelectorUi.handler.post(new ProbeTask(lineSelectorUi, valid, failures, (byte) 1));
                    break;
                }
                default: {
                    final LineSelectorUi lineSelectorUi = (LineSelectorUi) this.first;
                    final Exception error = (Exception) this.second;
                    // Shows a toast that the WireGuard import failed, with the exception's
                    // message.
                    lineSelectorUi.activity.showToast("导入 WireGuard 配置失败：" + error.getMessage());
                    break;
                }
            }
        } catch (final Throwable thrown) {
            // Any throwable, checked or not, leaves run as itself rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception from run() without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
