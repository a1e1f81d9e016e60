/*
 * Checks that what PacketWriter frames, PacketReader parses. The reader is fed either the writer's
 * output through a pipe or packets built by hand. A shared MessageListener puts every JSON message
 * the reader delivers into a blocking queue. Hand-built packets start with five big-endian ints
 * inside a 64-byte header, with the body right after it. These tests put 1 in the third int for a
 * plain UTF-8 body and 2 for a gzip body. Each wait is a timed poll, so a reader that never
 * delivers ends in a null and a failed assert, not a hung test.
 */
package core;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import app.packet.MessageListener;
import app.packet.PacketReader;
import app.packet.PacketWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The socket framing the core's connection rests on (CORE-11, CORE-18): what the writer frames the reader parses. */
@RunWith(RobolectricTestRunner.class)
public class SocketPacketTest {
    /**
     * Filled by onMessage on the reader's thread and drained by the test thread with timed polls,
     * so a blocking queue hands messages between the two threads without extra locking.
     */
    private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final MessageListener listener = new MessageListener() {
        @Override
        public void onConnectionLost() {
        }

        @Override
        public void onMessage(JSONObject json) {
            received.add(json);
        }
    };

    @Test
    public void writerFramesPacketsThatTheReaderParses() throws Exception {
        PipedOutputStream out = new PipedOutputStream();
        // A 64 KiB pipe buffer, far above the 1024-byte default, lets whole packets sit in the
        // pipe without the writer blocking while the reader catches up.
        PipedInputStream in = new PipedInputStream(out, 1 << 16);
        PacketWriter writer = new PacketWriter(out, listener);
        PacketReader reader = new PacketReader(new DataInputStream(in), listener);
        writer.start();
        reader.start();
        writer.enqueue(new JSONObject().put("msgType", 4353).put("authorization", "Bearer t"));
        writer.enqueue(new JSONObject().put("msgType", 4609).put("source", 3));

        // The queue fills in the order the reader parses, so first holds the authorization message
        // and second the source message; if second arrived, first did too.
        JSONObject first = received.poll(5, TimeUnit.SECONDS);
        JSONObject second = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(second);
        assertEquals("Bearer t", first.getString("authorization"));
        assertEquals(3, second.getInt("source"));
        // Both sides run their own threads and are closed here so they don't outlive the test.
        writer.close();
        reader.close();
    }

    @Test
    public void readerUnzipsGzipBodies() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("{\"msgType\":5633,\"friendId\":7}".getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = zipped.toByteArray();
        // The header takes 64 bytes whatever its fields use: five ints fill the first 20, the rest
        // stay zero, and position(64) puts the body right after. A 40-byte gzip body, for example,
        // gives a 104-byte packet.
        ByteBuffer packet = ByteBuffer.allocate(64 + body.length);
        // ByteBuffer writes ints big-endian; the fourth int carries the body length, which tells
        // the reader how many bytes follow the header.
        packet.putInt(0xFFFEFFFE).putInt(4096).putInt(2).putInt(body.length).putInt(4097);
        packet.position(64);
        packet.put(body);

        // A byte-array stream gives the reader exactly one packet followed by end of stream; the
        // test only needs that one message.
        PacketReader reader = new PacketReader(new DataInputStream(new ByteArrayInputStream(packet.array())), listener);
        reader.start();
        JSONObject json = received.poll(5, TimeUnit.SECONDS);
        assertEquals(7, json.getInt("friendId"));
    }

    @Test
    public void readerWaitsForAHeaderThatArrivesInPieces() throws Exception {
        byte[] body = "{\"msgType\":4609,\"source\":3}".getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(64 + body.length);
        packet.putInt(0xFFFEFFFE).putInt(4096).putInt(1).putInt(body.length).putInt(4097);
        packet.position(64);
        packet.put(body);
        PipedOutputStream out = new PipedOutputStream();
        PacketReader reader = new PacketReader(new DataInputStream(new PipedInputStream(out, 1 << 16)), listener);
        reader.start();
        // TCP hands over the flag and part of the header first, the rest a moment later
        out.write(packet.array(), 0, 10);
        out.flush();
        // The pause makes the reader wait with only 10 of the 64 header bytes in hand, so it
        // passes only if it keeps reading until the header is whole.
        Thread.sleep(200);
        // The rest of the header and the body follow: the 27-byte body gives a 91-byte packet, so
        // 81 bytes go in this write.
        out.write(packet.array(), 10, packet.capacity() - 10);
        out.flush();

        JSONObject json = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(json);
        assertEquals(3, json.getInt("source"));
        reader.close();
    }
}
