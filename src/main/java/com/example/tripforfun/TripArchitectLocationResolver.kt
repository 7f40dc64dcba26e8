/*
 * Resolves the device's current position once as a GeoPoint, or null when no location permission
 * is granted or the fused provider fails. The callback-based Play Services request is wrapped in a
 * suspending call, and cancelling that call cancels the request through a token.
 */
package com.example.tripforfun

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

internal suspend fun Context.resolveTripArchitectCurrentLocation(): GeoPoint? {
    val appContext = applicationContext
    val hasFineLocation = ContextCompat.checkSelfPermission(
        appContext,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val hasCoarseLocation = ContextCompat.checkSelfPermission(
        appContext,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    if (!hasFineLocation && !hasCoarseLocation) return null

    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext)
    return suspendCancellableCoroutine { continuation ->
        val cancellationTokenSource = CancellationTokenSource()
        continuation.invokeOnCancellation {
            cancellationTokenSource.cancel()
        }
        // With fine permission, high accuracy is requested; with coarse permission only, balanced
        // priority is requested instead.
        val priority = if (hasFineLocation) {
            Priority.PRIORITY_HIGH_ACCURACY
        } else {
            Priority.PRIORITY_BALANCED_POWER_ACCURACY
        }

        // Permission may be revoked after the checks above, and the request then throws
        // SecurityException, which resumes with null.
        try {
            fusedLocationClient.getCurrentLocation(priority, cancellationTokenSource.token)
                .addOnSuccessListener { location ->
                    val resolved = location?.let {
                        // A null provider location resolves to null, and the timestamp is the
                        // device clock when the result arrived, not the fix's own time.
                        GeoPoint(
                            lat = it.latitude,
                            lon = it.longitude,
                            timestamp = System.currentTimeMillis(),
                        )
                    }
                    // The isActive check stops the code from resuming a continuation that was
                    // already cancelled.
                    if (continuation.isActive) continuation.resume(resolved)
                }
                .addOnFailureListener {
                    if (continuation.isActive) continuation.resume(null)
                }
        } catch (_: SecurityException) {
            if (continuation.isActive) continuation.resume(null)
        }
    }
}
