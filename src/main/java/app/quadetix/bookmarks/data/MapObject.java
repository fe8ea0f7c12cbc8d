/*
 * An immutable place description: three display texts, an address, coordinates and a flag for the
 * rider's own position. All are fixed in the constructor and only read back through the getters.
 */
package app.quadetix.bookmarks.data;

/** A place on the map: a search result, a route point or the rider's own position. */
public class MapObject {
  private final String mTitle;
  /**
   * The text fields may be null; LocationHelper.getMyPosition passes null for the secondary title,
   * subtitle and address.
   */
  private final String mSecondaryTitle;
  private final String mSubtitle;
  private final String mAddress;
  private final double mLat;
  private final double mLon;
  private final boolean mIsMyPosition;

  public MapObject(String title, String secondaryTitle, String subtitle, String address, double lat, double lon,
                   boolean isMyPosition) {
    mTitle = title;
    mSecondaryTitle = secondaryTitle;
    mSubtitle = subtitle;
    mAddress = address;
    mLat = lat;
    mLon = lon;
    mIsMyPosition = isMyPosition;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getSecondaryTitle() {
    return mSecondaryTitle;
  }

  public String getSubtitle() {
    return mSubtitle;
  }

  public String getAddress() {
    return mAddress;
  }

  public double getLat() {
    return mLat;
  }

  public double getLon() {
    return mLon;
  }

  public boolean isMyPosition() {
    return mIsMyPosition;
  }
}
