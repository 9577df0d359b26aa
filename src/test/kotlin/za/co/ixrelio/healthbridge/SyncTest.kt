package za.co.ixrelio.healthbridge

import android.widget.Switch
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import za.co.ixrelio.healthbridge.stubs.Device
import za.co.ixrelio.healthbridge.stubs.HealthConnectStandIn

class SyncTest : ScreenTest() {

    @Test
    fun syncNowUploadsGrantedRecordsThenSendsTheChanges() {
        val (steps, heart) = Device.fill(activity.application)
        HealthConnectStandIn.grant(activity, listOf("android.permission.health.READ_STEPS", "android.permission.health.READ_HEART_RATE"))
        save("https://localhost:${server.port}", "pi-key")
        tap("Sync now")
        finish("health-sync")
        assertEquals(setOf("steps", "heart_rate"), server.records.values.map { it.getString("metric") }.toSet())
        val uploaded = server.records.getValue("health_connect/$steps")
        assertEquals(4200, uploaded.getJSONObject("values").getInt("value"))
        assertEquals(uploaded.getJSONObject("raw").getString("startTime"), uploaded.getString("start"))
        assertNotNull(settings.getCursor("hc_steps"))
        val types = JSONObject(settings.lastResult).getJSONObject("types")
        assertEquals("synced", types.getJSONObject("steps").getString("state"))
        assertEquals("permission_not_granted", types.getString("oxygen_saturation"))
        assertEquals("feature_not_supported", types.getString("mindfulness"))
        tap("Refresh status")
        assertEquals(settings.lastResult, status)

        // Behind the cursors and outside the two days read again, so only the change token brings these.
        val time = Instant.now().minus(10, ChronoUnit.DAYS)
        val added = runBlocking {
            val client = HealthConnectClient.getOrCreate(activity)
            client.deleteRecords(StepsRecord::class, listOf(steps), emptyList())
            client.insertRecords(listOf(StepsRecord(time, null, time.plusSeconds(60), null, 5, Metadata.manualEntry()))).recordIdsList.single()
        }
        tap("Sync now")
        finish("health-sync")
        assertEquals(setOf(heart, added), server.records.keys.map { it.removePrefix("health_connect/") }.toSet())
    }

    @Test
    fun automaticSyncSchedulesAndCancelsThePeriodicWork() {
        val automatic = Device.views(activity).filterIsInstance<Switch>().single()
        val work = WorkManager.getInstance(activity)
        automatic.isChecked = true
        assertFalse(automatic.isChecked || settings.auto)
        assertEquals("Enter an HTTPS origin, without a path", ShadowToast.getTextOfLatestToast())
        assertTrue(work.getWorkInfosForUniqueWork("health-auto").get().isEmpty())

        save("https://localhost:${server.port}", "pi-key")
        automatic.isChecked = true
        val scheduled = work.getWorkInfosForUniqueWork("health-auto").get().single()
        assertTrue(settings.auto)
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        assertEquals(TimeUnit.MINUTES.toMillis(30), scheduled.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, scheduled.constraints.requiredNetworkType)
        automatic.isChecked = false
        assertFalse(settings.auto)
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("health-auto").get().single().state)
    }
}
