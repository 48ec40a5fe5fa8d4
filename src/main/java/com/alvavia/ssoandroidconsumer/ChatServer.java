/*
 * Runs a small HTTP server on port 8080, started from the constructor. It answers a greeting on
 * "/", the wlan0 MAC on "/mac" and a device registration request on "/adoptkey". Each route and
 * the error callback post text events on the default EventBus, and a successful registration is
 * posted there as its response object.
 */
package com.alvavia.ssoandroidconsumer;

import android.content.Context;
import android.text.TextUtils;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.alvavia.ssoandroidconsumer.entity.broadcast.ChatDebugOutputEvent;
import com.alvavia.ssoandroidconsumer.entity.sso.response.DeviceRegistrationResponse;
import com.alvavia.ssoandroidconsumer.rtc.SSORequester;

import org.greenrobot.eventbus.EventBus;

public class ChatServer {
  private static final String TAG = ChatServer.class.getSimpleName();
  private AsyncHttpServer server = new AsyncHttpServer();
  private static final int PORT = 8080;

  public ChatServer(Context c) {
    // The address is used only in the log line below.
    String ip = WifiUtil.getWifiIp(c);

    Logger.e(TAG, "listening on " + ip + ":" + PORT + " ...");
    server.get("/", new HttpServerRequestCallback() {
      @Override
      public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        response.send("Hello!!!");
      }
    });

    server.get("/mac", new HttpServerRequestCallback() {
      @Override
      public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String mac = WifiUtil.findAnyMAC();
        EventBus.getDefault().post(
                new ChatDebugOutputEvent("requested device MAC, sending: '" + mac + "'"));
        Logger.e(TAG, "sending MAC:" + mac);
        // When no MAC is found, String.valueOf turns the null into the text "null".
        response.send(String.valueOf(mac));
      }
    });
    server.get("/adoptkey", new HttpServerRequestCallback() {
      @Override
      public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        Logger.e(TAG, "simple adoptkey GET..");

        String adoptKey = request.getQuery().getString("adoptkey");
        EventBus.getDefault().post(
                new ChatDebugOutputEvent("adoption key: '" + adoptKey + "'"));

        Logger.e(TAG, "request with adoption key offer received");
        requestRegistration(adoptKey, response);
      }
    });

    server.setErrorCallback(new CompletedCallback() {
      @Override
      public void onCompleted(Exception ex) {
        // Appending "" turns a null message into the text "null".
        EventBus.getDefault().post(
                new ChatDebugOutputEvent(ex.getMessage() + ""));
      }
    });

    server.listen(PORT);
  }

  public void stopServer() {

  }

  private void requestRegistration(final String key, AsyncHttpServerResponse response) {
    // The reply goes out before the SSO call, so the client gets it whatever the outcome, and the
    // key is HTML-escaped because the body echoes it back.
    response.send("Thank you, your key '" + TextUtils.htmlEncode(String.valueOf(key))
            + "' has been requested");
    // The MAC is looked up again here, and a successful result is cast to
    // DeviceRegistrationResponse and posted for subscribers.
    SSORequester.registerDevice(key, WifiUtil.findAnyMAC(), new SSORequester.SSOAnswerCallback() {
      @Override
      public void onSuccess(Object object) {
        DeviceRegistrationResponse deviceRegistrationResponse = (DeviceRegistrationResponse) object;
        EventBus.getDefault().post(deviceRegistrationResponse);
      }

      @Override
      public void onFailure(String error) {
      }
    });
  }
}
