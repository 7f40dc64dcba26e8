/*
 * Keeps one in-progress point-of-interest capture in a private SharedPreferences file so it can be
 * reloaded later. persistPendingPoiCapture writes the whole record, and
 * updatePendingPoiCaptureDraft rewrites only the editable draft fields. loadPendingPoiCapture
 * rebuilds the record and fills in defaults. The two clear functions drop either the camera target
 * or everything, first passing any stored file path or URI to the delete helpers. Numbers are
 * stored as strings and parsed back, so a blank or bad value reads as null.
 * resolvePendingPoiLocation picks coordinates for a new capture from the trip's track or from the
 * fused location provider.
 */
package com.example.tripforfun

import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.location.Location
import android.net.Uri
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Fallback type used by loadPendingPoiCapture when no non-blank type is stored.
 */
const val DEFAULT_POI_TYPE = "Pramoga"

/**
 * Every function here uses this one file and the same keys, so at most one pending capture is held
 * at a time.
 */
private const val PENDING_POI_CAPTURE_PREFS = "pending_poi_capture"
private const val PENDING_POI_CAPTURE_TRIP_ID = "trip_id"
private const val PENDING_POI_CAPTURE_LAT = "lat"
private const val PENDING_POI_CAPTURE_LON = "lon"
private const val PENDING_POI_CAPTURE_ALTITUDE = "altitude"
private const val PENDING_POI_CAPTURE_TITLE = "title"
private const val PENDING_POI_CAPTURE_NOTE = "note"
private const val PENDING_POI_CAPTURE_TYPE = "type"
private const val PENDING_POI_CAPTURE_PHOTO_URI = "photo_uri"
private const val PENDING_POI_CAPTURE_CAMERA_URI = "camera_uri"
private const val PENDING_POI_CAPTURE_CAMERA_FILE_PATH = "camera_file_path"
private const val PENDING_POI_CAPTURE_CAMERA_DISPLAY_NAME = "camera_display_name"
private const val PENDING_POI_CAPTURE_CAMERA_STARTED_AT = "camera_started_at"
private const val PENDING_POI_CAPTURE_CAMERA_IS_MEDIA_STORE = "camera_is_media_store"

fun persistPendingPoiCapture(
    context: Context,
    tripId: String?,
    location: PendingPoiLocation?,
    draft: PoiEditorDraft,
    cameraUriString: String?,
    cameraFilePath: String?,
    cameraDisplayName: String?,
    cameraStartedAtMillis: Long?,
    cameraIsMediaStore: Boolean
) {
    // apply() updates the in-memory prefs at once and writes to disk in the background, so an
    // immediate loadPendingPoiCapture sees the new values.
    context.getSharedPreferences(PENDING_POI_CAPTURE_PREFS, MODE_PRIVATE)
        .edit()
        .putString(PENDING_POI_CAPTURE_TRIP_ID, tripId)
        .putString(PENDING_POI_CAPTURE_LAT, location?.lat?.toString())
        .putString(PENDING_POI_CAPTURE_LON, location?.lon?.toString())
        .putString(PENDING_POI_CAPTURE_ALTITUDE, location?.altitudeMeters?.toString())
        .putString(PENDING_POI_CAPTURE_TITLE, draft.title)
        .putString(PENDING_POI_CAPTURE_NOTE, draft.note)
        .putString(PENDING_POI_CAPTURE_TYPE, draft.type)
        .putString(PENDING_POI_CAPTURE_PHOTO_URI, draft.photoUri)
        .putString(PENDING_POI_CAPTURE_CAMERA_URI, cameraUriString)
        .putString(PENDING_POI_CAPTURE_CAMERA_FILE_PATH, cameraFilePath)
        .putString(PENDING_POI_CAPTURE_CAMERA_DISPLAY_NAME, cameraDisplayName)
        .putString(PENDING_POI_CAPTURE_CAMERA_STARTED_AT, cameraStartedAtMillis?.toString())
        .putBoolean(PENDING_POI_CAPTURE_CAMERA_IS_MEDIA_STORE, cameraIsMediaStore)
        .apply()
}

/**
 * Touches only the four draft keys and leaves the trip, location and camera fields as the last
 * persist stored them; a null photoUri removes its key.
 */
fun updatePendingPoiCaptureDraft(context: Context, draft: PoiEditorDraft) {
    context.getSharedPreferences(PENDING_POI_CAPTURE_PREFS, MODE_PRIVATE)
        .edit()
        .putString(PENDING_POI_CAPTURE_TITLE, draft.title)
        .putString(PENDING_POI_CAPTURE_NOTE, draft.note)
        .putString(PENDING_POI_CAPTURE_TYPE, draft.type)
        .putString(PENDING_POI_CAPTURE_PHOTO_URI, draft.photoUri)
        .apply()
}

