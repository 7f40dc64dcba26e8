package com.example.tripforfun

import android.content.Context
import androidx.room.withTransaction
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Queues local changes for my places and trips, and refreshes the local sync status after each change.
class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val authRepository: AuthRepository = AuthRepository(),
    private val remoteDataSource: UserSyncRemoteDataSource? = createTripForFunServerUserSyncDataSource(authRepository),
    private val deviceIdProvider: () -> String = { "android-device" },
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val mediaRootProvider: (() -> File)? = null,
    private val executionPersistence: TripArchitectExecutionPersistence? = null,
    private val localUserDataOwnerGuard: LocalUserDataOwnerGuard? = null,
) {

    // Only the application context is kept, so an Activity passed in is not held.
    constructor(context: Context) : this(
        db = AppDatabase.getInstance(context.applicationContext),
        authRepository = AuthRepository(),
        deviceIdProvider = { userSyncDeviceId(context.applicationContext) },
        // Photos are stored under the app's private files directory.
        mediaRootProvider = { File(context.applicationContext.filesDir, "poi_photos").apply { mkdirs() } },
        executionPersistence = TripArchitectExecutionPersistence(context.applicationContext),
        localUserDataOwnerGuard = LocalUserDataOwnerGuard(context.applicationContext),
    )

    suspend fun queueMyPlaceUpsert(
        place: MyPlaceEntity,
        reason: String = "local_change",
    ): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        enqueueMyPlaceUpsertInternal(place, reason)
        // The refresh comes after the enqueue, so the returned summary already counts this change.
        refreshLocalStatus()
    }

    // The default deletedAt is read from nowProvider on each call.
    suspend fun queueMyPlaceDelete(
        placeId: String,
        deletedAt: Long = nowProvider(),
    ): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        enqueueMyPlaceDeleteInternal(placeId, deletedAt)
        refreshLocalStatus()
    }

    suspend fun deleteTripForPrivateSync(
        tripId: String,
        deletedAt: Long = nowProvider(),
    ): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        // Every step of the trip delete runs in one Room transaction, so a failure partway rolls
        // back and leaves no half-deleted trip. The status refresh runs after the commit, so it
        // sees the finished state.
        db.withTransaction {
            deleteTripForPrivateSyncTransaction(tripId, deletedAt)
        }
        refreshLocalStatus()
    }

    suspend fun refreshTripPoisForSyncableTrip(
        tripId: String,
        reason: String = "local_change",
    ): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        // If no trip has this id, nothing is queued, but the current status is still refreshed and
        // returned.
        db.tripDao().getTripById(tripId)?.let { trip ->
            refreshTripPoisForSyncableTripInternal(trip, reason)
        }
        refreshLocalStatus()
    }

}
