/*
 * Runs a live audio session as a foreground service, either capturing the microphone and handing
 * 20 ms frames to a local hub (transmit) or pulling UDP packets from a host and playing them
 * (receive). onStartCommand takes the wake and Wi‑Fi locks, publishes the instance in `current`,
 * then queues the chosen loop on a single shared worker thread. The volatile fields carry state
 * between that worker, the receive thread and other threads. Setting `alive` to false in onDestroy
 * is what ends every loop. The loop's finally blocks release the audio and network resources.
 */
package ir.obbera.visit

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.NoSuchElementException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.LockSupport
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import io.github.jaredmdobson.concentus.OpusDecoder

class VisitService : Service() {
    /**
     * Initialised only once startForeground succeeds, so onDestroy checks isInitialized before
     * releasing either lock.
     */
    private lateinit var cpu: PowerManager.WakeLock
    private lateinit var wifi: WifiManager.WifiLock
    /**
     * Empty until the first accepted start command, and then used to reject later starts.
     */
    @Volatile var mode = ""
    @Volatile var message = "در حال آماده‌سازی"
    @Volatile var warning = ""
    @Volatile var gain = 1.0f
    @Volatile var volume = 1.0f
    @Volatile var muted = false
    @Volatile var noise = true
    @Volatile var wantRecord = false
    /**
     * Peak level of the last frame on a 0–100 scale, as computed by meter.
     */
    @Volatile var level = 0
    @Volatile var listeners = 0
    /**
     * Estimated end-to-end delay in milliseconds; -1 means no estimate is available.
     */
    @Volatile var delay = -1
    @Volatile var losses = 0
    @Volatile var seconds = 0L
    @Volatile var recording = false
    /**
     * Cleared only in onDestroy; every loop polls it to know when to exit.
     */
    @Volatile var alive = true
    @Volatile var source = ""

    override fun onBind(i: Intent?) = null

