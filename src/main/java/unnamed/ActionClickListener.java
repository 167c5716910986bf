/*
 * Handles three click actions chosen by kind: 0 closes the given tab and shows the tab overview
 * again, 1 switches to the tab and hides the overview, and any other value opens an options dialog
 * for a subscription. The types of first and second depend on kind, so a mismatched pair throws
 * ClassCastException only when the view is clicked.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import net.pritelix.ulb.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
   public final byte kind;
   public final Object first;
   public final Object second;

   public ActionClickListener(Object first, Object second, byte kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void onClick(View view) {
      MainActivity target;
      Tab tab;
      AlertDialog.Builder builder;
      switch(kind) {
         case 0:
            target = (MainActivity) first;
            tab = (Tab) second;
            target.closeTab(tab);
            target.showTabOverview();
            break;
         case 1:
            tab = (Tab) second;
            target = (MainActivity) first;
            target.switchTab(tab);
            target.hideOverview();
            break;
         default:
            LineSelectorUi controller = (LineSelectorUi) first;
            Subscription subscription = (Subscription) second;
            builder = new AlertDialog.Builder(controller.activity);
            // Item 0 updates the subscription and item 1 deletes it together with its lines; the
            // choice goes to PayloadDialogListener with kind 0.
            String[] items = new String[]{"更新订阅", "删除订阅和它的线路"};
            builder
               .setTitle(subscription.title)
               .setItems(items, new PayloadDialogListener(controller, subscription, (byte) 0))
               .show();
      }
   }
}
