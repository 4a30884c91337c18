/*
 * Finds local network addresses and looks for peers over UDP broadcast. Active non-loopback
 * interfaces supply both the IPv4 addresses shown to the user and the broadcast addresses used by
 * discovery. discover sends "NAS1 FIND" to every target about every 600 ms for 1800 ms. It
 * collects "NAS1 HERE " replies coming from port UDP, keyed by sender address. ipv4 checks
 * dotted-quad text.
 */
package ir.obbera.visit

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections

object Network {

    private fun interfaces() =
        Collections.list(NetworkInterface.getNetworkInterfaces()).filter {
            // An interface whose state query throws is dropped instead of failing the whole
            // listing.
            runCatching { it.isUp && !it.isLoopback }.getOrDefault(false)
        }

    fun addresses(): List<String> =
        interfaces().sortedBy { if (it.name.startsWith("wlan") || it.name.startsWith("ap") || it.name.startsWith("swlan")) 0 else 1 }
            .flatMap { it.interfaceAddresses }
            .mapNotNull { (it.address as? Inet4Address)?.hostAddress }
            .distinct()

    fun discoveryTargets(): Set<InetAddress> =
        interfaces()
            .flatMap { it.interfaceAddresses }
            .mapNotNull { it.broadcast }
            .toSet()
            .plus(InetAddress.getByName("255.255.255.255"))

    fun discover(): List<Pair<String, String>> {
        val found = linkedMapOf<String, String>()
        DatagramSocket().use { socket ->
            socket.broadcast = true
            // The short timeout stops receive from blocking, so the loop can resend probes and
            // check the deadline.
            socket.soTimeout = 200
            val probe = "NAS1 FIND".toByteArray()
            val until = nowMs() + 1800
            var nextProbe = 0L
            while (nowMs() < until) {
                // Because nextProbe starts at 0, the first pass sends at once, with later probes
                // near 600 and 1200 ms.
                if (nowMs() - nextProbe > 600) {
                    discoveryTargets().forEach { target ->
                        runCatching {
                            socket.send(DatagramPacket(probe, probe.size, target, UDP))
                        }
                    }
                    nextProbe = nowMs()
                }
                val packet = DatagramPacket(ByteArray(256), 256)
                try {
                    socket.receive(packet)
                    val reply = String(packet.data, 0, packet.length)
                    if (reply.startsWith("NAS1 HERE ") && packet.port == UDP) {
                        // A later reply from the same host overwrites its text, while the linked
                        // map keeps first-seen order.
                        found[packet.address.hostAddress!!] = reply.removePrefix("NAS1 HERE ")
                    }
                } catch (e: SocketTimeoutException) {
                }
            }
        }
        return found.toList()
    }

    fun ipv4(s: String): Boolean {
        val parts = s.split('.')
        // Digit-only parts of one to three characters cannot overflow toInt; leading zeros such as
        // "010" pass.
        return parts.size == 4 && parts.all { it.length in 1..3 && it.all { c -> c in '0'..'9' } && it.toInt() in 0..255 }
    }
}
