package app.rennetra.network

import android.Manifest
import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test a job of the player, each started as Android starts it, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun pairsByCodeReplacingAnExpiredOne() = Rig().use { r ->
        r.portal.pairingTtlS = 5
        val a = r.start()
        r.until("a code") { r.screen(a).isNotEmpty() }
        val first = r.screen(a).single()
        assertTrue(first.startsWith("pareamento:") && formatCode(r.portal.pendingCodes().single()) in first)
        r.until("a new code") { r.screen(a).single() != first }
        r.portal.approve(r.screen(a).single().takeLast(8).dropLast(1), "Recepção", "Loja Centro")
        r.until("the device token") { r.store.deviceToken != null }
        assertTrue(r.screen(a).none { it.startsWith("pareamento") })
    }

    @Test
    fun issuesTheScreenTokenAndPairsAgainOnceUnlinked() = Rig().use { r ->
        val s = r.linked()
        val a = r.start()
        r.until("the screen id") { r.store.screenId == s.id }
        assertEquals("updated", s.report.optString("updaterState"))
        r.portal.unlink(s.id)
        r.until("pairing again") { r.store.deviceToken == null && r.screen(a).any { it.startsWith("pareamento") } }
        assertNull(r.store.screenId)
    }

    @Test
    fun fallsBackToThePlaylistThenAppliesAChangedProgramme() = Rig().use { r ->
        r.linked()
        r.portal.playlist = JSONObject().put("version", "7")
            .put("playlist", JSONObject().put("name", "Vitrine").put("items", r.attraction("x", r.image("/a.png")).get("items")))
        val a = r.start()
        r.until("the legacy playlist") { a.main.playing?.id == "legacy" }
        assertEquals("legacy:7", r.store.program.version)
        r.portal.program = r.program(r.attraction("novo", r.image("/b.png")))
        r.until("the new programme") { a.main.playing?.id == "novo" }
        assertEquals("novo", r.store.program.defaultPlaylistId)
    }

    @Test
    fun playsTheCachedProgrammeWhileOffline() = Rig().use { r ->
        r.linked()
        r.store.program = Program.parse(r.program(r.attraction("cache", "https://media.example/c.png")))
        r.portal.close()
        val a = r.start()
        r.until("the cached attraction") { a.main.playing?.id == "cache" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3))
        assertEquals("cache", a.main.playing?.id)
    }

    @Test
    fun playsWhatTheScheduleResolvesAndStaysBlackWithNothingOnAir() = Rig().use { r ->
        r.linked()
        r.portal.program = r.program(r.attraction("padrao", r.image("/a.png")), r.attraction("faixa", r.image("/s.png"))) {
            put("slots", JSONArray().put(JSONObject().put("days", JSONArray(listOf(1, 2, 3, 4, 5, 6, 7)))
                .put("start", "00:00").put("end", "24:00").put("playlistId", "faixa")))
        }
        val a = r.start()
        r.until("the slot's attraction") { a.main.playing?.id == "faixa" && "principal: imagem 2x1" in r.screen(a) }
        r.portal.program = JSONObject().put("version", "nada").put("defaultPlaylistId", "ausente")
        r.until("a black screen") { a.main.playing == null && r.screen(a).isEmpty() }
        // An attraction with no item of a known kind stays black and leaves the zone's thread free.
        val thread = Executors.newSingleThreadExecutor()
        val scope = CoroutineScope(thread.asCoroutineDispatcher())
        try {
            Zone(a, scope, "teste").play(Attraction("x", "x", listOf(Item("audio", "https://m.example/a.mp3", 5, 0))))
            assertTrue(thread.submit(Callable { true }).get(2, TimeUnit.SECONDS))
        } finally { scope.cancel(); thread.shutdown() }
    }

    @Test
    fun playsTheSidePlaylistInAColumnOnlyInTheSplitLayout() = Rig().use { r ->
        r.linked()
        r.portal.program = r.program(r.attraction("tela", r.image("/a.png")).put("layout", "split").put("sidePlaylistId", "lado"),
            r.attraction("lado", r.image("/l.png")))
        val a = r.start()
        r.until("the side column") { "lateral: imagem 2x1" in r.screen(a) && "principal: imagem 2x1" in r.screen(a) }
        assertTrue((a.main.view.layoutParams as FrameLayout.LayoutParams).rightMargin > 0)
        r.portal.program = r.program(r.attraction("tela", r.image("/a.png")))
        r.until("the full layout") { r.screen(a).none { it.startsWith("lateral") } }
        assertEquals(0, (a.main.view.layoutParams as FrameLayout.LayoutParams).rightMargin)
    }

    @Test
    fun showsTheTickerInTheBrandColourAndStopsItWithoutAUrl() = Rig().use { r ->
        r.linked()
        r.portal.put("/feed.xml", "<rss><channel><item><title>Chuva à tarde</title></item><item><title>Trânsito livre</title></item></channel></rss>".toByteArray())
        r.portal.program = r.program(r.attraction("p", r.image("/a.png")).put("tickerUrl", "https://news.example/feed.xml")) {
            put("brand", JSONObject().put("color", "#FF0000"))
        }
        val a = r.start()
        r.until("the ticker") { "faixa: \"Chuva à tarde     •     Trânsito livre\"" in r.screen(a) }
        assertEquals(0xE6FF0000.toInt(), (r.root(a).getChildAt(2).background as ColorDrawable).color)
        r.portal.program = r.program(r.attraction("p", r.image("/a.png")))
        r.until("no ticker") { r.screen(a).none { it.startsWith("faixa") } }
    }

    @Test
    fun placesTheLogoBugByBugLayout() = Rig().use { r ->
        r.linked()
        val logo = JSONObject().put("showLogoOnScreen", true).put("logoUrl", r.image("/logo.png"))
        r.portal.program = r.program(r.attraction("p", r.image("/a.png"))) { put("brand", logo) }
        val a = r.start()
        r.until("the logo") { r.screen(a).any { it.startsWith("logo: imagem 2x1") } }
        val view = r.root(a).getChildAt(3)
        val dm = a.resources.displayMetrics
        val bug = BugLayout.place(dm.widthPixels, dm.heightPixels, 0, 0, 2f)
        val lp = view.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(bug.width, bug.height, bug.top, bug.right), listOf(lp.width, lp.height, lp.topMargin, lp.rightMargin))
        assertEquals(BugLayout.ALPHA, view.alpha)
        r.portal.program = r.program(r.attraction("p", r.image("/a.png"))) { put("brand", logo.put("showLogoOnScreen", false)) }
        r.until("no logo") { r.screen(a).none { it.startsWith("logo") } }
    }

    @Test
    fun playsThePlantaoVinhetaOnceThenThePlantao() = Rig().use { r ->
        r.linked()
        val since = Instant.now().minusSeconds(60)
        r.portal.program = r.program(r.attraction("p", r.image("/a.png")), r.attraction("plantao", r.image("/pl.png"))) {
            put("plantaoPlaylistId", "plantao").put("plantaoSince", since.toString())
            put("brand", JSONObject().put("vinheta", JSONObject().put("kind", "video").put("url", "https://media.example/v.mp4").put("durationS", 3)))
        }
        val a = r.start()
        r.until("the vinheta") { "principal: vídeo https://media.example/v.mp4" in r.screen(a) }
        assertEquals("plantao@${since.toEpochMilli()}", r.store.vinhetaPlayed)
        val shown = SystemClock.uptimeMillis()
        r.until("the plantão") { a.main.playing?.id == "plantao" }
        // On air right after the vinheta's 3 s, not at the schedule's next pass.
        assertTrue(SystemClock.uptimeMillis() - shown <= 5_000)
        val b = r.restart()
        r.until("the plantão after a restart") { b.main.playing?.id == "plantao" }
        assertTrue(r.screen(b).none { "vídeo" in it })
    }

    @Test
    fun showsTheIdentifyPromptWhileThePortalAsks() = Rig().use { r ->
        val s = r.linked()
        val a = r.start()
        r.portal.identify(s.id, 2)
        r.until("the identify prompt") { "identificação: \"Recepção / Loja Centro\"" in r.screen(a) }
        assertNotNull(a.identifyPulse)
        r.until("the prompt hidden") { a.identify.visibility == View.GONE }
        assertFalse(a.identifyPulse!!.isRunning)
    }

    @Test
    fun runsARequestedUpdateOutsideTheWindowOnce() = Rig().use { r ->
        val s = r.linked()
        r.publishUpdate()
        shadowOf(r.app.packageManager).setCanRequestPackageInstalls(true)
        val later = LocalTime.now(ZoneId.of(Program.DEFAULT_TZ)).plusHours(2).withSecond(0).withNano(0)
        r.store.program = Program.parse(r.program(r.attraction("p", r.image("/a.png"))) {
            put("brand", JSONObject().put("updateWindowStart", "$later").put("updateWindowEnd", "${later.plusHours(1)}"))
        })
        r.start()
        r.until("the download") { r.app.filesDir.resolve("updates/rennetra-network-8.apk").exists() }
        assertTrue(r.app.packageManager.packageInstaller.allSessions.isEmpty())
        r.portal.requestUpdate(s.id)
        r.until("the handled marker") { r.store.updateHandledMs == s.updateRequestedAtMs }
        assertEquals(1, r.app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun installsInTheWindowAndAsksForConfirmationWhenNeeded() = Rig().use { r ->
        r.publishUpdate()
        shadowOf(r.app.packageManager).setCanRequestPackageInstalls(true)
        r.store.program = Program.parse(r.program(r.attraction("p", r.image("/a.png"))) {
            put("brand", JSONObject().put("updateWindowStart", "00:00").put("updateWindowEnd", "00:00"))
        })
        r.start()
        r.until("the install session") { r.app.packageManager.packageInstaller.allSessions.isNotEmpty() }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        r.app.sendBroadcast(Intent(r.app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(r.app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun opensTheInstallPermissionScreenOnce() = Rig().use { r ->
        val asked = shadowOf(r.start()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.action)
        assertEquals("package:app.rennetra.network", asked.dataString)
        assertNull(shadowOf(r.restart()).nextStartedActivity)
    }

    @Test
    fun declaresTheDeviceAdminSoADeviceOwnerNeedsNoPermission() = Rig().use { r ->
        val admin = ComponentName(r.app, AdminReceiver::class.java)
        val receiver = r.app.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission)
        assertEquals(R.xml.device_admin, receiver.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
        DeviceAdminInfo(r.app, ResolveInfo().apply { activityInfo = receiver })
        shadowOf(r.app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        assertNull(shadowOf(r.start()).nextStartedActivity)
    }
}
