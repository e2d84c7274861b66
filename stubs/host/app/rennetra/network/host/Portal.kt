// Stand-in for the portal's servers (devices API, content API, update storage and media hosts), on
// this machine: Connect unary JSON by POST to /<service>/<method>, errors in the grpc-status and
// grpc-message headers, auth "Device <token>" or "Bearer <jwt>". Any other path serves by GET the file
// the operator PUT there. The operator side, under /operator/, is made for curl (README).
package app.rennetra.network.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the screen-side RPCs and the operator actions from one loopback HttpServer, joined by
 * shared maps. StartPairing makes a Pairing, approve links it to a new Screen and device token,
 * and the next PollPairing with the right poll secret hands the token over and drops the pairing.
 * That device token buys a random bearer token from IssueScreenToken, which also stores the
 * request body as the screen's report; only bearer tokens open the content methods. Setting
 * program clears playlist and the reverse, and with only a playlist set GetScreenProgram fails as
 * method not found. RPC failures answer with grpc-status and grpc-message headers and an empty
 * body.
 */
class Portal(port: Int = 0) : AutoCloseable {
    class Pairing(val id: String, val code: String, val secret: String, val expiresAtMs: Long) {
        @Volatile var deviceToken: String? = null
    }

    class Screen(val id: String, val name: String, val site: String) {
        @Volatile var identifyUntilMs = 0L
        @Volatile var updateRequestedAtMs = 0L
        @Volatile var report = JSONObject()
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val random = SecureRandom()
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val devices = ConcurrentHashMap<String, Screen>()
    private val jwts = ConcurrentHashMap<String, Screen>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    val screens = ConcurrentHashMap<String, Screen>()
    @Volatile var program: JSONObject? = null
    @Volatile var playlist: JSONObject? = null
    @Volatile var pairingTtlS = 600
    @Volatile var tokenTtlS = 900

    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "portal").apply { isDaemon = true } }
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    // ── operador ──────────────────────────────────────────────────────────

    /** Approves a pairing code shown on a screen; the screen gets a device token on its next poll. */
    fun approve(code: String, name: String, site: String): Screen {
        val p = pairings.values.firstOrNull { it.code == code.replace(" ", "").uppercase() && it.deviceToken == null }
            ?: throw NoSuchElementException("no pending pairing with code $code")
        val (screen, token) = link(name, site)
        p.deviceToken = token
        return screen
    }

    /** Creates a screen and its device token, as an approved pairing does. */
    fun link(name: String, site: String): Pair<Screen, String> {
        val s = Screen("scr-" + secret(8), name, site)
        val token = secret(32)
        screens[s.id] = s; devices[token] = s
        return s to token
    }

    fun unlink(screenId: String) {
        screens.remove(screenId)
        devices.values.removeIf { it.id == screenId }
        jwts.values.removeIf { it.id == screenId }
    }

    fun identify(screenId: String, seconds: Int) { screen(screenId).identifyUntilMs = System.currentTimeMillis() + seconds * 1000L }
    fun requestUpdate(screenId: String) { screen(screenId).updateRequestedAtMs = System.currentTimeMillis() }
    fun put(path: String, bytes: ByteArray) { files[path] = bytes }
    fun pendingCodes() = pairings.values.filter { it.deviceToken == null }.map { it.code }

    private fun screen(id: String) = screens[id] ?: throw NoSuchElementException("no screen $id")

    // ── HTTP ──────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        try {
            when {
                path.startsWith("/operator/") -> operator(ex, path.removePrefix("/operator/"), q)
                ex.requestMethod == "POST" && path.startsWith("/rennetra.") ->
                    rpc(ex, path.removePrefix("/"), JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }))
                ex.requestMethod == "PUT" -> { put(path, ex.requestBody.readBytes()); send(ex, 200, "ok\n".toByteArray()) }
                else -> files[path]?.let { send(ex, 200, it) } ?: send(ex, 404, "not found\n".toByteArray())
            }
        } catch (e: Failure) {
            ex.responseHeaders.add("grpc-status", e.code.toString())
            ex.responseHeaders.add("grpc-message", URLEncoder.encode(e.message, "UTF-8"))
            send(ex, e.http, ByteArray(0))
        } catch (e: NoSuchElementException) {
            send(ex, 404, "${e.message}\n".toByteArray())
        }
    }

    private class Failure(val code: Int, val http: Int, message: String) : Exception(message)

    private fun rpc(ex: HttpExchange, method: String, body: JSONObject) {
        val auth = ex.requestHeaders.getFirst("authorization") ?: ""
        val r = when (method) {
            "rennetra.devices.v1.PairingService/StartPairing" -> {
                val p = Pairing(secret(12), code(), secret(24), System.currentTimeMillis() + pairingTtlS * 1000L)
                pairings[p.id] = p
                JSONObject().put("pairingId", p.id).put("code", p.code).put("pollSecret", p.secret).put("expiresInS", pairingTtlS)
            }
            "rennetra.devices.v1.PairingService/PollPairing" -> {
                val p = pairings[body.optString("pairingId")] ?: throw Failure(5, 404, "pairing not found")
                if (p.secret != body.optString("pollSecret")) throw Failure(7, 403, "wrong poll secret")
                val token = p.deviceToken
                when {
                    token != null -> { pairings.remove(p.id); JSONObject().put("status", "approved").put("deviceToken", token) }
                    System.currentTimeMillis() > p.expiresAtMs -> { pairings.remove(p.id); JSONObject().put("status", "expired") }
                    else -> JSONObject().put("status", "pending")
                }
            }
            "rennetra.devices.v1.ScreenAuthService/IssueScreenToken" -> {
                val s = device(auth)
                s.report = body
                val jwt = secret(40)
                jwts[jwt] = s
                JSONObject().put("token", jwt).put("expiresInS", tokenTtlS).put("screenName", s.name).put("screenId", s.id)
            }
            "rennetra.devices.v1.ScreenAuthService/GetScreenSignal" -> {
                val s = device(auth)
                val left = ((s.identifyUntilMs - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0)
                JSONObject().put("identifyRemainingS", left).put("screenName", s.name).put("siteName", s.site)
                    .put("updateRequestedAtMs", s.updateRequestedAtMs.toString())
            }
            "rennetra.content.v1.PlayerService/GetScreenProgram" -> {
                bearer(auth)
                program ?: if (playlist != null) throw Failure(12, 404, "method not found")
                else JSONObject().put("empty", true).put("version", "empty")
            }
            "rennetra.content.v1.PlayerService/GetScreenPlaylist" -> {
                bearer(auth)
                playlist ?: JSONObject().put("version", "empty")
            }
            else -> throw Failure(12, 404, "method not found: $method")
        }
        ex.responseHeaders.add("content-type", "application/json")
        send(ex, 200, r.toString().toByteArray())
    }

    private fun device(auth: String) =
        devices[auth.removePrefix("Device ")]?.takeIf { auth.startsWith("Device ") } ?: throw Failure(16, 401, "device not linked")

    private fun bearer(auth: String) =
        jwts[auth.removePrefix("Bearer ")]?.takeIf { auth.startsWith("Bearer ") } ?: throw Failure(16, 401, "invalid token")

    private fun operator(ex: HttpExchange, action: String, q: Map<String, String>) {
        val body = ex.requestBody.readBytes().decodeToString()
        val screens = q["screen"]?.let { listOf(it) } ?: screens.keys.toList()
        val out: Any = when (action) {
            "approve" -> {
                val s = approve(q.getValue("code"), q["name"] ?: "Tela", q["site"] ?: "")
                JSONObject().put("screenId", s.id)
            }
            "program" -> { program = JSONObject(body); playlist = null; "ok" }
            "playlist" -> { playlist = JSONObject(body); program = null; "ok" }
            "identify" -> { screens.forEach { identify(it, q["seconds"]?.toInt() ?: 30) }; "ok" }
            "update" -> { screens.forEach { requestUpdate(it) }; "ok" }
            "unlink" -> { screens.forEach { unlink(it) }; "ok" }
            "screens" -> JSONArray().apply {
                for (s in this@Portal.screens.values) put(JSONObject().put("screenId", s.id).put("name", s.name).put("site", s.site).put("reported", s.report))
            }
            "codes" -> JSONArray(pendingCodes())
            else -> throw NoSuchElementException("no operator action $action")
        }
        send(ex, 200, "$out\n".toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun secret(n: Int) = (1..n).map { ALNUM[random.nextInt(ALNUM.length)] }.joinToString("")
    private fun code() = (1..6).map { CODE[random.nextInt(CODE.length)] }.joinToString("")

    private companion object {
        const val ALNUM = "abcdefghijklmnopqrstuvwxyz0123456789"
        const val CODE = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
