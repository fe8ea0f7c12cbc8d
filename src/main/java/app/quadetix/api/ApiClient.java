package app.quadetix.api;

import F0.f_2;

import H2.d_2;
import H2.e_2;
import H2.q_2;
import H2.r_2;
import H2.s_2;
import H2.u_2;
import H2.v_2;
import H2.w_2;
import H2.y_2;
import H2.z_2;

import I2.c_2;

import L2.j_2;

import U2.a_2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.quadetix.util.SecureCommunicator;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Each request method reads the token, encrypts the JSON body with SecureCommunicator and POSTs it
 * under BASE_URL. Token, encryption and preparation errors reach ApiCallback.onError before any
 * call starts. Network outcomes arrive later, through the callback given to j_2.e.
 */
public class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();

    // URL base para el backend
    public static final String BASE_URL = System.getProperty("quadetix.base.url", "https://stg.ridehail.example");

    // Timeout en segundos
    private static final int TIMEOUT_SECONDS = 10;

    // Content type para JSON
    private static final q_2 JSON = f_2.t("application/json; charset=utf-8");

    private final s_2 client;
    private final Context context;

    public interface ApiCallback {
        void onSuccess(String response);
        void onError(String error);
    }

    /**
     * One client is built per ApiClient and shared by all of its calls. All three builder fields
     * get the same c_2.b(TimeUnit.SECONDS) value.
     */
    public ApiClient(Context context) {
        this.context = context;

        a_2 loggingInterceptor = new a_2();
        loggingInterceptor.a = 1;

        // Configurar el cliente HTTP con timeouts
        r_2 baseBuilder = new r_2();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        baseBuilder.r = c_2.b(timeUnit);
        baseBuilder.s = c_2.b(timeUnit);
        baseBuilder.t = c_2.b(timeUnit);
        baseBuilder.c.add(loggingInterceptor);

        this.client = new s_2(baseBuilder);
    }

    // Método para obtener el token de autenticación
    private String getAuthToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Intentar con cada clave posible hasta encontrar un token válido
        String token = prefs.getString("auth_token", "");
        if (!token.isEmpty()) return token.startsWith("Bearer ") ? token.substring(7) : token;

        token = prefs.getString("jwt_token", "");
        if (!token.isEmpty()) return token.startsWith("Bearer ") ? token.substring(7) : token;

        token = prefs.getString("access_token", "");
        if (!token.isEmpty()) return token.startsWith("Bearer ") ? token.substring(7) : token;

        return "";
    }

    // Agregar cabecera de autenticación
    private void addAuthHeader(u_2 requestBuilder, String token) {
        if (!token.isEmpty()) {
            requestBuilder.a(token.startsWith("Bearer ") ? token.substring(7) : token);
        }
    }

    // Método para enviar datos POST al servidor
    public void post(String endpoint, String jsonData, ApiCallback callback) {
        try {
            // Obtener el token de autenticación
            String authToken = getAuthToken();

            if (authToken.isEmpty()) {
                callback.onError("No hay token de autenticación disponible");
                return;
            }

            // URL completa
            String url = BASE_URL + (endpoint.startsWith("/") ? endpoint : "/" + endpoint);

            // Encriptar datos JSON
            String encryptedJson;
            // An encryption failure is reported and returns before any request is built; every
            // method below does the same.
            try {
                encryptedJson = SecureCommunicator.encryptForServer(jsonData);
            } catch (Exception e) {
                callback.onError("Encryption error: " + e.getMessage());
                return;
            }

            u_2 requestBuilder = new u_2();
            requestBuilder.e(url);
            requestBuilder.d("POST", w_2.a(encryptedJson, JSON));

            // Agregar token de autenticación
            addAuthHeader(requestBuilder, authToken);

            v_2 request = requestBuilder.b();

            final s_2 call = client;
            new j_2(call, request).e(new e_2() {
                @Override
                public void onFailure(d_2 call, IOException e) {
                    // Throwable.getMessage() can be null, so onError may receive null here and in
                    // the other failure paths that forward it.
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(d_2 call, y_2 response) {
                    try {
                        String responseBody = "";
                        // A missing body is passed on as an empty string.
                        z_2 body = response.o;
                        if (body != null) {
                            responseBody = body.h();
                        }

                        // Success is decided by response.b(); on failure the message carries
                        // response.l and the body text.
                        if (response.b()) {
                            callback.onSuccess(responseBody);
                        } else {
                            callback.onError("Error del servidor: " + response.l +" - " + responseBody);
                        }
                    } catch (IOException e) {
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
            u_2 requestBuilder = new u_2();
            requestBuilder.e(BASE_URL + "/api/client/location/update/");
            requestBuilder.a(authToken);
            requestBuilder.d("POST", w_2.a(encryptedJson, JSON));
            v_2 request = requestBuilder.b();

            final s_2 call = client;
            new j_2(call, request).e(new e_2() {
                @Override
                public void onFailure(d_2 call, IOException e) {
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(d_2 call, y_2 response) throws IOException {
                    String responseBody = "";
                    z_2 body = response.o;
                    if (body != null) {
                        responseBody = body.h();
                    }

                    if (response.b()) {
                        callback.onSuccess(responseBody);
                    } else {
                        callback.onError("Error: " + response.l + " " + responseBody);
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
            u_2 requestBuilder = new u_2();
            requestBuilder.e(BASE_URL + "/api/rides/request/");
            requestBuilder.a(authToken);
            requestBuilder.d("POST", w_2.a(encryptedJson, JSON));
            v_2 request = requestBuilder.b();

            final s_2 call = client;
            new j_2(call, request).e(new e_2() {
                @Override
                public void onFailure(d_2 call, IOException e) {
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(d_2 call, y_2 response) {
                    try {
                        String responseBody = "";
                        z_2 body = response.o;
                        if (body != null) {
                            responseBody = body.h();
                        }

                        // Here only response.l equal to 201 counts as success. The other methods
                        // use response.b(), so a response they would accept can end in onError
                        // here.
                        if (response.l == 201) {
                            callback.onSuccess(responseBody);
                        } else {
                            callback.onError("Error: " + response.l + " " + responseBody);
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

    // Método para cancelar un viaje
    public void cancelRide(String rideId, JSONObject cancelData, ApiCallback callback) {
        try {
            String authToken = getAuthToken();
            if (authToken.isEmpty()) {
                callback.onError("No auth token available");
                return;
            }

            // rideId fills the %s of CANCEL_RIDE, so "42" gives BASE_URL +
            // "/api/rides/42/cancel/". A String argument to %s is not changed by the locale.
            String url = String.format(Locale.getDefault(), BASE_URL + ApiEndpoints.CANCEL_RIDE, rideId);

            // Encriptar datos JSON
            String encryptedJson;
            try {
                encryptedJson = SecureCommunicator.encryptForServer(cancelData.toString());
            } catch (Exception e) {
                callback.onError("Encryption error: " + e.getMessage());
                return;
            }
            u_2 requestBuilder = new u_2();
            requestBuilder.e(url);
            requestBuilder.a(authToken);
            requestBuilder.d("POST", w_2.a(encryptedJson, JSON));
            v_2 request = requestBuilder.b();

            final s_2 call = client;
            new j_2(call, request).e(new e_2() {
                @Override
                public void onFailure(d_2 call, IOException e) {
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(d_2 call, y_2 response) {
                    try {
                        String responseBody = "";
                        z_2 body = response.o;
                        if (body != null) {
                            responseBody = body.h();
                        }

                        if (response.b()) {
                            callback.onSuccess(responseBody);
                        } else {
                            callback.onError("Error: " + response.l + " " + responseBody);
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

            // Formatted like cancelRide, so "42" gives BASE_URL + "/api/rides/42/rate/".
            String url = String.format(Locale.getDefault(), BASE_URL + ApiEndpoints.RATE_RIDE, rideId);

            // Encriptar datos JSON
            String encryptedJson;
            try {
                encryptedJson = SecureCommunicator.encryptForServer(ratingData.toString());
            } catch (Exception e) {
                callback.onError("Encryption error: " + e.getMessage());
                return;
            }
            u_2 requestBuilder = new u_2();
            requestBuilder.e(url);
            requestBuilder.a(authToken);
            requestBuilder.d("POST", w_2.a(encryptedJson, JSON));
            v_2 request = requestBuilder.b();

            final s_2 call = client;
            new j_2(call, request).e(new e_2() {
                @Override
                public void onFailure(d_2 call, IOException e) {
                    callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(d_2 call, y_2 response) {
                    try {
                        String responseBody = "";
                        z_2 body = response.o;
                        if (body != null) {
                            responseBody = body.h();
                        }

                        if (response.b()) {
                            callback.onSuccess(responseBody);
                        } else {
                            callback.onError("Error: " + response.l + " " + responseBody);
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
        try {
            // Crear el cuerpo JSON de la solicitud
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("retry_reason", "Necesito completar mi viaje");

            // Realizar la solicitud
            post("/api/rides/" + rideId + "/retry/", jsonBody.toString(), new ApiCallback() {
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
