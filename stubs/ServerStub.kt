/*
 * Serves three request paths from one HTTPS listener and answers every other path with 404. A
 * reported call is stored with the current time. A call-log request is answered only if its sn
 * field equals the SHA-256 hex of cu, range, ts and signKey joined in that order; it then returns
 * that user's calls from the last range days, newest first, and a failed check still gets status
 * 200 with an error body. start needs the trust-store system properties, and stop clears calls,
 * tokens and signKey.
 */
package com.fenravio.callshieldai.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the app's servers, which can't be had here (www.api-host.example, service.example):
 * one HTTPS server on 127.0.0.1:443, reached through the hosts file and the certificate that
 * build/android.sh makes and surefire's argLine names. It keeps calls and tokens in memory.
 * The AI analysis of a call is the real service's own work and is not rebuilt: a call reported to
 * getphone1.ashx is kept with those fields empty, and callers of addCall hand them in.
 */
object ServerStub {
    class StoredCall(
        val userPhone: String,
        val callerPhone: String,
        val startMillis: Long,
        val audioUrl: String = "",
        val aiCallType: String = "",
        val aiSafetyLevel: String = "",
        val aiSummary: String = "",
        val transcript: String = "",
        val convertStr: String = ""
    )

    val calls = CopyOnWriteArrayList<StoredCall>()
    val tokens = ConcurrentHashMap<String, String>()

    /** The key that CallLogsGet.aspx checks signatures with: the one the app signs with. */
    var signKey = "YOUR_SIGN_KEY"

    private val gson = Gson()
    private var server: HttpsServer? = null

    fun addCall(call: StoredCall) = calls.add(call)

    fun start() {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
        calls.clear()
        tokens.clear()
        signKey = "YOUR_SIGN_KEY"
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, reply) = when (exchange.requestURI.path) {
            "/phoneapi/getphone1.ashx" -> reportCall(gson.fromJson(body, JsonObject::class.java))
            "/PhoneApi/CallLogsGet.aspx" -> callLogs(form(body))
            "/PhoneApi/TokenUpdate.aspx" -> updateToken(form(body))
            else -> 404 to """{"error":"not found"}"""
        }
        val bytes = reply.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun reportCall(json: JsonObject): Pair<Int, String> {
        val userPhone = json.get("userphone")?.asString.orEmpty()
        val callingPhone = json.get("callingphone")?.asString.orEmpty()
        if (userPhone.isEmpty() || callingPhone.isEmpty()) return 400 to """{"error":"missing phone"}"""
        calls.add(StoredCall(userPhone, callingPhone, System.currentTimeMillis()))
        return 200 to """{"result":"ok"}"""
    }

    private fun callLogs(form: Map<String, String>): Pair<Int, String> {
        val cu = form["cu"].orEmpty()
        val range = form["range"].orEmpty()
        val ts = form["ts"].orEmpty()
        val expected = MessageDigest.getInstance("SHA-256").digest("$cu$range$ts$signKey".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val days = range.toLongOrNull()
        if (form["sn"] != expected || days == null) return 200 to """{"error":"invalid sign"}"""

        val since = System.currentTimeMillis() - days * 24 * 60 * 60 * 1000
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val list = calls.filter { it.userPhone == cu && it.startMillis >= since }
            .sortedByDescending { it.startMillis }
            .map {
                mapOf(
                    "CallStartTime" to format.format(Date(it.startMillis)),
                    "CallerPhone" to it.callerPhone,
                    "AudioUrl" to it.audioUrl,
                    "AiCallType" to it.aiCallType,
                    "AiSafetyLevel" to it.aiSafetyLevel,
                    "AiSummary" to it.aiSummary,
                    "Transcript" to it.transcript,
                    "ConvertStr" to it.convertStr
                )
            }
        return 200 to gson.toJson(list)
    }

    private fun updateToken(form: Map<String, String>): Pair<Int, String> {
        tokens[form["phone"].orEmpty()] = form["token"].orEmpty()
        return 200 to """{"result":"ok"}"""
    }

    private fun form(body: String): Map<String, String> =
        body.split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}
