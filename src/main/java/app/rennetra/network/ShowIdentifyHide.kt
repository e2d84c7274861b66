package app.rennetra.network

import android.view.View
import kotlinx.coroutines.delay

/** Esconde o prompt de identificação após o tempo restante do sinal. */
internal suspend fun showIdentifyHide(sig: ScreenSignal, activity: MainActivity) {
    // 1000L keeps the product Long. Zero or a negative value hides at once.
    delay(sig.identifyRemainingS * 1000L)
    activity.identify.visibility = View.GONE
    activity.identifyPulse?.cancel()
}
