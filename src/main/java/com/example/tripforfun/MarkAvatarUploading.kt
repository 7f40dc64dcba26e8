/*
 * Sets the uploading flag and clears any earlier error message, keeping every other field.
 */
package com.example.tripforfun

internal fun markAvatarUploading(state: ProfileUiState): ProfileUiState =
    state.copy(isUploadingAvatar = true, errorMessage = null)