    /**
     * A null intent or the "stop" action ends the service; otherwise the session is set up once
     * and its loop runs on the worker. Every path returns START_NOT_STICKY, so the system does not
     * recreate the service.
     */
    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        if (i?.action == "stop" || i == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A session is already running, so repeated starts leave it untouched.
        if (mode.isNotEmpty()) return START_NOT_STICKY
        mode = i.getStringExtra("mode") ?: "rx"
        val tx = mode == "tx"
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("visit", "بازدید زنده", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, Intent(this, Main::class.java), PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 1, Intent(this, VisitService::class.java).setAction("stop"), PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, "visit")
            .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setContentTitle(if (tx) "نصیران · راهنمای بازدید" else "نصیران · شنیدن بازدید")
            .setContentText("جلسهٔ صوتی فعال است")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "پایان", stop).build())
            .build()
        try {
            // The type argument is passed when receiving, or on SDK 30 and above; a transmitting
            // start on older versions uses the two-argument overload.
            if (!tx || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(7, notification, if (tx) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(7, notification)
            }
            cpu = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Obbera:audio")
            wifi = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Obbera:visit")
            cpu.acquire()
            wifi.acquire()
        } catch (e: Exception) {
            // Startup failures are reported through lastError and the service stops before any
            // audio work is queued.
            lastError = e.message ?: "خطای شروع"
            stopSelf()
            return START_NOT_STICKY
        }
        // `current` is published only after the locks are held, and lastError from a previous
        // session is cleared.
        current = this
        lastError = ""
        val company = i.getStringExtra("company") ?: ""
        val title = i.getStringExtra("title") ?: ""
        val host = i.getStringExtra("host") ?: ""
        val device = i.getIntExtra("device", 0)
        wantRecord = i.getBooleanExtra("record", false)
        // The executor has a single thread, so a new session waits until the previous loop
        // returns. The service stops whenever the loop ends, by error or otherwise.
        worker.execute {
            try {
                if (alive) if (tx) transmit(company, title, device) else receive(host)
            } catch (e: Exception) {
                if (alive) lastError = e.localizedMessage ?: "خطای صدا یا شبکه"
            } finally {
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Returns the largest absolute sample scaled to percent: a peak of 16384 gives 50. A peak of
     * -32768 gives 100, and the cap keeps the result at most 100. An empty array throws.
     */
    private fun meter(data: ShortArray): Int {
        if (data.isEmpty()) throw NoSuchElementException()
        var p = kotlin.math.abs(data[0].toInt())
        for (v in data) if (kotlin.math.abs(v.toInt()) > p) p = kotlin.math.abs(v.toInt())
        return (p * 100 / 32768).coerceAtMost(100)
    }

    /**
     * Reads 320-sample frames (20 ms at 16 kHz), applies noise handling and gain, then feeds the
     * frame to recording and broadcast until `alive` clears.
     */
    private fun transmit(company: String, title: String, device: Int) {
        val page = assets.open("listen.html").use { it.readBytes() }
        val hub = LocalHub(page, listOf(company, title).joinToString(" · "))
        var mic: AudioRecord? = null
        var ns: NoiseSuppressor? = null
        var out: BroadcastAudio? = null
        var wave: Wave? = null
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            val fmt = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build()
            check(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                "مجوز میکروفون داده نشده است"
            }
            // The buffer holds at least 1280 samples, or the platform minimum if that is larger.
            mic = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(maxOf(1280 * 2, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                .build()
            // When no chosen input matches, or the preference is refused, the warning is set and
            // routing is left to the system.
            if (device != 0) {
                val selected = getSystemService(AudioManager::class.java)
                    .getDevices(AudioManager.GET_DEVICES_INPUTS)
                    .firstOrNull { it.id == device }
                if (selected == null || !mic.setPreferredDevice(selected)) warning = "ورودی انتخابی در دسترس نیست؛ مسیر خودکار فعال است"
            }
            // A failure to create the hardware suppressor is treated the same as its absence.
            ns = runCatching { if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(mic.audioSessionId) else null }.getOrNull()
            val gate = NoiseGate()
            if (ns == null) warning = "کاهش نویز نرم‌افزاری برای مکث‌های گفتار در دسترس است"
            out = BroadcastAudio(hub, { warning = it })
            mic.startRecording()
            check(mic.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "میکروفون شروع نشد" }
            message = "در حال ارسال"
            val pcm = ShortArray(FRAME)
            var sequence = 0
            var noiseState: Boolean? = null
            while (alive) {
                // noiseState starts as null, so the current setting is always applied on the first
                // pass.
                if (noiseState != noise) {
                    ns?.let { runCatching { it.enabled = noise } }
                    noiseState = noise
                }
                var filled = 0
                // Blocking reads can return fewer samples than asked, so this loops until the
                // frame is full. A zero or negative result aborts the session through check.
                while (alive && filled < pcm.size) {
                    val read = mic.read(pcm, filled, pcm.size - filled, AudioRecord.READ_BLOCKING)
                    check(read > 0) { "خطای میکروفون ($read)" }
                    filled += read
                }
                if (!alive) break
                // The software gate runs only when noise reduction is wanted and the hardware
                // suppressor is not enabled.
                if (noise && ns?.enabled != true) gate.process(pcm)
                val amp = if (muted) 0f else gain
                // Samples are clamped after scaling: 20000 at gain 2.0 becomes 40000, which is
                // clamped to 32767. Muting multiplies by zero.
                for (i in pcm.indices) pcm[i] = (pcm[i] * amp).roundToInt().coerceIn(-32768, 32767).toShort()
                level = meter(pcm)
                // Every 25 frames means every 500 ms.
                if (sequence % 25 == 0) source = mic.routedDevice?.productName?.toString().orEmpty()
                // The recorder is created lazily when requested. Its error callback clears
                // wantRecord, so the next frame closes it below.
                if (wantRecord && wave == null) {
                    try {
                        wave = Wave(this, company, title) {
                            warning = it
                            wantRecord = false
                        }
                    } catch (e: Exception) {
                        wantRecord = false
                        warning = "شروع ضبط ممکن نشد: ${e.message}"
                    }
                }
                if (!wantRecord && wave != null) {
                    wave.close()
                    wave = null
                }
                wave?.write(pcmBytes(pcm))
                out.submit(sequence, pcm)
                recording = wave?.running == true
                // At 16000 mono 16-bit samples per second, 32000 bytes make one second; 96000
                // bytes show as 3.
                seconds = (wave?.bytes ?: 0L) / 32_000
                sequence++
                listeners = hub.count
                if (sequence % 25 == 0) delay = hub.medianDelay
            }
        } finally {
            // Stopping may throw if recording never started, so only stop is wrapped before
            // release.
            runCatching { mic?.stop() }
            mic?.release()
            ns?.release()
            try {
                // The hub is closed directly only when `out` was never created.
                out?.close() ?: hub.close()
            } finally {
                wave?.close()
            }
        }
    }

    /**
     * An invalid host fails through require, which is not an IOException and so ends the session.
     * Network errors or a silent sender lead to a new attempt after 300 ms.
     */
    private fun receive(host: String) {
        require(Network.ipv4(host)) {
            "نشانی IPv4 نامعتبر است"
        }
        while (alive) {
            try {
                receiveOnce(host)
            } catch (_: IOException) {
                message = "در انتظار شبکه · اتصال مجدد"
                delay = -1
            }
            if (alive) Thread.sleep(300)
        }
    }

    /**
     * Runs one UDP session. A helper thread pings and fills the jitter buffer, while this thread
     * decodes and plays at a 20 ms pace. The session returns when `reopen` is set or `alive`
     * clears.
     */
    private fun receiveOnce(host: String) {
        val reopen = AtomicBoolean(false)
        val jitter = Jitter()
        val sock = DatagramSocket()
        val target = InetSocketAddress(host, UDP)
        var track: AudioTrack? = null
        var playback: Thread? = null
        try {
            sock.connect(target)
            // The short timeout keeps receive from blocking, so pings and silence checks keep
            // running while no packets arrive.
            sock.soTimeout = 180
            val output = AudioTrack.Builder()
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(1280, AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                .build()
            track = output
            // 320 frames is 20 ms of playback at 16 kHz, which is also the figure used in the
            // delay estimate.
            output.setBufferSizeInFrames(FRAME)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) output.setStartThresholdInFrames(FRAME)
            output.play()
            playback = thread(name = "obbera-receive") {
                var lastPing = 0L
                var lastHeard = 0L
                val since = nowMs()
                var rtt = 0L
                val bytes = ByteArray(1500)
                while (alive && !sock.isClosed) {
                    try {
                        val now = nowMs()
                        // nothing heard for too long: let the playback loop open a new session
                        if (now - maxOf(lastHeard, since) > 8_000) {
                            reopen.set(true)
                            break
                        }
                        // A JOIN carrying the send time goes out once a second; the matching ACK
                        // turns that time into a round-trip measurement.
                        if (now - lastPing >= 1_000) {
                            val join = "NAS1 JOIN $now".toByteArray()
                            lastPing = now
                            sock.send(DatagramPacket(join, join.size, target))
                            if (delay >= 0) {
                                val report = "NAS1 MS $delay".toByteArray()
                                sock.send(DatagramPacket(report, report.size, target))
                            }
                        }
                        // After 1.5 s without audio the status resets, while the socket stays open
                        // until the 8 s limit.
                        if (now - lastHeard > 1_500) {
                            message = "در انتظار فرستنده · اتصال مجدد"
                            delay = -1
                            level = 0
                        }
                        val packet = DatagramPacket(bytes, bytes.size)
                        sock.receive(packet)
                        val arrival = nowMs()
                        // The 12-byte header is read in order: first the magic int, then
                        // generation, then sequence.
                        val header = ByteBuffer.wrap(bytes, 0, packet.length)
                        // audio packets start with a magic word and two header ints before the Opus payload
                        if (packet.length <= 12 || header.int != 1314079025) {
                            // Only an ACK echoing the latest ping time updates rtt, so replies to
                            // older pings are ignored.
                            if (String(bytes, 0, packet.length) == "NAS1 ACK $lastPing") {
                                rtt = arrival - lastPing
                            }
                            continue
                        }
                        val generation = header.int
                        val sequence = header.int
                        // The payload is copied because `bytes` is reused for the next receive.
                        jitter.put(generation, sequence, bytes.copyOfRange(12, packet.length), arrival)
                        lastHeard = arrival
                        // With a jitter target of 3, a 320-frame buffer and an rtt of 40 ms, the
                        // estimate is 60 + 26 + 20 + 20 = 126 ms.
                        delay = (jitter.target * 20 + 26 + output.bufferSizeInFrames * 1000 / RATE + rtt / 2).toInt()
                        message = "متصل به $host"
                    } catch (_: SocketTimeoutException) {
                    } catch (_: IOException) {
                        // A brief pause avoids spinning on repeated errors while the socket is
                        // still open.
                        if (!sock.isClosed) Thread.sleep(80)
                    }
                }
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            val pcm = ShortArray(FRAME)
            // The decoder is rebuilt whenever the generation changes, so state from an earlier
            // stream is not carried into a new one.
            var opus = OpusDecoder(RATE, 1)
            var generation = -1
            var lastVolume = -1f
            var nextPlayNs = 0L
            while (alive && !reopen.get()) {
                if (lastVolume != volume) {
                    lastVolume = volume
                    output.setVolume(lastVolume)
                }
                // Playback is paced to one frame every 20 ms, and the thread parks until the next
                // slot.
                val wait = nextPlayNs - System.nanoTime()
                if (wait > 0) LockSupport.parkNanos(wait)
                val packet = jitter.poll()
                if (packet == null) {
                    // An empty buffer resets the pacing, so the next packet plays immediately
                    // instead of catching up.
                    nextPlayNs = 0
                    Thread.sleep(4)
                    continue
                }
                val now = System.nanoTime()
                // When pacing has fallen more than 40 ms behind, the schedule restarts from now
                // instead of bursting out the backlog.
                if (nextPlayNs == 0L || now - nextPlayNs > 40_000_000) nextPlayNs = now
                nextPlayNs += 20_000_000
                if (packet.generation != generation) {
                    opus = OpusDecoder(RATE, 1)
                    generation = packet.generation
                }
                val payload = packet.payload
                val decoded = runCatching { opus.decode(payload, 0, payload?.size ?: 0, pcm, 0, pcm.size, false) }
                // A frame that fails to decode is played as silence.
                if (decoded.isFailure) pcm.fill(0)
                level = meter(pcm)
                losses = jitter.gaps
                var offset = 0
                while (alive && offset < pcm.size) {
                    val write = output.write(pcm, offset, pcm.size - offset, AudioTrack.WRITE_BLOCKING)
                    check(write > 0) { "خطای پخش ($write)" }
                    offset += write
                }
            }
        } finally {
            // Closing the socket ends the helper thread's loop, so it must happen before the join;
            // the track is released only after that.
            val bye = "NAS1 BYE".toByteArray()
            runCatching { sock.send(DatagramPacket(bye, bye.size, target)) }
            sock.close()
            playback?.join(400)
            runCatching { track?.stop() }
            track?.release()
        }
    }

    /**
     * Clearing `alive` makes both loops exit; the locks are released only if they were created and
     * are still held.
     */
    override fun onDestroy() {
        alive = false
        // Clears `current` only if it still refers to this instance.
        if (current === this) current = null
        if (::wifi.isInitialized && wifi.isHeld) wifi.release()
        if (::cpu.isInitialized && cpu.isHeld) cpu.release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        @Volatile var current: VisitService? = null
        @Volatile var lastError = ""
        /**
         * Shared across instances, so sessions run strictly one after another.
         */
        private val worker = Executors.newSingleThreadExecutor()
    }
}
