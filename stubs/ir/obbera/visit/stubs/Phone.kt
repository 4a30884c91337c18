/*
 * Stand-in for the phone around the app, under Robolectric: it creates Main as Android does, sets
 * up the phone's other stand-ins (inputs, media storage, media player info, AAC encoder), carries
 * out the service starts and stops that Robolectric only records (a new VisitService through the
 * service controller for a start, destroyed on stopService and after stopSelf), answers the
 * permission request, and reads the screen and taps it as a person would. It holds no logic of the
 * app's own. The launcher (Launcher.kt) and the tests drive the app through it.
 */
package ir.obbera.visit.stubs

import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import ir.obbera.visit.Main
import ir.obbera.visit.VisitService
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class Phone(intent: Intent? = null) {
    val app: Application = org.robolectric.RuntimeEnvironment.getApplication()
    private val controller: ActivityController<Main>
    val main: Main get() = controller.get()
    private var service: ServiceController<VisitService>? = null
    private var startId = 0
    private var toastsShown = 0
    private var answered: Any? = null

    init {
        Robolectric.setupContentProvider(MediaStorage::class.java, MediaStore.AUTHORITY)
        ShadowMediaPlayer.setMediaInfoProvider(MediaStorage.playerInfo(app))
        // A MediaPlayer used after release throws, as on a phone.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE")
        AacEncoder.register()
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(Microphone.inputs)
        controller = Robolectric.buildActivity(Main::class.java, intent).setup()
    }

    /** Carries out recorded service starts and stops, then runs what is due on the main looper. */
    fun pump() {
        val shadow = shadowOf(app)
        while (true) {
            val start = shadow.nextStartedService ?: break
            val running = service
            service = running?.withIntent(start)?.startCommand(0, ++startId)
                ?: Robolectric.buildService(VisitService::class.java, start).create().startCommand(0, ++startId)
            if (shadowOf(service!!.get()).isStoppedBySelf) stopService()
        }
        while (shadow.nextStoppedService != null) stopService()
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) stopService() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun stopService() {
        service?.destroy()
        service = null
    }

    /** Lets seconds of real time pass, the main looper's clock going on with it. */
    fun wait(seconds: Double) {
        val until = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            pump()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        } while (System.nanoTime() < until)
        pump()
    }

    /** Waits up to seconds for condition, pumping all the while. */
    fun waitFor(seconds: Double, condition: () -> Boolean): Boolean {
        val until = System.nanoTime() + (seconds * 1e9).toLong()
        while (!condition()) {
            if (System.nanoTime() > until) return false
            wait(0.05)
        }
        return true
    }

    /** Ends a running session and waits until the app's threads have finished with it. */
    fun end() {
        stopService()
        waitFor(15.0) {
            Thread.getAllStackTraces().none { (thread, frames) ->
                thread != Thread.currentThread() && frames.any { it.className.startsWith("ir.obbera.visit.") && !it.className.startsWith("ir.obbera.visit.stubs.") }
            }
        }
    }

    val notification: Notification? get() = service?.let { shadowOf(it.get()).lastForegroundNotification }

    private val dialog: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** A dialog's list items; Robolectric's shadow throws for a dialog without a list. */
    private fun items(dialog: AlertDialog) = runCatching { shadowOf(dialog).items }.getOrNull()

    private fun buttons(dialog: AlertDialog) = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
        .mapNotNull { dialog.getButton(it) }.filter { it.visibility == View.VISIBLE }

    private val request get() = shadowOf(main).lastRequestedPermission?.takeIf { it !== answered }

    private fun views(view: View = main.window.decorView): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.takeIf { it !is Spinner }?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun label(view: View): String? = when (view) {
        is EditText -> "field «${view.hint}»: ${view.text}"
        is CheckBox -> "[${if (view.isChecked) "x" else " "}] ${view.text}"
        is Button -> "[${view.text}]"
        is TextView -> view.text.toString().takeIf { it.isNotEmpty() }
        is SeekBar -> "slider ${view.progress}/${view.max}"
        is ProgressBar -> "meter ${view.progress}/${view.max}"
        is Spinner -> "spinner: ${view.selectedItem} (" + (0 until view.count).joinToString(" | ") { "${view.getItemAtPosition(it)}" } + ")"
        is ImageView -> "image «${view.contentDescription ?: ""}» ${view.drawable?.let { "${it.intrinsicWidth}x${it.intrinsicHeight}" } ?: "empty"}"
        else -> null
    }

    /** The screen as a person sees it, with what happened since the last look. */
    fun screen(): String = buildString {
        views().mapNotNull(::label).forEach { appendLine(it) }
        if (ShadowToast.shownToastCount() > toastsShown) appendLine("toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsShown = ShadowToast.shownToastCount()
        dialog?.let { d ->
            val shadow = shadowOf(d)
            appendLine("dialog: ${shadow.title ?: ""} ${shadow.message ?: ""}".trimEnd())
            items(d)?.forEach { appendLine("  item: $it") }
            buttons(d).forEach { appendLine("  [${it.text}]") }
        }
        request?.let { appendLine("permission asked: ${it.requestedPermissions.joinToString { p -> p.substringAfterLast('.') }} (allow / deny)") }
        notification?.let { n ->
            appendLine("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                n.actions.orEmpty().joinToString("") { " [${it.title}]" })
        }
        while (true) {
            val started = shadowOf(main).nextStartedActivity ?: break
            if (started.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue
            val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            appendLine("activity started: ${started.action} ${started.getCharSequenceExtra(Intent.EXTRA_TITLE) ?: ""}" +
                (inner?.let { " → ${it.action} ${it.type} ${it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}" } ?: ""))
        }
    }

    private fun normal(text: CharSequence?) = text.toString().lowercase().replace('ي', 'ی').replace('ك', 'ک')
        .filter { it.isLetterOrDigit() }

    private fun <T : View> find(kind: Class<T>, text: String, of: (T) -> CharSequence?): T {
        val wanted = normal(text)
        val candidates = views().filterIsInstance(kind)
        return candidates.firstOrNull { normal(of(it)) == wanted } ?: candidates.firstOrNull { normal(of(it)).contains(wanted) }
            ?: error("nothing on the screen reads «$text»")
    }

    /** Taps a dialog item or button, else a button or checkbox on the screen, by its text. */
    fun tap(text: String) {
        val wanted = normal(text)
        val open = dialog
        if (open != null) {
            val index = items(open)?.indexOfFirst { normal(it).contains(wanted) } ?: -1
            if (index >= 0) { shadowOf(open).clickOnItem(index); return pump() }
            buttons(open).firstOrNull { normal(it.text).contains(wanted) }?.let { it.performClick(); return pump() }
        }
        find(Button::class.java, text) { it.text }.performClick()
        pump()
    }

    /** Types into the field whose hint reads hint. */
    fun type(hint: String, value: String) {
        find(EditText::class.java, hint) { it.hint }.setText(value)
        pump()
    }

    /** Chooses the spinner item that reads item. */
    fun choose(item: String) {
        val wanted = normal(item)
        val spinner = views().filterIsInstance<Spinner>().firstOrNull { s -> (0 until s.count).any { normal(s.getItemAtPosition(it).toString()).contains(wanted) } }
            ?: error("no list offers «$item»")
        spinner.setSelection((0 until spinner.count).first { normal(spinner.getItemAtPosition(it).toString()).contains(wanted) })
        pump()
    }

    /** Moves the slider under the label that reads name, as a finger would. */
    fun slide(name: String, value: Int) {
        val all = views()
        val label = find(TextView::class.java, name) { it.text }
        val bar = all.drop(all.indexOf(label)).filterIsInstance<SeekBar>().first()
        bar.progress = value
        ReflectionHelpers.getField<SeekBar.OnSeekBarChangeListener>(bar, "mOnSeekBarChangeListener").onProgressChanged(bar, value, true)
        pump()
    }

    /** Answers the permission request as the person chose, then tells the activity as Android does. */
    fun answer(allow: Boolean) {
        val asked = request ?: error("no permission was asked")
        answered = asked
        if (allow) shadowOf(app).grantPermissions(*asked.requestedPermissions) else shadowOf(app).denyPermissions(*asked.requestedPermissions)
        val result = IntArray(asked.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, result)
        pump()
    }

    /** Taps the notification's action that reads text. */
    fun notificationAction(text: String) {
        (notification?.actions.orEmpty().firstOrNull { normal(it.title).contains(normal(text)) } ?: error("no notification action «$text»"))
            .actionIntent.send()
        pump()
    }

    /** Opens a link, delivered to the running Main as Android does for a singleTop activity. */
    fun link(url: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        pump()
    }

    fun recreate() { controller.recreate(); pump() }
    fun pause() { controller.pause(); pump() }
    fun resume() { controller.resume(); pump() }

    /** Saves a PNG of the window. */
    fun screenshot(file: File) {
        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
