package com.obreria.code

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Api {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** The server's address: the system property obreria.server, else https://app.example. */
    val server: String get() = System.getProperty("obreria.server", "https://app.example")

    /**
     * Returns (status, json) — status -1 on network error.
     * If [cookie] is provided, it is sent as a Cookie header (used for the initial
     * pairing call) instead of the Bearer token.
     */
    fun call(
        c: Context,
        method: String,
        path: String,
        body: JSONObject? = null,
        cookie: String? = null,
        readSec: Long = 40,
    ): Pair<Int, JSONObject?> {
        // Requests always go to the server's address; path is appended as-is, so it must start with "/".
        val b = Request.Builder().url(server + path)
        val tok = Prefs.token(c)
        // A cookie takes precedence over the stored token. With neither, the request carries no
        // auth header.
        if (cookie != null) b.header("Cookie", cookie)
        else if (tok.isNotEmpty()) b.header("Authorization", "Bearer $tok")
        if (method == "GET") b.get()
        else b.method(method, (body ?: JSONObject()).toString().toRequestBody(JSON))
        val cl = if (readSec != 40L)
            // A separate client is built only for a non-default read timeout; the default case
            // reuses the shared client.
            client.newBuilder().readTimeout(readSec, TimeUnit.SECONDS).build() else client
        return try {
            cl.newCall(b.build()).execute().use { r ->
                val s = r.body?.string() ?: ""
                // A non-JSON or empty body gives null but keeps the HTTP status, unlike the -1 of
                // a network failure.
                r.code to (try { JSONObject(s) } catch (e: Exception) { null })
            }
        } catch (e: Exception) {
            -1 to null
        }
    }
}
