// The start: runs MainActivity under Robolectric (the host, as Android would create it) against the
// portal stand-in on this machine, and prints what the screen shows each time it changes, until
// stopped or start.seconds are up. README: `mvn -q test-compile exec:exec`.
@file:JvmName("Start")

package app.rennetra.network.host

import android.os.Looper
import android.view.ViewGroup
import app.rennetra.network.MainActivity
import java.time.Duration
import java.time.LocalTime
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun main() {
    val portal = Portal(System.getProperty("start.port", "8080").toInt())
    Route.install(portal.port)
    println("portal: http://127.0.0.1:${portal.port}/operator/  (README: approve, program, identify, update, unlink, screens)")
    val result = JUnitCore.runClasses(Session::class.java)
    result.failures.forEach { println(it.trace) }
    portal.close()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Session {
    @Test
    fun run() {
        AndroidKeyStore.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val seconds = System.getProperty("start.seconds", "0").toLong()
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(200)
            val now = ScreenText.lines(root)
            if (now == shown) continue
            shown = now
            println("[${LocalTime.now().withNano(0)}] tela:")
            (now.ifEmpty { listOf("(preta)") }).forEach { println("  $it") }
        }
    }
}
