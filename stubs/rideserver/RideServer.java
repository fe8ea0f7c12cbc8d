// Stand-in for the ride backend that the app's ApiClient calls, which cannot be had.
package rideserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the /api/ paths ApiClient posts to (Bearer token = rider, bodies AES-GCM encrypted as by
 * SecureCommunicator), the driver's side under /control/ (plain JSON, no auth), and two pages.
 */
public final class RideServer {
  private static final String DEFAULT_KEY = "27Ja1zOCM+/+YxHiMhEhaw==";
  private static final List<String> ACTIVE = List.of("searching", "accepted", "in_progress");
  private static final String CANCELLED = "Tu viaje ha sido cancelado exitosamente";
  /** The app's search window (SimpleRideController.SEARCH_TIMEOUT_MS) and what the server stores at its end. */
  private static final long SEARCH_TIMEOUT_MS = 300000;
  private static final String TIMED_OUT = "Tiempo limite alcanzado. Intente de nuevo.";
  private static final Pattern API_RIDE =
      Pattern.compile("/api/rides/(\\d{1,9})/(retry|cancel|rate)/");
  private static final Pattern CONTROL_RIDE =
      Pattern.compile("/control/rides/(\\d{1,9})(?:/(accept|start|finish|cancel))?/?");
  private static final Pattern CONTROL_WALLET = Pattern.compile("/control/riders/([^/]+)/wallet/?");

  private final HttpServer server;
  private final List<JSONObject> drivers = new ArrayList<>();
  private final Map<Integer, JSONObject> rides = new LinkedHashMap<>();
  private final Map<String, JSONObject> riders = new HashMap<>();
  private int lastRideId;
  private int lastInvitationId;
  private long clockOffset;

  /** An answer other than 2xx, thrown by the handlers. */
  private static final class Fail extends RuntimeException {
    final int code;
    final String body;

    Fail(int code, String key, String message) {
      super(message);
      this.code = code;
      Map<String, Object> map = new LinkedHashMap<>();
      if (key.equals("message")) map.put("success", false);
      map.put(key, message);
      this.body = new JSONObject(map).toString();
    }
  }

