/*
 * Names each import failure with a fixed diagnostic code string, separate from its localized
 * message.
 */
package com.example.tripforfun

enum class MediaImportFailure(val diagnosticCode: String) {
    InvalidSource("invalid_source"),
    SavePhotoFailed("save_photo_failed"),
    CameraNoPhoto("camera_no_photo"),
    SaveCameraPhotoFailed("save_camera_photo_failed")
}
