/*
 * Captures a driver's name, stars, phone, vehicle and raw JSON so that run() can pass them to
 * SimpleRideController.updateDriverDataRunnable in a single call.
 */
package app.quadetix.bookmarks;

import org.json.JSONObject;

import app.quadetix.routing.SimpleRideController;

/**
 * Shows the assigned driver's data on the accepted-ride panel, on the UI thread.
 */
public final class DriverInfoRunnable implements Runnable {
   public final int kind;
   public final SimpleRideController controller;
   public final String name;
   public final String stars;
   public final String phone;
   public final String vehicle;
   public final JSONObject data;

   public DriverInfoRunnable(SimpleRideController controller, String name, String stars, String phone, String vehicle,
                             JSONObject data, int kind) {
      this.kind = kind;
      this.controller = controller;
      this.name = name;
      this.stars = stars;
      this.phone = phone;
      this.vehicle = vehicle;
      this.data = data;
   }

   @Override
   public final void run() {
      // The values are the ones captured at construction, so the panel shows them as they were
      // when the runnable was built.
      controller.updateDriverDataRunnable(name, stars, phone, vehicle, data);
   }
}
