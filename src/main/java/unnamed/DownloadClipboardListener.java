/*
 * Serves as a WebView download listener that starts no download: it copies the requested URL to
 * the clipboard as plain text labelled "link" and shows a toast that downloading is unsupported
 * and the link was copied.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.webkit.DownloadListener;

import net.pritelix.ulb.MainActivity;

public final class DownloadClipboardListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadClipboardListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(
            String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", url));
        activity.showToast("暂不支持下载，已复制下载链接");
    }
}
