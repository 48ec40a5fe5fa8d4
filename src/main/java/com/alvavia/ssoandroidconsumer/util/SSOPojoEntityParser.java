package com.alvavia.ssoandroidconsumer.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.alvavia.ssoandroidconsumer.entity.websocket.WSHashMessage;
import com.alvavia.ssoandroidconsumer.entity.websocket.WSRequestHeader;
import com.alvavia.ssoandroidconsumer.entity.websocket.WSSDPExchangeAction;
import com.alvavia.ssoandroidconsumer.entity.websocket.WSSDPSuccess;

/**
 * Turns the header and body of a BinaryMessage from the SSO server into objects.
 */
public class SSOPojoEntityParser {

    private static final Gson sGson = new Gson();

    /**
     * @return the header, or null when it is not a JSON object
     */
    public static WSRequestHeader parseBinaryMessageHeader(String header) {
        JsonObject json = asJsonObject(header);
        return (json != null) ? sGson.fromJson(json, WSRequestHeader.class) : null;
    }

    /**
     * The body's keys tell its kind: "offer" → WSSDPExchangeAction, "hash" → WSHashMessage,
     * "success" → WSSDPSuccess. Any other JSON object is returned as a JsonObject; a body that is
     * not a JSON object gives null.
     */
    public static Object parseMessageFromServer(String body) {
        JsonObject json = asJsonObject(body);
        if (json == null) {
            return null;
        }
        if (json.has("offer")) {
            return sGson.fromJson(json, WSSDPExchangeAction.class);
        } else if (json.has("hash")) {
            return sGson.fromJson(json, WSHashMessage.class);
        } else if (json.has("success")) {
            return sGson.fromJson(json, WSSDPSuccess.class);
        }
        return json;
    }

    private static JsonObject asJsonObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
