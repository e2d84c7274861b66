package app.rennetra.network

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Motor de auto-atualização: verifica o manifesto, baixa em segundo plano e instala.
 *
 * A instalação depende de QUEM instalou o app:
 * - **Loja Play**: sai da frente (estado "store") — a loja atualiza.
 * - **APK** + app é **Device Owner**: instala sem precisar da permissão de
 *   fontes desconhecidas.
 * - **APK** sem Device Owner: instala dentro da janela configurada, se a
 *   permissão de instalar apps foi liberada.
 *
 * De qualquer forma: só instala o APK que:
 * - a API declarou no manifesto;
 * - tem o SHA-256 exato listado no manifesto;
 * - é deste mesmo pacote e da versão prometida.
 */
class SelfUpdater(
    private val ctx: Context,
    private val manifestUrl: String,
) {
    private val prefs = ctx.getSharedPreferences("updater", Context.MODE_PRIVATE)
    private val tag = "rennetra-update"

    private val currentCode: Int = BuildConfig.VERSION_CODE
    val channel: UpdateChannel by lazy { UpdateChannel.of(installer()) }

    @Volatile var state: String = if (channel == UpdateChannel.PLAY) "store" else "updated"
        private set
    @Volatile var pendingVersion: String = ""
        private set
    @Volatile var manifest: UpdateManifest? = null
        private set

    /**
     * Device Owner: instala o APK baixado sem precisar da permissão de
     * fontes desconhecidas.
     */
    fun isDeviceOwner(): Boolean = runCatching {
        // Any failure to query the service counts as not Device Owner.
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        dpm.isDeviceOwnerApp(ctx.packageName)
    }.getOrDefault(false)

    /**
     * A permissão "instalar apps de origem desconhecida" foi liberada.
     * Device Owner instala sem ela.
     */
    val canInstall: Boolean
        get() = isDeviceOwner() || ctx.packageManager.canRequestPackageInstalls()

    /** Quem instalou este app (null se não der para saber). */
    private fun installer(): String? = runCatching {
        if (Build.VERSION.SDK_INT >= 30) {
            ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            ctx.packageManager.getInstallerPackageName(ctx.packageName)
        }
    }.getOrNull()

    /**
     * Without a manifest, the interval is 3600 s, which is 3_600_000 ms.
     */
    val intervalMs: Long get() = (manifest?.checkIntervalS ?: UpdatePolicy.DEFAULT_INTERVAL_S) * 1000L

    /** Busca o manifesto e baixa quando a política permite. NUNCA instala. */
    suspend fun check(screenKey: String, force: Boolean = false) {
        // Loja Play: a loja atualiza, e é a versão da LOJA que conta. Sair daqui
        // evita ficar brigando com a própria distribuição.
        if (channel == UpdateChannel.PLAY) { state = "store"; return }
        // If the manifest fails (network, HTTP outside 2xx, JSON), the call returns without
        // touching state or pending.
        val m = withContext(Dispatchers.IO) { fetchManifest() } ?: return
        manifest = m

        when (UpdatePolicy.decide(m, currentCode, screenKey, force)) {
            UpdateDecision.NONE, UpdateDecision.NOT_IN_ROLLOUT -> {
                // Em dia ou fora do rollout: descarta downloads já superados.
                // Se já há um pendente baixado, ele fica de pé.
                if (m.versionCode <= currentCode) cleanup()
                // The state only goes back to "updated" when nothing is pending. Otherwise the
                // previous state stays.
                if (pending == null) { state = "updated"; pendingVersion = "" }
                return
            }
            else -> Unit
        }

        // Mesma versão já baixada: não refaz nada.
        if (pendingCode == m.versionCode && pending?.exists() == true) return

        state = "downloading"
        pendingVersion = m.versionName
        val apk = withContext(Dispatchers.IO) {
            runCatching { download(m) }.onFailure { Log.w(tag, "download falhou: ${it.message}") }.getOrNull()
        }
        // A failed download leaves any earlier pending APK as it was.
        if (apk == null) { state = "outdated"; return }
        pending = apk
        pendingCode = m.versionCode
        // A instalação fica para o maybeInstall.
        state = "waiting_window"
        Log.i(tag, "baixada ${m.versionName} (${m.versionCode}); aguardando a janela")
    }

    /** Instala o APK pendente se a janela abriu (ou se forçado). */
    fun maybeInstall(window: Pair<String, String>, timezone: String, forced: Boolean): Boolean {
        val apk = pending?.takeIf { it.exists() } ?: return false
        // An invalid or empty timezone falls back to America/Sao_Paulo.
        val tz = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneId.of(Program.DEFAULT_TZ))
        val now = ZonedDateTime.now(tz).toLocalTime()
        val ini = UpdatePolicy.parseTime(window.first, UpdatePolicy.DEFAULT_WINDOW_START)
        val end = UpdatePolicy.parseTime(window.second, UpdatePolicy.DEFAULT_WINDOW_END)
        // The window is checked before the permission, so outside the window the state is
        // "waiting_window" even without permission.
        if (!UpdatePolicy.mayInstall(now, ini, end, forced)) {
            state = "waiting_window"
            return false
        }
        if (!canInstall) { state = "outdated"; Log.w(tag, "sem permissão para instalar apps"); return false }
        return try {
            install(apk)
            state = "installing"
            true
        } catch (e: Exception) {
            Log.w(tag, "instalação falhou: ${e.message}")
            state = "outdated"
            false
        }
    }

    private fun fetchManifest(): UpdateManifest? = runCatching {
        // The query parameter is the current minute (System.currentTimeMillis() / 60000), so the
        // URL changes once a minute and bypasses caches along the way. Requests within the same
        // minute share one URL; for example, 125000 ms gives t=2.
        val conn = (URL("$manifestUrl?t=${System.currentTimeMillis() / 60000}")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15_000
            useCaches = false; setRequestProperty("cache-control", "no-cache")
        }
        try {
            if (conn.responseCode !in 200..299) null
            else UpdateManifest.parse(JSONObject(conn.inputStream.bufferedReader().use { it.readText() }))
        } finally { conn.disconnect() }
    }.onFailure { Log.w(tag, "manifesto: ${it.message}") }.getOrNull()

    /**
     * Kept in memory only. After the process restarts it is null until check runs again, which
     * then reuses the file from disk through download.
     */
    private var pending: File? = null

    private var pendingCode: Int = 0

    private fun dir(): File = File(ctx.filesDir, "updates").apply { mkdirs() }

    private fun cleanup() {
        dir().listFiles()?.forEach { it.delete() }
        pending = null; pendingCode = 0
    }

    /** Baixa, confere o SHA-256 e valida o pacote. Guarda no armazenamento interno. */
    private fun download(m: UpdateManifest): File {
        val target = File(dir(), "rennetra-network-${m.versionCode}.apk")
        // já baixado e íntegro? não baixa de novo
        if (target.exists() && Sha256.matches(target.inputStream().use { Sha256.hex(it) }, m.sha256)) {
            checkApk(target, m); return target
        }
        // Every earlier file in the updates folder is removed before downloading, including a
        // leftover download.tmp, so only one APK is ever kept there.
        dir().listFiles()?.forEach { it.delete() }

        val tmp = File(dir(), "download.tmp")
        val conn = (URL(m.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 60_000; instanceFollowRedirects = true
        }
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        digest.update(buf, 0, n); out.write(buf, 0, n)
                    }
                }
            }
        } finally { conn.disconnect() }

        // Lowercase hex, two characters per byte, so 64 characters for SHA-256. The digest covers
        // exactly the bytes written to tmp.
        val got = digest.digest().joinToString("") { "%02x".format(it) }
        if (!Sha256.matches(got, m.sha256)) {
            tmp.delete()
            throw SecurityException("sha256 não confere: $got")
        }
        // The file only reaches the final name after the hash matches. Until then it lives as
        // download.tmp.
        tmp.renameTo(target)
        checkApk(target, m)
        return target
    }

    /** O pacote é mesmo este app e da versão prometida no manifesto? */
    private fun checkApk(file: File, m: UpdateManifest) {
        // Flags 0 = só ler o metadado do arquivo (não age sobre o app em execução).
        val pi = ctx.packageManager.getPackageArchiveInfo(file.path, 0)
            ?: run { file.delete(); throw IllegalStateException("APK inválido") }
        // On API 28+ longVersionCode is reduced to Int so it can be compared with the manifest
        // versionCode.
        val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
        if (pi.packageName != ctx.packageName || code != m.versionCode) {
            file.delete()
            throw IllegalStateException("APK é ${pi.packageName}/$code")
        }
    }

    /** Instala silenciosa: session install + commit com IntentSender -> [InstallResultReceiver]. */
    private fun install(file: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            // a partir do API 31: pede a instalação sem confirmação do usuário.
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to disk before commit reads them.
                session.fsync(out)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            // sessionId as the request code gives each session its own PendingIntent. FLAG_MUTABLE
            // lets the installer add the result extras to the intent.
            val pi = PendingIntent.getBroadcast(
                ctx, sessionId,
                Intent(ctx, InstallResultReceiver::class.java),
                flags,
            )
            Log.i(tag, "instalando ${file.name} (sessão $sessionId, deviceOwner=${isDeviceOwner()})")
            session.commit(pi.intentSender)
        }
    }

    companion object {
        /** Janela padrão de instalação. */
        val DEFAULT_WINDOW = "03:00" to "05:00"
    }
}
