/*
 * End-to-end tests of the app, driven through the Phone stub: each test types, taps and answers
 * permission requests on Main, then checks the text that Phone.screen renders, while plain sockets
 * reach the running hub over HTTP and UDP. Before each test, a minute of 500 Hz tone is written as
 * the microphone's WAV file, and system properties point the mic, speaker and storage at files
 * under target/jobs. After each test, whatever phone the test opened is ended, so the app's
 * threads finish first. Audio that comes back, from /pcm or the speaker file, is judged by
 * hears500.
 */
package ir.obbera.visit

import android.content.Intent
import android.net.Uri
import ir.obbera.visit.stubs.Phone
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job of JOBS.md, through Main and VisitService as the phone (stubs/) joins them. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with this folder emptied: no
     * recordings or speaker file are left from earlier tests.
     */
    private val dir = File("target/jobs").apply { deleteRecursively(); mkdirs() }
    /**
     * Stays null when a test never calls open, so end() then does nothing.
     */
    private var phone: Phone? = null

    /**
     * 500 Hz at 16,000 samples a second with amplitude 8000; the default 320 frames (20 ms) hold
     * exactly ten cycles, as 500 × 320 / 16,000 = 10.
     */
    private fun tone(frames: Int = 320) = ShortArray(frames) { (8000 * sin(2 * PI * 500 * it / 16_000)).toInt().toShort() }

    @Before
    fun phone() {
        val mic = File(dir, "mic.wav")
        // 44 zero bytes stand where a WAV header goes, followed by 16,000 × 60 = 960,000 samples,
        // a minute of tone.
        mic.writeBytes(ByteArray(44) + pcmBytes(tone(16_000 * 60)))
        // Set before open(), so the stubs created by Phone read these paths; the speaker file is
        // what job6 reads back.
        System.setProperty("obbera.mic", mic.path)
        System.setProperty("obbera.speaker", File(dir, "speaker.wav").path)
        System.setProperty("obbera.storage", File(dir, "storage").path)
    }

    @After
    fun end() { phone?.end() }

    private fun open(intent: Intent? = null) = Phone(intent).also { phone = it }

    /**
     * Fills both fields and starts sending. The checkbox is tapped only when record is false, so
     * record = true keeps the box's default state. Permission is then granted, and the method
     * fails unless the sending status shows within 10 s.
     */
    private fun Phone.send(company: String = "Obbera", title: String = "Factory", record: Boolean = false): Phone {
        type("نام شرکت", company)
        type("عنوان بازدید", title)
        if (!record) tap("ضبط هم‌زمان روی گوشی")
        tap("شروع ارسال زنده")
        answer(true)
        // The screen is the failure message, so a failed start shows what was on it.
        assertTrue(screen(), waitFor(10.0) { screen().contains("در حال ارسال") })
        return this
    }

    /**
     * The IPv4 host from the join link on the screen. The !! throws when no link is shown.
     */
    private fun Phone.link() = Regex("http://([0-9.]+):38372/").find(screen())!!.groupValues[1]

    /** GET path from the hub at host; returns the status line and up to limit bytes of the body. */
    private fun get(host: String, path: String, limit: Int = 1 shl 20, method: String = "GET"): Pair<String, ByteArray> =
        Socket(host, HTTP).use { socket ->
            socket.soTimeout = 5000
            // The body is read by readNBytes(limit), so it ends at limit bytes or when the hub
            // closes the stream; the 5000 ms soTimeout bounds any wait.
            socket.getOutputStream().write("$method $path HTTP/1.1\r\nHost: $host\r\n\r\n".toByteArray())
            val input = socket.getInputStream().buffered()
            val head = StringBuilder()
            // The header is read byte by byte until the blank line, so the body starts exactly at
            // the next byte.
            while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
            head.toString().substringBefore("\r\n") to input.readNBytes(limit)
        }

    /** Power of 500 Hz (ten cycles a frame) against 1.3 kHz in the middle of the samples. */
    private fun hears500(data: ByteArray): Boolean {
        // Little-endian 16-bit samples; an odd trailing byte is dropped by the integer division.
        val shorts = ShortArray(data.size / 2).also { ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        // Takes 1600 samples (0.1 s) around the middle, so data needs at least 3200 bytes. A
        // 32,000-byte read gives samples 7200 to 8800.
        val part = shorts.copyOfRange(shorts.size / 2 - 800, shorts.size / 2 + 800)
        // Correlates the window with a cosine and a sine at f and takes the magnitude. In 0.1 s,
        // 500 Hz fits 50 whole cycles and 1300 Hz fits 130, so the pure tone barely leaks into
        // 1300 Hz.
        fun power(f: Int) = hypot(part.withIndex().sumOf { (i, v) -> v * cos(2 * PI * f * i / 16_000) }, part.withIndex().sumOf { (i, v) -> v * sin(2 * PI * f * i / 16_000) })
        // The tone must outweigh 1300 Hz twentyfold and also pass an absolute floor, so silence,
        // which gives zero for both, fails.
        return power(500) > 20 * power(1300) && power(500) > 1e5
    }

    @Test
    fun job1_sendingStreamsTheMicrophoneAndCountsListeners() {
        val phone = open().send()
        assertTrue(phone.screen(), phone.screen().contains("ورودی: میکروفون داخلی"))
        assertTrue(phone.notification!!.actions.any { it.title == "پایان" })
        var pcm = ByteArray(0)
        // 32,000 bytes is 16,000 samples. The listener count is checked while this read is still
        // running, and join waits for it to finish.
        val listener = thread { pcm = get(phone.link(), "/pcm", 32_000).second }
        assertTrue(phone.waitFor(5.0) { phone.screen().contains("در حال ارسال · 1 شنونده") })
        listener.join()
        assertTrue(hears500(pcm))
    }

    @Test
    fun job1_blankFormAndRefusedMicrophoneGiveToasts() {
        // Only one field is filled, so the first start is refused with a toast. The second start
        // is refused by the denied permission, and no session may exist afterwards.
        val phone = open()
        phone.type("نام شرکت", "Obbera")
        phone.tap("شروع ارسال زنده")
        assertTrue(phone.screen().contains("toast: نام شرکت و عنوان بازدید را وارد کنید"))
        phone.type("عنوان بازدید", "Factory")
        phone.tap("شروع ارسال زنده")
        phone.answer(false)
        assertTrue(phone.screen().contains("toast: برای ارسال، مجوز میکروفون لازم است"))
        assertEquals(null, VisitService.current)
    }

    @Test
    fun job2_liveControlsReachTheSession() {
        val phone = open().send()
        // The test expects 200 on the slider to reach the running session as a gain of 2.
        phone.slide("حساسیت میکروفون", 200)
        assertEquals(2f, VisitService.current!!.gain)
        phone.tap("قطع موقت میکروفون")
        // Muting must drive the level meter to zero within 3 s.
        assertTrue(phone.waitFor(3.0) { phone.screen().contains("meter 0/100") })
        phone.tap("شروع ضبط")
        // After a second of recording, the timer reads 00:01 and the button offers to end and
        // save.
        assertTrue(phone.waitFor(3.0) { phone.screen().contains("ضبط 00:01") && phone.screen().contains("[پایان و ذخیرهٔ ضبط]") })
        // The socket plays a listening app: it joins, then reports 120 ms. As the only member, its
        // 120 is the median shown.
        DatagramSocket().use { app ->
            app.connect(InetSocketAddress(phone.link(), UDP))
            for (message in listOf("NAS1 JOIN 1", "NAS1 MS 120")) app.send(DatagramPacket(message.toByteArray(), message.length))
            assertTrue(phone.waitFor(3.0) { phone.screen().contains("میانهٔ تأخیر تخمینی اپ‌ها: 120 ms") })
        }
    }

    @Test
    fun job3_joinCodeShowsTheAddressLinkAndQr() {
        val phone = open().send()
        // The first local address should be the spinner's choice, and the one the link and QR code
        // use.
        val address = Network.addresses().first()
        assertTrue(phone.screen().contains("spinner: $address"))
        assertTrue(phone.screen().contains("http://$address:38372/"))
        assertTrue(phone.screen().contains("image «کد اتصال به بازدید» 320x320"))
        // Refreshing the address must keep the same link.
        phone.tap("بازخوانی نشانی شبکه")
        assertTrue(phone.screen().contains("http://$address:38372/"))
    }

    @Test
    fun job4_notificationEndSavesTheRecordingAndReturnsTheForm() {
        // Here the recording stays on. After a second, the notification's end action must stop the
        // session and bring the form back.
        val phone = open().send(record = true)
        phone.wait(1.0)
        phone.notificationAction("پایان")
        assertTrue(phone.waitFor(5.0) { phone.screen().contains("[شروع ارسال زنده]") })
        // Waits for the app's threads before listing, so the recording is written. Exactly one
        // file must exist, named from the company and title.
        phone.end()
        assertTrue(Archive.list(phone.app).single().name.startsWith("Obbera_Factory_"))
    }

    @Test
    fun job5_findsTheSenderOrSaysNoneWasFound() {
        val phone = open()
        // With no hub running, the search must report that no sender was found.
        phone.tap("گیرنده")
        assertTrue(phone.waitFor(5.0) { phone.screen().contains("فرستنده پیدا نشد") })
        // A LocalHub with an empty page answers discovery under this name, and the found address
        // must be filled into the field.
        LocalHub(ByteArray(0), "Obbera · Factory").use {
            phone.tap("جست‌وجوی فرستنده")
            assertTrue(phone.waitFor(5.0) { phone.screen().contains("فرستنده پیدا شد · Obbera · Factory") })
            assertTrue(phone.screen().contains("field «نشانی فرستنده»: ${Network.addresses().first()}"))
        }
    }

    @Test
    fun job6_listeningPlaysTheSenderOnTheSpeaker() {
        val phone = open()
        phone.tap("گیرنده")
        // 300 is no valid octet, so starting to listen is refused with a toast before any
        // permission is asked.
        phone.type("نشانی فرستنده", "198.51.100.300")
        phone.tap("شروع شنیدن")
        assertTrue(phone.screen().contains("toast: نشانی IPv4 فرستنده را وارد کنید"))
        val hub = LocalHub(ByteArray(0), "Obbera")
        BroadcastAudio(hub) {}.use { audio ->
            var live = true
            // Submits a 20 ms tone frame about every 20 ms with rising sequence numbers, until
            // live is cleared.
            val sender = thread { var n = 0; while (live) { audio.submit(n++, tone()); Thread.sleep(20) } }
            phone.type("نشانی فرستنده", Network.addresses().first())
            phone.tap("شروع شنیدن")
            phone.answer(true)
            assertTrue(phone.waitFor(5.0) { phone.screen().contains("متصل به ${Network.addresses().first()}") })
            // Two more seconds of listening fill the speaker file.
            phone.wait(2.0)
            live = false
            sender.join()
        }
        // Ending first makes the speaker file complete before it is read. Its 44 header bytes are
        // skipped below.
        phone.end()
        assertTrue(hears500(File(dir, "speaker.wav").readBytes().let { it.copyOfRange(44, it.size) }))
    }

    @Test
    fun job7_joinLinkOpensTheListenerWithTheAddress() {
        // A join link opened at start must put its host into the sender-address field.
        val phone = open(Intent(Intent.ACTION_VIEW, Uri.parse("obbera://join?host=198.51.100.7")))
        assertTrue(phone.screen().contains("field «نشانی فرستنده»: 198.51.100.7"))
    }

    @Test
    fun job8_recordingsPlayShareAndDelete() {
        val phone = open()
        phone.tap("ضبط‌ها")
        assertTrue(phone.screen().contains("هنوز فایلی ذخیره نشده است."))
        phone.tap("فرستنده")
        phone.send(record = true).wait(1.0)
        // Ending the session stops the recording. end() then waits for the app's threads to let go
        // of the file.
        phone.tap("پایان جلسه")
        phone.end()
        phone.tap("ضبط‌ها")
        assertTrue(phone.screen().contains(Regex("Obbera_Factory_.*\\.wav")))
        phone.tap("پخش / توقف")
        assertFalse(phone.screen().contains("فایل قابل پخش نیست"))
        // Played to its end, then its file is gone: playing fails, and a tap after that still works.
        phone.wait(3.0)
        // The recording sits in Music/Obbera under the storage folder set in @Before; single()
        // fails unless there is exactly one.
        val file = File(dir, "storage/Music/Obbera").listFiles()!!.single()
        file.renameTo(File(dir, "moved"))
        phone.tap("پخش / توقف")
        assertTrue(phone.screen().contains("فایل قابل پخش نیست"))
        // A further tap after the failure must not throw, and the file is then put back for
        // sharing.
        phone.tap("پخش / توقف")
        File(dir, "moved").renameTo(file)
        phone.tap("اشتراک‌گذاری")
        assertTrue(phone.screen().contains(Regex("activity started: android.intent.action.CHOOSER ارسال فایل → android.intent.action.SEND audio/wav content://media/")))
        // Phone.tap looks at an open dialog first, so if the first tap opens a dialog, the second
        // tap hits its button.
        phone.tap("حذف")
        phone.tap("حذف")
        assertTrue(phone.screen().contains("هنوز فایلی ذخیره نشده است."))
        // list() gives null when the folder is gone, so an absent folder also passes.
        assertTrue(File(dir, "storage/Music/Obbera").list().isNullOrEmpty())
    }

    @Test
    fun job9_browserGetsThePageAndBothStreams() {
        val phone = open().send()
        val host = phone.link()
        val (status, page) = get(host, "/")
        assertEquals("HTTP/1.1 200 OK", status)
        // The root page must be the listen.html asset byte for byte.
        assertEquals(File("src/main/assets/listen.html").readText(), String(page))
        // The AAC encoder stub that Phone registers stands behind this true.
        assertEquals("{\"aac\":true}", String(get(host, "/capabilities").second))
        // Only two bytes of the live stream are read, and only they are checked.
        val aac = get(host, "/live.aac", 2)
        assertEquals("HTTP/1.1 200 OK", aac.first)
        assertEquals(listOf(0xFF, 0xF1), aac.second.map { it.toInt() and 0xFF })
    }

    @Test
    fun job10_fieldsAndTabSurviveRecreationAndErrorsShow() {
        val phone = open()
        phone.type("نام شرکت", "Obbera")
        // The company field must outlive pause and resume. The address field must outlive
        // recreation, and switching tabs back shows the company again.
        phone.pause()
        phone.resume()
        phone.tap("گیرنده")
        phone.type("نشانی فرستنده", "198.51.100.9")
        phone.recreate()
        assertTrue(phone.screen().contains("field «نشانی فرستنده»: 198.51.100.9"))
        phone.tap("فرستنده")
        assertTrue(phone.screen().contains("field «نام شرکت»: Obbera"))
        // The test holds the UDP port while the session starts, and expects VisitService.lastError
        // to be set and shown on the screen.
        DatagramSocket(UDP).use {
            phone.type("عنوان بازدید", "Factory")
            phone.tap("شروع ارسال زنده")
            phone.answer(true)
            assertTrue(phone.waitFor(5.0) { VisitService.lastError.isNotEmpty() && phone.screen().contains(VisitService.lastError) })
        }
    }
}
