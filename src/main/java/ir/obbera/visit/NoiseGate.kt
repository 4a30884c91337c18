package ir.obbera.visit

import kotlin.math.roundToInt
import kotlin.math.sqrt

// Single-sided: only attenuates, never boosts a quiet signal (the gain is capped at 1).
// The floor follows quieter levels quickly and louder levels slowly.
class NoiseGate {

    private var floor = 90.0
    private var scale = 1.0

    fun process(pcm: ShortArray) {
        var energy = 0.0
        for (sample in pcm) energy += sample.toDouble() * sample
        val rms = sqrt(energy / pcm.size)
        val follow = when {
            rms < floor -> 0.12
            rms < floor * 2.5 -> 0.025
            else -> 0.002
        }
        floor = (floor + (rms - floor) * follow).coerceIn(24.0, 4500.0)
        // Gain reaches 1 at 2.4 times the floor: rms 300, floor 100 gives (3-1)/1.4 ≈ 1.43, capped
        // to 1.
        val desired = ((rms / floor - 1.0) / 1.4).coerceIn(0.22, 1.0)
        val target = scale + (desired - scale) * if (desired > scale) 0.9 else 0.15
        // Gain ramps across the buffer, not jumping per buffer.
        val step = (target - scale) / pcm.size
        for (i in pcm.indices) {
            scale += step
            pcm[i] = (pcm[i] * scale).roundToInt().toShort()
        }
    }
}
