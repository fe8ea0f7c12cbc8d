/*
 * Sends a switch's checked change to the controller according to kind. Luggage goes through an
 * instance call and pets through a static helper that takes the controller; both receive the
 * button and its new state.
 */
package app.quadetix.routing;

import android.widget.CompoundButton;

/**
 * The request panel's two option switches: kind 0 sets the luggage option, any other kind pets.
 */
public final class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
   public final int kind;
   public final SimpleRideController controller;

   public SwitchCheckedListener(SimpleRideController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
      switch (kind) {
         case 0:
            controller.setHasLuggage(button, isChecked);
            break;
         // Every kind other than 0, negative ones included, sets the pets option.
         default:
            SimpleRideController.onPetsChecked(controller, button, isChecked);
      }
   }
}
