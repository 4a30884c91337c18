/*
 * The phone launcher, started by stubs/phone: one process is one phone. It runs Main under
 * Robolectric (through JUnit, which is how Robolectric starts), prints the screen after each
 * command and takes typed commands, from the keyboard, a file or a pipe, until quit or the input's
 * end. `help` lists them.
 */
package ir.obbera.visit.stubs

import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

const val HELP = """commands:
  tap TEXT              a button, checkbox, dialog item or dialog button
  type HINT = VALUE     into the field whose hint reads HINT
  choose ITEM           the spinner item that reads ITEM
  slide LABEL = N       the slider under LABEL
  allow | deny          answer the permission request
  notify ACTION         tap the notification's action
  link URL              open a link such as obbera://join?host=198.51.100.1
  rotate | pause | resume
  wait SECONDS          let time pass (services start and stop meanwhile)
  screen                print the screen
  shot FILE.png         save a screenshot
  quit"""

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Launcher {
    @Test
    fun run() {
        val phone = Phone()
        println(phone.screen())
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val verb = line.substringBefore(' ').lowercase()
            val rest = line.substringAfter(' ', "").trim()
            val (left, right) = rest.substringBefore('=').trim() to rest.substringAfter('=', "").trim()
            try {
                when (verb) {
                    "quit", "exit" -> break
                    "help" -> { println(HELP); continue }
                    "tap" -> phone.tap(rest)
                    "type" -> phone.type(left, right)
                    "choose" -> phone.choose(rest)
                    "slide" -> phone.slide(left, right.toInt())
                    "allow" -> phone.answer(true)
                    "deny" -> phone.answer(false)
                    "notify" -> phone.notificationAction(rest)
                    "link" -> phone.link(rest)
                    "rotate" -> phone.recreate()
                    "pause" -> phone.pause()
                    "resume" -> phone.resume()
                    "wait" -> phone.wait(rest.toDouble())
                    "screen" -> phone.pump()
                    "shot" -> { phone.pump(); phone.screenshot(File(rest)); println("saved $rest") }
                    else -> { println("unknown command; type help"); continue }
                }
            } catch (e: Exception) {
                println("! ${e.message}")
            }
            println(phone.screen())
        }
        phone.end()
    }
}

/** Arguments: --mic FILE.wav, --speaker FILE.wav, --storage DIR (recordings stay there between runs). */
fun main(args: Array<String>) {
    args.toList().chunked(2).forEach { (name, value) -> System.setProperty("obbera." + name.removePrefix("--"), File(value).absolutePath) }
    val result = JUnitCore().run(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
