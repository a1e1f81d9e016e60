/*
 * Reads framed JSON messages from a DataInputStream on a daemon thread and passes each parsed
 * object to a MessageListener. Each frame is a 4-byte start marker, then a 60-byte header, then
 * the body. Only the first 16 header bytes are used: magic, packet type, body length and an end
 * marker, each a big-endian int. Type 2 bodies are gunzipped before being decoded and parsed as
 * JSON. The constructor only builds the thread, so start() must be called. If the loop stops while
 * the shared closed flag is still false, it closes itself and reports onConnectionLost.
 */
package app.packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketReader {
    public DataInputStream input;
    public boolean closed = false;
    public Thread readerThread;

    public PacketReader(DataInputStream input, MessageListener messageListener) {

        this.input = input;
        readerThread = new Thread(() -> {
            while (!closed) {
                try {
                    //读头标志4字节
                    byte[] remoteFlag = new byte[4];
                    // readFull returns -1 only if the stream ends before all 4 bytes arrive. The
                    // loop then skips what is available and exits, which leads to
                    // onConnectionLost.
                    int readLen = readFull(input, remoteFlag);
                    if (readLen == -1) {
                        input.skip(input.available());
                        break;
                    }
                    // Each byte is masked after shifting because Java bytes are signed and would
                    // otherwise sign-extend. For example, bytes FF FE FF FE give 0xFFFEFFFE, which
                    // as a signed int is -65538.
                    int headFlag = (remoteFlag[0] << 24) & 0xFF000000 |
                            (remoteFlag[1] << 16) & 0x00FF0000 |
                            (remoteFlag[2] << 8) & 0x0000FF00 |
                            (remoteFlag[3]) & 0x000000FF;
                    // 头标志 0xFFFEFFFE，后面紧跟 60 字节的包头
                    if (headFlag == -65538) {
                        // 包头由下方阻塞读取读满 60 字节
                    } else {
                        // A value other than the start marker that is positive is used as a count
                        // of bytes to skip. Zero or a negative value skips nothing. Either way the
                        // next 4 bytes are read as a fresh marker.
                        if (headFlag > 0) {
                            input.skip(headFlag);
                        }
                        continue;
                    }
                    byte[] base = new byte[60];
                    readLen = readFull(input, base);
                    if (readLen == -1) {
                        input.skip(input.available());
                        break;
                    }
                    int magic = (base[0] << 24) & 0xFF000000 |
                            (base[1] << 16) & 0x00FF0000 |
                            (base[2] << 8) & 0x0000FF00 |
                            (base[3]) & 0x000000FF;
                    // The magic must be 4096 (bytes 00 00 10 00). On a mismatch, everything
                    // currently available is discarded and the loop looks for a new start marker.
                    if (magic != 4096) {
                        input.skip(input.available());
                        continue;
                    }
                    // 包类型：0、1 为明文，2 为 gzip 压缩
                    int packType = (base[4] << 24) & 0xFF000000 |
                            (base[5] << 16) & 0x00FF0000 |
                            (base[6] << 8) & 0x0000FF00 |
                            (base[7]) & 0x000000FF;
                    // Only types 0, 1 and 2 are accepted; any other type resyncs the same way as a
                    // bad magic.
                    if (packType != 0 && packType != 1 && packType != 2) {
                        input.skip(input.available());
                        continue;
                    }
                    // If the declared length is zero or negative, the body stays empty.
                    int contentLength = (base[8] << 24) & 0xFF000000 |
                            (base[9] << 16) & 0x00FF0000 |
                            (base[10] << 8) & 0x0000FF00 |
                            (base[11]) & 0x000000FF;
                    int tailFlag = (base[12] << 24) & 0xFF000000 |
                            (base[13] << 16) & 0x00FF0000 |
                            (base[14] << 8) & 0x0000FF00 |
                            (base[15]) & 0x000000FF;
                    // The end marker 4097 closes the 16 used header bytes. The remaining 44 header
                    // bytes were already consumed and are ignored.
                    if (tailFlag != 4097) {
                        input.skip(input.available());
                        continue;
                    }
                    byte[] bodyData = new byte[0];
                    if (contentLength > 0) {
                        // Initial capacity is capped at 1024, so a large declared length does not
                        // preallocate; the buffer grows as data arrives.
                        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(contentLength, 1024));
                        byte[] temp = new byte[1024];
                        int size = 0;
                        // Each read asks for at most 1024 bytes and never more than remain, so
                        // bytes of the next frame are not consumed. For example, a length of 2500
                        // is read as up to 1024, 1024 and then 452 bytes.
                        while (size < contentLength) {
                            int remainLen = contentLength - size;
                            if (remainLen > temp.length) {
                                readLen = input.read(temp);
                            } else {
                                readLen = input.read(temp, 0, remainLen);
                            }
                            if (readLen >= 0) {
                                body.write(temp, 0, readLen);
                                size += readLen;
                            } else {
                                // If the stream ends mid-body, the outer catch stops the loop.
                                throw new EOFException();
                            }
                        }
                        bodyData = body.toByteArray();
                    }
                    // Checked after the blocking reads so that nothing is dispatched once close()
                    // has run.
                    if (closed) {
                        Timber.i("PacketReader 消息分发异常");
                        break;
                    }

                    try {
                        // Both branches decode with the platform default charset. If gunzip
                        // returns null, the String constructor throws and the outer catch ends the
                        // loop.
                        String content = packType == 2 ? new String(gunzip(bodyData)) : new String(bodyData);
                        messageListener.onMessage(new JSONObject(content));

                    } catch (JSONException e) {
                        // A body that is not valid JSON is logged and dropped, and reading
                        // continues with the next frame.
                        Timber.i("PacketReader 消息解析异常：%s", e.toString());
                    }

                } catch (Exception e) {
                    // Any other exception ends the loop, including runtime exceptions thrown by
                    // onMessage.
                    Timber.i("PacketReader  消息操作有异常: %s", e.toString());
                    break;
                }
            }
            // Skipped when close() set the flag, so an explicit close does not report
            // onConnectionLost.
            if (!closed) {
                close();
                messageListener.onConnectionLost();
            }
        });
        // As a daemon, the reader does not keep the JVM alive on its own.
        readerThread.setDaemon(true);
    }

    public void start() {
        readerThread.start();
    }

    /**
     * Loops because read may return fewer bytes than requested. Returns buf.length on success, or
     * -1 if the stream ends first, in which case any partial bytes are lost.
     */
    private static int readFull(DataInputStream in, byte[] buf) throws IOException {
        int n = 0;
        while (n < buf.length) {
            int r = in.read(buf, n, buf.length - n);
            if (r == -1) {
                return -1;
            }
            n += r;
        }
        return n;
    }

    /**
     * Decompresses in 1024-byte chunks. On any error it logs and returns null.
     */
    public final byte[] gunzip(byte[] content) {
        byte[] b = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(content);
            GZIPInputStream gzip = new GZIPInputStream(in);
            byte[] buffer = new byte[1024];
            int offset = -1;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((offset = gzip.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, offset);
            }
            b = out.toByteArray();
            out.flush();
            out.close();
            gzip.close();
            in.close();
        } catch (Exception ex) {
            Timber.e(ex.getMessage());
        }
        return b;
    }

    /**
     * The flag is set first, so the loop, once it wakes, neither dispatches nor reports
     * onConnectionLost. If input.close() throws, the interrupt and the field clearing are skipped.
     * On a second call, input is already null and the resulting exception is caught and logged.
     */
    public void close() {
        closed = true;
        try {
            input.close();
            input = null;
            readerThread.interrupt();
            readerThread = null;
        } catch (IOException e) {
            Timber.e(e.getMessage());
        } catch (Exception ex) {
            Timber.e(ex.getMessage());
        }
    }

}
