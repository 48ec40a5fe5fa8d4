/*
 * Encrypts and decrypts with a kalium SecretBox under a caller-supplied shared key, using a
 * 24-byte nonce built from the nonse field. Encrypt returns the sealed bytes as Base64 text, and
 * decrypt returns the plaintext as a String or as lowercase hex. A RuntimeException inside the
 * crypto call is logged to Crashlytics and gives a null result.
 */
package com.alvavia.purifylcd.encryption;

import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import java.nio.ByteBuffer;

import org.abstractj.kalium.crypto.Random;
import org.abstractj.kalium.crypto.SecretBox;

public class Encriptor {

    private static final int RANDOM_LENGTH = 64;
    private int nonse = 1;

    public Encriptor() {
    }

    public String encrypt(String toEncrypt, byte[] sharedKey) {
        // The box is built outside the try, so an exception thrown while constructing it with this
        // key is not caught here and reaches the caller.
        SecretBox box = new SecretBox(sharedKey);
        String result = null;
        try {
            // The text is turned into bytes with the platform default charset, and Base64.DEFAULT
            // wraps long output and ends it with a newline.
            result = Base64.encodeToString(box.encrypt(get24Nonse(nonse), toEncrypt.getBytes()), Base64.DEFAULT);
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return result;
    }

    public String encrypt(byte[] toEncrypt, byte[] sharedKey) {
        SecretBox box = new SecretBox(sharedKey);
        String result = null;
        try {
            result = Base64.encodeToString(box.encrypt(get24Nonse(nonse), toEncrypt), Base64.DEFAULT);
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return result;
    }

    // Nonce: the counter as 4 big-endian bytes, then zeros up to secretbox's 24 bytes
    private byte[] get24Nonse(int nonse) {
        // Example: nonse 1 gives 00 00 00 01 followed by 20 zero bytes.
        return ByteBuffer.allocate(24).putInt(nonse).array();
    }

    public String decrypt(byte[] toDecrypt, byte[] sharedKey, boolean hex) {
        SecretBox box = new SecretBox(sharedKey);
        try {
            // Both branches open the box with the same nonce that encrypt uses, so the key and
            // nonse must match those used to seal it.
            if (hex)
                return toHex(box.decrypt(get24Nonse(nonse), toDecrypt));
            else
                return new String(box.decrypt(get24Nonse(nonse), toDecrypt));
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        }
    }

    public String decrypt(byte[] toDecrypt, byte[] sharedKey) {
        return decrypt(toDecrypt, sharedKey, false);
    }

    public String decrypt(String data, byte[] sharedKey, boolean hex) {
        return decrypt(data.getBytes(), sharedKey, hex);
    }

    public String decrypt(String data, byte[] sharedKey) {
        return decrypt(data.getBytes(), sharedKey);
    }

    public String toHex(byte[] binarydata) {
        StringBuilder result = new StringBuilder();

        // %02x prints a Byte as unsigned, so {0x0A, -1} becomes "0aff"; an empty array gives an
        // empty string.
        for (byte b : binarydata) result.append(String.format("%02x", b));

        return result.toString();
    }

    public String generateHash() {
        return new String(new Random().randomBytes(RANDOM_LENGTH));
    }
}
