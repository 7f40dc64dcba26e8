package com.example.tripforfun

import com.example.tripforfun.standin.StandInServerRule
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Private sync refuses to run for another account while this phone holds the owner's unsynced data. */
@RunWith(RobolectricTestRunner::class)
class UserDataSyncOwnerGuardTest {
    @get:Rule val standIn = StandInServerRule()

    private val db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun close() {
        db.close()
        // Nulls the static INSTANCE field by reflection, so a later getInstance in the same JVM
        // cannot hand back the database closed above.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private fun account(email: String) =
        standIn.server.state.createAccount(email, "secret-123").apply { confirmedAt = Instant.now() }

    @Test
    fun anotherAccountIsBlockedWhileTheOwnersPlaceWaitsForSync() = runBlocking {
        val owner = account("owner@example.test")
        account("guest@example.test")
        val auth = AuthRepository()
        val guard = LocalUserDataOwnerGuard(RuntimeEnvironment.getApplication(), db)
        val repository = UserDataSyncLocalRepository(db, authRepository = auth, localUserDataOwnerGuard = guard)

        auth.signIn(owner.email, "secret-123").getOrThrow()
        // Before any local data exists, the account that signs in first is allowed.
        assertEquals(LocalUserDataAccessStatus.ALLOWED, guard.evaluate(auth.getCurrentUserId()).status)
        val place = MyPlaceEntity("p1", "Lake", "", "VIEW", 54.1, 10.1, createdAt = 1_000L, updatedAt = 1_000L)
        db.myPlaceDao().upsert(place)
        repository.queueMyPlaceUpsert(place)

        auth.signOut()
        auth.signIn("guest@example.test", "secret-123").getOrThrow()
        val run = repository.syncPendingUserData(manual = true)

        // The queued upsert is not sent: no operation is processed and one failure is counted as
        // not retryable.
        assertEquals(listOf(0, 1), listOf(run.processedOperations, run.nonRetryableFailures))
        assertEquals("USER_SYNC_LOCAL_OWNER_MISMATCH", run.summary.status.lastErrorCode)
        // The operation stays queued, so the owner's change is kept for a later sync.
        assertEquals(1, run.summary.status.pendingOperationCount)
        assertEquals(LocalUserDataAccessStatus.BLOCKED_DIFFERENT_OWNER, guard.evaluate(auth.getCurrentUserId()).status)
        // The block is per account: the owner's id is still allowed on the same phone.
        assertEquals(LocalUserDataAccessStatus.ALLOWED, guard.evaluate(owner.id).status)
    }
}
