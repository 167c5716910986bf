package unnamed;

/// 网络状态变更
public final class NetworkStatusTask implements Runnable {

    public final byte code;
    public final WarpProcessManager manager;

    public NetworkStatusTask(WarpProcessManager manager0, byte state) {
        code = state;
        manager = manager0;
    }

    @Override
    public final void run() {
        WarpProcessManager manager0 = manager;
        // Code 0 reports connected. Every other code reports that the network component exited and
        // is restarting.
        switch (code) {
            case 0:
                manager0.activity.setConnectionStatus(true, "已连接");
                return;
            default:
                manager0.activity.setConnectionStatus(false, "网络组件已退出，正在重启…");
        }
    }

}
