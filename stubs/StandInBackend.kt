// Stand-in for the SDK's backend, which can't be had here: a JDK HttpServer on 127.0.0.1 serving the
// config, event (v3, v4) and primer endpoints from what it receives. Point the SDK at baseUrl with the
// system property network.Endpoints.BASE_URL_PROPERTY.
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** Started for V4, the config answers an auth token for the app id; started for V3, none. */
class StandInBackend(private val v4: Boolean) : AutoCloseable {

    /** An event post: its path, headers and body (the V3 "request" decoded). */
    class EventPost(val path: String, val headers: Headers, val body: String)

    val events = CopyOnWriteArrayList<EventPost>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        serve("/apis/sdk/v1/config") { exchange, body ->
            val appId = JSONObject(body).optString("appId")
            if (appId.isEmpty()) null else JSONObject().apply { if (v4) put("authToken", "auth-$appId") }
        }
        serve("/apis/sdk/v3/event") { exchange, body ->
            val payload = Base64.getDecoder().decode(JSONObject(body).getString("request"))
            events += EventPost(exchange.requestURI.path, exchange.requestHeaders, String(payload))
            JSONObject()
        }
        serve("/apis/sdk/v4/event") { exchange, body ->
            events += EventPost(exchange.requestURI.path, exchange.requestHeaders, body)
            JSONObject()
        }
        serve("/apis/sdk/v2/primer") { _, body ->
            val request = JSONObject(body)
            val token = request.optString("token")
            when {
                token.isEmpty() -> null
                request.optString("paymentModeType") == "UPI_INTENT" -> JSONObject().put("url", "upi://pay?tr=$token")
                else -> JSONObject().put("url", "$baseUrl/checkout?token=$token")
            }
        }
        server.start()
    }

    /** Answers each post with what [handle] makes of it, or refuses it when that is null. */
    private fun serve(path: String, handle: (HttpExchange, String) -> JSONObject?) {
        server.createContext(path) { exchange ->
            val answer = handle(exchange, exchange.requestBody.use { String(it.readBytes()) })
            val bytes = (answer ?: JSONObject().put("error", "refused")).toString().toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 400 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    override fun close() = server.stop(0)
}
