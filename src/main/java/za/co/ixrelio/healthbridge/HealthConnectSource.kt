/*
 * Reads health records from Health Connect for a fixed table of record types, uploads them through
 * Api, and returns a JSON report. sync checks availability and granted permissions, then resets
 * the change token when the set of granted types changes. Next it backfills each granted type in
 * one-day windows, read 200 records per page, and saves a per-type cursor after every finished
 * window. Last, it drains the change feed for upserts and deletions. A single wall-clock deadline,
 * shared by the per-type loop and the change-feed loop, limits how much work one call does.
 */
package za.co.ixrelio.healthbridge

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalBodyTemperatureRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.CervicalMucusRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.IntermenstrualBleedingRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.MenstruationFlowRecord
import androidx.health.connect.client.records.MenstruationPeriodRecord
import androidx.health.connect.client.records.MindfulnessSessionRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OvulationTestRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SexualActivityRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import org.json.JSONObject

class HealthConnectSource(private val context: Context) {
    /**
     * linkedMapOf keeps insertion order, so sync visits and reports types in this order. Each
     * value is the metric name used as the report key and in the cursor key "hc_<metric>".
     */
    val types: Map<KClass<out Record>, String> = linkedMapOf(
        StepsRecord::class to "steps",
        DistanceRecord::class to "distance",
        ElevationGainedRecord::class to "elevation_gained",
        FloorsClimbedRecord::class to "floors_climbed",
        ActiveCaloriesBurnedRecord::class to "active_calories",
        TotalCaloriesBurnedRecord::class to "total_calories",
        BasalMetabolicRateRecord::class to "basal_metabolic_rate",
        HeartRateRecord::class to "heart_rate",
        RestingHeartRateRecord::class to "resting_heart_rate",
        HeartRateVariabilityRmssdRecord::class to "heart_rate_variability",
        OxygenSaturationRecord::class to "oxygen_saturation",
        RespiratoryRateRecord::class to "respiratory_rate",
        BodyTemperatureRecord::class to "body_temperature",
        BasalBodyTemperatureRecord::class to "basal_body_temperature",
        SkinTemperatureRecord::class to "skin_temperature",
        BloodPressureRecord::class to "blood_pressure",
        BloodGlucoseRecord::class to "blood_glucose",
        SleepSessionRecord::class to "sleep",
        ExerciseSessionRecord::class to "exercise",
        WeightRecord::class to "weight",
        HeightRecord::class to "height",
        BodyFatRecord::class to "body_fat",
        LeanBodyMassRecord::class to "lean_body_mass",
        BoneMassRecord::class to "bone_mass",
        BodyWaterMassRecord::class to "body_water_mass",
        Vo2MaxRecord::class to "vo2_max",
        NutritionRecord::class to "nutrition",
        HydrationRecord::class to "hydration",
        MenstruationFlowRecord::class to "menstruation_flow",
        MenstruationPeriodRecord::class to "menstruation_period",
        IntermenstrualBleedingRecord::class to "intermenstrual_bleeding",
        OvulationTestRecord::class to "ovulation_test",
        CervicalMucusRecord::class to "cervical_mucus",
        SexualActivityRecord::class to "sexual_activity",
        MindfulnessSessionRecord::class to "mindfulness",
    )

    fun available(): Boolean = HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
    fun client(): HealthConnectClient = HealthConnectClient.getOrCreate(context)

    /**
     * Only skin temperature and mindfulness need a feature check. Every other type counts as
     * supported whenever the SDK is available.
     */
    private fun supported(type: KClass<out Record>): Boolean = when {
        !available() -> false
        type == SkinTemperatureRecord::class -> client().features.getFeatureStatus(HealthConnectFeatures.FEATURE_SKIN_TEMPERATURE) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        type == MindfulnessSessionRecord::class -> client().features.getFeatureStatus(HealthConnectFeatures.FEATURE_MINDFULNESS_SESSION) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        else -> true
    }

    fun permissions(): Set<String> {
        // Asks only for read permissions of supported types, so feature-gated types the device
        // lacks are never requested.
        val values = types.keys.filter(::supported).map { HealthPermission.getReadPermission(it) }.toMutableSet()
        if (available()) {
            val features = client().features
            // The background and history permissions are added only when the matching feature is
            // available.
            if (features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE) values += "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
            if (features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE) values += "android.permission.health.READ_HEALTH_DATA_HISTORY"
        }
        return values
    }

