/*
 * Keeps a POI editor draft with optional trip, location and camera capture fields; only the draft
 * and the MediaStore flag are non-null.
 */
package com.example.tripforfun

data class PendingPoiCapture(
    val tripId: String?,
    val location: PendingPoiLocation?,
    val draft: PoiEditorDraft,
    val cameraUriString: String?,
    val cameraFilePath: String?,
    val cameraDisplayName: String?,
    val cameraStartedAtMillis: Long?,
    val cameraIsMediaStore: Boolean,
)
