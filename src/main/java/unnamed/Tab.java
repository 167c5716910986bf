/*
 * Holds one browser tab's WebView and page state, which the tab's clients update.
 */
package unnamed;

import android.graphics.Bitmap;
import android.webkit.WebView;

public final class Tab {

    public WebView webView;

    public String title;

    public Bitmap thumbnail;

    public boolean loadFailed;
}
