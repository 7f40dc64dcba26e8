/*
 * Compose calls dispose when the owning DisposableEffect leaves composition or restarts, and it
 * then reports the workspace chrome as not hidden.
 */
package com.example.tripforfun

import androidx.compose.runtime.DisposableEffectResult

class TripArchitectScreenOnDispose(
    private val onWorkspaceChromeHiddenChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onWorkspaceChromeHiddenChange(false)
    }
}
