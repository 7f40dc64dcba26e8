/*
 * Maps each import failure to its string resource; the when is exhaustive over the enum, so a new
 * failure constant will not compile until it gets a message here.
 */
package com.example.tripforfun

import android.content.Context

fun MediaImportFailure.localized(context: Context): String {
    return context.getString(
        when (this) {
            MediaImportFailure.InvalidSource -> R.string.media_error_invalid_source
            MediaImportFailure.SavePhotoFailed -> R.string.media_error_save_photo_failed
            MediaImportFailure.CameraNoPhoto -> R.string.media_error_camera_no_photo
            MediaImportFailure.SaveCameraPhotoFailed -> R.string.media_error_save_camera_photo_failed
        }
    )
}
