/*
 * Stand-in for the phone's speaker: Robolectric's AudioTrack shadow takes no short[] writes, so this
 * one takes them as a speaker would and appends them, 16 kHz mono 16-bit, to the WAV file named by
 * the system property obbera.speaker (when set).
 */
package ir.obbera.visit.stubs

import android.media.AudioTrack
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val path = System.getProperty("obbera.speaker")?.takeIf { it.isNotEmpty() } ?: return size
        synchronized(Speaker::class.java) {
            RandomAccessFile(path, "rw").use { file ->
                if (file.length() < 44) file.setLength(44)
                val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until size) bytes.putShort(data[offset + i])
                file.seek(file.length())
                file.write(bytes.array())
                val n = (file.length() - 44).toInt()
                file.seek(0)
                file.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
                    .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000)
                    .putShort(2).putShort(16).put("data".toByteArray()).putInt(n).array())
            }
        }
        return size
    }
}
