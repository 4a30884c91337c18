/*
 * Fans captured PCM out to network streams. submit copies each frame into a small queue, and one
 * worker thread takes frames off it. The worker Opus-encodes frames only while native clients are
 * connected, and converts to bytes only when the PCM or AAC stream is wanted. The AAC encoder
 * lives on the worker and is dropped after its first failure while the other streams continue.
 * close clears live, closes the hub, then joins the worker.
 */
package ir.obbera.visit

import android.annotation.SuppressLint

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder

// One source, several consumers: each PCM chunk feeds the Opus encoder, the raw
// PCM stream and the AAC stream; a full queue drops its oldest frame instead of waiting.
@SuppressLint("NewApi")
class BroadcastAudio(
    private val hub: LocalHub,
    private val warn: (String) -> Unit,
) : Closeable {
    private data class Frame(val seq: Int, val samples: ShortArray)
    private val queue = ArrayBlockingQueue<Frame>(3)
    @Volatile private var live = true
    private val encoder = OpusEncoder(
        RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
            setBitrate(24_000)
            setComplexity(4)
    }
    private val worker = thread(name = "obbera-broadcast") {
        var aac = runCatching { Aac() }.getOrNull()
        hub.aacAvailable = aac != null
        // Reused output buffer; encode returns the packet length handed to hub.opus.
        val opus = ByteArray(400)
        try {
            while (live) {
                // A timed poll lets the worker recheck live at least every 100 ms, so the join in
                // close returns promptly.
                val chunk = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                if (hub.nativeClients) {
                    hub.opus(chunk.seq, opus,
                        encoder.encode(chunk.samples, 0, FRAME, opus, 0, opus.size))
                }
                val pcm = hub.wants("/pcm")
                val adts = aac != null && hub.wants("/live.aac")
                if (!pcm && !adts) continue
                val bytes = pcmBytes(chunk.samples)
                if (pcm) hub.publish("/pcm", bytes)
                if (adts) {
                    try {
                        aac?.feed(bytes) { hub.publish("/live.aac", it) }
                    } catch (e: Exception) {
                        // Only the compatibility stream stops here; Opus and PCM keep flowing.
                        hub.aacAvailable = false
                        runCatching { aac?.close() }
                        aac = null
                        warn("پخش سازگار متوقف شد؛ پخش سریع را انتخاب کنید")
                    }
                }
            }
        } catch (e: Exception) {
            // Errors raised after close has cleared live are not reported.
            if (live) warn("خطای ارسال صدا: ${e.message}")
        } finally {
            runCatching { aac?.close() }
            hub.aacAvailable = false
        }
    }

    fun submit(seq: Int, pcm: ShortArray) {
        if (hub.count == 0 || !live) return
        // Copied so the caller can reuse its array once submit returns.
        val frame = Frame(seq, pcm.copyOf())
        if (!queue.offer(frame)) { queue.poll(); queue.offer(frame) }
    }

    override fun close() { live = false; hub.close(); worker.join() }
}

/**
 * Two bytes per sample, low byte first: 0x1234 becomes 0x34, 0x12.
 */
fun pcmBytes(pcm: ShortArray) = ByteArray(pcm.size * 2).also {
    ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm)
}