fun loadPendingPoiCapture(context: Context): PendingPoiCapture? {
    val prefs = context.getSharedPreferences(PENDING_POI_CAPTURE_PREFS, MODE_PRIVATE)
    val cameraUriString = prefs.getString(PENDING_POI_CAPTURE_CAMERA_URI, null)
        ?.takeIf { it.isNotBlank() }
    // Only string keys are checked, so altitude and the media-store flag alone do not count, and
    // blank strings count as absent. For example, a record holding just trip_id "" and altitude
    // "12.0" loads as null.
    val hasAnyData = listOf(
        PENDING_POI_CAPTURE_TRIP_ID,
        PENDING_POI_CAPTURE_LAT,
        PENDING_POI_CAPTURE_LON,
        PENDING_POI_CAPTURE_TITLE,
        PENDING_POI_CAPTURE_NOTE,
        PENDING_POI_CAPTURE_TYPE,
        PENDING_POI_CAPTURE_PHOTO_URI,
        PENDING_POI_CAPTURE_CAMERA_URI,
        PENDING_POI_CAPTURE_CAMERA_FILE_PATH,
        PENDING_POI_CAPTURE_CAMERA_DISPLAY_NAME,
        PENDING_POI_CAPTURE_CAMERA_STARTED_AT
    ).any { !prefs.getString(it, null).isNullOrBlank() }

    if (!hasAnyData) {
        return null
    }

    // A location is built only when both coordinates parse: with lat 54.7 but lon missing,
    // location is null and any stored altitude is dropped.
    val lat = prefs.getString(PENDING_POI_CAPTURE_LAT, null)?.toDoubleOrNull()
    val lon = prefs.getString(PENDING_POI_CAPTURE_LON, null)?.toDoubleOrNull()
    // Title and note fall back to empty strings and type falls back to DEFAULT_POI_TYPE, while
    // photoUri is passed through whether blank or not. The camera strings treat blank as null, and
    // a non-numeric start time parses to null.
    return PendingPoiCapture(
        tripId = prefs.getString(PENDING_POI_CAPTURE_TRIP_ID, null)?.takeIf { it.isNotBlank() },
        location = if (lat != null && lon != null) {
            PendingPoiLocation(
                lat = lat,
                lon = lon,
                altitudeMeters = prefs.getString(PENDING_POI_CAPTURE_ALTITUDE, null)?.toDoubleOrNull()
            )
        } else {
            null
        },
        draft = PoiEditorDraft(
            title = prefs.getString(PENDING_POI_CAPTURE_TITLE, null).orEmpty(),
            note = prefs.getString(PENDING_POI_CAPTURE_NOTE, null).orEmpty(),
            type = prefs.getString(PENDING_POI_CAPTURE_TYPE, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_POI_TYPE,
            photoUri = prefs.getString(PENDING_POI_CAPTURE_PHOTO_URI, null)
        ),
        cameraUriString = cameraUriString,
        cameraFilePath = prefs.getString(PENDING_POI_CAPTURE_CAMERA_FILE_PATH, null)?.takeIf { it.isNotBlank() },
        cameraDisplayName = prefs.getString(PENDING_POI_CAPTURE_CAMERA_DISPLAY_NAME, null)?.takeIf { it.isNotBlank() },
        cameraStartedAtMillis = prefs.getString(PENDING_POI_CAPTURE_CAMERA_STARTED_AT, null)?.toLongOrNull(),
        cameraIsMediaStore = prefs.getBoolean(PENDING_POI_CAPTURE_CAMERA_IS_MEDIA_STORE, false)
    )
}

/**
 * Drops only the camera fields and keeps the trip, location and draft. The stored file path goes
 * to deleteCameraCaptureFile, but unlike clearPendingPoiCapture, the stored camera URI is not
 * passed to deleteCameraCaptureUri.
 */
fun clearPendingPoiCaptureCameraTarget(context: Context) {
    val prefs = context.getSharedPreferences(PENDING_POI_CAPTURE_PREFS, MODE_PRIVATE)
    // The path is read before the edit below, because after removal it could no longer be found.
    prefs.getString(PENDING_POI_CAPTURE_CAMERA_FILE_PATH, null)
        ?.takeIf { it.isNotBlank() }
        ?.let(::deleteCameraCaptureFile)

    prefs.edit()
        .remove(PENDING_POI_CAPTURE_CAMERA_URI)
        .remove(PENDING_POI_CAPTURE_CAMERA_FILE_PATH)
        .remove(PENDING_POI_CAPTURE_CAMERA_DISPLAY_NAME)
        .remove(PENDING_POI_CAPTURE_CAMERA_STARTED_AT)
        .remove(PENDING_POI_CAPTURE_CAMERA_IS_MEDIA_STORE)
        .apply()
}

fun clearPendingPoiCapture(context: Context) {
    val prefs = context.getSharedPreferences(PENDING_POI_CAPTURE_PREFS, MODE_PRIVATE)
    prefs.getString(PENDING_POI_CAPTURE_CAMERA_FILE_PATH, null)
        ?.takeIf { it.isNotBlank() }
        ?.let(::deleteCameraCaptureFile)

    // A URI string that Uri.parse rejects becomes null through runCatching, so the clear still
    // reaches the final wipe.
    prefs.getString(PENDING_POI_CAPTURE_CAMERA_URI, null)
        ?.takeIf { it.isNotBlank() }
        ?.let { runCatching { Uri.parse(it) }.getOrNull() }
        ?.let { deleteCameraCaptureUri(context, it) }

    // clear() removes every key in this file, including altitude and the media-store flag.
    prefs.edit().clear().apply()
}

// Prefers the trip's last track point, then a fresh fix, then the last known location.
suspend fun resolvePendingPoiLocation(context: Context, tripId: String?): PendingPoiLocation? {
    val database = AppDatabase.getInstance(context)
    // With no trip id, the database is skipped and only the device location is tried.
    if (tripId != null) {
        val lastTripPoint = withContext(Dispatchers.IO) {
            // The last edited point wins over the original points; the whole original list is
            // loaded just to take its last element, and this runs on the IO dispatcher.
            val trackPointDao = database.trackPointDao()
            trackPointDao.getLastEditedPointForTrip(tripId)
                ?: trackPointDao.getOriginalPointsForTrip(tripId).lastOrNull()
        }
        if (lastTripPoint != null) {
            // Track points supply no altitude here, so altitudeMeters is always null on this path.
            return PendingPoiLocation(
                lat = lastTripPoint.lat,
                lon = lastTripPoint.lon,
                altitudeMeters = null
            )
        }
    }

    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    // A null from the current fix, whether from no location, a failed task or a SecurityException,
    // falls through to the last known location, which may itself be null.
    return awaitCurrentPendingPoiLocation(fusedLocationClient)
        ?: awaitLastPendingPoiLocation(fusedLocationClient)
}

/**
 * A missing location permission is handled by catching SecurityException, which resolves to null.
 */
@SuppressLint("MissingPermission")
private suspend fun awaitCurrentPendingPoiLocation(
    client: FusedLocationProviderClient
): PendingPoiLocation? = suspendCancellableCoroutine { continuation ->
    val cancellationTokenSource = CancellationTokenSource()
    // Cancelling the coroutine also cancels the token, so the pending high-accuracy request is
    // abandoned.
    continuation.invokeOnCancellation {
        cancellationTokenSource.cancel()
    }
    try {
        client.getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            cancellationTokenSource.token
        ).addOnSuccessListener { location ->
            if (continuation.isActive) {
                // The isActive guards keep a late callback from resuming a coroutine that was
                // already cancelled or resumed; a success carrying a null Location also yields
                // null.
                continuation.resume(location?.toPendingPoiLocation())
            }
        }.addOnFailureListener {
            if (continuation.isActive) {
                continuation.resume(null)
            }
        }
    } catch (_: SecurityException) {
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }
}

