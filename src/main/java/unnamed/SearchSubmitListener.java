/*
 * Submits the address bar on the keyboard's Go action or an Enter key event. The text is
 * normalized by MainActivity and the editor is hidden. The URL is then loaded in the current tab,
 * or queued in pendingLoads as a tab and URL pair while the proxy is not ready or the connection
 * is down.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.pritelix.ulb.MainActivity;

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
         String url = MainActivity.normalizeUrl(activity.urlEditor.getText().toString());
         activity.hideUrlEditor();
         // A null result from normalizeUrl drops the input, and nothing loads with no current tab,
         // yet the event still counts as handled.
         if (url != null) {
            Tab tab = activity.currentTab;
            if (tab != null) {
               if (!activity.proxyReady || !activity.connected) {
                  activity.pendingLoads.add(new Object[]{tab, url});
               } else {
                  tab.webView.loadUrl(url);
               }
            }
         }

         handled = true;
      }

      return handled;
   }
}
