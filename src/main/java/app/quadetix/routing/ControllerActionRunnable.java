/*
 * Lets any SimpleRideController step that takes no arguments be passed around as a Runnable. The
 * kind fixed at construction selects the step, and run does nothing but call it. Ordering and the
 * thread it runs on come entirely from whoever posts the task.
 */
package app.quadetix.routing;

/**
 * Wraps one SimpleRideController step, picked by kind, so it can be posted wherever a Runnable is
 * expected. Any kind not listed runs forceCloseSearchingDialog.
 */
public final class ControllerActionRunnable implements Runnable {
   public final int kind;
   public final SimpleRideController controller;

   public ControllerActionRunnable(SimpleRideController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final void run() {
      // The kinds are sparse. Values such as 1, 3, 9, 10, 12, 13 and 19 have no case, so they run
      // forceCloseSearchingDialog, as does any number outside the list. A mistyped kind therefore
      // closes the searching dialog instead of failing.
      switch (kind) {
         case 0:
            controller.handleServerTimeout();
            break;
         case 2:
            controller.updateDriverInfoRunnable();
            break;
         case 4:
            controller.showSearchingDialogOnRestore();
            break;
         case 5:
            controller.restoreAcceptedState();
            break;
         case 6:
            controller.restoreInProgressState();
            break;
         case 7:
            controller.clearRestoringFlag();
            break;
         case 8:
            controller.clearSearchingDriverPhoto();
            break;
         case 11:
            controller.showSearchingDialogRunnable();
            break;
         case 14:
            controller.hideCurrentLayout();
            break;
         case 15:
            controller.addCurrentLayout();
            break;
         case 16:
            controller.hideMapButtonsRunnable();
            break;
         case 17:
            controller.hideCancelButtonRunnable();
            break;
         case 18:
            controller.showAcceptedLayout();
            break;
         case 20:
            controller.reshowSearchingDialog();
            break;
         case 21:
            // Kinds 21 and 22 go through static relays that take the controller explicitly, not
            // through instance methods.
            SimpleRideController.runCancellationReasonDialog(controller);
            break;
         case 22:
            SimpleRideController.relayRideSummaryDialog(controller);
            break;
         case 23:
            controller.testShowSearchingDialogData();
            break;
         default:
            controller.forceCloseSearchingDialog();
      }
   }
}
