/*
 * Launches and supervises a native helper binary shipped as libulbwarp.so in the app's native
 * library directory. Each launch passes a loopback listen port, this app's PID and a fail-closed
 * flag, along with a DNS server list in the environment. Warp mode adds a state file, and line
 * mode passes its lines through environment variables. A generation number ties each process and
 * each callback to one start request: startProcess discards a process whose generation is
 * outdated, and postIfCurrent tags main-thread callbacks with their generation. runCommand is a
 * separate one-shot run that collects output under a time limit.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.pritelix.ulb.MainActivity;

/// helper 进程托管：启动
public final class WarpProcessManager {

    public int port;
    public MainActivity activity;
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());   // 主线程回调
    /**
     * Compared under this object's lock in startProcess against the caller's expected value.
     */
    public int generation;                    // 过期回调防护
    public String mode, lineRotate;         // "warp" | "line"
    public Process process;
    /**
     * Starts true, so a new manager begins in the stopped state.
     */
    public volatile boolean stopped = true;
    public List lines; 

    public WarpProcessManager(MainActivity activity) {
        // Keeps the application context; the activity field is not set here.
        context = activity.getApplicationContext();
    }

    public static String getDnsServers(Context context) {
        ArrayList list = new ArrayList();
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network network = cm.getActiveNetwork();
            LinkProperties linkProperties = network == null ? null : cm.getLinkProperties(network);
            if (linkProperties != null) {
                List dnsServers = linkProperties.getDnsServers();
                int i = 0;
                while (i < dnsServers.size()) {
                    list.add(((InetAddress)dnsServers.get(i)).getHostAddress());
                    i++;
                }
            }
        } catch (Exception e) {}
        list.add("223.5.5.5");
        list.add("1.1.1.1");
        return String.join(",", list);
    }

    /**
     * Runs the helper once with command appended, waiting at most maxMillis. Returns the merged
     * output, plus an "ERROR" line on timeout or failure.
     */
    public static String runCommand(Context context, List command, Map extraEnv, long maxMillis) {
        // Same binary as startProcess, run from the files directory with stderr merged into
        // stdout.
        File bin = new File(context.getApplicationInfo().nativeLibraryDir, "libulbwarp.so");
        ArrayList call = new ArrayList();
        call.add(bin.getAbsolutePath());
        call.addAll(command);
        ProcessBuilder processBuilder = new ProcessBuilder(call).redirectErrorStream(true).directory(context.getFilesDir());
        processBuilder.environment().put("ULB_DNS", WarpProcessManager.getDnsServers(context));
        // extraEnv is applied after ULB_DNS, so it can override it.
        processBuilder.environment().putAll(extraEnv);
        StringBuilder output = new StringBuilder();
        try {
            Process process = processBuilder.start();
            // Output is drained on its own thread so the child does not block on a full pipe while
            // waitFor waits; the reader thread also holds output, so this method appends to it and
            // reads it only under its lock.
            Thread thread = new Thread(new TaskRunnable(process, output, (byte)1));
            thread.start(); // 读取输出
            if (!process.waitFor(maxMillis, TimeUnit.MILLISECONDS)) {
                // On timeout the process is killed and an ERROR line is added; the reader then
                // gets at most 2 s more to finish.
                process.destroyForcibly(); // 超时
                synchronized (output) {
                    output.append("ERROR 超时").append('\n');
                }
            }
            thread.join(2000);
        }
        catch (Exception e) {
            synchronized (output) {
                // A null exception message appends the text "null".
                output.append("ERROR ").append(e.getMessage()).append('\n');
            }
        }
        synchronized (output) {
            return output.toString();
        }
    }

    public final void startProcess(int expectedGen) {
        ArrayList args = new ArrayList();
        // 启动 helper
        File binary = new File(context.getApplicationInfo().nativeLibraryDir, "libulbwarp.so");
        args.add(binary.getAbsolutePath());
        args.add("-listen");
        args.add("127.0.0.1:" + this.port);
        args.add("-parent");
        args.add(String.valueOf(android.os.Process.myPid()));
        args.add("-fail-closed");
        if ("warp".equals(this.mode)) {
            // Warp mode keeps its account state in warp-account.json under the files directory.
            args.add("-state");
            args.add(new File(this.context.getFilesDir(), "warp-account.json").getAbsolutePath());
        }
        ProcessBuilder processBuilder = new ProcessBuilder(args).redirectErrorStream(true).directory(this.context.getFilesDir());
        Map env = processBuilder.environment();
        env.put("ULB_DNS", WarpProcessManager.getDnsServers(this.context));
        if ("line".equals(this.mode)) {
            // Line mode needs at least one entry: several are newline-joined into ULB_LINES, while
            // a single one goes in ULB_LINE with an optional ULB_LINE_ROTATE; an empty list makes
            // get(0) throw.
            if (lines.size() > 1) { // 多条线路
                env.put("ULB_LINES", String.join("\n", lines));
            } else { // 单条
                env.put("ULB_LINE", (String)lines.get(0));
                if (lineRotate != null) {
                    env.put("ULB_LINE_ROTATE", lineRotate);
                }
            }
        }
        Process started;
        try {
            started = processBuilder.start();
        } catch (Exception e) {
            // A launch failure is posted through the generation check instead of being thrown.
            this.postIfCurrent(expectedGen, new TaskRunnable(this, e, (byte)0));
            return;
        }
        // Checked under the lock: if the generation moved on during launch, the new process is
        // destroyed and the field keeps its current value.
        synchronized (this) {
            if (expectedGen != this.generation) {
                started.destroy(); // 旧进程：关闭
                return;
            }
            this.process = started; // 只保留当前代
        }
        // The monitor thread gets the process, its generation and the start time.
        new Thread(new ProcessMonitor(this, started, expectedGen, System.currentTimeMillis()), "helper-reader").start();
    }

    /// 按代数包装后投递到主线程
    public final void postIfCurrent(int expectedGen, Runnable task) {
        handler.post(new GenerationGuardedTask(this, expectedGen, task));
    }

}
