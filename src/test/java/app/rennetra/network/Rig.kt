package app.rennetra.network

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import app.rennetra.network.host.AndroidKeyStore
import app.rennetra.network.host.Portal
import app.rennetra.network.host.Route
import app.rennetra.network.host.ScreenText
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The player as Android starts it, against the portal stand-in, with https routed there. */
class Rig : AutoCloseable {
    val portal = Portal()
    val app: Application = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<ActivityController<MainActivity>>()

    init {
        Route.install(portal.port)
        AndroidKeyStore.install()
        // Robolectric keeps this flag across tests: every test starts without the permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    val store by lazy { Store(app) }

    /** A linked screen whose device token is already stored, as after pairing. */
    fun linked(): Portal.Screen = portal.link("Recepção", "Loja Centro").also { store.deviceToken = it.second }.first

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { started += it }.setup().get()

    /** Restarts the player, as after a reboot. */
    fun restart(): MainActivity {
        started.forEach { it.pause().stop().destroy() }
        started.clear()
        return start()
    }

    fun root(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    fun screen(a: MainActivity) = ScreenText.lines(root(a))

    /** Runs the main looper (fake time) and lets the network threads work until [done]. */
    fun until(what: String, done: () -> Boolean) {
        repeat(1200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun image(path: String) = "https://media.example$path".also { portal.put(path, png) }

    fun program(vararg attractions: JSONObject, extra: JSONObject.() -> Unit = {}): JSONObject = JSONObject()
        .put("version", "v${System.nanoTime()}").put("defaultPlaylistId", attractions[0].getString("id"))
        .put("playlists", attractions.fold(org.json.JSONArray()) { arr, a -> arr.put(a) }).apply(extra)

    fun attraction(id: String, url: String, kind: String = "image") = JSONObject().put("id", id).put("name", id)
        .put("items", org.json.JSONArray().put(JSONObject().put("durationS", 10).put("media", JSONObject().put("kind", kind).put("url", url))))

    /** Publishes an update apk (versionCode 8) and its manifest on the update storage. */
    fun publishUpdate() {
        val dir = File(app.cacheDir, "update").apply { mkdirs() }
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.rennetra.network"/>""")
        val apk = File(dir, "update.apk")
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "--version-code", "8",
            "--version-name", "0.7.0", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
            .inheritIO().start()
        check(aapt.waitFor() == 0) { "aapt failed" }
        val bytes = apk.readBytes()
        val sha = Sha256.hex(bytes.inputStream())
        portal.put("/releases/network-8.apk", bytes)
        portal.put("/example-media/releases/network/latest.json", JSONObject().put("versionCode", 8).put("versionName", "0.7.0")
            .put("url", "https://storage.example/releases/network-8.apk").put("sha256", sha).toString().toByteArray())
    }

    override fun close() {
        started.forEach { runCatching { it.pause().stop().destroy() } }
        runCatching { portal.close() }
    }

    private companion object {
        /** A 2x1 PNG. */
        val png: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGM4IScHRAAIdwIJkXAbPAAAAABJRU5ErkJggg==")
    }
}
