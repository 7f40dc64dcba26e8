/*
 * Writes the chosen author into Compose state, so anything reading that state recomposes with the
 * new profile.
 */
package com.example.tripforfun

import androidx.compose.runtime.MutableState

internal class SelectedSocialProfileSetter(
    private val selectedSocialProfile: MutableState<RemoteAuthor?>,
) : (RemoteAuthor) -> Unit {
    override fun invoke(author: RemoteAuthor) {
        selectedSocialProfile.value = author
    }
}
