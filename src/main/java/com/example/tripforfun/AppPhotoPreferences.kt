/*
 * Keeps one app-private flag for whether camera photos are also saved to the gallery. The flag
 * reads false until it is first set.
 */
package com.example.tripforfun

import android.content.Context

private const val APP_PHOTO_PREFS = "trip_app_photos"

private const val SAVE_CAMERA_PHOTOS_TO_GALLERY_KEY = "save_camera_photos_to_gallery"

class AppPhotoPreferencesRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(APP_PHOTO_PREFS, Context.MODE_PRIVATE)

    fun saveCameraPhotosToGalleryEnabled(): Boolean =
        prefs.getBoolean(SAVE_CAMERA_PHOTOS_TO_GALLERY_KEY, false)

    fun saveCameraPhotosToGalleryEnabled(enabled: Boolean) {
        // apply writes to disk in the background, but the getter sees the new value at once.
        prefs.edit().putBoolean(SAVE_CAMERA_PHOTOS_TO_GALLERY_KEY, enabled).apply()
    }
}
