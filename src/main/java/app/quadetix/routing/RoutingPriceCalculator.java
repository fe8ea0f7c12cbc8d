/*
 * Works out a fare per tariff for the current route. Tariff data is shared: the first instance
 * built without its own TaxiRoutingInfo loads the tariff file into a static cache, and later
 * instances of that kind reuse it. Distance and minutes stay fixed when given; otherwise they are
 * read live from the engine on every call. formatPriceForTariffCurrent first asks for a
 * special-zone price at the start or end, and falls back to the distance-and-time fare.
 */
package app.quadetix.routing;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import app.quadetix.Framework;
import app.quadetix.bookmarks.data.MapObject;

/**
 * Prices of the current route per vehicle class. The tariffs and zones come from the given
 * TaxiRoutingInfo, distance and minutes from the given values; each null argument means the app's
 * tariff file or the route the engine holds now.
 */
public class RoutingPriceCalculator {
  private static TaxiRoutingInfo sCachedInfo;

  private final TaxiRoutingInfo mInfo;
  private final Double mDistanceKm;
  private final Double mMinutes;

  public RoutingPriceCalculator(Context context, TaxiRoutingInfo info, Double distanceKm, Double minutes) {
    // The class lock stops two threads from both loading the file. If load throws, the cache stays
    // null, so the next construction without info tries again.
    synchronized (RoutingPriceCalculator.class) {
      if (info == null && sCachedInfo == null)
        sCachedInfo = TaxiRoutingInfo.load(context);
      mInfo = info != null ? info : sCachedInfo;
    }
    mDistanceKm = distanceKm;
    mMinutes = minutes;
  }

  public double getCurrentDistanceKm() {
    // Engine metres are divided by 1000 with no rounding.
    return mDistanceKm != null ? mDistanceKm : Framework.nativeGetRouteDistanceMeters() / 1000.0;
  }

  public double getCurrentMinutes() {
    // Seconds are rounded up to whole minutes, so 61 s gives 2. Given minutes are used as they
    // are.
    return mMinutes != null ? mMinutes : Math.ceil(Framework.nativeGetRouteTimeSeconds() / 60.0);
  }

  public List<TaxiRoutingInfo.Tariff> getCachedTariffs() {
    return mInfo.tariffs;
  }

  /**
   * The name match ignores case. The first match wins, and the method returns null when there is
   * none.
   */
  public TaxiRoutingInfo.Tariff getTariffByName(String name) {
    for (TaxiRoutingInfo.Tariff tariff : mInfo.tariffs)
      if (tariff.name.equalsIgnoreCase(name))
        return tariff;
    return null;
  }

  /** The fixed price when the route starts or ends in a special zone; 0 when it does not. */
  public double calculatePriceWithSpecialZones(String vehicleType, double distanceKm, double minutes) {
    RoutingController routing = RoutingController.get();
    // The start is checked before the end, so when both lie in priced zones the start's zone sets
    // the price.
    for (MapObject point : new MapObject[] { routing.getStartPoint(), routing.getEndPoint() })
      if (point != null) {
        double price = mInfo.zonePrice(point.getLat(), point.getLon(), vehicleType);
        if (price > 0)
          return price;
      }
    return 0;
  }

  /** The tariff's price for the current route, e.g. "1500 CUP". */
  public String formatPriceForTariffCurrent(TaxiRoutingInfo.Tariff tariff) {
    double km = getCurrentDistanceKm();
    double minutes = getCurrentMinutes();
    double price = calculatePriceWithSpecialZones(tariff.name, km, minutes);
    if (price <= 0) {
      // The base fare is the floor, and the whole fare for trips of 3 km or less.
      double byRoute = km * tariff.kmTariff + minutes * tariff.timeTariff;
      // For example, with base 500, 100 per km and 10 per minute, 5 km in 12 min gives 500 + 120 =
      // 620, while any 2 km trip gives 500.
      price = km <= 3.0 || byRoute < tariff.baseTariff ? tariff.baseTariff : byRoute;
    }
    // The price is rounded to whole units with no decimals and followed by the currency from the
    // tariff file.
    return String.format(Locale.US, "%.0f %s", price, mInfo.currency);
  }
}
