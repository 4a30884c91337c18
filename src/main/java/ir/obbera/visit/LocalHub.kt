/*
 * Runs a local audio hub with two loops. A UDP control thread answers discovery, tracks joined
 * peers and the delays they report, and expires silent peers; opus() sends coded packets to every
 * current peer. An HTTP accept thread hands each connection to a 40-thread pool, which serves the
 * page, small probes, or a live PCM or AAC stream; publish() feeds those streams through
 * per-connection queues. The peer, estimate and stream maps are shared by the control thread, the
 * pool workers and producer callers. close() stops both loops and releases every socket.
 */
package ir.obbera.visit

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.Random
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Local source hub.  UDP handles discovery and membership and carries
 * coded audio packets to joined peers; HTTP serves the page and raw
 * PCM or AAC streams from small per-client queues.
 */
const val UDP = 38371
const val HTTP = 38372
const val RATE = 16_000
const val FRAME = 320

fun nowMs() = System.nanoTime() / 1_000_000L

class LocalHub(private val page: ByteArray, private val label: String) : Closeable {
    private val udp = DatagramSocket(UDP)
    /**
     * If the HTTP port cannot be bound, the already bound UDP socket is closed before rethrowing,
     * so a failed constructor leaves no port open.
     */
    private val server = try { ServerSocket(HTTP) } catch (e: Exception) { udp.close(); throw e }

    /**
     * Maps each peer to the nowMs() time of its last JOIN. Only JOIN refreshes it, so a peer must
     * rejoin within 4.5 seconds to stay listed.
     */
    private val peers = ConcurrentHashMap<SocketAddress, Long>()
    private val estimates = ConcurrentHashMap<SocketAddress, Int>()
    /**
     * Maps each streaming socket to its requested path and a queue of at most 12 frames. Entries
     * exist only while serve() is streaming.
     */
    private val streams = ConcurrentHashMap<Socket, Pair<String, ArrayBlockingQueue<ByteArray>>>()
    /**
     * Counts open HTTP connections for the 40-connection cap and lets close() reach every one of
     * them.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val pool = Executors.newFixedThreadPool(40)
    /**
     * Drawn once per hub and written into every audio packet header.
     */
    private val epoch = Random().nextInt()

    @Volatile private var active = true
    @Volatile var aacAvailable = false

    init {
        // Discovery and membership.  JOIN registers the sender;
        // MS records its reported playout delay.  Peers silent for
        // more than 4.5 seconds are dropped.
        thread(name = "obbera-control") {
            val buf = ByteArray(160)
            // The one-second timeout returns receive() often enough to recheck active and run the
            // expiry sweep below.
            udp.soTimeout = 1000
            while (active) {
                try {
                    // Datagrams longer than 160 bytes are cut to the buffer size.
                    val p = DatagramPacket(buf, buf.size)
                    udp.receive(p)
                    val msg = String(buf, 0, p.length)
                    val reply = when {
                        msg == "NAS1 FIND" -> "NAS1 HERE ${label.take(45)}"
                        // The last token must parse as a number and is echoed back: "NAS1 JOIN 17"
                        // gets "NAS1 ACK 17". Once 40 peers are listed, a new sender still gets
                        // the ACK but is not registered.
                        msg.startsWith("NAS1 JOIN ") && msg.substringAfterLast(' ').toLongOrNull() != null -> {
                            if (peers.size < 40 || peers.containsKey(p.socketAddress))
                                peers[p.socketAddress] = nowMs()
                            "NAS1 ACK ${msg.substringAfterLast(' ')}"
                        }
                        msg.startsWith("NAS1 MS ") -> {
                            // The delay is kept only if it lies in 0..5000 and the sender is a
                            // listed peer.
                            msg.removePrefix("NAS1 MS ").toIntOrNull()
                                ?.takeIf { it in 0..5000 && peers.containsKey(p.socketAddress) }
                                ?.let { estimates[p.socketAddress] = it }
                            ""
                        }
                        msg == "NAS1 BYE" -> { peers.remove(p.socketAddress); estimates.remove(p.socketAddress); "" }
                        else -> ""
                    }
                    if (reply.isNotEmpty()) {
                        val bytes = reply.toByteArray()
                        udp.send(DatagramPacket(bytes, bytes.size, p.socketAddress))
                    }
                } catch (_: IOException) {}
                // A peer whose last JOIN was at 10000 ms is removed by the first sweep after 14500
                // ms.
                peers.entries.removeIf { nowMs() - it.value > 4500 }
                estimates.keys.removeIf { !peers.containsKey(it) }
            }
        }
        thread(name = "obbera-http") {
            while (active) {
                try {
                    val s = server.accept()
                    // A connection beyond the 40th is closed without any response.
                    if (sockets.size >= 40) { s.close(); continue }
                    sockets.add(s)
                    // Whatever way serve() ends, the finally block drops the socket from both
                    // maps, which frees a connection slot.
                    try { pool.execute { try { s.use { serve(it) } } catch (_: Exception) {} finally { streams.remove(s); sockets.remove(s) } } }
                    catch (_: RejectedExecutionException) { s.close() }
                } catch (_: IOException) {}
            }
        }
    }

