package app.quadetix.api;

/**
 * Holds backend path suffixes that ApiClient appends to BASE_URL. String.format replaces the %s in
 * the ride paths with a ride id.
 */
public class ApiEndpoints {
    public static final String UPDATE_LOCATION = "/api/client/location/update/";
    public static final String REQUEST_RIDE = "/api/rides/request/";
    public static final String CANCEL_RIDE = "/api/rides/%s/cancel/";
    public static final String RATE_RIDE = "/api/rides/%s/rate/";
    public static final String SEND_LOCATION_INVITATION = "/api/client/send-location-invitation/";
}