@SuppressLint("MissingPermission")
private suspend fun awaitLastPendingPoiLocation(
    client: FusedLocationProviderClient
): PendingPoiLocation? = suspendCancellableCoroutine { continuation ->
    try {
        // There is no cancellation token for lastLocation, so after cancellation the later
        // callback is simply ignored through the isActive checks.
        client.lastLocation.addOnSuccessListener { location ->
            if (continuation.isActive) {
                continuation.resume(location?.toPendingPoiLocation())
            }
        }.addOnFailureListener {
            if (continuation.isActive) {
                continuation.resume(null)
            }
        }
    } catch (_: SecurityException) {
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }
}

/**
 * Altitude is kept only when the fix reports one: a fix where hasAltitude() is false gives null
 * rather than 0.0.
 */
private fun Location.toPendingPoiLocation(): PendingPoiLocation {
    return PendingPoiLocation(
        lat = latitude,
        lon = longitude,
        altitudeMeters = if (hasAltitude()) altitude else null
    )
}

/**
 * Loads all trips and returns the first, in the DAO's order, whose status is exactly "active", or
 * null when none matches.
 */
suspend fun findActiveTrip(context: Context): Trip? {
    return withContext(Dispatchers.IO) {
        AppDatabase.getInstance(context).tripDao().getAllTrips().firstOrNull { it.status == "active" }
    }
}
