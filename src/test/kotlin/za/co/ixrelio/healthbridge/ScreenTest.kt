package za.co.ixrelio.healthbridge

import android.os.Looper
import androidx.work.WorkManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import za.co.ixrelio.healthbridge.stubs.Device
import za.co.ixrelio.healthbridge.stubs.ServerStandIn

/** Opens MainActivity on the Robolectric device and works its screen as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    lateinit var activity: MainActivity
    lateinit var settings: Settings
    val server = ServerStandIn("pi-key")

    @Before
    fun open() {
        Device.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settings = Settings(activity)
    }

    @After
    fun close() = server.stop()

    fun connect() { settings.url = "https://localhost:${server.port}"; settings.token = "pi-key" }

    fun tap(text: String) = Device.tap(activity, text)

    fun type(hint: String, text: String) = Device.type(activity, hint, text)

    /** Fills the connection fields and taps Save connection; returns the toast shown. */
    fun save(url: String, key: String, days: String = "30"): String? {
        type("HTTPS server URL", url); type("Upload key", key); type("History days", days)
        ShadowToast.reset()
        tap("Save connection")
        return ShadowToast.getTextOfLatestToast()
    }

    val status get() = activity.status.text.toString()

    /** Lets WorkManager run the unique work until it has finished, as the device would. */
    fun finish(name: String) {
        val work = WorkManager.getInstance(activity)
        for (i in 1..600) {
            if (work.getWorkInfosForUniqueWork(name).get().all { it.state.isFinished }) return
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }
}
