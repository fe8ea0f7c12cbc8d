/*
 * Passes every checked-change event to a SimpleRideController handler chosen by the kind set at
 * construction. The group and checked id are passed on unchanged.
 */
package app.quadetix.routing;

import android.widget.RadioGroup;

/**
 * The request panel's groups: kind 0 selects the vehicle type, any other kind the payment method.
 */
public final class PaymentMethodCheckedListener implements RadioGroup.OnCheckedChangeListener {
   public final int kind;
   public final SimpleRideController controller;

   public PaymentMethodCheckedListener(SimpleRideController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final void onCheckedChanged(RadioGroup group, int checkedId) {
      // Only 0 is special. Any other kind, not just 1, treats the group as the payment-method
      // selector.
      switch (kind) {
         case 0:
            controller.selectVehicleType(group, checkedId);
            break;
         default:
            SimpleRideController.onPaymentMethodChecked(controller, group, checkedId);
      }
   }
}
