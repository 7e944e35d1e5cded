// Stand-in for the account's server, which commands the paired phones and is not rebuilt here:
// the web app's login (a session cookie), pairing, and the device's command queue, on 127.0.0.1.
package com.obreria.code

import com.sun.net.httpserver.*
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.*
import org.json.JSONObject

class AccountServer : AutoCloseable {
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val queues = ConcurrentHashMap<String, LinkedBlockingQueue<JSONObject>>()

    /** What POST /api/device/result received. */
    val results = LinkedBlockingQueue<JSONObject>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex -> ex.use { answer(it) } }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"

    /** The web app's login: a new session, as the cookie "session=…". */
    fun login(): String = "session=${UUID.randomUUID()}".also { sessions += it }

    /** The account's side: queues [command] for the device paired under [token]. */
    fun queue(token: String, command: JSONObject) = queues.getValue(token).put(command)

    private fun answer(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        val queue = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { queues[it] }
        val unknown = 401 to JSONObject().put("error", "Appareil inconnu.")
        val (code, out) = when (ex.requestURI.path) {
            "/api/device/pair" ->
                if (ex.requestHeaders.getFirst("Cookie")?.split("; ")?.any { it in sessions } != true)
                    401 to JSONObject().put("error", "Session expirée, reconnecte-toi.")
                else UUID.randomUUID().toString().let { token ->
                    queues[token] = LinkedBlockingQueue()
                    200 to JSONObject().put("token", token).put("name", body.optString("name"))
                }
            "/api/device/next" -> if (queue == null) unknown
                else 200 to JSONObject().put("command", queue.poll(25, TimeUnit.SECONDS))
            "/api/device/result" -> if (queue == null) unknown else 200 to JSONObject().also { results.put(body) }
            else -> 404 to JSONObject()
        }
        val bytes = out.toString().toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    override fun close() = http.stop(0)
}
