/*
 * Sends JSON to the server configured in settings, with a bearer token, and uploads health data in
 * batches the server must acknowledge. request builds the URL from settings, sends a POST when
 * there is a body and a GET otherwise, rejects any non-2xx status and parses the reply as a JSON
 * object. upload groups records by count and serialized size, sends each group through request and
 * checks the accepted count. After all records are sent, it sends deletions in groups of 500.
 */
package za.co.ixrelio.healthbridge

import java.net.URL
import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONObject

class Api(private val settings: Settings) {

    fun request(path: String, body: JSONObject? = null): JSONObject {
        val url = URL(settings.url + path)
        // Rejects a URL that is not HTTPS or that carries user info, so the bearer token is never
        // sent over plain HTTP.
        require(url.protocol == "https" && url.userInfo == null) { "Use an HTTPS server URL" }
        val connection = url.openConnection() as HttpsURLConnection
        // A 3xx response is not followed, so it reaches the status check below and fails.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("Authorization", "Bearer ${settings.token}")
        connection.setRequestProperty("Accept", "application/json")
        try {
            // With no body the connection keeps its default GET method.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val bytes = body.toString().toByteArray()
                // Content-Length comes from the exact UTF-8 byte count, so the body is streamed
                // rather than buffered first.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            require(code in 200..299) { "Server HTTP $code. Check connection and upload key." }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Records go first, in batches of at most 200 records and at most 7 MiB of summed record JSON.
     * Deletions follow once every record batch has been acknowledged.
     */
    fun upload(records: List<JSONObject>, deleted: List<JSONObject> = emptyList()) {
        val chunk = ArrayList<JSONObject>()
        var bytes = 0
        // Sends the pending batch and resets the batch counters.
        fun flush() {
            if (chunk.isEmpty()) return
            val response = request("/api/ingest", JSONObject().put("records", JSONArray(chunk)))
            // If the count differs, this throws and the batch is not cleared, so the whole upload
            // stops and later batches and deletions are not sent.
            check(response.getInt("accepted") == chunk.size) { "Server did not acknowledge the complete batch" }
            chunk.clear()
            bytes = 0
        }
        for (record in records) {
            val next = record.toString().toByteArray().size
            // A record of 7 MiB or more could never fit in a batch, so it is rejected before
            // anything else is added.
            require(next < 7 * 1024 * 1024) { "One health record exceeds upload limit" }
            // Example: after 199 records totalling 6 MiB, a 2 MiB record first flushes those 199,
            // then starts a new batch. A batch already holding 200 records is also flushed.
            if (chunk.size >= 200 || bytes + next > 7 * 1024 * 1024) flush()
            chunk += record
            bytes += next
        }
        // Sends the final partial batch, if there is one.
        flush()
        deleted.chunked(500).forEach { batch ->
            val response = request("/api/ingest", JSONObject().put("deleted", JSONArray(batch)))
            check(response.getInt("deleted") == batch.size) { "Server did not acknowledge the complete deletion batch" }
        }
    }
}
