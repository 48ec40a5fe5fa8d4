/*
 * Static HTTP client for a sign-on and device API, driven by callbacks. One of the two
 * initializers must run first, because it builds the shared OkHttpClient with a cookie jar
 * persisted in SharedPreferences, and the device variant also repoints every endpoint URL to
 * another base. Each endpoint method builds an OkHttp Request, with Gson-made JSON bodies where
 * needed, and passes it to request(), which enqueues it. The reply goes to the callback's
 * onFailure when its JSON has an "error" key. Otherwise announceResponse picks the result type by
 * matching the request's URL and method against the current endpoint strings.
 */
package com.alvavia.ssoandroidconsumer.rtc;

import android.content.Context;
import android.net.Uri;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvavia.ssoandroidconsumer.Logger;
import com.alvavia.ssoandroidconsumer.entity.broadcast.google.GoogleTokenLoginFailedEvent;
import com.alvavia.ssoandroidconsumer.entity.broadcast.sso.SSODeviceList;
import com.alvavia.ssoandroidconsumer.entity.sso.request.AdoptionKeyRequest;
import com.alvavia.ssoandroidconsumer.entity.sso.request.ConnectDeviceRequest;
import com.alvavia.ssoandroidconsumer.entity.sso.request.RegisterDeviceRequest;
import com.alvavia.ssoandroidconsumer.entity.sso.response.AdoptionKeyResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.DeviceRegistrationResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSOAnswerResponse;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSODevice;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSOSuccessEvent;
import com.alvavia.ssoandroidconsumer.entity.sso.response.SSOUser;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SSORequester {

    public static final String API_BASE = "https://client.cloud.example/api/";
    /**
     * Default base for initializeDeviceRequester when the sso.api property is unset.
     */
    public static final String API_BASE_SERVER = "https://device.cloud.example/api/";
    /**
     * Mutable because initializeDeviceRequester reassigns these; announceResponse matches
     * responses against whatever values they hold then. Token URIs end in "access_token=" so the
     * raw token is appended directly.
     */
    public static String GOOGLE_TOKEN_URI = API_BASE + "auth/google/token?access_token=";
    public static String FB_TOKEN_URI = API_BASE + "auth/facebook/token?access_token=";
    public static String PROFILE_URI = API_BASE + "user/self";
    public static String REGISTER_DEVICE_URI = API_BASE + "devices/register";
    public static String ADOPT_DEVICE_URI = API_BASE + "devices/adoption-key";
    public static String GET_DEVICES_URI = API_BASE + "devices";

    private static final String TAG = SSORequester.class.getSimpleName();
    public static Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared by all requests and null until an initializer runs, so request() needs an initializer
     * called beforehand.
     */
    private static ClearableCookieJar cookieJar;
    private static OkHttpClient httpClient;

    /**
     * Keeps the API_BASE endpoints. Calling again replaces the client; calls already enqueued
     * finish on the old one.
     */
    public static void initializeRequester(Context context) {
        cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .build();
    }

    /**
     * The base must end with "/" because paths are appended with no separator, e.g.
     * API_BASE_SERVER + "devices" gives ".../api/devices".
     */
    public static void initializeDeviceRequester(Context context) {
        // the system property sso.api names another host with the same paths (e.g. a local stand-in)
        String base = System.getProperty("sso.api", API_BASE_SERVER);
        GOOGLE_TOKEN_URI = base + "auth/google/token?access_token=";
        FB_TOKEN_URI = base + "auth/facebook/token?access_token=";
        PROFILE_URI = base + "user/self";
        REGISTER_DEVICE_URI = base + "devices/register";
        ADOPT_DEVICE_URI = base + "devices/adoption-key";
        GET_DEVICES_URI = base + "devices";

        cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .build();
    }

    /**
     * A successful reply reaches the callback as an SSOUser; a transport failure also posts
     * GoogleTokenLoginFailedEvent.
     */
    public static void loginWithGoogleToken(String serviceToken, SSOAnswerCallback callback) {
        Request request = new Request.Builder()
                .url(GOOGLE_TOKEN_URI + serviceToken)
                .get()
                .build();
        request(request, callback);
    }

    public static void loginWithFacebookToken(String serviceToken, SSOAnswerCallback callback) {
        Request request = new Request.Builder()
                .url(FB_TOKEN_URI + serviceToken)
                .get()
                .build();
        request(request, callback);
    }

    /**
     * Passes no callback, so the reply is only logged by request().
     */
    public static void getProfile() {
        Request request = new Request.Builder()
                .url(PROFILE_URI)
                .get()
                .build();
        request(request);
    }

    public static void getAdoptionKey(String mac, SSOAnswerCallback callback) {
        Request request = new Request.Builder()
                .url(ADOPT_DEVICE_URI)
                .post(requestBody(new AdoptionKeyRequest(mac)))
                .build();
        request(request, callback);
    }

    /**
     * DELETE on devices/{id}; announceResponse matches the "devices/" prefix plus DELETE and
     * parses an SSOSuccessEvent.
     */
    public static void removeDevice(String deviceId, SSOAnswerCallback callback) {
        Request request = new Request.Builder()
                .url(GET_DEVICES_URI + "/" + deviceId)
                .delete()
                .build();
        request(request, callback);
    }

    /**
     * The id varies, so the reply is recognised by isDeviceConnectUrl instead of string equality
     * and parsed as an SSOAnswerResponse.
     */
    public static void connectToDevice(String adoptionId, String sdp, SSOAnswerCallback callback) {
        Request request = new Request.Builder()
                .url(GET_DEVICES_URI + "/" + adoptionId + "/connect")
                .post(requestBody(new ConnectDeviceRequest(sdp)))
                .build();
        request(request, callback);
    }

    public static void registerDevice(String adoptionKey, String mac, SSOAnswerCallback callback) {
        Request request = new Request.Builder()
                .url(REGISTER_DEVICE_URI)
                .post(requestBody(new RegisterDeviceRequest(adoptionKey, mac)))
                .build();
        request(request, callback);
    }

    /**
     * Matched by exact URL equality plus GET, so a query string here would make announceResponse
     * log it as unknown.
     */
    public static void getDevices(SSOAnswerCallback callback) {
        Request request = new Request.Builder()
                .url(GET_DEVICES_URI)
                .get()
                .build();
        request(request, callback);
    }

    public static RequestBody requestBody(Object obj) {
        return RequestBody.create(JSON, mGson.toJson(obj));
    }

    public static void request(Request request) {
        request(request, null);
    }

    /**
     * Callbacks run on OkHttp's background thread, not the Android main thread.
     */
    public static void request(final Request request, final SSOAnswerCallback callback) {
        // logged without the query, which carries a login's access token
        final HttpUrl loggedUrl = request.url().newBuilder().query(null).build();
        Logger.e(TAG, "requesting: " + request.method() + " " + loggedUrl);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The token is in the query, so a prefix match identifies a Google login; the
                // callback still gets onFailure afterwards.
                if (request.url().toString().startsWith(GOOGLE_TOKEN_URI)) {
                    EventBus.getDefault().post(new GoogleTokenLoginFailedEvent());
                } else {
                    Logger.e(TAG, "onFailure: " + loggedUrl);
                    e.printStackTrace();
                }
                if (callback != null) callback.onFailure(guessErrorMessageByException(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so the body can be read only once;
                // responseString is reused below.
                String responseString = response.body().string();
                Logger.e(TAG, "onResponse from [" + loggedUrl + "]: " + responseString);
                // Check if the error is present
                boolean isFailure;
                try {
                    // getString throws JSONException when the body is not a JSON object or lacks
                    // "error". For example, {"error":"bad token"} gives onFailure("bad token"),
                    // while a device list array lands in the catch and counts as success.
                    String errorResponse = new JSONObject(responseString).getString("error");
                    isFailure = errorResponse != null;
                    if (isFailure) {
                        Logger.e(TAG, " Error value: '" + errorResponse + "'");
                        if (callback != null) callback.onFailure(errorResponse);
                    }
                } catch (JSONException e) {
                    isFailure = false;
                }

                // A reply that cannot be handled (e.g. not of the endpoint's type) is a failure
                if (!isFailure) {
                    try {
                        // This only runs when no "error" key was found, so a callback gets one of
                        // onFailure or onSuccess per response (both only if its onSuccess throws).
                        announceResponse(request.url().toString(),
                                request.method(),
                                responseString,
                                callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Exceptions from announceResponse, such as a Gson parse error or a null
                        // array from a "null" body, become onFailure with the message and the raw
                        // body.
                        if (callback != null) callback.onFailure(e.getMessage() + " " + responseString);
                    }
                }
            }
        });
    }

    private static String guessErrorMessageByException(IOException e) {
        // ConnectException maps to "connection error"; any other IOException maps to its own
        // message, which may be null; a null exception maps to "".
        return (e != null) ? (e instanceof ConnectException) ? "connection error" : e.getMessage() : "";
    }

    /**
     * Branch order matters: login and profile replies are matched by prefix because their URLs
     * carry a query. Adoption-key and register replies are matched by exact POST URL before the
     * connect check. A URL that matches no branch is only logged, and the callback is never
     * called.
     */
    private static void announceResponse(String url,
                                         String method,
                                         String responseString,
                                         SSOAnswerCallback callback) {
        if (url.startsWith(GOOGLE_TOKEN_URI) || url.startsWith(FB_TOKEN_URI) || url.startsWith(PROFILE_URI)) {
            try {
                SSOUser user = mGson.fromJson(responseString, SSOUser.class);
                // The callback is used without its type parameter, so onSuccess receives whatever
                // type this branch parses.
                callback.onSuccess(user);
            } catch (Exception e) {
                callback.onFailure(e.getMessage() + " " + responseString);
                e.printStackTrace();
            }
        } else if (url.equals(GET_DEVICES_URI) && method.equals("GET")) {
            SSODevice[] objects = mGson.fromJson(responseString, SSODevice[].class);
            SSODeviceList result = new SSODeviceList(Arrays.asList(objects));
            callback.onSuccess(result);
        } else if (url.startsWith(GET_DEVICES_URI + "/") && method.equals("DELETE")) {
            SSOSuccessEvent result = mGson.fromJson(responseString, SSOSuccessEvent.class);
            callback.onSuccess(result);
        } else if (url.equals(ADOPT_DEVICE_URI) && method.equals("POST")) {
            AdoptionKeyResponse result = mGson.fromJson(responseString, AdoptionKeyResponse.class);
            callback.onSuccess(result);
        } else if (url.equals(REGISTER_DEVICE_URI) && method.equals("POST")) {
            DeviceRegistrationResponse result = mGson.fromJson(responseString, DeviceRegistrationResponse.class);
            callback.onSuccess(result);
        } else if (method.equals("POST") && isDeviceConnectUrl(url)) {
            try {
                SSOAnswerResponse result = mGson.fromJson(responseString, SSOAnswerResponse.class);
                callback.onSuccess(result);
            } catch (Exception e) {
                callback.onFailure("" + responseString);
            }
        } else {
            Logger.e(TAG, "Unknown response type: " + responseString);
        }
    }

    /**
     * Example: ".../api/devices/abc/connect" has the segments [api, devices, abc, connect], so cnt
     * is 4, the last is "connect", index 1 is "devices", and the result is true.
     */
    private static boolean isDeviceConnectUrl(String url) {
        Uri uri = Uri.parse(url);
        ArrayList<String> pathSegments = new ArrayList<>();
        pathSegments.addAll(uri.getPathSegments());
        // should be devices/{id}/connect
        final int cnt = pathSegments.size();
        // Fewer than three segments cannot hold devices/{id}/connect.
        if (cnt >= 3) {
            String lastPathSegment = pathSegments.get(cnt - 1); // connect
            String preLastPathSegment = pathSegments.get(cnt - 3); // devices
            return (lastPathSegment.equals("connect") && preLastPathSegment.equals("devices"));
        } else return false;
    }

    /**
     * Posts to the process-wide default EventBus.
     */
    private static void announce(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * The caller picks T to match the endpoint's parsed type; announceResponse documents each
     * pairing.
     */
    public interface SSOAnswerCallback<T> {
        void onSuccess(T response);

        void onFailure(String error);
    }
}
