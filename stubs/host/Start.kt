// The README's start: MainActivity run in Robolectric as a device would run it, with the stand-ins
// of Health Connect (filled with a few records), Android Keystore and the user's server. It reads
// commands from standard input and prints what the screen shows after each one.
package za.co.ixrelio.healthbridge.stubs

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import za.co.ixrelio.healthbridge.MainActivity

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = Device.start()
        if (System.getProperty("healthconnect") == "off") ShadowServiceManager.setServiceAvailability("healthconnect", false) else Device.fill(app)
        val server = ServerStandIn(System.getProperty("key"), Integer.getInteger("port"))
        println("Server stand-in: https://localhost:${server.port} with upload key ${System.getProperty("key")}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }
        var line = "screen"
        while (line != "quit") {
            val (verb, arg) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (verb) {
                    "tap" -> Device.tap(activity, arg)
                    "type" -> arg.split('=', limit = 2).let { (hint, text) -> Device.type(activity, hint, text) }
                    "allow" -> println("Allowed: " + HealthConnectStandIn.answer(activity) { name -> arg == "all" || arg.split(" ").any { name == "android.permission.health.READ_$it" } })
                    "server" -> println("Server holds ${server.records.size}:\n" + server.records.values.joinToString("\n"))
                }
            } catch (error: Exception) { println("Cannot $line: $error") }
            println("---- screen")
            for (view in Device.views(activity)) when (view) {
                is EditText -> println("[${view.hint}: ${view.text}]")
                is Switch -> println("(${if (view.isChecked) "on" else "off"}) ${view.text}")
                is Button -> println("[ ${view.text} ]")
                is TextView -> println(view.text)
            }
            ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
            ShadowToast.reset()
            shadowOf(activity).nextStartedActivity?.let { println("Opened: ${it.action} ${it.data ?: ""}") }
            // The device keeps running between commands: its main looper is idled until the next one.
            do line = lines.poll(100, TimeUnit.MILLISECONDS) ?: "".also { shadowOf(Looper.getMainLooper()).idle() }
            while (line.isEmpty())
        }
        server.stop()
    }
}
