/*
 * Ends an upload successfully by clearing the uploading flag and error and storing the new avatar
 * URL.
 */
package com.example.tripforfun

internal fun showAvatarUrl(state: ProfileUiState, avatarUrl: String): ProfileUiState =
    state.copy(isUploadingAvatar = false, avatarUrl = avatarUrl, errorMessage = null)
