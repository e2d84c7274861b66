/*
 * Sends JSON requests to Connect-style service paths under two base URLs, one for device pairing
 * and screen auth and one for content, and parses the replies into small result types. Every call
 * goes through post, which turns grpc-status and HTTP failures into ApiException. Pairing runs
 * start and then poll with the returned Started until a device token appears. That token, sent
 * with the Device scheme, issues a screen JWT, and the JWT, sent as Bearer, fetches the program
 * and playlist. fetch downloads media bytes directly, capped at 2 MiB.
 */
package app.rennetra.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import org.json.JSONObject

/** Lê o stream até o fim, limitando o resultado a [max] bytes. */
private fun InputStream.readNBytesCompat(max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(16384)
    // Stops once max bytes are collected, without reading the rest of the stream.
    while (out.size() < max) {
        val n = read(buf)
        if (n < 0) break
        // Writes only what still fits: with max 10 and 8 bytes already held, a 16384-byte read
        // adds just 2.
        out.write(buf, 0, minOf(n, max - out.size()))
    }
    return out.toByteArray()
}

// Network client that hand-rolls the Connect unary JSON-over-HTTP calls it needs
// with HttpURLConnection.

class Api(private val devices: String, private val content: String) {

    /**
     * Targets "$base/$method" with a JSON body; the optional auth value is sent verbatim as the
     * authorization header.
     */
    private suspend fun post(base: String, method: String, body: JSONObject, auth: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = (URL("$base/$method").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("content-type", "application/json")
                if (auth != null) setRequestProperty("authorization", auth)
            }
            try {
                // Writing the body before reading responseCode is what sends the request.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val status = conn.responseCode

                // The error code comes from the grpc-status response header and the
                // message from grpc-message (URL-encoded); without the header the
                // HTTP status decides (2 = UNKNOWN).
                val code = conn.getHeaderField("grpc-status")?.toIntOrNull()
                    ?: if (status in 200..299) 0 else 2
                // For example, HTTP 200 with grpc-status 5 throws code 5, and HTTP 500 without the
                // header throws code 2.
                if (code != 0 || status !in 200..299) {
                    val msg = conn.getHeaderField("grpc-message")
                        ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
                        ?: "HTTP $status"
                    throw ApiException(code, msg, status)
                }
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                // A blank body yields an empty object, so optional fields fall back to defaults
                // while required getString reads throw.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                // Runs on success and when ApiException is thrown.
                conn.disconnect()
            }
        }

    /**
     * expiresInS defaults to 600 when the server omits it.
     */
    data class Started(val id: String, val code: String, val secret: String, val expiresInS: Int)
    data class Polled(val status: String, val token: String?)

    suspend fun start(model: String, version: String): Started {
        val r = post(
            devices,
            "rennetra.devices.v1.PairingService/StartPairing",
            JSONObject().put("deviceModel", model).put("appVersion", version),
        )
        return Started(
            id = r.getString("pairingId"),
            code = r.getString("code"),
            secret = r.getString("pollSecret"),
            expiresInS = r.optInt("expiresInS", 600),
        )
    }

    suspend fun poll(s: Started): Polled {
        val r = post(
            devices,
            "rennetra.devices.v1.PairingService/PollPairing",
            JSONObject().put("pairingId", s.id).put("pollSecret", s.secret),
        )
        // A missing status reads as "pending"; a missing or empty deviceToken becomes null,
        // meaning pairing is not finished.
        return Polled(r.optString("status", "pending"), r.optString("deviceToken").ifEmpty { null })
    }

    /** Result of issuing a screen token: the screen it belongs to plus its JWT. */
    data class Issued(val token: Token, val screenName: String, val screenId: String)

    /**
     * Issues a screen JWT for the paired device, reporting the app version and
     * what the updater is doing (updaterState, pendingVersion).
     */
    suspend fun issue(
        deviceToken: String,
        updaterState: String = "",
        pendingVersion: String = "",
    ): Issued {
        val r = post(
            devices,
            "rennetra.devices.v1.ScreenAuthService/IssueScreenToken",
            JSONObject()
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("appVersionCode", BuildConfig.VERSION_CODE)
                .put("updaterState", updaterState)
                .put("pendingVersion", pendingVersion),
            auth = "Device $deviceToken",
        )
        return Issued(
            Token(r.getString("token"), System.currentTimeMillis() + r.optInt("expiresInS", 900) * 1000L),
            r.optString("screenName"),
            r.optString("screenId"),
        )
    }

    /** Fetches the portal's signal for this screen. */
    suspend fun signal(deviceToken: String): ScreenSignal {
        val r = post(devices, "rennetra.devices.v1.ScreenAuthService/GetScreenSignal", JSONObject(), auth = "Device $deviceToken")
        return ScreenSignal.parse(r)
    }

    suspend fun program(jwt: String): Program {
        // Content calls authenticate with the screen JWT rather than the device token.
        val r = post(content, "rennetra.content.v1.PlayerService/GetScreenProgram", JSONObject(), auth = "Bearer $jwt")
        return Program.parse(r)
    }

    /** The playlist this screen plays. */
    suspend fun playlist(jwt: String): ScreenPlaylist {
        val r = post(content, "rennetra.content.v1.PlayerService/GetScreenPlaylist", JSONObject(), auth = "Bearer $jwt")
        return ScreenPlaylist.parse(r)
    }

    /**
     * Fetch media bytes by direct URL.
     */
    suspend fun fetch(url: String): ByteArray = withContext(Dispatchers.IO) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            instanceFollowRedirects = true
            setRequestProperty("user-agent", "RennetraPlayer/${BuildConfig.VERSION_NAME}")
        }
        try {
            if (conn.responseCode !in 200..299) {
                // Non-2xx media responses use code 2 and keep the HTTP status, so a 404 reports
                // missingMethod.
                throw ApiException(2, "HTTP ${conn.responseCode}", conn.responseCode)
            }
            // Longer bodies are truncated to their first 2 MiB, with no error raised.
            conn.inputStream.use { it.readNBytesCompat(2 * 1024 * 1024) } // 2 MiB cap
        } finally {
            conn.disconnect()
        }
    }
}
