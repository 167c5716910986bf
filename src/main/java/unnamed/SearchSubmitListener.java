package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import net.pritelix.ulb.MainActivity;

/**
 * Loads the text from the URL editor when Go or Enter is pressed.
 */
public final class SearchSubmitListener implements TextView.OnEditorActionListener {
   public final MainActivity activity;

   public SearchSubmitListener(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      boolean handled;
      if (actionId != EditorInfo.IME_ACTION_GO && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
         handled = false;
      } else {
         MainActivity activity = this.activity;
         EditText urlEditor = activity.urlEditor;
         String text = urlEditor.getText().toString();
         String url = MainActivity.normalizeUrl(text);
         // The editor is hidden even when the text yields no URL.
         activity.hideUrlEditor();
         if (url != null) {
            Tab tab = activity.currentTab;
            if (tab != null) {
               boolean proxyReady = activity.proxyReady;
               boolean connected = activity.connected;
               // Until the proxy is ready and connected, the load is queued as a {tab, url} pair
               // instead of being sent to the WebView.
               if (!proxyReady) {
                  ArrayList pendingLoads = activity.pendingLoads;
                  Object[] pending = new Object[]{tab, url};
                  pendingLoads.add(pending);
               } else if (!connected) {
                  ArrayList pendingLoads = activity.pendingLoads;
                  Object[] pending = new Object[]{tab, url};
                  pendingLoads.add(pending);
               } else {
                  WebView webView = tab.webView;
                  webView.loadUrl(url);
               }
            }
         }

         // This returns true whenever Go or Enter fired, even if nothing loaded, which consumes
         // the action.
         handled = true;
      }

      return handled;
   }
}
