package app.rennetra.network

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import org.json.JSONObject

/** Persistência do terminal. Segredo do device mora em armazenamento
 *  cifrado (Keystore); preferências e o playlist cacheado não. */
class Store(ctx: Context) {

    /**
     * Only the device token goes here. The values are encrypted under a Keystore master key, and
     * the key names are encrypted too.
     */
    private val secure: SharedPreferences = EncryptedSharedPreferences.create(
        ctx, "screen",
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    private val plain = ctx.getSharedPreferences("cache", Context.MODE_PRIVATE)
    /**
     * This file is never cleared by forget(), so the install id, the update marker and the setup
     * flags survive unbinding.
     */
    private val boot = ctx.getSharedPreferences("device", Context.MODE_PRIVATE)

    var deviceToken: String?
        get() = secure.getString(TOKEN_KEY, null)
        set(v) {
            val editor = secure.edit()
            if (v == null) editor.remove(TOKEN_KEY) else editor.putString(TOKEN_KEY, v)
            editor.apply()
        }

    /** Última programação recebida do painel, pra operar sem rede.
     *  Programações no formato antigo (playlist única) são adaptadas
     *  no read. */
    var program: Program
        get() {
            // A stored program that fails to parse falls through to the legacy playlist and then
            // to EMPTY, so a corrupt cache never throws.
            plain.getString(PROGRAM_KEY, null)?.let { s ->
                runCatching { Program.parse(JSONObject(s)) }.getOrNull()?.let { return it }
            }
            val legacy = plain.getString(PLAYLIST_KEY, null)?.let { s ->
                runCatching { Program.fromPlaylist(ScreenPlaylist.parse(JSONObject(s))) }.getOrNull()
            }
            return legacy ?: Program.EMPTY
        }
        set(v) {
            // Dropping the legacy key on every write means the playlist fallback can only apply
            // before the first save.
            plain.edit()
                .putString(PROGRAM_KEY, v.toJson().toString())
                .remove(PLAYLIST_KEY) // migração: não reescreve o legado
                .apply()
        }

    /** Vinheta já tocada, persistida pra sobreviver a restart. */
    var vinhetaPlayed: String?
        get() = plain.getString(VINHETA_KEY, null)
        set(v) { plain.edit().putString(VINHETA_KEY, v).apply() }

    /** Chave do rollout: usa o id do vínculo se existe, senão o
     *  install id. */
    val rolloutKey: String get() = plain.getString(SCREEN_ID_KEY, null) ?: installId

    var screenId: String?
        get() = plain.getString(SCREEN_ID_KEY, null)
        set(v) { plain.edit().putString(SCREEN_ID_KEY, v).apply() }

    /** Identidade de instalação: semente da rampa de rollout do app. */
    private val installId: String
        get() = boot.getString(INSTALL_ID_KEY, null) ?: UUID.randomUUID().toString().also {
            // The id is created on first read and persisted, so the rollout bucket stays stable
            // across restarts.
            boot.edit().putString(INSTALL_ID_KEY, it).apply()
        }

    /** Marcador da última atualização já tratada — fica no boot, não
     *  no cache do playlist, pra sobreviver ao forget(). */
    var updateHandledMs: Long
        get() = boot.getLong(UPDATE_HANDLED_KEY, 0L)
        set(v) { boot.edit().putLong(UPDATE_HANDLED_KEY, v).apply() }

    /** Passos do setup já mostrados (boot: sobrevive ao forget()). */
    fun setupShown(step: String): Boolean = boot.getBoolean("setup_$step", false)
    fun markSetupShown(step: String) {
        boot.edit().putBoolean("setup_$step", true).apply()
    }

    /**
     * This wipes the whole cache file: program, vinheta and screen id. After it, rolloutKey falls
     * back to the install id.
     */
    fun forget() {
        deviceToken = null
        plain.edit().clear().apply()
    }

    private companion object {
        const val PROGRAM_KEY = "program"
        const val PLAYLIST_KEY = "playlist" // legado — removido no próximo save
        const val TOKEN_KEY = "device_token"
        const val SCREEN_ID_KEY = "screen_id"
        const val INSTALL_ID_KEY = "install_id"
        const val UPDATE_HANDLED_KEY = "update_handled_ms"
        const val VINHETA_KEY = "vinheta_played"
    }
}
