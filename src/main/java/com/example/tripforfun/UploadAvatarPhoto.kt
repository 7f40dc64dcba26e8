/*
 * Sets a local photo as the user's avatar in three steps: read the file, upload its bytes to
 * storage, then save the returned URL on the profile. The first two steps return a failed Result
 * carrying a coded problem, which showUploadFailure maps to a message.
 */
package com.example.tripforfun

import java.io.File

import kotlin.io.readBytes

internal suspend fun uploadAvatarPhoto(
    container: ProfileContainer,
    localPhotoPath: String,
    userId: String,
): Result<String> {
    // A missing file gives null here, so the function returns PROFILE_PHOTO_READ_FAILED, marked as
    // not retryable.
    val localPhoto = File(localPhotoPath).takeIf { it.exists() }
    val photoBytes = localPhoto?.readBytes()
        ?: return Result.failure(
            tripForFunProblemException(
                code = "PROFILE_PHOTO_READ_FAILED",
                source = "profile",
                title = "Profile photo could not be read.",
                detail = "The selected local profile photo file could not be read before upload.",
                retryable = false,
            ),
        )
    // Each call for a user writes to the same path; a null URL becomes a retryable
    // PROFILE_PHOTO_UPLOAD_FAILED.
    val photoUrl = container.storageRepository.uploadPhoto("$userId/profile/avatar.webp", photoBytes)
        ?: return Result.failure(
            tripForFunProblemException(
                code = "PROFILE_PHOTO_UPLOAD_FAILED",
                source = "profile",
                title = "Profile photo upload failed.",
                detail = "The selected profile photo could not be uploaded.",
                retryable = true,
            ),
        )

    // Passes the update's failure through unchanged; on success it returns the uploaded URL
    // instead of the update's own value.
    return container.profileRepo.updateAvatarUrl(photoUrl).map { photoUrl }
}
