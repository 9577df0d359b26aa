package za.co.ixrelio.healthbridge

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import za.co.ixrelio.healthbridge.stubs.HealthConnectStandIn

class SyncRulesTest : ScreenTest() {
    private val read = "android.permission.health.READ_"

    @Before
    fun granted() {
        connect()
        HealthConnectStandIn.grant(activity, listOf("${read}STEPS", "${read}HEART_RATE"))
    }

    private fun steps(daysAgo: Double): String = runBlocking {
        val time = Instant.now().minusSeconds((daysAgo * 86400).toLong())
        HealthConnectClient.getOrCreate(activity).insertRecords(listOf(StepsRecord(time, null, time.plusSeconds(60), null, 10, Metadata.manualEntry()))).recordIdsList.single()
    }

    private fun sync() = runBlocking { HealthConnectSource(activity).sync(settings, Api(settings), Long.MAX_VALUE) }

    private fun uploads(id: String) = server.received.sumOf { body -> body.optJSONArray("records")?.let { sent -> (0 until sent.length()).count { sent.getJSONObject(it).getString("id") == id } } ?: 0 }

    @Test
    fun historyIsCut29DaysBackWithoutTheHistoryPermission() {
        settings.days = 90
        val (old, recent) = steps(40.0) to steps(20.0)
        assertEquals(29, sync().getInt("history_days_requested_from_provider"))
        assertEquals(0 to 1, uploads(old) to uploads(recent))
        HealthConnectStandIn.grant(activity, listOf("${read}HEALTH_DATA_HISTORY"))
        settings.resetHistory()
        assertEquals(90, sync().getInt("history_days_requested_from_provider"))
        assertEquals(1, uploads(old))
    }

    @Test
    fun everyRunReadsTheLastTwoDaysAgain() {
        val (older, recent) = steps(3.0) to steps(1.5)
        sync(); sync()
        assertEquals(1 to 2, uploads(older) to uploads(recent))
    }

    @Test
    fun aFailingTypeStopsAtItsFailedChunkAndOnlyInItsOwnEntry() {
        settings.days = 10
        val time = Instant.now().minus(5, DAYS)
        steps(5.0)
        settings.token = "wrong-key"
        val types = sync().getJSONObject("types")
        assertTrue(types.getJSONObject("steps").getString("error").contains("Server HTTP 401"))
        assertEquals("synced", types.getJSONObject("heart_rate").getString("state"))
        val cursor = Instant.parse(settings.getCursor("hc_steps"))
        assertTrue(cursor <= time && cursor > time.minus(1, DAYS))
    }

    @Test
    fun anExpiredChangeTokenResetsTheHistory() {
        sync()
        settings.changeToken = "expired"
        assertEquals("expired_history_reset", sync().getString("changes"))
        assertNull(settings.getCursor("hc_steps"))
    }
}
