/*
 * Clears the uploading flag and sets the login-again message, keeping every other field.
 */
package com.example.tripforfun

internal fun endAvatarUploadLoginAgain(state: ProfileUiState): ProfileUiState =
    state.copy(isUploadingAvatar = false, errorMessage = ProfileMessage.LoginAgain)
