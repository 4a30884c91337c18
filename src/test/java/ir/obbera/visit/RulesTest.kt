/*
 * Unit tests of the rules the jobs rest on, run on the plain JVM without Robolectric. They cover
 * Jitter's order, late-frame dropping, gap counting, re-priming and widening; NoiseGate's cut of a
 * steady quiet signal; LocalHub's UDP discovery, membership and delay median, and its HTTP
 * replies; and Network.ipv4. The hub tests open a real LocalHub and reach it over loopback with
 * plain sockets, closing it through use.
 */
package ir.obbera.visit

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on: Jitter, NoiseGate, LocalHub's protocol and Network.ipv4. */
class RulesTest {
    /**
     * A one-byte payload holding the sequence number, so the order frames come out in can be
     * checked.
     */
    private fun frame(n: Int) = byteArrayOf(n.toByte())

    @Test
    fun jitterPlaysInOrderAndDropsLateFrames() {
        val jitter = Jitter()
        jitter.put(1, 10, frame(10), 1000)
        assertNull(jitter.poll()) // still priming
        jitter.put(1, 11, frame(11), 1020)
        assertArrayEquals(frame(10), jitter.poll()!!.payload)
        // Frame 10 has already played, so this copy must be dropped, not played twice.
        jitter.put(1, 10, frame(10), 1030) // too late
        jitter.put(1, 12, frame(12), 1040)
        assertArrayEquals(frame(11), jitter.poll()!!.payload)
        assertArrayEquals(frame(12), jitter.poll()!!.payload)
        assertEquals(0, jitter.gaps)
    }

    @Test
    fun jitterSkipsAheadRePrimesAndWidens() {
        val jitter = Jitter()
        for (seq in 0..9) jitter.put(1, seq, frame(seq), 1000L + seq * 20)
        // Ten frames are buffered; poll skips ahead so only the target of two remain, giving 8 and
        // then 9.
        assertArrayEquals(frame(8), jitter.poll()!!.payload) // keeps target = 2 frames
        assertArrayEquals(frame(9), jitter.poll()!!.payload)
        val generation = jitter.generation
        // With nothing buffered, each poll gives an entry with a null payload, and each counts as
        // a gap.
        repeat(4) { assertNull(jitter.poll()!!.payload) } // four missing frames: a silence
        assertEquals(4, jitter.gaps)
        // Frame 14 after the silence makes the buffer prime again, and the generation goes up by
        // one.
        jitter.put(1, 14, frame(14), 1300)
        assertNull(jitter.poll()) // primes again
        assertEquals(generation + 1, jitter.generation)
        var t = 2000L
        // Arrival intervals alternate between 70 ms (even seq) and 1 ms (odd seq), and this jitter
        // must widen the target beyond two frames.
        for (seq in 15..60) { t += if (seq % 2 == 0) 70 else 1; jitter.put(1, seq, frame(seq), t) }
        assertTrue(jitter.target > 2)
    }

    @Test
    fun noiseGateCutsQuietFramesAndKeepsSpeech() {
        val gate = NoiseGate()
        // ±60 alternating for 50 frames lets the gate learn the quiet level. The next such frame
        // must come out below 30.
        val quiet = ShortArray(320) { if (it % 2 == 0) 60 else -60 }
        repeat(50) { gate.process(quiet.copyOf()) }
        val hum = quiet.copyOf().also { gate.process(it) }
        assertTrue(hum.all { kotlin.math.abs(it.toInt()) < 30 })
        // ±6000 for three frames opens the gate, after which a frame must pass above 5000.
        val speech = ShortArray(320) { if (it % 2 == 0) 6000 else -6000 }
        repeat(3) { gate.process(speech.copyOf()) }
        val kept = speech.copyOf().also { gate.process(it) }
        assertTrue(kept.all { kotlin.math.abs(it.toInt()) > 5000 })
    }

    /**
     * Blocks for the reply; with the sockets' 2000 ms soTimeout, a missing reply throws a timeout.
     */
    private fun DatagramSocket.ask(message: String): String {
        tell(message)
        val reply = DatagramPacket(ByteArray(200), 200)
        receive(reply)
        return String(reply.data, 0, reply.length)
    }

    /**
     * message.length counts chars, which equals bytes only for ASCII messages like these.
     */
    private fun DatagramSocket.tell(message: String) =
        send(DatagramPacket(message.toByteArray(), message.length, InetAddress.getLoopbackAddress(), UDP))

    /**
     * Polls every 20 ms for up to 3 s and returns quietly on timeout, leaving the following
     * assertion to fail.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val until = nowMs() + 3000
        while (!condition() && nowMs() < until) Thread.sleep(20)
    }

    @Test
    fun hubAnswersDiscoveryAndKeepsMembers() = LocalHub(ByteArray(0), "Obbera · Factory").use { hub ->
        val apps = List(41) { DatagramSocket().apply { soTimeout = 2000 } }
        try {
            assertEquals("NAS1 HERE Obbera · Factory", apps[0].ask("NAS1 FIND"))
            // Every JOIN is acked with its number, even past the member limit.
            apps.forEach { assertEquals("NAS1 ACK 77", it.ask("NAS1 JOIN 77")) }
            assertEquals(40, hub.count) // the 41st is answered but not kept
            apps[0].tell("NAS1 MS 120")
            apps[1].tell("NAS1 MS 300")
            apps[2].tell("NAS1 MS 9000") // out of range
            apps[40].tell("NAS1 MS 50") // not a member
            // Only 120 and 300 count: 9000 is out of range, and socket 40 is no member. The test
            // expects 300, the upper of two values, as the median.
            waitUntil { hub.medianDelay == 300 }
            assertEquals(300, hub.medianDelay)
            // After BYE only 120 remains, so the median falls to 120 and the count to 39.
            apps[1].tell("NAS1 BYE")
            waitUntil { hub.count == 39 }
            assertEquals(120, hub.medianDelay)
            assertEquals(39, hub.count)
        } finally {
            apps.forEach { it.close() }
        }
    }

    /**
     * The request carries no Host header, and readBytes reads until the hub closes the connection.
     */
    private fun http(request: String) = Socket(InetAddress.getLoopbackAddress(), HTTP).use {
        it.getOutputStream().write("$request HTTP/1.1\r\n\r\n".toByteArray())
        String(it.getInputStream().readBytes())
    }

    @Test
    fun hubServesHttp() = LocalHub("page".toByteArray(), "Obbera").use {
        assertTrue(http("GET /").let { it.startsWith("HTTP/1.1 200 OK") && it.endsWith("\r\n\r\npage") })
        assertTrue(http("GET /ping").endsWith("\r\n\r\nok"))
        // In this plain JVM test the hub reports no AAC, and /live.aac gives 503.
        assertTrue(http("GET /capabilities").endsWith("{\"aac\":false}"))
        assertTrue(http("GET /live.aac").startsWith("HTTP/1.1 503"))
        assertTrue(http("GET /nothing").startsWith("HTTP/1.1 404"))
        assertTrue(http("POST /").startsWith("HTTP/1.1 405"))
    }

    @Test
    fun ipv4() {
        assertTrue(Network.ipv4("198.51.100.1"))
        // Rejects three octets, an octet over 255, a non-digit, five octets, the empty string and
        // an empty octet.
        listOf("198.51.100", "198.51.100.256", "198.51.100.x", "198.51.100.1.2", "", "198..100.1").forEach { assertFalse(it, Network.ipv4(it)) }
    }
}
