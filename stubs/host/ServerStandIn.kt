// Stand-in for the user's own server (the "Raspberry Pi"), written from Api's calls: HTTPS on
// localhost with the build's self-signed certificate (the host JVM trusts it through
// javax.net.ssl.trustStore), POST /api/ingest with "Authorization: Bearer <key>", records kept in
// memory under their source and id so a run can see what arrived.
package za.co.ixrelio.healthbridge.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ServerStandIn(private val key: String, port: Int = 0) {
    /** What the server holds, by "source/id"; a record sent again replaces the old one. */
    val records = ConcurrentHashMap<String, JSONObject>()
    /** Every accepted request body, in order. */
    val received: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    val port get() = server.address.port

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/api/ingest") { exchange ->
            val (code, reply) = when {
                exchange.requestMethod != "POST" -> 405 to JSONObject().put("error", "POST only")
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $key" -> 401 to JSONObject().put("error", "Invalid upload key")
                else -> 200 to ingest(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Answers the number of distinct records stored, or of ids deleted. */
    private fun ingest(body: JSONObject): JSONObject {
        received += body
        val upsert = body.has("records")
        val sent = if (upsert) body.getJSONArray("records") else body.getJSONArray("deleted")
        val ids = (0 until sent.length()).map { i ->
            sent.getJSONObject(i).let { "${it.getString("source")}/${it.getString("id")}".also { id -> if (upsert) records[id] = it else records.remove(id) } }
        }
        return JSONObject().put(if (upsert) "accepted" else "deleted", if (upsert) ids.toSet().size else ids.size)
    }

    fun stop() = server.stop(0)
}
