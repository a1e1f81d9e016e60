/*
 * Holds one TCP connection to the core server. connect opens the socket with a six-second timeout,
 * wraps its streams in a packet reader and a packet writer that both report to observer, then
 * starts them. send numbers each packet with cseq and queues it on the writer, so anything sent
 * before connect or after close is dropped. close stops the reader and writer before closing the
 * streams and the socket.
 */
package app.packet

import org.json.JSONObject
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import timber.log.Timber

/**
 * 基于tcp socket的连接，负责收发数据包
 */
class SocketConnection(private var observer: MessageListener) {

    private var socket: Socket? = null
    private var reader: PacketReader? = null
    private var writer: PacketWriter? = null
    private var inputStream: DataInputStream? = null
    private var outputStream: OutputStream? = null

    /**
     * This does not detect a dropped peer. It turns false only when close() sets socket to null.
     */
    val isConnected: Boolean
        get() = socket?.isConnected == true

    /**
     * Per-connection packet counter, reset to 1 after each successful connect.
     */
    private var sequence: Int = 1

    /**
     * Closes all the connections to the core server. This will shutdown this
     * connection manager gracefully.
     */
    @Synchronized
    fun close() {
        if (reader != null) {
            reader!!.close()
            reader = null
        }
        if (writer != null) {
            writer!!.close()
            writer = null
        }
        try {
            if (inputStream != null) {
                inputStream!!.close()
                inputStream = null
            }
            if (outputStream != null) {
                outputStream!!.close()
                outputStream = null
            }
            if (socket != null) {
                socket!!.close()
                socket = null
            }
        } catch (e: IOException) {
            Timber.e("TCP: connection close error " + e.message)
        } finally {
            System.gc()
        }
    }

    fun connect(host: String, port: Int): Boolean {
        try {
            Timber.d("TCP: open socket host:port = %s:%d", host, port)
            socket = Socket()
            val adr = InetSocketAddress(host, port)
            // Blocks for up to 6000 ms; a timeout throws an IOException and goes to the catch
            // block.
            socket?.connect(adr, 6000)

            // If the socket is null, the method returns false before any stream is set.
            this.inputStream = DataInputStream(socket?.getInputStream() ?: return false)
            this.outputStream = socket?.getOutputStream()
            this.writer = PacketWriter(outputStream, observer)
            this.reader = PacketReader(inputStream, observer)

        } catch (e: IOException) {
            this.close()
            Timber.e("TCP: connect error : " + e.message + " ")
            return false
        } finally {
            // The finally block runs on every path. After a failure, close() has set socket to
            // null, so this branch is skipped and false stands. When connected, it resets
            // sequence, starts both threads and returns true.
            if (isConnected) {
                this.sequence = 1 // init
                reader?.start()
                writer?.start()
                return true
            }
        }
        return false
    }

    /**
     * Numbers the packet, logs a copy with the token masked when an authorization field is
     * present, and queues the original object. For example, the first send after connect carries
     * cseq 1 and the second carries 2.
     */
    fun send(json: JSONObject) {
        // 包序列号
        json.put("cseq", this.sequence++)
        // 日志中隐藏鉴权 token
        val logJson = if (json.has("authorization")) JSONObject(json.toString()).put("authorization", "***") else json
        Timber.d("CoreService send Packet: $logJson")
        // When there is no writer, before connect or after close, the packet is dropped without
        // error.
        this.writer?.enqueue(json)
    }

}
