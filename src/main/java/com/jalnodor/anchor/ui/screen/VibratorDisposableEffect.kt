/*
 * Cancels the given vibrator when the owning effect is disposed, stopping any ongoing vibration.
 */
package com.jalnodor.anchor.ui.screen

import android.os.Vibrator
import androidx.compose.runtime.DisposableEffectResult

class VibratorDisposableEffect(
    private val vibrator: Vibrator,
) : DisposableEffectResult {
    override fun dispose() {
        vibrator.cancel()
    }
}
