package app.rennetra.network

import app.rennetra.network.host.Portal
import app.rennetra.network.host.Route
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The rules the jobs rest on: schedule, update policy, vinheta, bug geometry, parsers and Api errors. */
class RulesTest {
    private val zone = ZoneId.of(Program.DEFAULT_TZ)
    private val monday1030 = ZonedDateTime.of(2026, 12, 14, 10, 30, 0, 0, zone)
    private fun att(id: String) = Attraction(id, id, listOf(Item("image", "https://m.example/$id.png", 10, 0)))
    private val base = Program(
        empty = false, version = "v1", timezone = Program.DEFAULT_TZ, defaultPlaylistId = "def",
        slots = listOf(Slot(setOf(1), 600, 720, "slot"), Slot(setOf(1), 600, 720, "ghost")),
        playlists = listOf("def", "slot", "ex", "pl").associateWith { att(it) },
    )

    @Test
    fun scheduleResolvesPlantaoThenExceptionThenSlotThenDefault() {
        val nowMs = monday1030.toInstant().toEpochMilli()
        val ex = ChannelException(LocalDate.of(2026, 12, 14), 630, 660, "ex")
        assertEquals(OnAir("slot", Source.SLOT, monday1030.withHour(12).withMinute(0)), Schedule.resolve(base, monday1030))
        assertEquals(OnAir("ex", Source.EXCEPTION, monday1030.withHour(11).withMinute(0)),
            Schedule.resolve(base.copy(exceptions = listOf(ex)), monday1030))
        assertEquals("def", Schedule.resolve(base.copy(exceptions = listOf(ex.copy(playlistId = ""))), monday1030).playlistId)
        assertEquals(OnAir("pl", Source.PLANTAO, null), Schedule.resolve(base.copy(plantaoPlaylistId = "pl", exceptions = listOf(ex)), monday1030))
        // An ended plantão, or one naming an unpublished playlist, gives way to the grid.
        assertEquals(Source.SLOT, Schedule.resolve(base.copy(plantaoPlaylistId = "pl", plantaoEndsAtMs = nowMs), monday1030).source)
        assertEquals(Source.SLOT, Schedule.resolve(base.copy(plantaoPlaylistId = "nope"), monday1030).source)
        // After the slot: the default, until next Monday's slot; nothing published: nothing on air.
        val noon = monday1030.withHour(12)
        assertEquals(OnAir("def", Source.DEFAULT, noon.plusDays(7).withHour(10).withMinute(0)), Schedule.resolve(base, noon))
        assertEquals(OnAir(null, null, null), Schedule.resolve(base.copy(slots = emptyList(), defaultPlaylistId = "x"), noon))
        assertEquals(OnAir(null, null, null), Schedule.resolve(Program.EMPTY, noon))
        // The channel's clock: 13:30 UTC is 10:30 in São Paulo.
        assertEquals("slot", Schedule.resolve(base, monday1030.withZoneSameInstant(ZoneId.of("UTC"))).playlistId)
        assertEquals(zone, Schedule.zoneOf(base.copy(timezone = "Marte/Olimpo")))
    }

    @Test
    fun updatePolicyGatesByVersionMinimumRolloutAndWindow() {
        val m = UpdateManifest(8, "0.7.0", "https://x/a.apk", "a".repeat(64), rolloutPercent = 0)
        assertEquals(UpdateDecision.NONE, UpdatePolicy.decide(m, 8, "k", force = true))
        assertEquals(UpdateDecision.UPDATE, UpdatePolicy.decide(m, 7, "k", force = true))
        assertEquals(UpdateDecision.NOT_IN_ROLLOUT, UpdatePolicy.decide(m, 7, "k"))
        assertEquals(UpdateDecision.UPDATE, UpdatePolicy.decide(m.copy(minVersionCode = 8), 7, "k"))
        assertEquals(UpdateDecision.UPDATE, UpdatePolicy.decide(m.copy(rolloutPercent = 100), 7, "k"))
        val key = (0..999).map { "tela-$it" }.first { UpdatePolicy.bucket(it) == 24 }
        assertEquals(UpdateDecision.UPDATE, UpdatePolicy.decide(m.copy(rolloutPercent = 25), 7, key))
        assertEquals(UpdateDecision.NOT_IN_ROLLOUT, UpdatePolicy.decide(m.copy(rolloutPercent = 24), 7, key))
        val t = { s: String -> LocalTime.parse(s) }
        assertTrue(UpdatePolicy.inWindow(t("23:30"), t("22:00"), t("02:00")))
        assertFalse(UpdatePolicy.inWindow(t("02:00"), t("22:00"), t("02:00")))
        assertFalse(UpdatePolicy.inWindow(t("05:00"), t("03:00"), t("05:00")))
        assertTrue(UpdatePolicy.inWindow(t("12:00"), t("04:00"), t("04:00")))
        assertTrue(UpdatePolicy.mayInstall(t("12:00"), t("03:00"), t("05:00"), forced = true))
        assertEquals(t("03:00"), UpdatePolicy.parseTime("24:00", t("03:00")))
        assertEquals(t("07:05"), UpdatePolicy.parseTime(" 7:05 ", t("03:00")))
    }

