/*
 * Records audio into a WAV entry in shared media storage: the constructor inserts a pending
 * MediaStore row and starts a worker thread that writes queued frames after a placeholder header.
 * Once done is set by close, a full queue or an error, the worker empties the queue, rewrites the
 * header with the real size, then publishes or deletes the row.
 */
package ir.obbera.visit

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal class Wave(c: Context, company: String, title: String, val failure: (String) -> Unit) {
    /**
     * Only the worker thread adds to this; other threads read it through the volatile field.
     */
    @Volatile var bytes = 0L; private set
    @Volatile private var done = false
    private val resolver = c.contentResolver
    private val name = listOf(clean(company), clean(title), SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(Date())).joinToString("_") + ".wav"
    /**
     * Must stay declared after name, since createUri reads it; a failed insert throws out of the
     * constructor.
     */
    private val uri = createUri()
    private val queue = ArrayBlockingQueue<ByteArray>(150)
    private val worker = thread(name = "obbera-wav") {
        try {
            val fd = resolver.openFileDescriptor(uri, "rw") ?: error("دسترسی به فایل")
            ParcelFileDescriptor.AutoCloseOutputStream(fd).use { out ->
                out.write(header(0)); try {
                    while (!done || queue.isNotEmpty()) {
                        // The timed poll lets the loop see done even when no frames arrive.
                        val f = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                        // Keeps 36 + bytes within the 32-bit RIFF size field when read as
                        // unsigned.
                        if (bytes + f.size > 0xffff_ffc4L) error("سقف اندازهٔ WAV")
                        out.write(f); bytes += f.size
                    }
                } finally {
                    // Rewrite the header with the final data size
                    out.channel.position(0); out.write(header(bytes)); out.flush()
                }
            }
        } catch (e: Exception) {
            done = true; failure("ضبط متوقف شد: ${e.message}")
        } finally { finish() }
    }
    private fun createUri(): Uri {
        val v = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, name)
            put(MediaStore.Audio.Media.RELATIVE_PATH, Archive.dir)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav")
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        return resolver.insert(Archive.root, v) ?: error("ایجاد فایل ضبط ممکن نشد")
    }
    private fun finish() = runCatching {
        // An empty recording is removed rather than left as a header-only file.
        if (bytes == 0L) resolver.delete(uri, null, null)
        else resolver.update(uri, ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }, null, null)
    }.onFailure { failure("خطا در ثبت فایل: ${it.message}") }
    /**
     * Control and path-reserved characters become underscores, so " A/B " gives "A_B"; the result
     * is capped at 48 characters.
     */
    private fun clean(s: String) = s.trim().replace(Regex("[\\p{Cntrl}/\\\\:*?\"<>|]"), "_").take(48).ifBlank { "بازدید" }
    /**
     * Builds a 44-byte PCM header for mono, 16-bit, two-byte frames, where n is the data size: n =
     * 1000 gives a RIFF size of 1036.
     */
    private fun header(n: Long) = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt((36 + n).toInt()); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(RATE); putInt(32000); putShort(2); putShort(16); put("data".toByteArray()); putInt(n.toInt())
    }.array()
    fun write(frame: ByteArray) {
        // Never blocks the caller: a full queue stops recording, and the worker still saves the
        // frames already queued.
        if (!done && !queue.offer(frame)) {
            done = true
            failure("حافظه کند است؛ ضبط تا این لحظه ذخیره شد")
        }
    }
    fun close() { done = true; worker.join() }
    val running get() = !done
}
