/*
 * Decides whether the current user may see the private data in the local database by comparing
 * that user's id with an owner id kept in private shared preferences. The constructor opens that
 * preferences file and defaults to the shared database instance. evaluate reads the stored owner
 * and checks every private table through hasLocalPrivateData. It then records, clears or keeps the
 * owner before returning a status. The owner is written only while storage is empty or no owner is
 * recorded, so the first signed-in user seen without a recorded owner claims the data.
 */
package com.example.tripforfun

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val LOCAL_USER_DATA_OWNER_ID = "owner_user_id"
private const val LOCAL_USER_DATA_OWNER_PREFS = "local_user_data_owner"

class LocalUserDataOwnerGuard(
    context: Context,
    private val db: AppDatabase = AppDatabase.getInstance(context.applicationContext),
) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        LOCAL_USER_DATA_OWNER_PREFS,
        Context.MODE_PRIVATE,
    )

    /**
     * Runs on the IO dispatcher because it reads preferences and queries the database. Ids are
     * trimmed and blank ones count as null, so an id of "  " is treated as signed out.
     */
    suspend fun evaluate(currentUserId: String?): LocalUserDataAccess = withContext(Dispatchers.IO) {
        val cleanCurrentUserId = currentUserId?.trim()?.takeIf(String::isNotBlank)
        val ownerUserId = prefs.getString(LOCAL_USER_DATA_OWNER_ID, null)
            ?.trim()
            ?.takeIf(String::isNotBlank)
        val hasLocalData = hasLocalPrivateData()

        when {
            // With no data and no user, any stale owner is removed so the next sign-in starts
            // fresh.
            !hasLocalData && cleanCurrentUserId == null -> {
                prefs.edit().remove(LOCAL_USER_DATA_OWNER_ID).apply()
                LocalUserDataAccess(LocalUserDataAccessStatus.SIGNED_OUT)
            }
            // Empty storage lets the signed-in user become owner, replacing any previous one:
            // owner "a", user "b", no data gives ALLOWED with owner "b".
            !hasLocalData -> {
                prefs.edit().putString(LOCAL_USER_DATA_OWNER_ID, cleanCurrentUserId).apply()
                LocalUserDataAccess(
                    status = LocalUserDataAccessStatus.ALLOWED,
                    ownerUserId = cleanCurrentUserId,
                    currentUserId = cleanCurrentUserId,
                )
            }
            // Data exists but nobody is signed in, so the owner is kept and reported and nothing
            // is removed.
            cleanCurrentUserId == null -> {
                LocalUserDataAccess(LocalUserDataAccessStatus.SIGNED_OUT, ownerUserId, null)
            }
            // Existing data without a recorded owner is adopted by the current user.
            ownerUserId == null -> {
                prefs.edit().putString(LOCAL_USER_DATA_OWNER_ID, cleanCurrentUserId).apply()
                LocalUserDataAccess(
                    status = LocalUserDataAccessStatus.ALLOWED,
                    ownerUserId = cleanCurrentUserId,
                    currentUserId = cleanCurrentUserId,
                )
            }
            ownerUserId == cleanCurrentUserId -> {
                LocalUserDataAccess(
                    status = LocalUserDataAccessStatus.ALLOWED,
                    ownerUserId = ownerUserId,
                    currentUserId = cleanCurrentUserId,
                )
            }
            else -> {
                // Data exists and belongs to someone else, for example owner "a" and user "b"; the
                // stored owner is left unchanged.
                LocalUserDataAccess(
                    status = LocalUserDataAccessStatus.BLOCKED_DIFFERENT_OWNER,
                    ownerUserId = ownerUserId,
                    currentUserId = cleanCurrentUserId,
                )
            }
        }
    }

    /**
     * True if any private table has a row, including pending, in-progress or failed sync
     * operations; the || chain stops at the first non-empty check.
     */
    private suspend fun hasLocalPrivateData(): Boolean {
        return db.tripDao().getAllTrips().isNotEmpty() ||
            db.myPlaceDao().countAll() > 0 ||
            db.savedPublicPlaceDao().countAll() > 0 ||
            db.builderSessionDao().countAll() > 0 ||
            db.tripBasketDao().countBasketItems() > 0 ||
            db.tripBasketDao().countSessionItems() > 0 ||
            db.tripRouteArtifactDao().countAll() > 0 ||
            db.userSyncOperationDao().countPendingOrInProgress() > 0 ||
            db.userSyncOperationDao().countFailed() > 0 ||
            db.userSyncEntityStateDao().countAll() > 0
    }
}
