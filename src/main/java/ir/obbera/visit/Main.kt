/*
 * Builds this activity's whole interface in code, in one of three tabs: sender setup, listener
 * setup, or the saved-recordings list. When a VisitService session is live, it shows that
 * session's controls instead of the setup form. render() throws away and rebuilds the view tree
 * every time. The tick runnable polls VisitService.current and re-renders when the session mode
 * changes; between re-renders it only updates the status text, the level meter and the record
 * button. Form values go to the "visit" preferences through saveFields() on pause, state save and
 * tab switches. start() validates the form, asks for permissions and then launches VisitService in
 * the foreground with intent extras.
 */
package ir.obbera.visit

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.concurrent.thread
import kotlin.math.roundToInt

class Main : Activity() {

    /**
     * Main-looper handler that runs the tick loop and the delayed reset of pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Blocks a second start() for 600 ms after a service launch.
     */
    private var pending = false
    /**
     * Allows only one discovery at a time; a tab switch clears it.
     */
    private var searching = false
    /**
     * Generation counter for discovery: every increment makes any in-flight discovery result
     * stale, so its callback returns without touching the UI.
     */
    private var discoveryId = 0
    /**
     * Filtered input devices; spinner position 0 is the automatic choice, so device index =
     * spinner position − 1.
     */
    private var inputs: List<AudioDeviceInfo> = emptyList()
    /**
     * Either "tx", "rx" or "files"; render() forces it to the live session's mode unless the files
     * tab is open.
     */
    private var tab = "tx"
    /**
     * Session mode at the last render, or "" with no session; tick compares it to detect start,
     * stop or a mode change.
     */
    private var drawn = ""
    /**
     * At most one recording plays at a time; it is released on tab switch, on destroy and before a
     * delete.
     */
    private var player: MediaPlayer? = null

    /**
     * Views are recreated by every render(), so these lateinit references may point to detached
     * views from an earlier layout.
     */
    private lateinit var page: LinearLayout
    private lateinit var status: TextView
    private lateinit var meter: ProgressBar
    private lateinit var company: EditText
    private lateinit var title: EditText
    private lateinit var address: EditText
    private lateinit var input: Spinner
    private lateinit var autoRecord: CheckBox
    private lateinit var recordButton: Button

    /**
     * Lazy, so the preferences are first opened on use rather than during construction.
     */
    private val prefs by lazy { getSharedPreferences("visit", MODE_PRIVATE) }

