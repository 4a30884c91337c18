/*
 * Plain stand-in for the device's AAC encoder, registered with ShadowMediaCodec.addEncoder: no
 * AAC is made here. Each 16-bit PCM input frame becomes one output frame of a sixteenth of its
 * size (the bit rate of 48 kbit/s that the app asks for, against 256 kbit/s of PCM), made of the
 * high bytes of every eighth sample.
 */
package ir.obbera.visit.stubs

import android.media.MediaFormat
import org.robolectric.shadows.ShadowMediaCodec

object AacEncoder {
    fun register() = ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
        while (input.remaining() >= 16) {
            output.put(input.get(input.position() + 1))
            input.position(input.position() + 16)
        }
    })
}
