package com.alvavia.binarymessageandroid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * One message on the SSO WebSocket: a header (JSON, e.g. {"type":"request","requestId":3}) and a
 * body (JSON, the payload), sent as one binary frame.
 *
 * Wire format:
 * <pre>
 *   byte 0        flags: bit 0 set = body is gzip-compressed, other bits 0
 *   bytes 1..4    header length N in bytes, unsigned 32-bit big-endian
 *   bytes 5..5+N  header, UTF-8
 *   rest          body, UTF-8 (gzip of the UTF-8 bytes when flag bit 0 is set)
 * </pre>
 * An empty header or body is sent as zero bytes and parsed back as "".
 */
public class BinaryMessage {

    private static final int FLAG_COMPRESSED = 1;
    private static final int PREFIX_LENGTH = 5;

    private final String headerContent;
    private final String bodyContent;

    private BinaryMessage(String headerContent, String bodyContent) {
        this.headerContent = headerContent;
        this.bodyContent = bodyContent;
    }

    /**
     * @throws IllegalArgumentException when the bytes are not a message of this format
     */
    public static BinaryMessage parse(byte[] bytes) {
        if (bytes == null || bytes.length < PREFIX_LENGTH) {
            throw new IllegalArgumentException("binary message too short");
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int flags = buffer.get() & 0xff;
        long headerLength = buffer.getInt() & 0xffffffffL;
        if (headerLength > bytes.length - PREFIX_LENGTH) {
            throw new IllegalArgumentException("binary message header length " + headerLength
                    + " exceeds message of " + bytes.length + " bytes");
        }
        String header = new String(bytes, PREFIX_LENGTH, (int) headerLength, StandardCharsets.UTF_8);
        int bodyStart = PREFIX_LENGTH + (int) headerLength;
        byte[] body = new byte[bytes.length - bodyStart];
        System.arraycopy(bytes, bodyStart, body, 0, body.length);
        if ((flags & FLAG_COMPRESSED) != 0) {
            body = gunzip(body);
        }
        return new BinaryMessage(header, new String(body, StandardCharsets.UTF_8));
    }

    /**
     * @param compressBody true to gzip the body (worth it for large bodies); false sends it as
     *                     plain UTF-8
     */
    public static byte[] headerBodyToBytes(String header, String body, boolean compressBody) {
        byte[] headerBytes = (header == null ? "" : header).getBytes(StandardCharsets.UTF_8);
        byte[] bodyBytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        if (compressBody) {
            bodyBytes = gzip(bodyBytes);
        }
        return ByteBuffer.allocate(PREFIX_LENGTH + headerBytes.length + bodyBytes.length)
                .put((byte) (compressBody ? FLAG_COMPRESSED : 0))
                .putInt(headerBytes.length)
                .put(headerBytes)
                .put(bodyBytes)
                .array();
    }

    public String getHeaderContent() {
        return headerContent;
    }

    public String getBodyContent() {
        return bodyContent;
    }

    @Override
    public String toString() {
        return "BinaryMessage{header='" + headerContent + "', body='" + bodyContent + "'}";
    }

    private static byte[] gzip(byte[] plain) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(plain);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] compressed) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("binary message body is not gzip data", e);
        }
    }
}
