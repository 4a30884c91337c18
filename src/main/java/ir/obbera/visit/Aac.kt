/*
 * Wraps a platform AAC-LC encoder. The constructor configures and starts it, feed pushes in one
 * PCM chunk and drains every ready output buffer, and close stops and releases it. Each drained
 * buffer is wrapped in a seven-byte ADTS header. Both dequeue calls use a zero timeout, so feed
 * never blocks waiting on the codec.
 */
package ir.obbera.visit

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

import java.io.Closeable

/**
 * Low-latency AAC-LC encoder for the compatibility stream. Each encoded frame
 * is prefixed with an ADTS header.
 */
@SuppressLint("NewApi")
internal class Aac: Closeable {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    private val info = MediaCodec.BufferInfo()
    /**
     * Running count of 16-bit mono samples; presentation timestamps in microseconds are derived
     * from it.
     */
    private var samples = 0L

    init {
        // The codec is created in a field initializer, so a failed configure or start must release
        // it here before rethrowing.
        try {
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 48_000)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        } catch (e: Exception) { codec.release(); throw e }
    }

    /** Encode one PCM frame; emits zero or more complete ADTS frames. */
    fun feed(bytes: ByteArray, send: (ByteArray) -> Unit) {
        val input = codec.dequeueInputBuffer(0)
        if (input >= 0) {
            codec.getInputBuffer(input)!!.apply {
                clear(); put(bytes)
            }
            codec.queueInputBuffer(input, 0, bytes.size, samples * 1_000_000L / RATE, 0)
        }
        // Counted even when no input buffer was free, so a dropped chunk leaves a timestamp gap
        // rather than shifting later frames. Dividing by 2 assumes 16-bit mono.
        samples += bytes.size / 2
        while (true) {
            val output = codec.dequeueOutputBuffer(info, 0)
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
            // Any other negative code, such as try-again-later, means no more output is ready for
            // now.
            if (output < 0) break
            try {
                // Codec-config buffers are skipped because each ADTS header carries the stream
                // settings itself.
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    // The ADTS length includes the header and is split as 13 bits over bytes 3 to
                    // 5. For example, a 100-byte payload gives 107: 107 shr 11 is 0, 107 shr 3 is
                    // 13, and (107 and 7) shl 5 or 0x1F is 0x7F.
                    val length = info.size + 7
                    val adts = ByteArray(length)
                    adts[0] = 0xFF.toByte(); adts[1] = 0xF1.toByte() // MPEG-4, no CRC
                    adts[2] = 0x60.toByte() // AAC-LC, 16 kHz
                    adts[3] = (0x40 or (length shr 11)).toByte() // mono
                    adts[4] = (length shr 3).toByte()
                    adts[5] = ((length and 7 shl 5) or 0x1F).toByte()
                    adts[6] = 0xFC.toByte()
                    codec.getOutputBuffer(output)!!.run {
                        position(info.offset); get(adts, 7, info.size)
                    }
                    send(adts)
                }
            } finally {
                // Released even if send throws, so the codec keeps output buffers available.
                codec.releaseOutputBuffer(output, false)
            }
        }
    }

    override fun close() {
        try { codec.stop() } finally { codec.release() }
    }
}
