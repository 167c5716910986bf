/*
 * Applies window insets to the layout. The container is padded on the sides and top for system
 * bars and cutouts, the bottom bar is padded at the bottom, and the tab overview is padded on all
 * sides. The insets are returned unconsumed.
 */
package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import net.pritelix.ulb.MainActivity;

public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
   public final MainActivity activity;
   public final LinearLayout container;

   public WindowInsetsListener(MainActivity activity, LinearLayout container) {
      this.activity = activity;
      this.container = container;
   }

   @Override
   public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
      Insets systemInsets = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
      // The container's bottom padding is zero because the bottom bar takes the bottom inset.
      this.container.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, 0);
      // keep the bottom bar above both the navigation bar and the keyboard
      int bottom = Math.max(systemInsets.bottom, imeInsets.bottom);
      this.activity.bottomBar.setPadding(0, 0, 0, bottom);
      this.activity.tabOverview.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
      return insets;
   }
}
