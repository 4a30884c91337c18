package ir.obbera.visit

import kotlin.math.abs

// Self-sizing jitter buffer: it drops late frames, widens its playout delay on
// measured jitter, skips ahead to the newest frames when too many queue up, and
// re-primes after a run of missing frames.
internal class Jitter {
    data class Slot(val payload: ByteArray?, val generation: Int)
    private val frames = HashMap<Int, ByteArray>()
    private var next: Int? = null
    private var epoch: Int? = null
    private var last = 0L
    private var lastSeq = 0
    private var variation = 0.0
    private var missing = 0
    private var priming = true
    var target = 2
        private set
    var gaps = 0
        private set
    var generation = 0
        private set

    @Synchronized
    fun put(session: Int, seq: Int, data: ByteArray, t: Long) {
        // A restart happens on a new session, on the first frame, on a jump more than 15 ahead, or
        // after more than 600 ms without arrivals. Subtracting sequence numbers keeps comparisons
        // correct across Int wraparound.
        if (epoch != session ||
            next == null ||
            seq - next!! > 15 ||
            t - last > 600
        ) {
            frames.clear()
            next = seq
            priming = true
            epoch = session
            last = 0
            missing = 0
            generation++
        }
        if (seq - next!! < 0) return // too late to play
        if (last != 0L && seq - lastSeq == 1) {
            // Smoothed deviation from 20 ms spacing, with gain 1/16, over consecutive frames only.
            // For example, 24 ms of variation gives a target of 5.
            variation += ((abs(t - last - 20) - variation) / 16)
            target = (2 + (variation / 8).toInt()).coerceIn(2, 5)
        }
        last = t
        lastSeq = seq
        frames[seq] = data
    }

    @Synchronized
    fun poll(): Slot? {
        val expected = next ?: return null
        // Playback waits until target frames are buffered.
        if (priming && frames.size < target) return null
        priming = false
        var sequence = expected
        if (frames.size > target + 2) {
            // Playback jumps so that target frames remain. For example, with a target of 2 and a
            // newest frame of 40, it plays 39 and drops older frames.
            sequence = frames.keys.maxBy { it - sequence } - target + 1
            frames.keys.removeIf { it - sequence < 0 }
        }
        val payload = frames.remove(sequence)
        next = sequence + 1
        if (payload == null) {
            gaps++
            missing++
        } else {
            missing = 0
        }
        // Callers can spot the reset through Slot.generation.
        if (missing >= 4) { // a real silence, not a brief hiccup
            next = null
            priming = true
            frames.clear()
        }
        return Slot(payload, generation)
    }
}
