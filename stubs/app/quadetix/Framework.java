// Stand-in for the native map engine's Java face (the engine itself, renderer, geocoder, router and
// search index, is a host program and is not rebuilt). It keeps the route points in memory,
// measures a route as straight legs between its points at city speed, and searches and geocodes
// against the small list of places in places.tsv beside it.
package app.quadetix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.quadetix.routing.RouteMarkData;
import app.quadetix.search.SearchResult;

public final class Framework {
  /** The engine's answer to a route build: ROUTER_RESULT_OK or ROUTER_RESULT_NO_POINTS. */
  public interface RoutingListener {
    void onRoutingEvent(int resultCode);
  }

  public static final int ROUTER_RESULT_OK = 0;
  public static final int ROUTER_RESULT_NO_POINTS = 1;
  /** Average city speed used to time a route: 30 km/h. */
  private static final double METERS_PER_SECOND = 30000.0 / 3600.0;

  private static final List<RouteMarkData> sPoints = new ArrayList<>();
  private static List<RouteMarkData> sPending;
  private static int sTransaction;
  private static boolean sRouteBuilt;
  private static RoutingListener sRoutingListener;
  private static List<SearchResult> sPlaces;
  private static String sPlacesFile;

  private Framework() {}

  /** Loads the map data; a missing map fails here. */
  public static void nativeInitFramework() {
    places();
  }

  public static synchronized void nativeSetRoutingListener(RoutingListener listener) {
    sRoutingListener = listener;
  }

  public static synchronized int nativeOpenRoutePointsTransaction() {
    sPending = new ArrayList<>(sPoints);
    return ++sTransaction;
  }

  public static synchronized void nativeAddRoutePoint(String title, String subtitle, int markType,
                                                      int intermediateIndex, boolean isMyPosition,
                                                      double lat, double lon) {
    List<RouteMarkData> target = sPending != null ? sPending : sPoints;
    target.removeIf(p -> p.mPointType == markType && p.mIntermediateIndex == intermediateIndex);
    target.add(new RouteMarkData(title, subtitle, markType, intermediateIndex, isMyPosition, lat, lon));
  }

  public static synchronized void nativeApplyRoutePointsTransaction(int transactionId) {
    if (sPending == null || transactionId != sTransaction)
      return;
    sPoints.clear();
    sPoints.addAll(sPending);
    sPending = null;
    sRouteBuilt = false;
  }

  public static synchronized void nativeRemoveRoutePoint(int markType, int intermediateIndex) {
    sPoints.removeIf(p -> p.mPointType == markType && p.mIntermediateIndex == intermediateIndex);
    sRouteBuilt = false;
  }

  public static synchronized void nativeRemoveRoute() {
    sRouteBuilt = false;
  }

  public static synchronized void nativeCloseRouting() {
    sPoints.clear();
    sPending = null;
    sRouteBuilt = false;
  }

  /** The route points, start first, then the stops in order, then the finish. */
  public static synchronized RouteMarkData[] nativeGetRoutePoints() {
    List<RouteMarkData> sorted = new ArrayList<>(sPoints);
    sorted.sort(Comparator.<RouteMarkData>comparingInt(p -> p.mPointType).thenComparingInt(p -> p.mIntermediateIndex));
    return sorted.toArray(new RouteMarkData[0]);
  }

  /** Builds the route through the current points and tells the routing listener the result. */
  public static void nativeBuildRoute() {
    RoutingListener listener;
    int result;
    synchronized (Framework.class) {
      boolean hasStart = sPoints.stream().anyMatch(p -> p.mPointType == 0);
      boolean hasFinish = sPoints.stream().anyMatch(p -> p.mPointType == 2);
      sRouteBuilt = hasStart && hasFinish;
      result = sRouteBuilt ? ROUTER_RESULT_OK : ROUTER_RESULT_NO_POINTS;
      listener = sRoutingListener;
    }
    if (listener != null)
      listener.onRoutingEvent(result);
  }

  /** Length of the built route in meters: the sum of its straight legs; 0 with no route. */
  public static synchronized double nativeGetRouteDistanceMeters() {
    if (!sRouteBuilt)
      return 0;
    RouteMarkData[] points = nativeGetRoutePoints();
    double meters = 0;
    for (int i = 1; i < points.length; i++)
      meters += distanceMeters(points[i - 1].mLat, points[i - 1].mLon, points[i].mLat, points[i].mLon);
    return meters;
  }

  public static synchronized double nativeGetRouteTimeSeconds() {
    return nativeGetRouteDistanceMeters() / METERS_PER_SECOND;
  }

  /** The address of the nearest known place within 300 m, else the coordinates themselves. */
  public static String nativeGetAddress(double lat, double lon) {
    SearchResult nearest = null;
    double nearestMeters = 300;
    for (SearchResult place : places()) {
      double meters = distanceMeters(lat, lon, place.lat, place.lon);
      if (meters <= nearestMeters) {
        nearest = place;
        nearestMeters = meters;
      }
    }
    return nearest != null ? nearest.address : String.format(Locale.US, "%.5f, %.5f", lat, lon);
  }

  /** Places whose name or address holds every word of the query, ignoring case and accents. */
  public static SearchResult[] nativeRunSearch(String query) {
    List<SearchResult> found = new ArrayList<>();
    String[] words = fold(query).trim().split("\\s+");
    for (SearchResult place : places()) {
      String text = fold(place.name + " " + place.address);
      boolean all = !query.trim().isEmpty();
      for (String word : words)
        all &= text.contains(word);
      if (all)
        found.add(place);
    }
    return found.toArray(new SearchResult[0]);
  }

  public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
               + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }

  private static String fold(String text) {
    return java.text.Normalizer.normalize(text.toLowerCase(Locale.ROOT), java.text.Normalizer.Form.NFD)
                               .replaceAll("\\p{M}", "");
  }

  private static synchronized List<SearchResult> places() {
    String file = System.getProperty("quadetix.places.file", "stubs/app/quadetix/places.tsv");
    if (!file.equals(sPlacesFile)) {
      sPlaces = new ArrayList<>();
      sPlacesFile = file;
      try {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
          String[] f = line.split("\t");
          if (f.length == 4)
            sPlaces.add(new SearchResult(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3])));
        }
      } catch (IOException e) {
        sPlacesFile = null;
        throw new IllegalStateException("Map data missing: " + e.getMessage(), e);
      }
    }
    return sPlaces;
  }
}
