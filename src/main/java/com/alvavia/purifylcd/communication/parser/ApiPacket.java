package com.alvavia.purifylcd.communication.parser;

import com.alvavia.purifylcd.encryption.Encriptor;
import com.alvavia.purifylcd.facade.srp.ServerAuthenticationFacade;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * API packet format:
 * TAG(3 bytes)
 * Encryption or support packet (1 byte)
 * Content size 4 bytes
 * message.
 */
public class ApiPacket {
    public final static String TAG = ApiPacket.class.getSimpleName();
    /**
     * Tag that identify new message
     */
    public static final byte[] MESSAGE_HEADER = {85, 66, 78, 0};
    /**
     * Tag that identify message and message is encrypted.
     */
    public static final byte[] MESSAGE_HEADER_ENCRYPTED = {85, 66, 78, 01};

    /**
     * Same tag with indicator 2; Builder.build rejects this indicator, since it accepts only 0 and
     * 1.
     */
    public static final byte[] SUPPORT_BYTE_HEADER = {85, 66, 78, 02};

    /**
     * Number of bytes holding the API message packet content size.
     */
    public static final byte MSG_SIZE = 4;
    private static Encriptor encriptor = new Encriptor();
    long size; // message size
    boolean encrypted = false; // whether the content is encrypted
    private String content;

    public String getContent() {
        return content;
    }

    /**
     * @param b bytes of inner number.
     * @return int number.
     */
    public static int byteArrayToInt(byte[] b) {
        // Little-endian: {16,0,0,0} gives 16 and {0,1,0,0} gives 256. A top byte of 0x80 or more
        // gives a negative int.
        return unsignedToBytes(b[3]) << 24
                | unsignedToBytes(b[2]) << 16
                | unsignedToBytes(b[1]) << 8
                | unsignedToBytes(b[0]);
    }

    public static int unsignedToBytes(byte b) {
        // Returns the byte as an unsigned value from 0 to 255; for example (byte) -1 becomes 255.
        int i = b;
        if (i == 0 | i > 0) {
            return i;
        }
        return i & 0xFF;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * The body of an encrypted frame to a client that sends encrypted frames (Base64 of the box),
     * with the key of that client's session (its tag).
     */
    public static String encrypt(String json, String tag) {
        return encriptor.encrypt(json.getBytes(), sessionKey(tag));
    }

    private static byte[] sessionKey(String tag) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(ServerAuthenticationFacade.getSessionKey(tag).toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Simple api packet builder.
     */
    public static class Builder {

        /**
         * Create api packet from raw bytes.
         * @param frame raw bytes of data that contains api packet.
         * @param tag the sending client, whose session key decrypts an encrypted packet.
         * @return api message.
         * @throws Exception when parsing fail.
         */
        public static ApiPacket build(byte[] frame, String tag) throws Exception {
            ApiPacket ret_val = new ApiPacket();
            ByteBuffer bb = ByteBuffer.wrap(frame);
            // Only the three tag bytes are compared. The fourth byte is read next as the
            // encryption indicator.
            if (bb.get() != MESSAGE_HEADER[0] || bb.get() != MESSAGE_HEADER[1] || bb.get() != MESSAGE_HEADER[2]) {
                throw new Exception("wrong header");
            }
            int encrypted = bb.get();
            byte[] sizeByte = {bb.get(), bb.get(), bb.get(), bb.get()};
            ret_val.size = byteArrayToInt(sizeByte);
            if (encrypted != 1 && encrypted != 0) {
                throw new Exception("wrong encryption byte");
            }
            ret_val.encrypted = (encrypted == 1);
            // Content is every byte after the 8-byte prefix, whatever the size field says, so the
            // frame must end where the content ends.
            byte[] contentBytes = new byte[bb.remaining()];
            bb.get(contentBytes);
            if (ret_val.encrypted) {
                // Decryption needs the client's session key to be set before encrypted frames
                // arrive; secretbox's 32-byte key is the SHA-256 of its bytes.
                ret_val.content = encriptor.decrypt(contentBytes, sessionKey(tag));
            } else {
                // Decoded with the platform default charset.
                ret_val.content = new String(contentBytes);
            }
            return ret_val;
        }
    }
}
