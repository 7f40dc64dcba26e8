// Stand-in for Google Play services' fused location provider (com.google.android.gms.location), which needs the Play
// services app (its tasks never complete without it). A plain stand-in with only the members this app calls, fed by
// the platform LocationManager's GPS provider (which Robolectric's shadow lets a run feed with positions). The task
// types are the real play-services-tasks ones.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    const val PRIORITY_LOW_POWER = 104
    const val PRIORITY_PASSIVE = 105
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val maxUpdateDelayMillis: Long,
    val minUpdateDistanceMeters: Float,
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var maxUpdateDelayMillis = 0L
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(value: Long) = apply { minUpdateIntervalMillis = value }
        fun setMaxUpdateDelayMillis(value: Long) = apply { maxUpdateDelayMillis = value }
        fun setMinUpdateDistanceMeters(value: Float) = apply { minUpdateDistanceMeters = value }
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, maxUpdateDelayMillis, minUpdateDistanceMeters)
    }
}

class LocationResult private constructor(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()

    companion object {
        @JvmStatic
        fun create(locations: List<Location>) = LocationResult(locations)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) = Unit
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val locationManager get() = context.getSystemService(LocationManager::class.java)!!
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    val lastLocation: Task<Location?>
        get() = TaskCompletionSource<Location?>().apply {
            // Only the GPS provider's last known fix is read, whereas the fused client draws on
            // all of its sources.
            setResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
        }.task

    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val result = TaskCompletionSource<Location?>()
        val signal = CancellationSignal()
        cancellationToken?.onCanceledRequested { signal.cancel() }
        // The priority argument is ignored and the fix always comes from GPS, whereas the real
        // client picks its sources by priority.
        locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, context.mainExecutor) { location ->
            result.trySetResult(location)
        }
        return result.task
    }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void?> {
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult.create(listOf(location))) }
        removeLocationUpdates(callback)
        listeners[callback] = listener
        // Only the minimum interval and distance reach LocationManager; priority, intervalMillis
        // and maxUpdateDelayMillis are ignored, and each fix arrives alone, never batched as the
        // real client can batch them.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper ?: Looper.getMainLooper(),
        )
        return TaskCompletionSource<Void?>().apply { setResult(null) }.task
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return TaskCompletionSource<Void?>().apply { setResult(null) }.task
    }
}
