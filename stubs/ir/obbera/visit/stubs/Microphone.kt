/*
 * Stand-in for the phone's microphone hardware, a Robolectric shadow of AudioRecord: it reads the
 * 16 kHz mono 16-bit WAV file named by the system property obbera.mic (silence without one), paced
 * at real time, and routes to the input that setPreferredDevice chose among the phone's two inputs
 * (a built-in microphone and a wired headset), else to the built-in one.
 */
package ir.obbera.visit.stubs

import android.media.AudioDeviceInfo
import android.media.AudioRecord
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

@Implements(AudioRecord::class)
class Microphone {
    private var wav: RandomAccessFile? = null
    private var started = 0L
    private var delivered = 0L
    private var preferred = 0

    @Implementation
    protected fun native_start(syncEvent: Int, sessionId: Int): Int {
        wav = System.getProperty("obbera.mic")?.takeIf { it.isNotEmpty() }?.let { RandomAccessFile(it, "r").apply { seek(44) } }
        started = System.nanoTime()
        delivered = 0
        return 0
    }

    @Implementation
    protected fun native_stop() { wav?.close(); wav = null }

    @Implementation
    protected fun native_read_in_short_array(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        // Real time: sample n is ready n / 16000 seconds after the start.
        val due = started + (delivered + size) * 1_000_000_000L / 16_000
        val wait = due - System.nanoTime()
        if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        val bytes = ByteArray(size * 2)
        val read = wav?.read(bytes)?.coerceAtLeast(0) ?: 0
        for (i in 0 until size) data[offset + i] = if (i * 2 + 1 < read) ((bytes[i * 2].toInt() and 0xff) or (bytes[i * 2 + 1].toInt() shl 8)).toShort() else 0
        delivered += size
        return size
    }

    @Implementation
    protected fun native_setInputDevice(id: Int): Boolean {
        if (id != 0 && inputs.none { it.id == id }) return false
        preferred = id
        return true
    }

    @Implementation
    protected fun getRoutedDevice(): AudioDeviceInfo? = inputs.firstOrNull { it.id == preferred } ?: inputs.first()

    companion object {
        /** The phone's inputs, as ShadowAudioManager reports them. */
        val inputs: List<AudioDeviceInfo> by lazy {
            listOf(Triple(AudioDeviceInfo.TYPE_BUILTIN_MIC, 11, "میکروفون داخلی"), Triple(AudioDeviceInfo.TYPE_WIRED_HEADSET, 12, "هدست سیمی")).map { (type, id, name) ->
                AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
                    val port = ReflectionHelpers.getField<Any>(it, "mPort")
                    ReflectionHelpers.setField(port, "mName", name)
                    ReflectionHelpers.setField(port, "mRole", 1)
                    ReflectionHelpers.setField(port, "mType", ReflectionHelpers.callStaticMethod<Int>(AudioDeviceInfo::class.java,
                        "convertDeviceTypeToInternalInputDevice", ReflectionHelpers.ClassParameter.from(Int::class.java, type)))
                    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
                }
            }
        }
    }
}