    @Test
    fun vinhetaIsDueOnceForAFreshPlantao() {
        val now = 10_000_000L
        val p = base.copy(plantaoPlaylistId = "pl", plantaoSinceMs = now - Vinheta.FRESH_MS,
            brand = Brand(vinheta = Item("video", "https://m.example/v.mp4", 5, 0)))
        val air = OnAir("pl", Source.PLANTAO, null)
        assertEquals("pl@${now - Vinheta.FRESH_MS}", Vinheta.due(p, air, null, now))
        assertNull(Vinheta.due(p, air, "pl@${now - Vinheta.FRESH_MS}", now))
        assertNull(Vinheta.due(p, air, null, now + 1))
        assertNull(Vinheta.due(p.copy(plantaoKind = "extend"), air, null, now))
        assertNull(Vinheta.due(p, air.copy(source = Source.SLOT), null, now))
        assertNull(Vinheta.due(p.copy(brand = Brand()), air, null, now))
        assertNull(Vinheta.due(p.copy(plantaoSinceMs = null), air, null, now))
    }

    @Test
    fun bugLayoutPlacesTheLogoInTheFreeArea() {
        assertEquals(BugLayout.Bug(152, 76, 43, 43), BugLayout.place(1920, 1080, logoAspect = 2f))
        assertEquals(BugLayout.Bug(76, 76, 43, 619), BugLayout.place(1920, 1080, sideW = 576, logoAspect = Float.NaN))
        assertEquals(BugLayout.Bug(228, 76, 43, 43), BugLayout.place(1920, 1080, logoAspect = 10f))
        assertEquals(BugLayout.Bug(0, 0, 43, 1963), BugLayout.place(1920, 1080, sideW = 5000))
        assertEquals(BugLayout.Bug(0, 0, 0, 0), BugLayout.place(0, 1080))
    }

