/*
 * Shows a disconnected state with a message on the owning manager's activity. Code 0 swaps an
 * empty message for a default "not connected, network blocked" text. Every other code shows the
 * message as given.
 */
package unnamed;

/// 状态变更
public final class StatusUpdateTask implements Runnable {

    public final byte code;
    public final WarpProcessManager manager;
    public final String message;

    public StatusUpdateTask(WarpProcessManager manager, String message, byte code) {
        this.code = code;
        this.manager = manager;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                manager.activity.setConnectionStatus(false, message.isEmpty() ? "未连接（已阻止联网）" : message);
                return;
            case 1:
                manager.activity.setConnectionStatus(false, message);
                return;
            default:
                manager.activity.setConnectionStatus(false, message);
        }
    }

}