    /**
     * Takes the upper middle of the sorted values: [100, 200, 300, 400] gives 300. It is -1 when
     * no estimates exist.
     */
    val medianDelay: Int get() = estimates.values.sorted().let { if (it.isEmpty()) -1 else it[it.size / 2] }

    val count: Int get() = peers.size + streams.size
    val nativeClients: Boolean get() = peers.isNotEmpty()
    fun wants(kind: String): Boolean = streams.values.any { it.first == kind }

    /**
     * The packet is a 12-byte big-endian header (a fixed tag, epoch, sequence) followed by the
     * first length bytes of coded. A send failure to one peer does not stop the others.
     */
    fun opus(sequence: Int, coded: ByteArray, length: Int) {
        val data = ByteBuffer.allocate(length + 12).putInt(0x4E534131).putInt(epoch).putInt(sequence)
            .put(coded, 0, length).array()
        peers.keys.forEach { try { udp.send(DatagramPacket(data, data.size, it)) } catch (_: IOException) {} }
    }

    /**
     * Frames are offered without blocking, and the same array goes to every matching queue. A
     * client with 12 frames still unsent is dropped and its socket closed, which ends its serve()
     * loop.
     */
    fun publish(kind: String, frame: ByteArray) {
        for (e in streams) {
            val (target, queue) = e.value
            if (target == kind && !queue.offer(frame)) {
                streams.remove(e.key); runCatching { e.key.close() }
            }
        }
    }

    private fun readHeader(input: InputStream): String {
        val b = ByteArrayOutputStream(); var tail = 0
        // tail holds the last four bytes read, so the loop stops at the first CRLFCRLF. Only the
        // request line is returned. EOF fails the require.
        while (b.size() < 8192) { val v = input.read(); require(v >= 0); b.write(v); tail = (tail shl 8) or v; if (tail == 0x0d0a0d0a) return b.toString("ISO-8859-1").substringBefore("\r\n") }
        error("header too large")
    }

    private fun serve(s: Socket) {
        s.soTimeout = 3500; s.tcpNoDelay = true; s.sendBufferSize = 8192
        val parts = readHeader(s.getInputStream().buffered()).split(" ")
        // For "GET /pcm?x=1 HTTP/1.1" the path is "/pcm".
        val path = parts.getOrNull(1)?.substringBefore('?')
        val out = s.getOutputStream()
        if (parts.firstOrNull() != "GET") return header(out, "405 Method Not Allowed", "text/plain")
        when (path) {
            "/" -> { header(out, "200 OK", "text/html; charset=utf-8", "Content-Length: ${page.size}\r\n"); out.write(page) }
            "/pcm", "/live.aac" -> {
                if (path == "/live.aac" && !aacAvailable) return header(out, "503 Service Unavailable", "text/plain")
                // The queue is registered before the response header is sent, so publish() can
                // begin filling it right away.
                val q = ArrayBlockingQueue<ByteArray>(12); streams[s] = path to q
                header(out, "200 OK", if (path == "/pcm") "application/octet-stream" else "audio/aac")
                while (active) { out.write(q.poll(3, TimeUnit.SECONDS) ?: return); out.flush() }
                // a poll timeout ends the HTTP stream
            }
            "/ping" -> { header(out, "200 OK", "text/plain"); out.write("ok".toByteArray()) }
            "/capabilities" -> { header(out, "200 OK", "application/json"); out.write("{\"aac\":$aacAvailable}".toByteArray()) }
            else -> header(out, "404 Not Found", "text/plain")
        }
    }

    /**
     * Every response closes the connection. Any extra header text must end with its own CRLF.
     */
    private fun header(out: OutputStream, status: String, mime: String, extra: String = "") {
        out.write("HTTP/1.1 $status\r\nContent-Type: $mime\r\nCache-Control: no-store\r\nConnection: close\r\n${extra}\r\n".toByteArray())
    }

    override fun close() {
        // Clearing active first lets both loops exit once closing their sockets unblocks receive()
        // and accept(). shutdownNow() interrupts workers waiting in poll().
        active = false; udp.close(); server.close(); sockets.forEach { runCatching { it.close() } }
        pool.shutdownNow(); peers.clear()
    }
}
