/*
 * Converts Health Connect records into JSON objects of one fixed shape for upload. encode walks
 * any value recursively. Scalars pass through, times, durations and enums become strings, and
 * iterables and maps become arrays and objects. Any other object is read through its zero-argument
 * getters, while depth and the objects on the current path are tracked. record uses that encoding
 * as the raw form, works out start and end times, copies the top-level scalar fields and adds a
 * value and unit for six known metrics.
 */
package za.co.ixrelio.healthbridge

import androidx.health.connect.client.records.Record
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.temporal.TemporalAccessor
import java.util.IdentityHashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object JsonHealth {
    /**
     * Each call starts with an empty path set and depth 0.
     */
    fun encode(value: Any?): Any = encode(value, IdentityHashMap(), 0)

    private fun encode(value: Any?, seen: IdentityHashMap<Any, Boolean>, depth: Int): Any = when {
        value == null -> JSONObject.NULL
        value is String || value is Boolean || value is Int || value is Long -> value
        // org.json refuses NaN and infinities, so these become JSON null.
        value is Number -> if (value.toDouble().isFinite()) value else JSONObject.NULL
        // Instants and other temporal values become their ISO-8601 text through toString.
        value is TemporalAccessor || value is Duration || value is Enum<*> -> value.toString()
        // Only containers and objects reach this check, so a scalar at any depth is still encoded.
        depth >= 24 -> throw IllegalArgumentException("Health record nesting exceeds safety limit")
        // Objects already on the current path are cut off to break cycles.
        seen.containsKey(value) -> JSONObject.NULL
        else -> {
            // The identity set is keyed by reference and the entry is removed in finally. An
            // object reached through two sibling paths is therefore encoded twice, and only a real
            // cycle becomes null.
            seen[value] = true
            try {
                when (value) {
                    is Iterable<*> -> JSONArray(value.map { encode(it, seen, depth + 1) })
                    is Map<*, *> -> JSONObject().also { json ->
                        for ((key, entryValue) in value) json.put("$key", encode(entryValue, seen, depth + 1))
                    }
                    // Other objects are encoded through their public getters, sorted by name.
                    else -> JSONObject().also { result ->
                        value.javaClass.methods
                            .filter { it.parameterCount == 0 && it.name != "getClass" && ((it.name.startsWith("get") && it.name.length > 3) || it.name.startsWith("is")) && !it.name.contains('$') }
                            .sortedBy { it.name }
                            .forEach { method ->
                                val key = if (method.name.startsWith("get")) method.name.substring(3).let { if (it.isNotEmpty()) it[0].lowercase(Locale.ROOT) + it.substring(1) else it } else method.name
                                // A getter that throws is recorded as key_unavailable with the
                                // simple name of the thrown exception's class, and the rest of the
                                // record is still encoded.
                                try { result.put(key, encode(method.invoke(value), seen, depth + 1)) }
                                catch (error: InvocationTargetException) { result.put("${key}_unavailable", error.targetException.javaClass.simpleName) }
                            }
                    }
                }
            } finally { seen.remove(value) }
        }
    }

    fun record(record: Record, metric: String): JSONObject {
        val raw = encode(record) as JSONObject
        // Instant records expose only time. optString returns an empty string when a key is
        // absent, so start falls back to time and end falls back to start.
        val start = raw.optString("startTime").ifEmpty { raw.optString("time") }
        val end = raw.optString("endTime").ifEmpty { start }
        val values = JSONObject().apply {
            // Only top-level numbers, strings and booleans are copied. Nested objects such as
            // metadata appear only under raw.
            raw.keys().forEach { key -> raw.get(key).let { if (it is Number || it is String || it is Boolean) put(key, it) } }
        }
        // Outside heart_rate, a missing field makes getDouble or getLong throw. An unknown metric
        // adds nothing to values.
        when (metric) {
            "heart_rate" -> {
                val samples = raw.optJSONArray("samples") ?: JSONArray()
                // Example: samples at 60, 70 and 80 bpm give value 70.0, minimum 60.0, maximum
                // 80.0 and samples 3. With no samples, no value is written.
                val rates = (0 until samples.length()).map { samples.getJSONObject(it).getDouble("beatsPerMinute") }
                if (rates.isNotEmpty()) values.put("value", rates.average()).put("minimum", rates.min()).put("maximum", rates.max()).put("samples", rates.size).put("unit", "bpm")
            }
            "heart_rate_variability" -> values.put("value", raw.getDouble("heartRateVariabilityMillis")).put("unit", "ms")
            "oxygen_saturation" -> values.put("value", raw.getJSONObject("percentage").getDouble("value")).put("unit", "%")
            "resting_heart_rate" -> values.put("value", raw.getLong("beatsPerMinute")).put("unit", "bpm")
            "respiratory_rate" -> values.put("value", raw.getDouble("rate")).put("unit", "breaths/min")
            "steps" -> values.put("value", raw.getLong("count")).put("unit", "steps")
        }
        // The envelope holds the record's metadata id, the metric name, the times, the derived
        // values and the full raw encoding.
        return JSONObject()
            .put("source", "health_connect")
            .put("id", record.metadata.id)
            .put("metric", metric)
            .put("start", start)
            .put("end", end)
            .put("values", values)
            .put("raw", raw)
    }
}
