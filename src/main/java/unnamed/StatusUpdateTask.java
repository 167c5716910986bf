package unnamed;

/// 状态变更
public final class StatusUpdateTask implements Runnable {

    public final byte code;
    public final WarpProcessManager manager;
    public final String message;

    public StatusUpdateTask(WarpProcessManager manager0, String message0, byte type) {
        code = type;
        manager = manager0;
        message = message0;
    }

    @Override
    public final void run() {
        WarpProcessManager manager0 = manager;
        String message0 = message;
        // Every code reports disconnected. Only code 0 substitutes the blocked-network text for an
        // empty message, and message must be non-null.
        switch (code) {
            case 0:
                manager0.activity.setConnectionStatus(false, message0.isEmpty() ? "未连接（已阻止联网）" : message0);
                return;
            case 1:
                manager0.activity.setConnectionStatus(false, message0);
                return;
            default:
                manager0.activity.setConnectionStatus(false, message0);
        }
    }

}
