/*
 * Defers work on a NotificationsFragment until the runnable is run. Kind 0 calls
 * MwmActivity.handleNotificationsFragment and any other kind calls refreshNotificationsFragment,
 * each with the activity and fragment captured at construction.
 */
package app.quadetix;

import app.quadetix.notifications.NotificationsFragment;

public final class NotificationRunnable implements Runnable {
  public final int kind;
  public final MwmActivity activity;
  public final NotificationsFragment fragment;

  public NotificationRunnable(MwmActivity mwmActivity, NotificationsFragment notificationsFragment, int kind) {
    this.kind = kind;
    this.activity = mwmActivity;
    this.fragment = notificationsFragment;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        MwmActivity.handleNotificationsFragment(this.activity, this.fragment);
        return;
      default:
        MwmActivity.refreshNotificationsFragment(this.activity, this.fragment);
        return;
    }
  }
}
