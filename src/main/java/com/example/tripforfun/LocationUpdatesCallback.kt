/*
 * Turns the latest fix in each location result into a timestamped point and sends it to a producer
 * channel.
 */
package com.example.tripforfun

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.channels.ProducerScope

private class LocationUpdatesCallback(
    private val producerScope: ProducerScope<GeoPoint>
) : LocationCallback() {

    override fun onLocationResult(result: LocationResult) {
        // Results with no last location are skipped.
        val location = result.lastLocation ?: return
        // trySend does not suspend, so a failed send drops the point; the timestamp is the
        // delivery time.
        producerScope.trySend(
            GeoPoint(
                lat = location.latitude,
                lon = location.longitude,
                timestamp = System.currentTimeMillis()
            )
        )
    }
}
