// The host's part of a Robolectric run of the app, shared by the start and the tests: it does what
// the device would do (keystore, Health Connect, a connected network, WorkManager's start-up by
// androidx.startup's provider) and fills Health Connect with records.
package za.co.ixrelio.healthbridge.stubs

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Percentage
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

object Device {
    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        KeyStoreStandIn.install()
        HealthConnectStandIn.install()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity.getNetworkCapabilities(connectivity.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // WorkManager and androidx.startup keep their instances in statics, which outlive one
        // Robolectric application; a device process starts with none.
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        return app
    }

    /** Steps two days ago, a heart rate series yesterday and an oxygen saturation reading an hour ago. */
    fun fill(app: Application) = runBlocking {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val day = now.minus(1, ChronoUnit.DAYS)
        HealthConnectClient.getOrCreate(app).insertRecords(listOf(
            StepsRecord(now.minus(2, ChronoUnit.DAYS), null, now.minus(47, ChronoUnit.HOURS), null, 4200, Metadata.manualEntry()),
            HeartRateRecord(day, null, day.plusSeconds(120), null,
                listOf(60L, 70L, 80L).mapIndexed { i, bpm -> HeartRateRecord.Sample(day.plusSeconds(i * 60L), bpm) }, Metadata.manualEntry()),
            OxygenSaturationRecord(now.minus(1, ChronoUnit.HOURS), null, Percentage(97.0), Metadata.manualEntry()),
        )).recordIdsList
    }

    /** Every view on the activity's screen, in order. */
    fun views(activity: Activity): List<View> {
        fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
        return walk(activity.findViewById<View>(android.R.id.content)!!)
    }

    /** Taps the button or switch with this text and lets the main thread run. */
    fun tap(activity: Activity, text: String) {
        views(activity).filterIsInstance<TextView>().first { it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: Activity, hint: String, text: String) = views(activity).filterIsInstance<EditText>().first { it.hint == hint }.setText(text)
}