    /**
     * Checks the night-mode bits; these getters are re-evaluated on each access, so every render
     * picks colors for the current configuration.
     */
    private val dark get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES
    private val bg get() = color(if (dark) "#10221F" else "#F1F6F3")
    private val card get() = color(if (dark) "#19352F" else "#FFFFFF")
    private val ink get() = color(if (dark) "#ECF6EF" else "#173C34")
    private val accent get() = color(if (dark) "#12675B" else "#096E60")
    private fun color(value: String) = Color.parseColor(value)
    /**
     * Converts dp to pixels, e.g. at density 2.75, dp(6) = 16.5, which rounds to 17.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
    private fun rounded(fill: Int, radius: Int) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
    }

    private fun text(value: String, size: Int = 16) = TextView(this).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(ink)
        setPadding(0, dp(4), 0, dp(4))
    }

    /**
     * Width is always MATCH_PARENT (-1); a negative height such as the default -2 (WRAP_CONTENT)
     * is passed through unchanged, while a positive one is treated as dp.
     */
    private fun add(layout: LinearLayout, view: View, height: Int = LinearLayout.LayoutParams.WRAP_CONTENT) =
        layout.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, if (height < 0) height else dp(height)).apply { bottomMargin = dp(6) })

    /**
     * Appends itself to page, so page must already be set; nested "panels" such as the QR card and
     * recording items therefore become siblings on page, not children.
     */
    private fun panel(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(card, 18)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        add(page, this)
    }

    /**
     * Primary buttons use the accent fill with white text; others use a muted fill with ink text.
     */
    private fun btn(value: String, primary: Boolean = false, action: () -> Unit) = Button(this).apply {
        text = value
        isAllCaps = false
        background = rounded(if (primary) accent else color(if (dark) "#29483F" else "#DEEEE6"), 12)
        setTextColor(if (primary) Color.WHITE else ink)
        setOnClickListener { action() }
    }

    private fun field(hint: String, value: String) = EditText(this).apply {
        this.hint = hint
        setSingleLine()
        setText(value)
        setTextColor(ink)
    }

    /**
     * The saved tab is restored first so that handleLink can still override it with "rx" before
     * the first render.
     */
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        tab = saved?.getString("tab") ?: "tx"
        handleLink(intent)
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one.
        setIntent(intent)
        handleLink(intent)
        render()
    }

    private fun handleLink(intent: Intent) {
        val data = intent.data ?: return
        val host = data.getQueryParameter("host").orEmpty()
        if (data.scheme == "obbera" && data.host == "join" && Network.ipv4(host)) {
            tab = "rx"
            prefs.edit().putString("host", host).apply()
        }
        intent.data = null
    }

    override fun onSaveInstanceState(out: Bundle) {
        // Fields are persisted before the bundle is written, so the values survive even though
        // only the tab goes into the bundle.
        saveFields()
        out.putString("tab", tab)
        super.onSaveInstanceState(out)
    }

    override fun onResume() {
        super.onResume()
        // Polling runs only while the activity is resumed; onPause removes the callback.
        handler.post(tick)
    }

    override fun onPause() {
        saveFields()
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        player?.release()
        player = null
        // Invalidates any running discovery so its callback exits after the activity is gone.
        discoveryId++
        super.onDestroy()
    }

    /**
     * Each group is written only when its view is attached to the current layout; detached views
     * from an earlier render are skipped, so stale text cannot overwrite newer preferences.
     */
    private fun saveFields() {
        prefs.edit().apply {
            if (::company.isInitialized && company.isAttachedToWindow) {
                putString("company", company.text.toString())
                putString("title", title.text.toString())
                putBoolean("record", autoRecord.isChecked)
            }
            if (::address.isInitialized && address.isAttachedToWindow) putString("host", address.text.toString())
        }.apply()
    }

    // Polls the running service every 350 ms and refreshes the status views.
    private val tick = object : Runnable {
        // Runs on the main thread and reschedules itself at the end of every pass.
        override fun run() {
            val live = VisitService.current
            // Any change of session mode, including start or stop, needs a full rebuild, because
            // the active and setup layouts differ.
            if (drawn != (live?.mode ?: "")) render()
            // The meter check ensures active() has built the session views at least once before
            // they are touched.
            if (live != null && tab != "files" && ::meter.isInitialized) {
                meter.progress = live.level
                // Elapsed seconds shown as mm:ss, e.g. 125 → 02:05.
                val record = if (live.recording) " · ضبط %02d:%02d".format(live.seconds / 60, live.seconds % 60) else ""
                // The trimEnd applies only to the last literal, removing the trailing newline when
                // warning is empty; the delay line appears only for a non-negative delay.
                status.text = if (live.mode == "tx") {
                    "${live.message} · ${live.listeners} شنونده$record" + (if (live.delay >= 0) {
                        "\nمیانهٔ تأخیر تخمینی اپ‌ها: ${live.delay} ms"
                    } else "") + "\nورودی: ${live.source}\n${live.warning}".trimEnd()
                } else "${live.message}\nتأخیر تخمینی: ${if (live.delay < 0) "—" else "${live.delay} ms"} · فریم جبران‌شده: ${live.losses}"
                // recordButton exists only in the sender's active layout, so it is touched only in
                // tx mode.
                if (live.mode == "tx") recordButton.text = if (live.wantRecord) "پایان و ذخیرهٔ ضبط" else "شروع ضبط"
            } else if (live == null && VisitService.lastError.isNotBlank() && tab != "files") {
                status.text = VisitService.lastError
            }
            handler.postDelayed(this, 350)
        }
    }

    /**
     * Rebuilds the entire content view; callers rely on this to refresh lists and addresses.
     */
    private fun render() {
        val live = VisitService.current
        drawn = live?.mode ?: ""
        // A live session pins the tab to its mode unless the user is browsing files.
        if (live != null && tab != "files") tab = live.mode
        val scroll = ScrollView(this).apply {
            setBackgroundColor(bg)
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(18), dp(16), dp(28))
        }
        // page must be assigned before any panel() call below.
        page = container
        scroll.addView(container)
        setContentView(scroll)
        add(container, text("نصیران", 34).apply { setTypeface(typeface, Typeface.BOLD) })
        add(container, LinearLayout(this).apply {
            listOf("tx" to "فرستنده", "rx" to "گیرنده", "files" to "ضبط‌ها").forEach { (key, label) ->
                val tabButton = btn(label, tab == key) {
                    saveFields()
                    // Switching tabs cancels any discovery in progress, even when the switch is
                    // refused.
                    discoveryId++
                    searching = false
                    // While a session runs, only its own tab and the files tab are allowed; live
                    // is the value captured at this render, and tick re-renders whenever the mode
                    // changes.
                    if (live != null && key != "files" && key != live.mode) {
                        toast("ابتدا جلسهٔ فعال را پایان دهید")
                    } else {
                        player?.release()
                        player = null
                        tab = key
                        render()
                        // Entering the listener tab with no session starts a search right away.
                        if (key == "rx" && live == null) discover()
                    }
                }
                // Zero width with weight 1 gives the three tab buttons equal widths.
                addView(tabButton, LinearLayout.LayoutParams(0, dp(46), 1f).apply { marginEnd = dp(3) })
            }
        })
        // Files tab, then the setup form when idle, otherwise the active-session controls.
        if (tab == "files") files() else if (live == null) setup() else active(live)
    }

    private fun setup() {
        val panel = panel()
        if (tab == "tx") {
            add(panel, text("بازدید جدید", 22))
            company = field("نام شرکت", prefs.getString("company", "").orEmpty())
            add(panel, company)
            title = field("عنوان بازدید", prefs.getString("title", "").orEmpty())
            add(panel, title)
            add(panel, text("میکروفون راهنما"))
            input = Spinner(this)
            val manager = getSystemService(AudioManager::class.java)
            // Keeps only built-in, wired-headset and USB input devices.
            inputs = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).filter {
                it.type in listOf(AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY,
                    AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE)
            }
            // The automatic option is prepended, which is why start() subtracts one from the
            // spinner position.
            input.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("انتخاب خودکار گوشی") + inputs.map {
                (if (it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) "داخلی" else if (it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) "سیمی" else "USB") + " · ${it.productName}"
            })
            add(panel, input)
            autoRecord = CheckBox(this).apply { text = "ضبط هم‌زمان روی گوشی"; isChecked = prefs.getBoolean("record", true) }
            add(panel, autoRecord)
            add(panel, btn("شروع ارسال زنده", true) { start() })
        } else {
            add(panel, text("اتصال به راهنما", 22))
            add(panel, text("به وای‌فای بازدید وصل شوید، سپس فرستنده را جست‌وجو کنید."))
            // The phone input type offers a numeric keypad for typing dotted addresses; the text
            // is forced left-to-right inside the RTL layout.
            address = field("نشانی فرستنده", prefs.getString("host", "").orEmpty()).apply { inputType = InputType.TYPE_CLASS_PHONE; textDirection = View.TEXT_DIRECTION_LTR }
            add(panel, address)
            add(panel, btn("جست‌وجوی فرستنده") { discover() })
            add(panel, btn("شروع شنیدن", true) { start() })
        }
        // Shows the last service error instead of the default hint, if there is one.
        status = text(if (VisitService.lastError.isBlank()) "ابتدا گوشی‌ها را به یک شبکهٔ محلی وصل کنید." else VisitService.lastError)
        add(panel, status)
    }

    private fun discover() {
        // Skips the search if one is already running, the tab is not the listener tab, or a
        // session is active.
        if (searching || tab != "rx" || VisitService.current != null) return
        // The id captured here is compared against discoveryId when the result returns.
        val id = ++discoveryId
        searching = true
        // An earlier session's error is cleared, or tick would write it over the search's messages.
        VisitService.lastError = ""
        status.text = "در حال جست‌وجو…"
        thread {
            // Runs off the main thread; any failure counts as finding nothing.
            val found = runCatching { Network.discover() }.getOrDefault(emptyList())
            runOnUiThread {
                // searching is left set when stale, but every path that bumps discoveryId either
                // clears it or destroys the activity.
                if (id != discoveryId || isDestroyed) return@runOnUiThread
                searching = false
                if (tab != "rx" || VisitService.current != null) return@runOnUiThread
                // No result shows a hint, one result is applied directly, and several open a
                // chooser.
                when (found.size) {
                    0 -> status.text = "فرستنده پیدا نشد؛ نشانی زیر QR را وارد کنید."
                    1 -> pick(found, 0)
                    else -> AlertDialog.Builder(this)
                        .setTitle("انتخاب راهنما")
                        .setItems(found.map { "${it.second} · ${it.first}" }.toTypedArray()) { _, i -> pick(found, i) }
                        .show()
                }
            }
        }
    }

    /**
     * Writes the chosen address into the field and persists it at once through saveFields.
     */
    private fun pick(found: List<Pair<String, String>>, index: Int) {
        address.setText(found[index].first)
        status.text = "فرستنده پیدا شد · ${found[index].second}"
        saveFields()
    }

    private fun start() {
        // Ignored while a launch is pending or a session already exists.
        if (pending || VisitService.current != null) return
        if (tab == "rx" && !Network.ipv4(address.text.toString().trim())) { toast("نشانی IPv4 فرستنده را وارد کنید"); return }
        // && binds tighter than ||, so both blank checks apply only to the sender tab.
        if (tab == "tx" && company.text.isBlank() || tab == "tx" && title.text.isBlank()) { toast("نام شرکت و عنوان بازدید را وارد کنید"); return }
        val permissions = ArrayList<String>()
        // The microphone is needed only to send.
        if (tab == "tx" && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions += Manifest.permission.RECORD_AUDIO
        }
        // The notification permission is requested at most once ever, because the askedNotify flag
        // is set as soon as it is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !prefs.getBoolean("askedNotify", false)) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
            prefs.edit().putBoolean("askedNotify", true).apply()
        }
        // Request code 22 links to onRequestPermissionsResult, which calls start() again after the
        // user answers.
        if (permissions.isNotEmpty()) { requestPermissions(permissions.toTypedArray(), 22); return }
        saveFields()
        pending = true
        VisitService.lastError = ""
        val intent = Intent(this, VisitService::class.java).putExtra("mode", tab)
        if (tab == "tx") {
            intent.putExtra("company", company.text.toString()).putExtra("title", title.text.toString()).putExtra("record", autoRecord.isChecked)
            // Position 0 (automatic) gives getOrNull(-1) = null, so 0 is sent; position 2 sends
            // inputs[1].id.
            intent.putExtra("device", inputs.getOrNull(input.selectedItemPosition - 1)?.id ?: 0)
        } else intent.putExtra("host", address.text.toString().trim())
        // A failed launch shows the exception message in the status line.
        runCatching { startForegroundService(intent) }.onFailure { status.text = it.message }
        // The 600 ms window absorbs repeated taps before tick sees the new session.
        handler.postDelayed({ pending = false }, 600)
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        // Retries start() unless the microphone is still missing in sender mode; a refused
        // notification permission does not block, since askedNotify stops it from being asked
        // again.
        if (code == 22) if (tab == "tx" && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            toast("برای ارسال، مجوز میکروفون لازم است") else if (tab != "files") start()
    }

    /**
     * The label shows the value with a percent sign; only changes made by the user call set, not
     * the initial progress assignment.
     */
    private fun slider(panel: LinearLayout, name: String, max: Int, start: Int, set: (Int) -> Unit) {
        val label = text("$name · $start٪")
        add(panel, label)
        add(panel, SeekBar(this).apply {
            this.max = max
            progress = start
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(ignored: SeekBar?, value: Int, user: Boolean) {
                    if (user) { label.text = "$name · $value٪"; set(value) }
                }
                override fun onStartTrackingTouch(ignored: SeekBar?) = Unit
                override fun onStopTrackingTouch(ignored: SeekBar?) = Unit
            })
        })
    }

    /**
     * Every control writes straight into the live service's fields; nothing is saved locally.
     */
    private fun active(live: VisitService) {
        val panel = panel()
        add(panel, text(if (live.mode == "tx") "ارسال زنده" else "شنیدن بازدید", 22))
        status = text(live.message)
        add(panel, status)
        add(panel, text("سطح سیگنال صوتی"))
        meter = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        add(panel, meter, 12)
        if (live.mode == "tx") {
            // The range 0–250 maps to gain 0–2.5, e.g. progress 150 → gain 1.5.
            slider(panel, "حساسیت میکروفون", 250, (live.gain * 100).toInt()) { live.gain = it / 100f }
            add(panel, CheckBox(this).apply { text = "کاهش نویز محیط"; isChecked = live.noise; setOnCheckedChangeListener { _, on -> live.noise = on } })
            add(panel, CheckBox(this).apply { text = "قطع موقت میکروفون (ارسال و ضبط)"; isChecked = live.muted; setOnCheckedChangeListener { _, on -> live.muted = on } })
            // Only flips the flag; tick sets the button's label from wantRecord.
            recordButton = btn("ضبط", false) { live.wantRecord = !live.wantRecord }
            add(panel, recordButton)
            val qr = panel()
            add(qr, text("ورود شنوندگان", 22))
            add(qr, text("دوربین گوشی را روی QR بگیرید. در شبکه‌های چندگانه، نشانی وای‌فای یا هات‌اسپات را انتخاب کنید."))
            // A failure is treated as no addresses, which shows the hint instead of a QR code.
            val addresses = runCatching { Network.addresses() }.getOrDefault(emptyList())
            if (addresses.isEmpty()) add(qr, text("نشانی شبکه یافت نشد؛ اتصال را بررسی کنید."))
            else {
                val selector = Spinner(this).apply { adapter = ArrayAdapter(this@Main, android.R.layout.simple_spinner_dropdown_item, addresses) }
                add(qr, selector)
                val image = ImageView(this).apply { contentDescription = "کد اتصال به بازدید" }
                add(qr, image, 180)
                val link = text("").apply { setTextIsSelectable(true); setGravity(Gravity.CENTER) }
                add(qr, link)
                // Encodes the selected address and fixed port as a URL and draws it as a 320×320
                // QR bitmap.
                fun refresh(index: Int) {
                    val url = "http://${addresses[index]}:$HTTP/"
                    link.text = url
                    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 320, 320)
                    // Row-major fill: index i maps to x = i % 320, y = i / 320, e.g. 321 → (1, 1);
                    // set modules become black and the rest white.
                    val pixels = IntArray(320 * 320) { Color.BLACK.takeIf { _ -> matrix[it % 320, it / 320] } ?: Color.WHITE }
                    image.setImageBitmap(Bitmap.createBitmap(pixels, 320, 320, Bitmap.Config.ARGB_8888))
                }
                // Picking another address regenerates the link and the QR code.
                selector.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, index: Int, id: Long) = refresh(index)
                    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
                }
                refresh(0)
            }
            // A full render re-reads the network addresses.
            add(qr, btn("بازخوانی نشانی شبکه") { render() })
        } else slider(panel, "حجم پخش", 100, (live.volume * 100).toInt()) { live.volume = it / 100f }
        // Placed directly on page below the cards; after the service stops, tick notices the mode
        // change and re-renders the setup form.
        add(page, btn("پایان جلسه") { stopService(Intent(this, VisitService::class.java)) })
    }

    private fun files() {
        val panel = panel()
        add(panel, text("ضبط‌های بازدید", 22))
        // A failure listing the recordings shows the error message inside the panel instead of
        // items.
        runCatching { Archive.list(this) }.onSuccess { recordings ->
            if (recordings.isEmpty()) add(panel, text("هنوز فایلی ذخیره نشده است."))
            recordings.forEach { recording ->
                val item = panel()
                add(item, text(recording.name))
                add(item, btn("پخش / توقف") {
                    // A second tap while playing stops playback; otherwise any old player is
                    // released and the new one is prepared synchronously before starting; one that
                    // fails is released too.
                    if (player?.isPlaying == true) { player?.release(); player = null; return@btn }
                    runCatching { player?.release(); player = MediaPlayer(); player?.apply { setDataSource(this@Main, recording.uri); prepare(); start() } }
                        .onFailure { player?.release(); player = null; toast("فایل قابل پخش نیست") }
                })
                add(item, btn("اشتراک‌گذاری") {
                    // The URI is also set as clipData so the read grant covers it for the
                    // receiving app.
                    val send = Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, recording.uri)
                    send.clipData = ClipData.newRawUri(recording.name, recording.uri)
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(send, "ارسال فایل"))
                })
                // After confirmation, playback stops before the delete, and render() rebuilds the
                // list without the removed file.
                add(item, btn("حذف") { AlertDialog.Builder(this).setMessage("«${recording.name}» حذف شود؟")
                    .setNegativeButton("انصراف", null).setPositiveButton("حذف") { _, _ ->
                        player?.release(); player = null
                        runCatching { contentResolver.delete(recording.uri, null, null) }.onFailure { toast("حذف ممکن نشد") }
                        render()
                    }.show() })
            }
        }.onFailure { add(panel, text("خطا در نمایش ضبط‌ها: ${it.message}")) }
    }

    private fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_SHORT).show()
}
