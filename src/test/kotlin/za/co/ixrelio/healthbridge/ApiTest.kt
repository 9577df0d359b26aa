package za.co.ixrelio.healthbridge

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class ApiTest : ScreenTest() {
    private val api get() = Api(settings)
    private fun record(id: Int, text: String = "") = JSONObject().put("source", "test").put("id", "$id").put("text", text)
    private fun batches() = server.received.map { body -> body.keys().next().let { it to body.getJSONArray(it).length() } }

    @Before
    fun connected() = connect()

    @Test
    fun uploadSendsRecordsInBatchesOf200ThenDeletionsInBatchesOf500() {
        api.upload((1..450).map { record(it) }, (1..1200).map { record(it) })
        assertEquals(listOf("records" to 200, "records" to 200, "records" to 50, "deleted" to 500, "deleted" to 500, "deleted" to 200), batches())
    }

    @Test
    fun uploadKeepsBatchesUnder7MiBAndRefusesALargerRecord() {
        val mebibyte = "x".repeat(1024 * 1024)
        api.upload((1..3).map { record(it, mebibyte.repeat(3)) })
        assertEquals(listOf("records" to 2, "records" to 1), batches())
        val error = assertThrows(IllegalArgumentException::class.java) { api.upload(listOf(record(4), record(5, mebibyte.repeat(7)))) }
        assertEquals("One health record exceeds upload limit", error.message)
        assertEquals(2, server.received.size)
    }

    @Test
    fun aPartialAcknowledgementStopsBeforeTheDeletions() {
        // The server stores records by id, so a repeated id is acknowledged once.
        val error = assertThrows(IllegalStateException::class.java) { api.upload(listOf(record(1), record(1)), listOf(record(2))) }
        assertEquals("Server did not acknowledge the complete batch", error.message)
        assertEquals(listOf("records" to 2), batches())
    }

    @Test
    fun requestRefusesPlainHttpAndAFailedReply() {
        settings.url = "http://localhost:${server.port}"
        assertEquals("Use an HTTPS server URL", assertThrows(IllegalArgumentException::class.java) { api.request("/api/ingest") }.message)
        settings.url = "https://localhost:${server.port}"
        settings.token = "wrong-key"
        assertEquals("Server HTTP 401. Check connection and upload key.", assertThrows(IllegalArgumentException::class.java) { api.request("/api/ingest", JSONObject()) }.message)
        assertEquals(0, server.received.size)
    }
}
