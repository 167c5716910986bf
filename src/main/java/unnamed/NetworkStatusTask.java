/*
 * Shows a connection status on the owning manager's activity. Code 0 reports connected; any other
 * code reports disconnected with a message that the network component exited and is restarting.
 */
package unnamed;

/// 网络状态变更
public final class NetworkStatusTask implements Runnable {

    public final byte code;
    public final WarpProcessManager manager;

    public NetworkStatusTask(WarpProcessManager manager, byte code) {
        this.code = code;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                manager.activity.setConnectionStatus(true, "已连接");
                return;
            default:
                manager.activity.setConnectionStatus(false, "网络组件已退出，正在重启…");
        }
    }

}
