package za.co.ixrelio.healthbridge

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Percentage
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonHealthTest {
    private val time = Instant.parse("2026-12-01T10:00:00Z")
    private val metadata = Metadata.manualEntryWithId("id")

    @Test
    fun recordSummarisesHeartRateStepsAndOxygenSaturation() {
        val samples = listOf(60L, 70L, 80L).map { HeartRateRecord.Sample(time, it) }
        val heart = JsonHealth.record(HeartRateRecord(time, null, time.plusSeconds(60), null, samples, metadata), "heart_rate")
        assertEquals("70.0 60.0 80.0 3 bpm", heart.getJSONObject("values").run { "${get("value")} ${get("minimum")} ${get("maximum")} ${get("samples")} ${get("unit")}" })
        assertEquals("id $time ${time.plusSeconds(60)}", "${heart["id"]} ${heart["start"]} ${heart["end"]}")
        val steps = JsonHealth.record(StepsRecord(time, null, time.plusSeconds(60), null, 4200, metadata), "steps")
        assertEquals("4200 steps", steps.getJSONObject("values").run { "${get("value")} ${get("unit")}" })
        val oxygen = JsonHealth.record(OxygenSaturationRecord(time, null, Percentage(97.0), metadata), "oxygen_saturation")
        assertEquals("97.0 % $time $time", oxygen.getJSONObject("values").run { "${get("value")} ${get("unit")} ${oxygen["start"]} ${oxygen["end"]}" })
    }

    @Test
    fun encodeNullsNaNAndCutsCycles() {
        val list = mutableListOf<Any>(Double.NaN, 1.5, mapOf("x" to Float.POSITIVE_INFINITY))
        list.add(list)
        assertEquals("[null,1.5,{\"x\":null},null]", JsonHealth.encode(list).toString())
    }
}