    suspend fun sync(settings: Settings, api: Api, deadline: Long): JSONObject {
        // Returns early with a single state field and no per-type report.
        if (!available()) return JSONObject().put("state", "health_connect_unavailable")
        val hc = client()
        val granted = hc.permissionController.getGrantedPermissions()
        val grantedTypes = types.filterKeys { granted.contains(HealthPermission.getReadPermission(it)) }
        val report = JSONObject().put("granted", granted.toList()).put("types", JSONObject())
        val typeReports = report.getJSONObject("types")
        val now = Instant.now()
        val hasHistory = granted.contains("android.permission.health.READ_HEALTH_DATA_HISTORY")
        // Without the history permission the window is capped at 29 days. For example,
        // settings.days = 90 gives maxDays = 29.
        val maxDays = if (hasHistory) settings.days else minOf(settings.days, 29)
        report.put("requested_history_days", settings.days).put("history_permission", hasHistory).put("history_days_requested_from_provider", maxDays)

        // Sorted class names make the signature independent of map order. Granting or revoking any
        // type changes the string, which clears the change token so a new one is taken for the
        // current set of types.
        val signature = grantedTypes.keys.map { it.simpleName }.sortedBy { it }.joinToString(",")
        if (settings.getCursor("hc_permissions") != signature) {
            settings.changeToken = null
            settings.cursor("hc_permissions", signature)
        }
        // A token is requested only when at least one type is granted, because the request lists
        // the granted types.
        if (grantedTypes.isNotEmpty() && settings.changeToken == null) {
            settings.changeToken = hc.getChangesToken(ChangesTokenRequest(grantedTypes.keys))
        }

        for ((type, metric) in types) {
            // Checks run in this order, so an unsupported type is reported as such even when it is
            // not granted. Types reached after the deadline are deferred as pending_next_run.
            if (!supported(type)) { typeReports.put(metric, "feature_not_supported"); continue }
            if (!grantedTypes.containsKey(type)) { typeReports.put(metric, "permission_not_granted"); continue }
            if (System.currentTimeMillis() >= deadline) { typeReports.put(metric, "pending_next_run"); continue }
            try {
                val saved = settings.getCursor("hc_$metric")?.let(Instant::parse)
                // With no saved cursor, reading starts maxDays before now.
                var start = saved ?: now.minus(maxDays.toLong(), ChronoUnit.DAYS)
                // Even a saved cursor older than 29 days is pulled forward when history access is
                // missing.
                if (!hasHistory) start = maxOf(start, now.minus(29, ChronoUnit.DAYS))
                // The start never moves later than two days before now. If the cursor sits one
                // hour back, start becomes now minus two days, so the last two days are re-read on
                // each run.
                if (start.isAfter(now.minus(2, ChronoUnit.DAYS))) start = now.minus(2, ChronoUnit.DAYS)
                var uploaded = 0
                // The deadline is checked only between one-day windows. A window that has begun
                // still reads all of its pages.
                while (start.isBefore(now) && System.currentTimeMillis() < deadline) {
                    // Windows are one day long, and the last one is clipped to now. For example, a
                    // start 2.5 days back gives windows of 1, 1 and 0.5 days.
                    val chunkEnd = minOf(start.plus(1, ChronoUnit.DAYS), now)
                    var pageToken: String? = null
                    do {
                        val request = ReadRecordsRequest(type, TimeRangeFilter.between(start, chunkEnd), pageSize = 200, pageToken = pageToken)
                        val page = hc.readRecords(request)
                        // Each page is converted and uploaded before the next page is read.
                        api.upload(page.records.map { JsonHealth.record(it, metric) })
                        uploaded += page.records.size
                        pageToken = page.pageToken
                    } while (pageToken != null)
                    // The cursor moves only after every page of the window is uploaded. An
                    // exception mid-window leaves the cursor at the window's start, so that day is
                    // read again next run.
                    settings.cursor("hc_$metric", chunkEnd.toString())
                    start = chunkEnd
                }
                // "through" is the end of the last finished window. The state stays backfilling
                // when the deadline stopped the loop before now.
                typeReports.put(metric, JSONObject().put("uploaded", uploaded).put("through", start.toString()).put("state", if (start.isBefore(now)) "backfilling" else "synced"))
            } catch (error: Exception) {
                // Coroutine cancellation is rethrown, not recorded as a per-type error, so the
                // caller's cancellation still takes effect.
                if (error is CancellationException) throw error
                // A missing message becomes "Read failed", and the message is cut to 200
                // characters. One type's failure does not stop the remaining types.
                typeReports.put(metric, JSONObject().put("state", "error").put("error", "${error.javaClass.simpleName}: ${(error.message ?: "Read failed").take(200)}"))
            }
        }

        var token = settings.changeToken
        // The change feed runs only if the backfill left time before the deadline.
        if (token != null && System.currentTimeMillis() < deadline) {
            do {
                val changes = hc.getChanges(token!!)
                // An expired token triggers settings.resetHistory and ends the loop without saving
                // a new token.
                if (changes.changesTokenExpired) {
                    settings.resetHistory()
                    report.put("changes", "expired_history_reset")
                    break
                }
                // Upserts of record classes not in types are dropped. Deletions are sent as
                // objects holding only the source and the record id.
                api.upload(
                    changes.changes.filterIsInstance<UpsertionChange>().mapNotNull { change ->
                        types[change.record::class]?.let { JsonHealth.record(change.record, it) }
                    },
                    changes.changes.filterIsInstance<DeletionChange>().map { JSONObject().put("source", "health_connect").put("id", it.recordId) },
                )
                // The token is saved after each batch is uploaded, so a later failure resumes from
                // the last uploaded batch.
                token = changes.nextChangesToken
                settings.changeToken = token
            } while (changes.hasMore && System.currentTimeMillis() < deadline)
        }
        // Reports whether background reads were granted, alongside the per-type states.
        return report.put("background_read", granted.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"))
    }
}
