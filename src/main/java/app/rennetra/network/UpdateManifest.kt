package app.rennetra.network

import org.json.JSONObject

/** Manifesto de update do app. Identidade de pacote NÃO vem daqui:
 *  o instalador do Android garante que APK de pacote ou assinatura
 *  diferentes não instala por cima. O que pode divergir é a VERSÃO,
 *  e só ela é consultada. */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    /** sha256 hex do APK: confiança está no hash + HTTPS. */
    val sha256: String,
    /** Versão mínima exigida. */
    val minVersionCode: Int = 0,
    /** 0-100: fração do parque que recebe nessa rodada (rollout). */
    val rolloutPercent: Int = 100,
    /** Intervalo de consulta ao manifesto, em segundos. */
    val checkIntervalS: Int = UpdatePolicy.DEFAULT_INTERVAL_S
) {
    companion object {
        fun parse(o: JSONObject): UpdateManifest? {
            val vc = o.optInt("versionCode", 0)
            val url = o.optString("url")
            // The digest is lowercased before validation, so it is always stored lowercase
            // whatever case the manifest uses.
            val sha = o.optString("sha256").lowercase()
            // Sem os três: manifesto inválido não instala nada.
            if (vc <= 0 || !url.startsWith("https://") || !Sha256.isHex(sha)) return null
            return UpdateManifest(
                versionCode = vc,
                versionName = o.optString("versionName", vc.toString()),
                url = url,
                sha256 = sha,
                minVersionCode = o.optInt("minVersionCode", 0),
                rolloutPercent = o.optInt("rolloutPercent", 100).coerceIn(0, 100),
                checkIntervalS = o.optInt("checkIntervalS", UpdatePolicy.DEFAULT_INTERVAL_S).coerceIn(UpdatePolicy.MIN_INTERVAL_S, 86400),
            )
        }
    }
}
