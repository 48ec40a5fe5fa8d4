/*
 * Reassembles API packets from a byte stream that arrives in chunks of any size. Each chunk is
 * appended to a buffer, and every complete packet in it is cut out, built by ApiPacket.Builder
 * with the sender's tag, parsed as JSON and passed to RequestTransport. Leftover bytes stay
 * buffered for the next call. A packet is a 4-byte header, a 4-byte little-endian content length
 * and that many content bytes. The buffer and tag are instance state, so bytes from different
 * streams must not share one instance.
 */
package com.alvavia.purifylcd.communication.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.alvavia.purifylcd.communication.reader.RequestTransport;
import com.alvavia.purifylcd.logger.Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Parse raw bytes to api packets that contains messages.
 */
public class RequestParse {
    private final static String TAG = RequestParse.class.getSimpleName();
    /**
     * Cap of 5 MiB (5,242,880 bytes), applied both to a declared content length and to the whole
     * buffer.
     */
    private static final int MAX_MESSAGE_LENGTH = 5 * 1024 * 1024;
    private Gson gson = new GsonBuilder().create();
    private static final int FIRST_MSG_INDEX = 1;
    private String mTag;
    private byte[] buffer = new byte[0];

    /**
     * Add next raw bytes to parse packet.
     * @param dataMessage raw bytes from reader.
     * @param dataMessageSize matched number of read bytes.
     * @param tag  unique scanner tag
     */
    public void parseRequest(byte[] dataMessage, int dataMessageSize, String tag) {

        appendNewPortion(dataMessage, dataMessageSize, tag);
        mTag = tag;

        // A buffer past the cap is dropped whole, including any partial packet, so a stream that
        // never completes a packet cannot grow it without bound.
        if (buffer.length > MAX_MESSAGE_LENGTH) {
            buffer = new byte[0];
        }

        this.buffer = findCompleteMessagesAndReturnTrailing();
    }

    /**
     * Find packet start in raw data.
     * @return remaining bytes that don't form a complete packet
     */
    public byte[] findCompleteMessagesAndReturnTrailing() {
        byte[] buffer = this.buffer;
        byte[] dest;
        byte[] sizeByte;

        if (buffer.length >= ApiPacket.MESSAGE_HEADER.length + ApiPacket.MSG_SIZE + FIRST_MSG_INDEX) {
            sizeByte = new byte[ApiPacket.MSG_SIZE];
            // The bound keeps i + 7 inside the buffer, so the header and the four length bytes can
            // all be read; only the first three header bytes are compared here, and
            // ApiPacket.Builder checks the fourth.
            for (int i = 0; i < buffer.length - (ApiPacket.MESSAGE_HEADER.length + ApiPacket.MSG_SIZE) + 1; i++) {
                if (buffer[i] == ApiPacket.MESSAGE_HEADER[0] && buffer[i + 1] == ApiPacket.MESSAGE_HEADER[1] && buffer[i + 2] == ApiPacket.MESSAGE_HEADER[2]) {
                    byte encInd = buffer[i + ApiPacket.MESSAGE_HEADER.length - 1];
                    sizeByte[0] = buffer[i + ApiPacket.MESSAGE_HEADER.length];
                    sizeByte[1] = buffer[i + ApiPacket.MESSAGE_HEADER.length + 1];
                    sizeByte[2] = buffer[i + ApiPacket.MESSAGE_HEADER.length + 2];
                    sizeByte[3] = buffer[i + ApiPacket.MESSAGE_HEADER.length + 3];
                    // The length is little-endian: bytes 5, 0, 0, 0 give 5, and 0, 1, 0, 0 give
                    // 256.
                    int size = byteArrayToInt(sizeByte);
                    // An impossible length means this match is not a real header, so scanning goes
                    // on at the next byte.
                    if (size < 0 || size > MAX_MESSAGE_LENGTH) {
                        continue;
                    }

                    byte[] dataBeginArray = Arrays.copyOfRange(buffer, i, buffer.length);
                    // A header whose packet has not fully arrived ends the scan, and the whole
                    // buffer, including any bytes before the header, is kept for the next call.
                    if (dataBeginArray.length < (size + (ApiPacket.MESSAGE_HEADER.length + ApiPacket.MSG_SIZE))) {
                        break;
                    }

                    ByteBuffer byteWrap = ByteBuffer.wrap(dataBeginArray);

                    int fullmsgSize = (size + (ApiPacket.MESSAGE_HEADER.length + ApiPacket.MSG_SIZE));

                    // Example: in a 20-byte buffer with a header at 0 and length 5, the packet is
                    // bytes 0 to 12, and the 7 bytes after it become the new buffer, too few for
                    // another scan.
                    dest = Arrays.copyOfRange(byteWrap.array(), 0, fullmsgSize);
                    ApiPacket apiPacket = null;
                    try {
                        // A packet that fails to build is still removed below, so one bad packet
                        // does not stall the stream.
                        apiPacket = ApiPacket.Builder.build(dest, mTag);
                        if (apiPacket != null) onValidPacketFound(apiPacket);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }


                    // Bytes before the matched header are dropped here, and the recursion scans
                    // what remains, so a chunk holding several packets delivers them all in order.
                    this.buffer = Arrays.copyOfRange(byteWrap.array(), fullmsgSize, byteWrap.array().length);
                    byteWrap.clear();
                    return findCompleteMessagesAndReturnTrailing();
                }

            }

        }


        return this.buffer;
    }

    public static int unsignedToBytes(byte b) {
        int i = b;
        if (i == 0 || i > 0) {
            return i;
        }
        return i & 0xFF;
    }

    /**
     * @param b bytes of inner number.
     * @return int number.
     */
    public static int byteArrayToInt(byte[] b) {
        return unsignedToBytes(b[3]) << 24
                | unsignedToBytes(b[2]) << 16
                | unsignedToBytes(b[1]) << 8
                | unsignedToBytes(b[0]);
    }

    /**
     * Add bytes to raw buffer.
     * @param dataMessage raw bytes
     * @param dataMessageSize lenght of raw bytes
     * @param address tag of scanner.
     */
    private void appendNewPortion(byte[] dataMessage, int dataMessageSize, String address) {
        this.buffer = combine(this.buffer, Arrays.copyOf(dataMessage, dataMessageSize));
    }

    /**
     * Debug purpose to see what bytes contains in the buffer.
     */
    private String doByteDebug(byte[] dataMessage, int len) {
        String ret_val = "LEN - " + String.valueOf(len) + " {";
        for (int i = 0; i < len; i++) {
            ret_val = ret_val + String.valueOf(dataMessage[i]) + " ";
        }
        ret_val = ret_val + "}";
        return ret_val;
    }

    /**
     * Combine new bytes with RAW bytes.
     */
    private byte[] combine(byte[]... dataMessage) {
        int length = 0;
        for (byte[] array : dataMessage) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] array : dataMessage) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    private void onValidPacketFound(ApiPacket apiPacket) {
        String dataMessage = null;
        try {
            dataMessage = apiPacket.getContent();
            JsonElement jsonMessage = gson.fromJson(dataMessage, JsonElement.class);
            RequestTransport.transport(jsonMessage, mTag);
            Logger.LogMsg("BLE CL-" + mTag + " PCK IN <-- " + dataMessage);
        } catch (JsonSyntaxException jse) {

            jse.printStackTrace();
        }
    }
}
