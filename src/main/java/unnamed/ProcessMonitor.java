/*
 * Reads a child process's UTF-8 output line by line and turns each protocol line into a task
 * posted only for its own generation. A PORT line records the port and applies the proxy, and
 * STATE and REASON lines update the network status. An ERROR line: line reports a route error.
 * When the stream ends it waits for the exit and, unless stopped or superseded, posts a
 * disconnected status and schedules a restart.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ProcessMonitor implements Runnable {

    public final WarpProcessManager controller;

    public final Process process;

    public final int generation;

    public final long startedAt;

    public ProcessMonitor(WarpProcessManager controller, Process process, int generation, long startedAt) {
        this.controller = controller;
        this.process = process;
        this.generation = generation;
        this.startedAt = startedAt;
    }

    @Override
    public final void run() {
        // Holds the last mapped reason so that a later STATE down line reports it; STATE up clears
        // it.
        String downReason = "";
        try {
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("PORT ")) {
                        // A PORT value that is not a number throws NumberFormatException, which
                        // ends reading through the outer catch and falls through to the exit
                        // handling.
                        int port = Integer.parseInt(line.substring(5).trim());
                        // The port is stored under the controller's lock, and only if no newer
                        // generation has started.
                        synchronized (this.controller) {
                            if (this.generation == this.controller.generation) {
                                this.controller.port = port;
                            }
                        }
                        this.controller.postIfCurrent(this.generation, new ProxyOverrideTask(this.controller, port, (byte) 0));
                        continue;
                    }
                    if (line.equals("STATE up")) {
                        downReason = "";
                        this.controller.postIfCurrent(this.generation, new NetworkStatusTask(this.controller, (byte) 0));
                        continue;
                    }
                    if (line.equals("STATE down")) {
                        this.controller.postIfCurrent(this.generation, new StatusUpdateTask(this.controller, downReason, (byte) 0));
                        continue;
                    }
                    if (line.startsWith("REASON ")) {
                        String reason = line.substring(7);
                        downReason = reason.equals("noipv6") ? "未连接：本机没有 IPv6 网络，这条线路需要 IPv6"
                            : reason.equals("unreachable") ? "未连接：连不到入口服务器"
                            : reason.equals("handshake") ? "未连接：服务器拒绝了连接，链接可能已失效"
                            : "";
                        // Unknown reasons map to an empty reason, which is never posted.
                        if (!downReason.isEmpty()) {
                            this.controller.postIfCurrent(this.generation, new StatusUpdateTask(this.controller, downReason, (byte) 1));
                        }
                        continue;
                    }
                    if (line.startsWith("ERROR line:")) {
                        String message = "线路错误：" + line.substring("ERROR line:".length()).trim();
                        this.controller.postIfCurrent(this.generation, new StatusUpdateTask(this.controller, message, (byte) 2));
                    }
                }
            }
        } catch (Exception ignored) {
        }

        try {
            // The exit wait runs whatever ended the reading; an interrupt is swallowed and
            // handling continues.
            this.process.waitFor();
        } catch (InterruptedException ignored) {
        }

        // Elapsed covers the whole run since startedAt, e.g. an exit after 3000 ms gives a 5000 ms
        // restart delay, and an exit after 20000 ms a 1000 ms delay.
        long elapsed = System.currentTimeMillis() - this.startedAt;
        synchronized (this.controller) {
            // No restart happens when stopped is set or a newer generation has taken over.
            if (this.controller.stopped || this.generation != this.controller.generation) return;
        }

        // Posts the disconnected status, then schedules a kind-1 ProxyOverrideTask that carries
        // the generation and rechecks it before restarting.
        this.controller.postIfCurrent(this.generation, new NetworkStatusTask(this.controller, (byte) 1));
        // 进程运行不足 10 秒就退出时，等待更久再重启
        this.controller.handler.postDelayed(new ProxyOverrideTask(this.controller, this.generation, (byte) 1), elapsed < 10000 ? 5000 : 1000);
    }
}