    @Test
    fun parsersKeepValidEntriesAndRoundTrip() {
        val p = Program.parse(JSONObject("""{"version":"v9","timezone":"","defaultPlaylistId":"a",
            "slots":[{"days":[1,8,1],"start":"9:05","end":"24:00","playlistId":"a"},{"days":[2],"start":"10:00","end":"09:00","playlistId":"a"},
                     {"days":[],"start":"10:00","end":"11:00","playlistId":"a"}],
            "playlists":[{"id":"a","layout":"split","sidePlaylistId":"b","tickerUrl":"http://x/rss","items":[
                {"durationS":0,"media":{"kind":"video","url":"https://m/v.mp4","durationS":12}},
                {"media":{"kind":"audio","url":"https://m/a.mp3"}},{"media":{"kind":"image","url":"http://m/i.png"}}]},{"name":"sem id"}],
            "exceptions":[{"date":"2026-12-25","start":"10:00","end":"12:00","playlistId":""},{"date":"25/12","start":"10:00","end":"12:00"}],
            "brand":{"logoUrl":"http://m/l.png","vinheta":{"kind":"image","url":"https://m/v.png"}},
            "plantaoSince":"2026-12-16T10:00:00Z","plantaoEndsAt":"logo"}"""))
        assertEquals(Program.DEFAULT_TZ, p.timezone)
        assertEquals(listOf(Slot(setOf(1), 545, 1440, "a")), p.slots)
        assertEquals(listOf(Item("video", "https://m/v.mp4", 12, 0)), p.playlists.getValue("a").items)
        assertEquals(setOf("a"), p.playlists.keys)
        assertEquals("", p.playlists.getValue("a").tickerUrl)
        assertTrue(p.playlists.getValue("a").split)
        assertEquals(listOf(ChannelException(LocalDate.of(2026, 12, 25), 600, 720, "")), p.exceptions)
        assertEquals(Brand(), p.brand)
        assertEquals(1_797_415_200_000L, p.plantaoSinceMs)
        assertNull(p.plantaoEndsAtMs)
        assertEquals(p, Program.parse(p.toJson()))
        val legacy = Program.fromPlaylist(ScreenPlaylist.parse(JSONObject("""{"version":"3","playlist":{"name":"L","items":[{"media":{"kind":"web","url":"https://w"}}]}}""")))
        assertEquals("legacy:3", legacy.version)
        assertEquals("legacy", Schedule.resolve(legacy, ZonedDateTime.now()).playlistId)
        assertTrue(Program.fromPlaylist(ScreenPlaylist.parse(JSONObject())).empty)
        assertNull(UpdateManifest.parse(JSONObject("""{"versionCode":8,"url":"https://x/a.apk","sha256":"abc"}""")))
        assertEquals(60, UpdateManifest.parse(JSONObject("""{"versionCode":8,"url":"https://x/a.apk","sha256":"${"AB".repeat(32)}","checkIntervalS":1}"""))!!.checkIntervalS)
        assertEquals(ScreenSignal(5, "T", "", 1_700_000_000_000L), ScreenSignal.parse(JSONObject("""{"identifyRemainingS":"5","screenName":"T","updateRequestedAtMs":"1700000000000"}""")))
        assertEquals(listOf("A B", "C"), rssTitles("<feed><entry><title> A\n B </title></entry><entry><title>C</title></entry></feed>".toByteArray()))
        assertEquals(emptyList<String>(), rssTitles("<!DOCTYPE x [<!ENTITY e SYSTEM 'file:///etc/passwd'>]><rss><item><title>&e;</title></item></rss>".toByteArray()))
        assertEquals("dQw4w9WgXcQ", youtubeId("https://www.youtube.com/watch?list=x&v=dQw4w9WgXcQ"))
        assertNull(youtubeId("http://youtu.be/dQw4w9WgXcQ"))
        assertEquals("ABC 123", formatCode("ABC123"))
    }

    @Test
    fun tokenAndBackoffTiming() {
        assertFalse(Token("t", 1_000_000).needsRefresh(880_000))
        assertTrue(Token("t", 1_000_000).needsRefresh(880_001))
        assertTrue(Token.NONE.needsRefresh(0))
        val b = Backoff()
        assertEquals(listOf(5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 60_000L), List(6) { b.next() })
        b.reset()
        assertEquals(5_000L, b.next())
    }

    @Test
    fun apiMapsTheServersErrors() = Portal().use { portal ->
        Route.install(portal.port)
        val api = Api("https://devices.example", "https://content.example")
        fun code(call: suspend () -> Unit): ApiException = try {
            runBlocking { call() }; fail("no error"); throw AssertionError()
        } catch (e: ApiException) { e }
        val refused = code { api.issue("desconhecido") }
        assertEquals(listOf(16, 401, "device not linked"), listOf(refused.code, refused.http, refused.message))
        assertFalse(refused.missingMethod)
        val (_, device) = portal.link("T", "S")
        val jwt = runBlocking { api.issue(device).token.value }
        portal.playlist = JSONObject().put("version", "1")
        assertTrue(code { api.program(jwt) }.missingMethod)
        assertTrue(runBlocking { api.playlist(jwt) }.empty)
        val missing = code { api.fetch("https://media.example/nada.png") }
        assertEquals(listOf(2, 404), listOf(missing.code, missing.http))
        assertTrue(missing.missingMethod)
        portal.put("/big.bin", ByteArray(3 * 1024 * 1024))
        assertEquals(2 * 1024 * 1024, runBlocking { api.fetch("https://media.example/big.bin") }.size)
    }
}
