/*
 * Wraps a backend API in callback-style methods for posting data, updating location, and
 * requesting, cancelling, rating and retrying rides. All of them share one OkHttpClient and one
 * Context, and the Context serves only to look up the stored token on every call, so a token
 * changed in preferences applies from the next request. Server outcomes come back on an OkHttp
 * worker thread rather than the caller's thread. retryRide builds its own body and delegates to
 * post, which adds a missing leading slash to its endpoint; the other methods fix or format their
 * URLs themselves and set the Authorization header directly.
 */
package app.quadetix.api;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.quadetix.util.SecureCommunicator;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

/**
 * Each request method reads the token, encrypts the JSON body with SecureCommunicator and POSTs it
 * under BASE_URL. Token, encryption and preparation errors reach ApiCallback.onError before any
 * call starts. Network outcomes arrive later, through the callback given to Call.enqueue.
 */
public class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();

    // URL base para el backend
    public static final String BASE_URL = System.getProperty("quadetix.base.url", "https://stg.ridehail.example");

    // Timeout en segundos
    private static final int TIMEOUT_SECONDS = 10;

    // Content type para JSON
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final Context context;

    /**
     * onSuccess receives the raw response body text, or an empty string when the response has no
     * body. onError receives a message that can be null when it is taken straight from an
     * exception's getMessage.
     */
    public interface ApiCallback {
        void onSuccess(String response);
        void onError(String error);
    }

    /**
     * One client is built per ApiClient and shared by all of its calls. All three timeouts are
     * TIMEOUT_SECONDS.
     */
    public ApiClient(Context context) {
        this.context = context;

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE keeps the interceptor in the chain but makes it log nothing, so no request or
        // response data reaches the log.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Configurar el cliente HTTP con timeouts
        OkHttpClient.Builder baseBuilder = new OkHttpClient.Builder();
        // A connection, read or write that stalls past ten seconds ends in the Callback's
        // onFailure with the timeout exception's message.
        TimeUnit timeUnit = TimeUnit.SECONDS;
        baseBuilder.connectTimeout(TIMEOUT_SECONDS, timeUnit);
        baseBuilder.readTimeout(TIMEOUT_SECONDS, timeUnit);
        baseBuilder.writeTimeout(TIMEOUT_SECONDS, timeUnit);
        baseBuilder.addInterceptor(loggingInterceptor);

        this.client = baseBuilder.build();
    }

    // Método para obtener el token de autenticación
    private String getAuthToken() {
        // Keys are tried in a fixed order, auth_token, then jwt_token, then access_token. The
        // first non-empty value wins even if a later key holds a different token.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Intentar con cada clave posible hasta encontrar un token válido
        String token = prefs.getString("auth_token", "");
        // A stored value "Bearer abc" comes back as "abc", because substring(7) drops the
        // seven-character prefix. The check is case-sensitive, so "bearer abc" is returned whole.
        if (!token.isEmpty()) return token.startsWith("Bearer ") ? token.substring(7) : token;

        token = prefs.getString("jwt_token", "");
        if (!token.isEmpty()) return token.startsWith("Bearer ") ? token.substring(7) : token;

        token = prefs.getString("access_token", "");
        if (!token.isEmpty()) return token.startsWith("Bearer ") ? token.substring(7) : token;

        // An empty string means no token. Every request method checks for it and stops with
        // onError before it encrypts or builds anything.
        return "";
    }

    // Agregar cabecera de autenticación
    private void addAuthHeader(Request.Builder requestBuilder, String token) {
        // An empty token adds no header at all, but post never gets here with one because it has
        // already returned.
        if (!token.isEmpty()) {
            // The prefix is stripped a second time after getAuthToken stripped it once. A value
            // stored as "Bearer Bearer x" is therefore sent as "Bearer x", while the other
            // methods, which set the header themselves, would send "Bearer Bearer x".
            requestBuilder.header("Authorization", "Bearer " + (token.startsWith("Bearer ") ? token.substring(7) : token));
        }
    }

    // Método para enviar datos POST al servidor
    public void post(String endpoint, String jsonData, ApiCallback callback) {
        // The outer catch turns any other exception thrown while preparing, such as a null
        // endpoint or a URL that Request.Builder rejects, into onError with the "Error preparando
        // la solicitud" prefix.
        try {
            // Obtener el token de autenticación
            String authToken = getAuthToken();

            // The token check comes first, so without credentials nothing is encrypted and no
            // request is built.
            if (authToken.isEmpty()) {
                callback.onError("No hay token de autenticación disponible");
                return;
            }

            // URL completa
            String url = BASE_URL + (endpoint.startsWith("/") ? endpoint : "/" + endpoint);

            // Encriptar datos JSON
            String encryptedJson;
            // Encryption failures are caught separately, so their message carries the "Encryption
            // error" prefix instead of the general preparation prefix.
            try {
                encryptedJson = SecureCommunicator.encryptForServer(jsonData);
            } catch (Exception e) {
                callback.onError("Encryption error: " + e.getMessage());
                return;
            }

            // A leading slash is added to the endpoint only when it is missing, so both "api/x"
            // and "/api/x" become BASE_URL + "/api/x".
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            // The request body is the encrypted string sent under the JSON media type, not the
            // plaintext jsonData.
            requestBuilder.method("POST", RequestBody.create(encryptedJson, JSON));

            // Agregar token de autenticación
            addAuthHeader(requestBuilder, authToken);

            Request request = requestBuilder.build();

            // enqueue returns at once, and the Callback below runs later on an OkHttp worker
            // thread. Neither onSuccess nor onError is called from here on the caller's thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Covers transport failures, timeouts included, for which no HTTP status
                    // exists.
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // The body is read in full before the status is checked, so an error
                        // response also passes its text on to onError.
                        String responseBody = "";
                        ResponseBody body = response.body();
                        if (body != null) {
                            responseBody = body.string();
                        }

                        // Success is decided by response.isSuccessful(); on failure the message carries
                        // response.code() and the body text.
                        if (response.isSuccessful()) {
                            callback.onSuccess(responseBody);
                        } else {
                            callback.onError("Error del servidor: " + response.code() +" - " + responseBody);
                        }
                    } catch (IOException e) {
                        // Reading the body can fail after the headers have arrived, and that
                        // failure is reported here instead of a status result.
                        callback.onError("Error procesando la respuesta: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            callback.onError("Error preparando la solicitud: " + e.getMessage());
        }
    }

    // Método para actualizar la ubicación
    public void updateLocation(JSONObject locationData, final ApiCallback callback) {
        // Unlike post, this method and those after it prefix outer-catch failures with nothing, so
        // onError gets the bare exception message, which may be null.
        try {
            String authToken = getAuthToken();
            if (authToken.isEmpty()) {
                callback.onError("No auth token available");
                return;
            }

            // Encriptar datos JSON
            String encryptedJson;
            try {
                encryptedJson = SecureCommunicator.encryptForServer(locationData.toString());
            } catch (Exception e) {
                callback.onError("Encryption error: " + e.getMessage());
                return;
            }
            Request.Builder requestBuilder = new Request.Builder();
            // This is the same path as ApiEndpoints.UPDATE_LOCATION, written out inline rather
            // than read from the constant.
            requestBuilder.url(BASE_URL + "/api/client/location/update/");
            // The token goes straight into the header with no further prefix check, since
            // getAuthToken has already removed one leading "Bearer ".
            requestBuilder.header("Authorization", "Bearer " + authToken);
            requestBuilder.method("POST", RequestBody.create(encryptedJson, JSON));
            Request request = requestBuilder.build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = "";
                    ResponseBody body = response.body();
                    if (body != null) {
                        responseBody = body.string();
                    }

                    if (response.isSuccessful()) {
                        callback.onSuccess(responseBody);
                    } else {
                        callback.onError("Error: " + response.code() + " " + responseBody);
                    }
                }
            });
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }

    // Método para enviar una solicitud de viaje
    public void requestRide(JSONObject rideRequestData, ApiCallback callback) {
        try {
            String authToken = getAuthToken();
            if (authToken.isEmpty()) {
                callback.onError("No auth token available");
                return;
            }

            // Encriptar datos JSON
            String encryptedJson;
            try {
                encryptedJson = SecureCommunicator.encryptForServer(rideRequestData.toString());
            } catch (Exception e) {
                callback.onError("Encryption error: " + e.getMessage());
                return;
            }
            Request.Builder requestBuilder = new Request.Builder();
            // This is the same path as ApiEndpoints.REQUEST_RIDE, written out inline.
            requestBuilder.url(BASE_URL + "/api/rides/request/");
            requestBuilder.header("Authorization", "Bearer " + authToken);
            requestBuilder.method("POST", RequestBody.create(encryptedJson, JSON));
            Request request = requestBuilder.build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseBody = "";
                        ResponseBody body = response.body();
                        if (body != null) {
                            responseBody = body.string();
                        }

                        // Here only response.code() equal to 201 counts as success. The other methods
                        // use response.isSuccessful(), so a response they would accept can end in onError
                        // here.
                        if (response.code() == 201) {
                            callback.onSuccess(responseBody);
                        } else {
                            callback.onError("Error: " + response.code() + " " + responseBody);
                        }
                    } catch (IOException e) {
                        // A failed body read reports only the exception's message, with no prefix.
                        callback.onError(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }

    // Método para cancelar un viaje
    public void cancelRide(String rideId, JSONObject cancelData, ApiCallback callback) {
        try {
            String authToken = getAuthToken();
            if (authToken.isEmpty()) {
                callback.onError("No auth token available");
                return;
            }

            // rideId fills the %s in CANCEL_RIDE, so "42" gives BASE_URL +
            // "/api/rides/42/cancel/". A null rideId is formatted as the text "null", and the
            // locale has no effect on a %s argument.
            String url = String.format(Locale.getDefault(), BASE_URL + ApiEndpoints.CANCEL_RIDE, rideId);

            // Encriptar datos JSON
            String encryptedJson;
            try {
                // A null cancelData throws inside this try block, so it is reported with the
                // "Encryption error" prefix.
                encryptedJson = SecureCommunicator.encryptForServer(cancelData.toString());
            } catch (Exception e) {
                callback.onError("Encryption error: " + e.getMessage());
                return;
            }
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.header("Authorization", "Bearer " + authToken);
            requestBuilder.method("POST", RequestBody.create(encryptedJson, JSON));
            Request request = requestBuilder.build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseBody = "";
                        ResponseBody body = response.body();
                        if (body != null) {
                            responseBody = body.string();
                        }

                        if (response.isSuccessful()) {
                            callback.onSuccess(responseBody);
                        } else {
                            callback.onError("Error: " + response.code() + " " + responseBody);
                        }
                    } catch (IOException e) {
                        callback.onError(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }

    // Método para calificar un viaje
    public void submitRating(String rideId, JSONObject ratingData, ApiCallback callback) {
        try {
            String authToken = getAuthToken();
            if (authToken.isEmpty()) {
                callback.onError("No auth token available");
                return;
            }

            // The URL is formatted the same way as in cancelRide but with RATE_RIDE, so rideId
            // "42" gives BASE_URL + "/api/rides/42/rate/".
            String url = String.format(Locale.getDefault(), BASE_URL + ApiEndpoints.RATE_RIDE, rideId);

            // Encriptar datos JSON
            String encryptedJson;
            try {
                // A null ratingData also fails inside this try block and is reported as an
                // encryption error.
                encryptedJson = SecureCommunicator.encryptForServer(ratingData.toString());
            } catch (Exception e) {
                callback.onError("Encryption error: " + e.getMessage());
                return;
            }
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.header("Authorization", "Bearer " + authToken);
            requestBuilder.method("POST", RequestBody.create(encryptedJson, JSON));
            Request request = requestBuilder.build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String responseBody = "";
                        ResponseBody body = response.body();
                        if (body != null) {
                            responseBody = body.string();
                        }

                        if (response.isSuccessful()) {
                            callback.onSuccess(responseBody);
                        } else {
                            callback.onError("Error: " + response.code() + " " + responseBody);
                        }
                    } catch (IOException e) {
                        callback.onError(e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            callback.onError(e.getMessage());
        }
    }

    // Método para reintentar un viaje
    public void retryRide(String rideId, ApiCallback callback) {
        // The retry body is built here and handed to post, so token lookup, encryption, the slash
        // handling and post's Spanish error messages all apply to it.
        try {
            // Crear el cuerpo JSON de la solicitud
            JSONObject jsonBody = new JSONObject();
            // The retry reason is a fixed string that callers have no parameter to change.
            jsonBody.put("retry_reason", "Necesito completar mi viaje");

            // Realizar la solicitud
            post("/api/rides/" + rideId + "/retry/", jsonBody.toString(), new ApiCallback() {
                // The wrapper forwards both outcomes unchanged, so callers of retryRide see
                // exactly what post reports.
                @Override
                public void onSuccess(String response) {
                    callback.onSuccess(response);
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }
            });

        } catch (Exception e) {
            e.getMessage();
            callback.onError("Error preparando solicitud de reintento: " + e.getMessage());
        }
    }


}
