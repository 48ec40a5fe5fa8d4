/*
 * Frames outgoing messages as a header followed by a body. The header is one of the ApiPacket
 * marker arrays plus the body length as four little-endian bytes. The public entry points take an
 * object or JsonElement (serialized through the shared PurifyApp Gson), a raw byte array, or a
 * prepared string. Each pairs its body with the matching header builder and joins the two with
 * combineBytes. toStringForDaemon and getObject only convert to and from JSON, without framing.
 */
package com.alvavia.purifylcd.communication.transformer;

import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.communication.parser.ApiPacket;
import com.alvavia.purifylcd.logger.Logger;

public class ObjectTransformation {
    public static <T> byte[] toByteArrayForCameraDaemon(T object) {
        JsonElement jsonElement = PurifyApp.gson.toJsonTree(object);
        byte[] body = jsonElement.toString().getBytes();
        // The length here comes from serializing the element again inside getFullHeader, not from
        // the body array above.
        byte[] header = getFullHeader(jsonElement);
        return combineBytes(header, body);
    }

    public static <T> String toStringForDaemon(T object) {
        JsonElement jsonElement = PurifyApp.gson.toJsonTree(object);
        return jsonElement.toString();
    }

    public static byte[] toByteArrayForCameraDaemon(JsonElement jsonElement) {
        byte[] body = jsonElement.toString().getBytes();
        byte[] header = getFullHeader(body);
        return combineBytes(header, body);
    }

    public static byte[] toByteArrayForCameraDaemon(byte[] msgBytes) {
        // Null input returns null instead of a frame.
        if (msgBytes == null)
            return null;

        byte[] header = getFullBinaryHeader(msgBytes);
        return combineBytes(header, msgBytes);
    }


    public static byte[] toByteArrayForCameraDaemonEncrypted(String value)  {
        byte[] body = value.getBytes();
        byte[] header = getFullEncryptedHeader(value);
        return combineBytes(header, body);
    }


    private static <T> byte[] getFullHeader(T object) {
        JsonElement jsonElement = PurifyApp.gson.toJsonTree(object);
        byte[] lengthBytes = intToByteArray(jsonElement.toString().getBytes().length);
        return combineBytes(ApiPacket.MESSAGE_HEADER, lengthBytes);
    }

    private static byte[] getFullBinaryHeader(byte[] bytes) {
        byte[] lengthBytes = intToByteArray(bytes.length);
        Logger.LogMsg("BINARY HEADER: BYTE SIZE " + bytes.length);
        return combineBytes(ApiPacket.SUPPORT_BYTE_HEADER, lengthBytes);
    }

    private static byte[] getFullEncryptedHeader(String value) {
        byte[] lengthBytes = intToByteArray(value.length());
        return combineBytes(ApiPacket.MESSAGE_HEADER_ENCRYPTED, lengthBytes);
    }

    private static byte[] getFullHeader(byte[] msgBytes) {
        byte[] lengthBytes = intToByteArray(msgBytes.length);
        return combineBytes(ApiPacket.MESSAGE_HEADER, lengthBytes);
    }

    /**
     * The result is little-endian, lowest byte first: 300 becomes {44, 1, 0, 0}. Each cast keeps
     * only the low eight bits of the shifted value.
     */
    private static byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)value,
                (byte)(value >>> 8),
                (byte)(value >>> 16),
                (byte)(value >>> 24)};
    }


    public static  <T> T getObject(JsonElement elem, Class<T> classOfT) throws JsonSyntaxException {
        return PurifyApp.gson.fromJson(elem, classOfT);
    }

    /**
     * Copies all of one, then all of two, into a new array; neither input may be null.
     */
    private static byte[] combineBytes(byte[] one, byte[] two){
        byte[] combined = new byte[one.length + two.length];
        for (int i = 0; i < combined.length; i++) {
            combined[i] = (i < one.length) ? one[i] : two[i - one.length];
        }
        return combined;
    }
}
