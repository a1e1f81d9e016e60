// Stands in for the socket backend's packet framing: a 64-byte header (FF FE FF FE, magic 4096, pack type, body length, tail 4097, 44 zero bytes) and a JSON body.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Big-endian ints, as the app's PacketWriter/PacketReader. Also usable by a test's own socket client. */
public final class SocketFrames {

    public static final int HEAD_FLAG = 0xFFFEFFFE;
    public static final int MAGIC = 4096;
    public static final int TAIL_FLAG = 4097;
    public static final int HEADER_SIZE = 64;
    /** Pack types: 0 and 1 plain, 2 gzip body. */
    public static final int PLAIN = 1;
    public static final int GZIP = 2;
    private static final int MAX_BODY = 1 << 20;

    private SocketFrames() {
    }

    /** One whole packet, header and body, to be written with a single write(). Null members are left out. */
    public static byte[] encode(JsonObject json, int packType) {
        byte[] body = StubServer.GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        if (packType == GZIP) {
            body = gzip(body);
        }
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + body.length);
        buffer.putInt(HEAD_FLAG).putInt(MAGIC).putInt(packType).putInt(body.length).putInt(TAIL_FLAG);
        buffer.position(HEADER_SIZE);
        buffer.put(body);
        return buffer.array();
    }

    /**
     * The next packet's body; null at the end of the stream. IOException for a broken header (the
     * stream can't be resynchronised), JsonParseException for a well-framed body that is not a JSON object.
     */
    public static JsonObject read(DataInputStream in) throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        byte[] header = new byte[HEADER_SIZE];
        header[0] = (byte) first;
        in.readFully(header, 1, HEADER_SIZE - 1);
        ByteBuffer h = ByteBuffer.wrap(header);
        int flag = h.getInt();
        int magic = h.getInt();
        int packType = h.getInt();
        int length = h.getInt();
        int tail = h.getInt();
        if (flag != HEAD_FLAG || magic != MAGIC || tail != TAIL_FLAG || packType < 0 || packType > 2
                || length < 0 || length > MAX_BODY) {
            throw new IOException(String.format("bad packet header flag=%08x magic=%d type=%d length=%d tail=%d",
                    flag, magic, packType, length, tail));
        }
        byte[] body = new byte[length];
        in.readFully(body);
        if (packType == GZIP) {
            body = gunzip(body);
        }
        JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!json.isJsonObject()) {
            throw new JsonParseException("packet body is not a JSON object: " + new String(body, StandardCharsets.UTF_8));
        }
        return json.getAsJsonObject();
    }

    static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
