/*
 * Turns queued JSONObjects into frames and writes them to an OutputStream on a daemon thread. Any
 * thread may call enqueue(). writeLoop blocks in dequeue() on the queue's monitor until notified,
 * then writes a 64-byte header followed by the JSON bytes and flushes. close() and the loop's own
 * exit share the closed flag, and only an exit not caused by close() reports onConnectionLost.
 * start() must be called after construction.
 */
package app.packet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import timber.log.Timber;

import org.json.JSONObject;

public class PacketWriter {

    public Thread writerThread;

    /**
     * The queue object doubles as the monitor for wait and notifyAll between enqueue, dequeue and
     * close.
     */
    public Queue<JSONObject> queue = new ConcurrentLinkedQueue<>();
    public OutputStream output;
    public MessageListener callback;
    public boolean closed;

    public PacketWriter(OutputStream output, MessageListener callback) {
        this.callback = callback;
        closed = false;
        this.output = output;
        this.writerThread = new Thread() {
            @Override
            public void run() {
                // Passes its own thread, so writeLoop stops if writerThread no longer refers to
                // it.
                writeLoop(this);
            }
        };
        // Daemonize thread
        writerThread.setDaemon(true);
    }

    public void close() {
        closed = true;
        synchronized (queue) {
            queue.clear();
            // Wakes a writer blocked in dequeue so it sees closed and leaves the loop.
            queue.notifyAll();
        }
        try {
            output.close();
        } catch (IOException ex) {
            Timber.e(ex.getMessage());
        } catch (Exception ex) {
            Timber.e(ex.getMessage());
        }
    }

    public void start() {
        writerThread.start();
    }

    public final void writeLoop(Thread thisThread) {
        byte[] content;
        while (!closed && thisThread == writerThread) {
            JSONObject request = dequeue();
            // dequeue returns null when woken with nothing queued, for example by close, and the
            // loop then rechecks its condition.
            if (request == null) continue;
            try {
                // Uses the platform default charset, so length counts bytes, not characters.
                content = request.toString().getBytes();

                int length = content.length;

                // The header is 64 bytes, so a 10-byte JSON string gives a 74-byte frame.
                byte[] sendByType = new byte[(22 + 42) + length];
                // Bytes 0-3 are the start marker the reader matches. Bytes 4-7 are magic 4096,
                // 8-11 the type, 12-15 the length, and 16-19 the end marker 4097, all big-endian.
                sendByType[0] = (byte) 0xFF;
                sendByType[1] = (byte) 0xFE;
                sendByType[2] = (byte) 0xFF;
                sendByType[3] = (byte) 0xFE;
                sendByType[4] = (byte) 0x00;
                sendByType[5] = (byte) 0x00;
                sendByType[6] = (byte) 0x10;
                sendByType[7] = (byte) 0x00;
                sendByType[8] = (byte) 0x00;
                sendByType[9] = (byte) 0x00;
                sendByType[10] = (byte) 0x00;
                sendByType[11] = (byte) 0x01;  //设置请求包的类型
                sendByType[12] = (byte) ((length >> 24) & 0x0FF);//内容数据长度
                sendByType[13] = (byte) ((length >> 16) & 0x0FF);
                sendByType[14] = (byte) ((length >> 8) & 0x0FF);
                sendByType[15] = (byte) (length & 255);
                sendByType[16] = (byte) 0x00;
                sendByType[17] = (byte) 0x00;
                sendByType[18] = (byte) 0x10;
                sendByType[19] = (byte) 0x01;

                // Pads the header to 64 bytes with zeros to match the reader's fixed 60 bytes
                // after the marker.
                for (int i = 20; i < (20 + 44); i++) {
                    sendByType[i] = (byte) 0x0;
                }

                System.arraycopy(content, 0, sendByType, (20 + 44), content.length);

                output.write(sendByType);
                output.flush();

            } catch (Exception e) {
                Timber.e("PacketWriter 发送信息异常: %s", e.getMessage());
                // A failed write ends the loop, and any messages still queued are dropped below.
                break;
            }

        }
        queue.clear();
        try {
            output.close();
        } catch (IOException e) {
            Timber.e(e.getMessage());
        }
        // Reached with closed still false only when the loop broke on an error, so
        // onConnectionLost is not reported after an explicit close.
        if (!closed) {
            closed = true;
            synchronized (queue) {
                queue.clear();
                queue.notifyAll();
            }
            callback.onConnectionLost();
        }
    }


    /**
     * Packets enqueued after close are silently ignored.
     */
    public void enqueue(JSONObject packet) {
        if (!closed) {
            synchronized (queue) {
                queue.add(packet);
                queue.notifyAll();
            }
        }
    }


    /**
     * Waits at most once. A wakeup with an empty queue returns null, and poll runs outside the
     * lock, which ConcurrentLinkedQueue permits.
     */
    public final JSONObject dequeue() {
        synchronized (queue) {
            if (!closed && queue.size() == 0) {
                try {
                    queue.wait();
                } catch (InterruptedException ex) {
                    Timber.e(ex.getMessage());
                }
            }
        }
        return queue.poll();
    }
}
