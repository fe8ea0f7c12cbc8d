/*
 * Parses the tariff JSON once into Tariff objects and keeps the special zones as raw JSON, scanned
 * on every lookup. load reads the raw resource as UTF-8 and turns any read or parse failure into
 * an IllegalStateException. A missing currency, tariffs or special_zones key, or a bad tariff,
 * fails the whole load.
 */
package app.quadetix.routing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.quadetix.Framework;
import app.quadetix.R;

/** The taxi tariffs and the special zones with fixed prices, read from res/raw/taxi_tariffs.json. */
public class TaxiRoutingInfo {
  /** A vehicle class and its prices: a base fare, a price per km and a price per minute. */
  public static class Tariff {
    public final int id;
    public final String name;
    public final double baseTariff;
    public final double kmTariff;
    public final double timeTariff;

    /**
     * Every key is required: getInt, getString and getDouble throw JSONException when a key is
     * absent or the wrong type.
     */
    Tariff(JSONObject json) throws JSONException {
      id = json.getInt("id");
      name = json.getString("name");
      baseTariff = json.getDouble("base");
      kmTariff = json.getDouble("km");
      timeTariff = json.getDouble("minute");
    }
  }

  final String currency;
  final List<Tariff> tariffs = new ArrayList<>();
  private final JSONArray mZones;

  private TaxiRoutingInfo(JSONObject json) throws JSONException {
    currency = json.getString("currency");
    JSONArray list = json.getJSONArray("tariffs");
    for (int i = 0; i < list.length(); i++)
      tariffs.add(new Tariff(list.getJSONObject(i)));
    mZones = json.getJSONArray("special_zones");
  }

  static TaxiRoutingInfo load(Context context) {
    try (InputStream in = context.getResources().openRawResource(R.raw.taxi_tariffs)) {
      return new TaxiRoutingInfo(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    } catch (IOException | JSONException e) {
      throw new IllegalStateException("Bad tariff data: " + e.getMessage(), e);
    }
  }

  /** The fixed price of a special zone that holds the point, for the vehicle class; 0 if none. */
  double zonePrice(double lat, double lon, String vehicleClass) {
    for (int i = 0; i < mZones.length(); i++) {
      // Zones are checked in file order, and the first zone that holds the point decides the
      // price, even when it has no price for the class.
      JSONObject zone = mZones.optJSONObject(i);
      double meters = Framework.distanceMeters(lat, lon, zone.optDouble("latitude"), zone.optDouble("longitude"));
      // radius_km is turned into metres, so a 1.5 km radius covers points up to 1500 m from the
      // centre. Price keys are looked up in upper case with Locale.ROOT, so "Comfort" reads
      // "COMFORT", and a missing key gives 0.
      if (meters <= zone.optDouble("radius_km") * 1000)
        return zone.optJSONObject("prices").optDouble(vehicleClass.toUpperCase(java.util.Locale.ROOT), 0);
    }
    return 0;
  }
}
