/*
 * Immutable place from the search: a name and address for display, plus the place's latitude and
 * longitude.
 */
package app.quadetix.search;

/** A place found by the map engine's search. */
public class SearchResult {
  public final String name;
  public final String address;
  public final double lat;
  public final double lon;

  public SearchResult(String name, String address, double lat, double lon) {
    this.name = name;
    this.address = address;
    this.lat = lat;
    this.lon = lon;
  }
}
