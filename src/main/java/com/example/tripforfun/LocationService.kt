/*
 * Records GPS fixes for the current trip into Room while running as a foreground service.
 * onStartCommand picks the trip ID from the intent or from the stored active trip, resets the
 * per-trip state, promotes the service to the foreground and registers a fused location callback.
 * Each batch of fixes is sorted by time and handed to an IO coroutine. There, every fix is
 * filtered by age, accuracy, reported speed and TripEditor plausibility, then passes through a
 * warm-up buffer. Each accepted point is stored twice. lastAcceptedPoint, cachedTripType and
 * pendingWarmupFixes belong to one trip and are changed only under stateMutex, except for the
 * timestamp read in fixTimestampMillis.
 */
package com.example.tripforfun

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocationService : Service() {
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private var tripId: String? = null
    /**
     * IO suits the Room calls, and SupervisorJob keeps one failed batch from cancelling the scope
     * for later batches.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Volatile because fixTimestampMillis reads this on the main looper, outside the mutex, while
     * batch coroutines write it on IO threads.
     */
    @Volatile
    private var lastAcceptedPoint: GeoPoint? = null
    /**
     * Read from the trip row once per trip and cleared whenever the trip ID changes.
     */
    private var cachedTripType: TripType? = null
    /**
     * Holds recent fixes that were not yet trusted enough to store; it is kept to at most
     * LIVE_WARMUP_BUFFER_SIZE entries.
     */
    private val pendingWarmupFixes = ArrayDeque<WarmupFix>()
    private val stateMutex = Mutex()

    companion object {
        const val EXTRA_TRIP_ID = "trip_id"
        const val CHANNEL_ID = "location_channel"
        const val NOTIFICATION_ID = 1
        private const val TAG = "LocationService"
        // Needed when an earlier point exists; the first point of a trip uses the per-type count
        // from liveTrackingInitialWarmupRequiredFixes instead.
        private const val LIVE_WARMUP_REQUIRED_FIXES = 2
        private const val LIVE_WARMUP_BUFFER_SIZE = 4
        // Measured on the elapsed-realtime clock, so changes to the wall clock do not affect it.
        private const val LIVE_FIX_MAX_AGE_MS = 12_000L
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent: the service then goes on with the trip Room holds
        // as active, so later fixes are still stored.
        val nextTripId = intent?.getStringExtra(EXTRA_TRIP_ID) ?: runBlocking { findActiveTrip(this@LocationService)?.tripId }
        // Clearing the state on a trip change, including a change to null, stops the old trip's
        // last point from becoming the anchor for the new one. runBlocking waits until any batch
        // holding the mutex has finished.
        if (tripId != nextTripId) {
            runBlocking {
                stateMutex.withLock {
                    lastAcceptedPoint = null
                    cachedTripType = null
                    pendingWarmupFixes.clear()
                    tripId = nextTripId
                }
            }
        }
        val notification = createNotification()
        // From API 34 upward the location foreground type is passed explicitly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Every start command registers updates again; startLocationUpdates first removes the
        // previous callback.
        startLocationUpdates()
        // Sticky restarts arrive with a null intent, which the trip lookup above handles.
        return START_STICKY
    }

    private fun startLocationUpdates() {
        // High-accuracy fixes are requested about every 5 s and delivered no more often than every
        // 3 s.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L)
            .setMinUpdateIntervalMillis(3000L)
            .build()

        // Without this, repeated start commands would leave several callbacks registered and each
        // fix would be processed more than once.
        if (::locationCallback.isInitialized) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // The trip ID is captured on the main looper; while no trip is set, fixes are
                // discarded.
                val currentTripId = tripId ?: return
                // fixTimestampMillis moves any fix at or before lastAcceptedPoint to one
                // millisecond after it. Such fixes share one sort key, and the stable sort keeps
                // their delivered order.
                val orderedLocations = result.locations
                    .filterNotNull()
                    .sortedBy { it.fixTimestampMillis() }
                if (orderedLocations.isEmpty()) return
                // The mutex makes batches run one after another, so the buffer and the anchor are
                // never changed by two coroutines at once.
                serviceScope.launch {
                    stateMutex.withLock {
                        try {
                            // A batch for a trip that is no longer current does not touch the new trip's state.
                            if (tripId != currentTripId) return@withLock
                            val db = AppDatabase.getInstance(this@LocationService)
                            val activeTripType = resolveTripType(db, currentTripId)
                            // previousAccepted advances inside the loop, so each fix is judged
                            // against the point accepted just before it in the same batch.
                            var previousAccepted = resolveLastAcceptedPoint(db, currentTripId)
                            orderedLocations.forEach { location ->
                                val acceptedPoint = processLocationFix(location, previousAccepted, activeTripType)
                                    ?: return@forEach
                                // The insert comes before the in-memory anchor moves. If it
                                // throws, the catch below skips the rest of the batch and the
                                // anchor stays at the last stored point.
                                insertTrackPointPair(db, currentTripId, acceptedPoint)
                                previousAccepted = acceptedPoint
                                lastAcceptedPoint = acceptedPoint
                                Log.d(TAG, "Saved point: ${acceptedPoint.lat}, ${acceptedPoint.lon}")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error saving track point", e)
                        }
                    }
                }
            }
        }

        try {
            // Fixes arrive on the main looper. Without location permission the service stays in
            // the foreground but receives no fixes.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission not granted", e)
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; older versions ignore the channel ID.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.trip_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.trip_notification_channel_description)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }

    private fun createNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // The immutable intent reopens MainActivity when the ongoing notification is tapped.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.trip_notification_recording_running))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        if (::locationCallback.isInitialized) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
        // Cancelling the scope also cancels any batch coroutine still waiting on the mutex or the
        // database.
        serviceScope.cancel()
    }

    /**
     * Returns the in-memory anchor if there is one. Otherwise it loads the trip's last stored
     * point from the DAO and caches it, so a restarted service continues from the saved track with
     * the smaller warm-up requirement.
     */
    private suspend fun resolveLastAcceptedPoint(
        db: AppDatabase,
        currentTripId: String
    ): GeoPoint? {
        lastAcceptedPoint?.let { return it }

        val persisted = db.trackPointDao().getLastEditedPointForTrip(currentTripId) ?: return null
        return GeoPoint(
            lat = persisted.lat,
            lon = persisted.lon,
            timestamp = persisted.timestamp
        ).also { lastAcceptedPoint = it }
    }

    /**
     * A missing trip row, or a type name that valueOf does not recognise, falls back to BY_CAR;
     * the result is cached until the trip changes.
     */
    private suspend fun resolveTripType(
        db: AppDatabase,
        currentTripId: String
    ): TripType {
        cachedTripType?.let { return it }

        val trip = db.tripDao().getTripById(currentTripId)
        return try {
            TripType.valueOf(trip?.tripType ?: TripType.BY_CAR.name)
        } catch (_: Exception) {
            TripType.BY_CAR
        }.also { cachedTripType = it }
    }

    /**
     * Each accepted point becomes two rows with the same coordinates and timestamp, one with
     * isOriginal set to true and one with it set to false.
     */
    private suspend fun insertTrackPointPair(
        db: AppDatabase,
        currentTripId: String,
        point: GeoPoint
    ) {
        val dao = db.trackPointDao()
        dao.insertTrackPoint(
            TrackPoint(
                tripId = currentTripId,
                lat = point.lat,
                lon = point.lon,
                timestamp = point.timestamp,
                isOriginal = true
            )
        )
        dao.insertTrackPoint(
            TrackPoint(
                tripId = currentTripId,
                lat = point.lat,
                lon = point.lon,
                timestamp = point.timestamp,
                isOriginal = false
            )
        )
    }

    // Returns the point to persist, or null when the fix is rejected or still warming up.
    private fun processLocationFix(
        location: Location,
        previousAccepted: GeoPoint?,
        tripType: TripType
    ): GeoPoint? {
        // A fix without an elapsed-realtime stamp counts as age 0 and is never dropped as stale.
        val fixAgeMs = location.fixAgeMillis()
        if (fixAgeMs > LIVE_FIX_MAX_AGE_MS) {
            // Every rejection empties the warm-up buffer, so warm-up needs an unbroken run of
            // acceptable fixes.
            pendingWarmupFixes.clear()
            Log.d(TAG, "Dropped stale fix (${fixAgeMs}ms)")
            return null
        }
        // Location reports 0 when it has no accuracy, so such a fix passes both accuracy limits.
        val accuracy = location.accuracy.toDouble().coerceAtLeast(0.0)
        if (accuracy > liveTrackingRejectAccuracyMeters(tripType)) {
            pendingWarmupFixes.clear()
            Log.d(TAG, "Dropped inaccurate fix acc=${location.accuracy}")
            return null
        }
        val candidatePoint = GeoPoint(
            lat = location.latitude,
            lon = location.longitude,
            timestamp = location.fixTimestampMillis()
        )
        // Metres per second times 3.6 gives km/h.
        val reportedSpeedKmh = if (location.hasSpeed()) location.speed * 3.6 else null
        // A fix is dropped only when both conditions hold. For BY_CAR, a reported speed above 138
        // km/h (120 × 1.15) together with accuracy worse than 30 m. A 140 km/h fix at 10 m is
        // kept.
        if (
            reportedSpeedKmh != null &&
            reportedSpeedKmh > liveTrackingHardLimitKmhForFixes(tripType) * 1.15 &&
            accuracy > liveTrackingPreferredAccuracyMeters(tripType)
        ) {
            pendingWarmupFixes.clear()
            Log.d(TAG, "Dropped fix with implausible reported speed=$reportedSpeedKmh")
            return null
        }

        if (TripEditor.shouldDropLiveTrackPoint(previousAccepted, candidatePoint, tripType, accuracy)) {
            pendingWarmupFixes.clear()
            Log.d(TAG, "Dropped live point as implausible: ${location.latitude}, ${location.longitude}, acc=${location.accuracy}")
            return null
        }

        // With no anchor, the gap is 0, but the null check alone already forces warm-up.
        val gapMs = previousAccepted?.let { candidatePoint.timestamp - it.timestamp } ?: 0L
        // For example, a BY_BIKE fix arriving 13 s after the anchor exceeds the 12 s gap and must
        // warm up, even at good accuracy.
        val needsWarmup = previousAccepted == null ||
            gapMs > liveTrackingWarmupGapMs(tripType) ||
            accuracy > liveTrackingPreferredAccuracyMeters(tripType)

        // The common case: a plausible, accurate and timely fix is stored immediately.
        if (!needsWarmup) {
            pendingWarmupFixes.clear()
            return candidatePoint
        }

        val candidateFix = WarmupFix(
            point = candidatePoint,
            accuracyMeters = accuracy,
            reportedSpeedKmh = reportedSpeedKmh
        )
        val lastPending = pendingWarmupFixes.lastOrNull()
        // If the new fix jumps implausibly from the newest buffered fix, the buffer restarts with
        // only this fix.
        if (lastPending != null &&
            TripEditor.shouldDropLiveTrackPoint(
                previousAccepted = lastPending.point,
                candidate = candidatePoint,
                tripType = tripType,
                accuracyMeters = maxOf(lastPending.accuracyMeters, accuracy)
            )
        ) {
            pendingWarmupFixes.clear()
            pendingWarmupFixes.addLast(candidateFix)
            return null
        }

        pendingWarmupFixes.addLast(candidateFix)
        // Only the newest four fixes are kept; older ones are discarded from the front.
        while (pendingWarmupFixes.size > LIVE_WARMUP_BUFFER_SIZE) {
            pendingWarmupFixes.removeFirst()
        }

        // Only the newest candidate is stored. The earlier buffered fixes served as evidence and
        // are never written.
        return if (shouldAcceptWarmupFixes(previousAccepted, tripType)) {
            pendingWarmupFixes.clear()
            candidatePoint
        } else {
            null
        }
    }

    /**
     * The first point of a trip needs the per-type count of fixes, for example 4 for BY_CAR. Later
     * gaps need LIVE_WARMUP_REQUIRED_FIXES. Only the newest fixes, up to that count, are checked.
     */
    private fun shouldAcceptWarmupFixes(
        previousAccepted: GeoPoint?,
        tripType: TripType
    ): Boolean {
        val requiredFixes = if (previousAccepted == null) {
            liveTrackingInitialWarmupRequiredFixes(tripType)
        } else {
            LIVE_WARMUP_REQUIRED_FIXES
        }
        if (pendingWarmupFixes.size < requiredFixes) return false

        val recentFixes = pendingWarmupFixes.takeLast(requiredFixes)
        // The limit is 1.2 times the preferred accuracy; for HIKING that is 16.8 m (14 × 1.2).
        if (recentFixes.any { it.accuracyMeters > liveTrackingPreferredAccuracyMeters(tripType) * 1.2 }) {
            return false
        }
        // The first point also needs its newest fix to be sharp, for example 18 m or better for
        // BY_CAR.
        if (
            previousAccepted == null &&
            recentFixes.last().accuracyMeters > liveTrackingInitialAcceptAccuracyMeters(tripType)
        ) {
            return false
        }

        // Each neighbouring pair must be plausible and slower than 90 % of the hard limit. For
        // HIKING that limit is 13.5 km/h (15 × 0.9).
        for (i in 1 until recentFixes.size) {
            val previous = recentFixes[i - 1]
            val current = recentFixes[i]
            if (
                TripEditor.shouldDropLiveTrackPoint(
                    previousAccepted = previous.point,
                    candidate = current.point,
                    tripType = tripType,
                    accuracyMeters = maxOf(previous.accuracyMeters, current.accuracyMeters)
                )
            ) {
                return false
            }
            val computedSpeed = segmentSpeedKmh(previous.point, current.point)
            // Without a reported speed, the speed computed from the positions is used for both
            // values.
            val reportedSpeed = current.reportedSpeedKmh ?: computedSpeed
            if (maxOf(computedSpeed, reportedSpeed) > liveTrackingHardLimitKmhForFixes(tripType) * 0.9) {
                return false
            }
        }

        // Despite its name, first holds the newest buffered point; it must also be plausible
        // relative to the existing anchor.
        val first = recentFixes.last().point
        if (
            previousAccepted != null &&
            TripEditor.shouldDropLiveTrackPoint(
                previousAccepted = previousAccepted,
                candidate = first,
                tripType = tripType,
                accuracyMeters = recentFixes.last().accuracyMeters
            )
        ) {
            return false
        }
        return true
    }

    /**
     * The time difference is at least 1 ms, which avoids dividing by zero. For example, 100 m in
     * 10 s gives 0.1 km / 0.002778 h = 36 km/h.
     */
    private fun segmentSpeedKmh(from: GeoPoint, to: GeoPoint): Double {
        val deltaMs = (to.timestamp - from.timestamp).coerceAtLeast(1L)
        return (MapProcessing.haversineDistance(from.lat, from.lon, to.lat, to.lon) / 1000.0) / (deltaMs / 3600000.0)
    }

    /**
     * Uses the fix time, or the current wall clock when the fix has no time. The result always
     * lies after lastAcceptedPoint; with an anchor at 1000 and a fix at 990, the result is 1001.
     */
    private fun Location.fixTimestampMillis(): Long {
        val base = if (time > 0L) time else System.currentTimeMillis()
        val lastTimestamp = lastAcceptedPoint?.timestamp ?: Long.MIN_VALUE
        return if (base <= lastTimestamp) lastTimestamp + 1L else base
    }

    /**
     * Compares against the system elapsed-realtime clock and converts nanoseconds to milliseconds.
     * A fix stamped in the future counts as age 0.
     */
    private fun Location.fixAgeMillis(): Long {
        val fixNs = elapsedRealtimeNanos
        if (fixNs <= 0L) return 0L
        val nowNs = android.os.SystemClock.elapsedRealtimeNanos()
        return ((nowNs - fixNs).coerceAtLeast(0L)) / 1_000_000L
    }

    /**
     * Accuracy at or below this value lets a fix skip warm-up. Warm-up fixes may reach 1.2 times
     * this value.
     */
    private fun liveTrackingPreferredAccuracyMeters(tripType: TripType): Double {
        return when (tripType) {
            TripType.NONE -> 22.0
            TripType.BY_CAR -> 30.0
            TripType.BY_BIKE -> 18.0
            TripType.HIKING -> 14.0
            TripType.OFF_ROAD -> 26.0
        }
    }

    /**
     * A fix above this accuracy is dropped outright. For every type this limit is higher than the
     * preferred value.
     */
    private fun liveTrackingRejectAccuracyMeters(tripType: TripType): Double {
        return when (tripType) {
            TripType.NONE -> 45.0
            TripType.BY_CAR -> 55.0
            TripType.BY_BIKE -> 34.0
            TripType.HIKING -> 28.0
            TripType.OFF_ROAD -> 45.0
        }
    }

    /**
     * A time gap since the anchor longer than this forces warm-up again.
     */
    private fun liveTrackingWarmupGapMs(tripType: TripType): Long {
        return when (tripType) {
            TripType.NONE -> 12_000L
            TripType.BY_CAR -> 15_000L
            TripType.BY_BIKE -> 12_000L
            TripType.HIKING -> 10_000L
            TripType.OFF_ROAD -> 14_000L
        }
    }

    /**
     * Number of consecutive buffered fixes needed before the first point of a trip is stored.
     */
    private fun liveTrackingInitialWarmupRequiredFixes(tripType: TripType): Int {
        return when (tripType) {
            TripType.NONE -> 3
            TripType.BY_CAR -> 4
            TripType.BY_BIKE -> 3
            TripType.HIKING -> 3
            TripType.OFF_ROAD -> 4
        }
    }

    /**
     * The newest warm-up fix must meet this accuracy before the first point of a trip is stored.
     */
    private fun liveTrackingInitialAcceptAccuracyMeters(tripType: TripType): Double {
        return when (tripType) {
            TripType.NONE -> 16.0
            TripType.BY_CAR -> 18.0
            TripType.BY_BIKE -> 12.0
            TripType.HIKING -> 10.0
            TripType.OFF_ROAD -> 18.0
        }
    }

    /**
     * Used at 1.15 times its value to reject single fixes and at 0.9 times its value to check
     * warm-up pairs.
     */
    private fun liveTrackingHardLimitKmhForFixes(tripType: TripType): Double {
        return when (tripType) {
            TripType.NONE -> 95.0
            TripType.BY_CAR -> 120.0
            TripType.BY_BIKE -> 55.0
            TripType.HIKING -> 15.0
            TripType.OFF_ROAD -> 85.0
        }
    }

    /**
     * Holds a buffered fix together with the accuracy and reported speed measured for it.
     */
    private data class WarmupFix(
        val point: GeoPoint,
        val accuracyMeters: Double,
        val reportedSpeedKmh: Double?
    )
}