  private RideServer(int port) throws IOException, JSONException {
    String file = System.getProperty("quadetix.drivers.file", "stubs/rideserver/drivers.json");
    JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), UTF_8));
    for (int i = 0; i < list.length(); i++) drivers.add(list.getJSONObject(i));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static RideServer start(int port) throws IOException, JSONException {
    return new RideServer(port);
  }

  public static void main(String[] args) throws Exception {
    RideServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
    System.out.println("http://127.0.0.1:" + s.port());
    Thread.currentThread().join();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  // ---- HTTP ----

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    byte[] in = ex.getRequestBody().readAllBytes();
    String type = "application/json; charset=utf-8";
    String out;
    int code = 200;
    try {
      if (path.equals("/profile/") || path.equals("/memberships/")) {
        type = "text/html; charset=utf-8";
        out = path.equals("/profile/")
            ? page("Mi perfil", "Aquí puedes ver y editar los datos de tu cuenta.", "perfil")
            : page("Membresías", "Elige una membresía y ahorra en tus viajes.", "membresias");
      } else {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        out = route(ex.getRequestMethod(), path, auth, in).toString();
        if (path.equals("/api/rides/request/")) code = 201;
      }
    } catch (Fail f) {
      code = f.code;
      out = f.body;
    } catch (JSONException e) {
      code = 400;
      out = new Fail(400, "detail", String.valueOf(e.getMessage())).body;
    } catch (RuntimeException e) {
      code = 500;
      out = new Fail(500, "detail", String.valueOf(e)).body;
    }
    byte[] bytes = out.getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(bytes);
    }
  }

  private synchronized JSONObject route(String method, String path, String auth, byte[] in)
      throws JSONException {
    if (path.startsWith("/api/")) {
      String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
      if (token.isEmpty()) {
        throw new Fail(401, "detail", "Authentication credentials were not provided.");
      }
      JSONObject body = decrypt(in);
      rider(token);
      expireSearches();
      if (path.equals("/api/rides/request/")) return requestRide(token, body);
      if (path.equals("/api/client/location/update/")) return updateLocation(token, body);
      if (path.equals("/api/client/send-location-invitation/")) {
        rider(token).getJSONArray("invitations").put(new JSONObject()
            .put("invitation_id", ++lastInvitationId).put("body", body));
        return new JSONObject().put("success", true).put("message", "Invitación enviada")
            .put("invitation_id", lastInvitationId);
      }
      Matcher m = API_RIDE.matcher(path);
      if (m.matches()) return rideAction(token, Integer.parseInt(m.group(1)), m.group(2), body);
      throw notFound();
    }
    JSONObject body = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, UTF_8));
    Matcher m = CONTROL_RIDE.matcher(path);
    if (m.matches()) {
      int id = Integer.parseInt(m.group(1));
      String op = m.group(2) == null ? "" : m.group(2);
      if (!op.isEmpty() && !method.equals("POST")) throw notFound();
      switch (op) {
        case "accept": return accept(id, body.optInt("driver_id", 0));
        case "start": return startRide(id);
        case "finish": return finish(id);
        case "cancel": return cancel(id, body.optString("reason"));
        default: return ride(id);
      }
    }
    m = CONTROL_WALLET.matcher(path);
    if (m.matches() && method.equals("POST")) {
      double balance = body.getDouble("balance");
      setWallet(m.group(1), balance);
      return new JSONObject().put("token", m.group(1)).put("wallet_balance", balance);
    }
    throw notFound();
  }

  private static JSONObject decrypt(byte[] in) {
    try {
      JSONObject env = new JSONObject(new String(in, UTF_8));
      Base64.Decoder b64 = Base64.getDecoder();
      byte[] key = b64.decode(System.getProperty("quadetix.secure.key", DEFAULT_KEY));
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
          new GCMParameterSpec(128, b64.decode(env.getString("iv"))));
      byte[] plain = cipher.doFinal(b64.decode(env.getString("data")));
      return new JSONObject(new String(plain, UTF_8));
    } catch (Exception e) {
      throw new Fail(400, "detail", "No se pudo descifrar la solicitud");
    }
  }

  private static String page(String title, String text, String link) {
    return "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>" + title
        + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p>"
        + "<p><a href=\"https://example.org/" + link + "\">Más información</a></p>"
        + "<p><a href=\"mailto:soporte@example.org\">Escríbenos a soporte</a></p></body></html>";
  }

  // ---- the rider's side ----

  private JSONObject requestRide(String token, JSONObject body) throws JSONException {
    if (activeRide(token) != null) throw new Fail(400, "message", "Ya tienes un viaje activo");
    for (String k : new String[] {"start_", "end_"}) {
      body.getDouble(k + "latitude");
      body.getDouble(k + "longitude");
    }
    JSONObject ride = new JSONObject().put("ride_id", ++lastRideId).put("rider", token)
        .put("status", "searching").put("searching_since", now()).put("class_id", body.optInt("class_id", 1))
        .put("request", body).put("last_body", body);
    rides.put(lastRideId, ride);
    double lat = body.getDouble("start_latitude"), lon = body.getDouble("start_longitude");
    JSONObject nearest = nearest(lat, lon, 0);
    // The nearest driver comes at 30 km/h: two minutes a km.
    int wait = nearest == null ? 0 : Math.max(1, (int) Math.ceil(km(nearest, lat, lon) * 2));
    return new JSONObject().put("success", true).put("status", "requested")
        .put("ride_id", lastRideId).put("active_ride", brief(ride))
        .put("message", "Solicitud recibida, buscando un conductor cercano")
        .put("estimated_wait_time", wait + " min");
  }

  private JSONObject rideAction(String token, int id, String action, JSONObject body)
      throws JSONException {
    JSONObject ride = rides.get(id);
    if (ride == null || !ride.getString("rider").equals(token)) throw notFound();
    ride.put("last_body", body);
    if (action.equals("retry")) {
      check(ride, "retried", "searching", "cancelled");
      JSONObject active = activeRide(token);
      if (active != null && active != ride) {
        throw new Fail(400, "message", "Ya tienes un viaje activo");
      }
      ride.put("status", "searching").put("searching_since", now());
      ride.remove("cancellation_reason");
      ride.remove("cancelled_by");
      ride.remove("reported");
      ride.remove("driver_id");
      return new JSONObject().put("success", true).put("status", "searching")
          .put("message", "Buscando conductor nuevamente").put("active_ride", brief(ride));
    }
    if (action.equals("cancel")) {
      check(ride, "cancelled", "searching", "accepted");
      ride.put("status", "cancelled").put("cancelled_by", "client")
          .put("cancellation_reason", body.optString("reason"));
      return new JSONObject().put("success", true).put("status", "cancelled").put("ride_id", id)
          .put("message", CANCELLED)
          .put("data", new JSONObject().put("rideId", String.valueOf(id))
              .put("message", CANCELLED));
    }
    check(ride, "rated", "completed");
    if (ride.has("rating")) throw new Fail(400, "message", "Este viaje ya fue calificado");
    int rating = body.optInt("rating", 0);
    if (rating < 1 || rating > 5) {
      throw new Fail(400, "message", "La calificación debe estar entre 1 y 5");
    }
    ride.put("rating", rating).put("rating_details", body.optString("details"));
    return new JSONObject().put("success", true).put("message", "Gracias por calificar tu viaje");
  }

  private JSONObject updateLocation(String token, JSONObject body) throws JSONException {
    double lat = body.getDouble("latitude"), lon = body.getDouble("longitude");
    rider(token).put("latitude", lat).put("longitude", lon);
    JSONObject ride = current(token);
    JSONObject assigned = ride == null ? null : driver(ride);
    String status = ride == null ? "" : ride.getString("status");
    if (assigned != null && (status.equals("accepted") || status.equals("in_progress"))) {
      String target = status.equals("accepted") ? "start_" : "end_";
      JSONObject req = ride.getJSONObject("request");
      for (String k : new String[] {"latitude", "longitude"}) {
        double at = assigned.getDouble(k);
        assigned.put(k, at + (req.getDouble(target + k) - at) / 5);
      }
    }
    List<JSONObject> near = new ArrayList<>();
    for (JSONObject d : drivers) if (km(d, lat, lon) <= 5) near.add(d);
    near.sort(Comparator.comparingDouble(d -> km(d, lat, lon)));
    JSONArray nearby = new JSONArray();
    for (JSONObject d : near) {
      nearby.put(new JSONObject().put("driver_id", d.getInt("id"))
          .put("driver_name", d.getString("name"))
          .put("latitude", d.getDouble("latitude")).put("longitude", d.getDouble("longitude"))
          .put("vehicle_class", d.getString("vehicle_class"))
          .put("is_assigned_driver", d == assigned)
          .put("driver_picture", d.getString("picture")));
    }
    Object active = ride == null ? JSONObject.NULL : view(ride);
    if (status.equals("cancelled")) ride.put("reported", true);
    return new JSONObject().put("success", true).put("status", "location_updated")
        .put("nearby_drivers", nearby).put("active_ride", active)
        .put("wallet_balance", rider(token).getDouble("wallet_balance"));
  }

  // ---- the driver's side (control path) ----

  public synchronized JSONObject accept(int rideId) throws JSONException {
    return accept(rideId, 0);
  }

  /** driverId 0: the nearest driver of the ride's class, else the nearest. */
  public synchronized JSONObject accept(int rideId, int driverId) throws JSONException {
    JSONObject ride = check(find(rideId), "accepted", "searching");
    JSONObject req = ride.getJSONObject("request");
    JSONObject d = nearest(req.getDouble("start_latitude"), req.getDouble("start_longitude"),
        ride.getInt("class_id"));
    if (driverId != 0) {
      d = null;
      for (JSONObject x : drivers) if (x.getInt("id") == driverId) d = x;
      if (d == null) throw new Fail(400, "message", "Unknown driver " + driverId);
    }
    ride.put("status", "accepted").put("driver_id", d.getInt("id"));
    return ride(rideId);
  }

  public synchronized JSONObject startRide(int rideId) throws JSONException {
    JSONObject ride = check(find(rideId), "started", "accepted");
    moveDriver(ride, "start_");
    ride.put("status", "in_progress");
    return ride(rideId);
  }

  public synchronized JSONObject finish(int rideId) throws JSONException {
    JSONObject ride = check(find(rideId), "finished", "in_progress");
    moveDriver(ride, "end_");
    JSONObject req = ride.getJSONObject("request");
    JSONObject rider = rider(ride.getString("rider"));
    double price = req.optDouble("initial_price", 0), balance = rider.getDouble("wallet_balance");
    String method = req.optString("payment_method", "cash");
    double wallet = method.equals("wallet") ? Math.max(0, Math.min(balance, price)) : 0;
    rider.put("wallet_balance", balance - wallet);
    ride.put("status", "completed").put("payment_breakdown", new JSONObject()
        .put("payment_method", method).put("wallet_used", wallet)
        .put("cash_to_pay", price - wallet).put("client_pays", price)
        .put("wallet_balance_after", balance - wallet));
    return ride(rideId);
  }

  public synchronized JSONObject cancel(int rideId, String reason) throws JSONException {
    JSONObject ride = check(find(rideId), "cancelled", "searching", "accepted", "in_progress");
    ride.put("status", "cancelled").put("cancelled_by", "driver")
        .put("cancellation_reason", reason);
    return ride(rideId);
  }

  /** A copy of the ride's whole stored state. */
  public synchronized JSONObject ride(int rideId) throws JSONException {
    return new JSONObject(find(rideId).toString());
  }

  public synchronized void setWallet(String token, double balance) throws JSONException {
    rider(token).put("wallet_balance", balance);
  }

  /** The location invitations that the rider sent, oldest first. */
  public synchronized JSONArray invitations(String token) throws JSONException {
    return rider(token).getJSONArray("invitations");
  }

  /** Moves the server's clock on, as if that much time had passed. */
  public synchronized void passTime(long millis) {
    clockOffset += millis;
  }

  public synchronized int lastRideId() {
    return lastRideId;
  }

  // ---- helpers ----

  private JSONObject rider(String token) throws JSONException {
    JSONObject r = riders.get(token);
    if (r == null) {
      r = new JSONObject().put("name", "Cliente").put("phone", "").put("wallet_balance", 0)
          .put("invitations", new JSONArray());
      riders.put(token, r);
    }
    return r;
  }

  private JSONObject find(int rideId) throws JSONException {
    expireSearches();
    JSONObject ride = rides.get(rideId);
    if (ride == null) throw notFound();
    return ride;
  }

  private long now() {
    return System.currentTimeMillis() + clockOffset;
  }

  /** A search that ran past the app's window, from the request or the retry, ends cancelled. */
  private void expireSearches() throws JSONException {
    for (JSONObject ride : rides.values()) {
      if (ride.getString("status").equals("searching")
          && now() - ride.getLong("searching_since") >= SEARCH_TIMEOUT_MS) {
        ride.put("status", "cancelled").put("cancelled_by", "system")
            .put("cancellation_reason", TIMED_OUT);
      }
    }
  }

  private static JSONObject check(JSONObject ride, String verb, String... states)
      throws JSONException {
    String status = ride.getString("status");
    if (!Arrays.asList(states).contains(status)) {
      throw new Fail(400, "message", "Ride cannot be " + verb + " in state " + status);
    }
    return ride;
  }

  private static Fail notFound() {
    return new Fail(404, "detail", "Not found.");
  }

  /** The rider's ride in searching/accepted/in_progress, or null. */
  private JSONObject activeRide(String token) throws JSONException {
    for (JSONObject ride : rides.values()) {
      if (ride.getString("rider").equals(token) && ACTIVE.contains(ride.getString("status"))) {
        return ride;
      }
    }
    return null;
  }

  /** The active ride, else the latest one if completed and unrated or cancelled and unreported. */
  private JSONObject current(String token) throws JSONException {
    JSONObject active = activeRide(token);
    if (active != null) return active;
    JSONObject latest = null;
    for (JSONObject ride : rides.values()) if (ride.getString("rider").equals(token)) latest = ride;
    if (latest == null) return null;
    String status = latest.getString("status");
    boolean open = status.equals("completed") ? !latest.has("rating")
        : status.equals("cancelled") && !latest.optBoolean("reported");
    return open ? latest : null;
  }

  private JSONObject driver(JSONObject ride) throws JSONException {
    for (JSONObject d : drivers) if (d.getInt("id") == ride.optInt("driver_id", -1)) return d;
    return null;
  }

  private void moveDriver(JSONObject ride, String to) throws JSONException {
    JSONObject d = driver(ride), req = ride.getJSONObject("request");
    d.put("latitude", req.getDouble(to + "latitude"))
        .put("longitude", req.getDouble(to + "longitude"));
  }

  private JSONObject nearest(double lat, double lon, int classId) throws JSONException {
    JSONObject best = null;
    for (JSONObject d : drivers) {
      if (classId > 0 && d.getInt("class_id") != classId) continue;
      if (best == null || km(d, lat, lon) < km(best, lat, lon)) best = d;
    }
    return best == null && classId > 0 ? nearest(lat, lon, 0) : best;
  }

  /** Great-circle distance in km from the driver to the point. */
  private static double km(JSONObject d, double lat, double lon) {
    double la1 = Math.toRadians(d.optDouble("latitude")), la2 = Math.toRadians(lat);
    double dla = la2 - la1, dlo = Math.toRadians(lon - d.optDouble("longitude"));
    double h = Math.pow(Math.sin(dla / 2), 2)
        + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
    return 2 * 6371 * Math.asin(Math.sqrt(h));
  }

  private static JSONObject brief(JSONObject ride) throws JSONException {
    return new JSONObject().put("ride_id", ride.getInt("ride_id"))
        .put("status", ride.getString("status"));
  }

  /** The ride as the app reads it under active_ride. */
  private JSONObject view(JSONObject ride) throws JSONException {
    JSONObject v = brief(ride), req = ride.getJSONObject("request"), d = driver(ride);
    String status = ride.getString("status");
    double price = req.optDouble("initial_price", 0);
    double distance = req.optDouble("distance", 0), duration = req.optDouble("duration", 0);
    if (d != null) {
      JSONObject car = d.getJSONObject("car");
      double lat = d.getDouble("latitude"), lon = d.getDouble("longitude");
      v.put("driver_name", d.getString("name")).put("driver_stars", d.getDouble("stars"))
          .put("driver_rating", d.getDouble("stars")).put("driver_phone", d.getString("phone"))
          .put("driver_picture", d.getString("picture"))
          .put("vehicle_class", d.getString("vehicle_class"))
          .put("vehicle_plate", car.getString("plate"))
          .put("car_info", new JSONObject(car.toString()))
          .put("driver_location", new JSONObject().put("latitude", lat).put("longitude", lon))
          .put("driver_lat", lat).put("driver_lon", lon)
          .put("estimated_fare", String.format(Locale.US, "%.2f", price))
          .put("estimated_distance", String.format(Locale.US, "%.1f km", distance))
          .put("estimated_duration", String.format(Locale.US, "%.0f min", duration));
    }
    if (status.equals("cancelled")) {
      v.put("cancellation_reason", ride.optString("cancellation_reason"))
          .put("cancelled_by", ride.optString("cancelled_by"));
    }
    if (status.equals("completed")) {
      JSONObject rider = rider(ride.getString("rider"));
      v.put("ride_client", rider.getString("name")).put("client_phone", rider.getString("phone"))
          .put("distance", distance).put("duration", duration).put("waiting_minutes", 0)
          .put("rate_applied", d.getString("vehicle_class")).put("price", price)
          .put("payment_breakdown", ride.getJSONObject("payment_breakdown"));
    }
    return v;
  }
}
