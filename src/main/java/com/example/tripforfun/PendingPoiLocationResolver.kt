// Until PendingPoiCaptureStore.kt (home tab, job 11) is in the build, the feed's place distance needs its location
// lookup: these are that file's resolvePendingPoiLocation and helpers as they stand there. Delete this file when
// PendingPoiCaptureStore.kt comes in.
package com.example.tripforfun

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// Prefers the trip's last track point, then a fresh fix, then the last known location.
suspend fun resolvePendingPoiLocation(context: Context, tripId: String?): PendingPoiLocation? {
    val database = AppDatabase.getInstance(context)
    if (tripId != null) {
        val lastTripPoint = withContext(Dispatchers.IO) {
            val trackPointDao = database.trackPointDao()
            // An edited point takes precedence over the last original point of the trip.
            trackPointDao.getLastEditedPointForTrip(tripId)
                ?: trackPointDao.getOriginalPointsForTrip(tripId).lastOrNull()
        }
        if (lastTripPoint != null) {
            // Track points carry no altitude here, so it is left null.
            return PendingPoiLocation(
                lat = lastTripPoint.lat,
                lon = lastTripPoint.lon,
                altitudeMeters = null
            )
        }
    }

    // The fresh fix is tried first; null from it, including a missing permission, falls back to
    // the last known location.
    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    return awaitCurrentPendingPoiLocation(fusedLocationClient)
        ?: awaitLastPendingPoiLocation(fusedLocationClient)
}

@SuppressLint("MissingPermission")
private suspend fun awaitCurrentPendingPoiLocation(
    client: FusedLocationProviderClient
): PendingPoiLocation? = suspendCancellableCoroutine { continuation ->
    val cancellationTokenSource = CancellationTokenSource()
    // Cancelling the coroutine also cancels the pending location request.
    continuation.invokeOnCancellation {
        cancellationTokenSource.cancel()
    }
    try {
        client.getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            cancellationTokenSource.token
        ).addOnSuccessListener { location ->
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

@SuppressLint("MissingPermission")
private suspend fun awaitLastPendingPoiLocation(
    client: FusedLocationProviderClient
): PendingPoiLocation? = suspendCancellableCoroutine { continuation ->
    try {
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

private fun Location.toPendingPoiLocation(): PendingPoiLocation {
    return PendingPoiLocation(
        lat = latitude,
        lon = longitude,
        altitudeMeters = if (hasAltitude()) altitude else null
    )
}
