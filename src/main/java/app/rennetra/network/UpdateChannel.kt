package app.rennetra.network

/** Canal de instalação: quem instala define quem atualiza. Play
 *  Store → a loja gere (o app não toca no manifesto). Qualquer
 *  outro instalador → distribuição própria via manifesto. */
enum class UpdateChannel {
    PLAY, SIDELOAD;

    companion object {
        const val PLAY_STORE = "com.android.vending"
        /**
         * Only the exact Play Store package maps to PLAY. A null installer or any other package
         * maps to SIDELOAD.
         */
        fun of(installer: String?): UpdateChannel =
            if (installer == PLAY_STORE) PLAY else SIDELOAD
    }
}
