/*
 * Ends an upload with an error message chosen from the failure's diagnostic code, clearing the
 * uploading flag and keeping other state.
 */
package com.example.tripforfun

internal fun showUploadFailure(
    state: ProfileUiState,
    uploadResult: Result<String>,
): ProfileUiState {
    // A success result, a missing problem, a null code or an unknown code all fall back to
    // ProfilePhotoUpdateFailed; for example, PROFILE_PHOTO_READ_FAILED maps to PhotoReadFailed.
    val message = uploadResult.exceptionOrNull()
        ?.tripForFunDiagnosticProblemOrNull()
        ?.code
        ?.let { code ->
            when (code) {
                "PROFILE_PHOTO_READ_FAILED" -> ProfileMessage.PhotoReadFailed
                "PROFILE_PHOTO_UPLOAD_FAILED" -> ProfileMessage.PhotoUploadFailed
                else -> ProfileMessage.ProfilePhotoUpdateFailed
            }
        } ?: ProfileMessage.ProfilePhotoUpdateFailed

    return state.copy(isUploadingAvatar = false, errorMessage = message)
}
