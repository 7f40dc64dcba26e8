/*
 * Runs the app's WorkManager jobs, the user-data sync, crash reporting and process-exit reporting
 * inside the real TripForFunApp, with standIn.server as the backend. WorkManager is in test mode
 * with a synchronous executor; runUniqueWork marks the single request under a unique name as
 * having its constraints met and polls until it finishes. Sync tests sign in first, because their
 * data sources are built from the signed-in AuthRepository. After each test the session ends and
 * the AppDatabase singleton is closed and cleared, so the next getInstance opens a new database.
 */
package com.example.tripforfun

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tripforfun.standin.StandInServerRule
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** Background jobs under the real TripForFunApp: sync worker, cache housekeeping, crash upload. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    @get:Rule val standIn = StandInServerRule()

    /**
     * The cast throws if the test application is not a TripForFunApp.
     */
    private val app = RuntimeEnvironment.getApplication() as TripForFunApp
    private val auth by lazy { AuthRepository() }

    @Before
    fun testWorkManager() {
        // SynchronousExecutor runs WorkManager's tasks on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun closeDatabase() = runBlocking {
        auth.signOut()
        AppDatabase.getInstance(app).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Lets the unique work run (constraints met) and waits until it has finished. */
    private fun runUniqueWork(name: String): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        // single() throws unless exactly one request is queued under the name.
        val id = workManager.getWorkInfosForUniqueWork(name).get().single().id
        // Marks the request's constraints as met, which lets it run now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        // Up to 200 polls 50 ms apart, about 10 seconds in all.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // The return leaves runUniqueWork itself with the finished WorkInfo.
            workManager.getWorkInfoById(id).get()!!.takeIf { it.state.isFinished }?.let { return it }
            Thread.sleep(50)
        }
        error("$name did not finish")
    }

    @Test
    fun aTripSyncedByOneInstallComesBackOnAFreshInstallSignedInAsTheSameUser() = runBlocking {
        val walker = standIn.server.state.createAccount("walker@example.test", "secret-123").apply { confirmedAt = Instant.now() }
        auth.signIn(walker.email, "secret-123").getOrThrow()
        val db = AppDatabase.getInstance(app)
        db.tripDao().insertTrip(Trip("t1", "Coast walk", startTime = 1_000L, endTime = 3_000L, status = TripStatus.PENDING_REVIEW, updatedAt = 3_000L))
        // Three points with latitudes 54.1, 54.11 and 54.12 at 1,000, 2,000 and 3,000 ms.
        db.trackPointDao().insertAll((0..2).map { TrackPoint(tripId = "t1", lat = 54.1 + it / 100.0, lon = 10.1, timestamp = 1_000L + it * 1_000L, isOriginal = true) })
        db.poiDao().insertPOI(POI(tripId = "t1", lat = 54.11, lon = 10.1, type = "Vaizdas", note = "", timestamp = 2_000L, remoteId = "poi-1", altitudeMeters = 120.0))
        // A My Place made from the POI, with no altitude of its own.
        val place = MyPlaceEntity("p1", "Lake", "", "Vaizdas", 54.11, 10.1, sourceTripId = "t1", sourcePoiId = "poi-1", createdAt = 2_000L, updatedAt = 2_000L)
        db.myPlaceDao().upsert(place)
        // Besides the local row, the place is queued so the sync uploads it.
        UserDataSyncLocalRepository(db).queueMyPlaceUpsert(place)
        TripSyncScheduler.requestImmediateSync(app)
        assertEquals(WorkInfo.State.SUCCEEDED, runUniqueWork("trip-sync-immediate").state)

        // Fresh install: the database and preferences are gone, the same user signs in again.
        auth.signOut()
        db.close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // deleteDatabase returns true only if the database file existed and was removed.
        assertTrue(app.deleteDatabase(db.openHelper.databaseName))
        File(app.dataDir, "shared_prefs").list().orEmpty().forEach {
            // commit writes at once, so no preference from the first install is still there when
            // the next sign-in starts.
            app.getSharedPreferences(it.removeSuffix(".xml"), Context.MODE_PRIVATE).edit().clear().commit()
        }
        auth.signIn(walker.email, "secret-123").getOrThrow()
        TripSyncScheduler.requestImmediateSync(app)
        assertEquals(WorkInfo.State.SUCCEEDED, runUniqueWork("trip-sync-immediate").state)

        val restored = AppDatabase.getInstance(app)
        assertEquals("Coast walk", restored.tripDao().getTripById("t1")?.title)
        // The restored track must hold the same three points in their original order.
        assertEquals(listOf(54.1, 54.11, 54.12), restored.getEffectiveTrackPointsForTrip("t1").map { it.lat })
        // The place, applied after the POI, leaves the POI's altitude as it was.
        assertEquals(listOf(120.0), restored.poiDao().getPOIsByRemoteId("t1", "poi-1").map { it.altitudeMeters })
    }

    @Test
    fun anotherDevicesChangeIsPulledAfterARunWhosePushFailedPartly() = runBlocking {
        val walker = standIn.server.state.createAccount("walker@example.test", "secret-123").apply { confirmedAt = Instant.now() }
        auth.signIn(walker.email, "secret-123").getOrThrow()
        val db = AppDatabase.getInstance(app)
        val here = UserDataSyncLocalRepository(db)
        val lake = MyPlaceEntity("p1", "Lake", "", "Vaizdas", 54.11, 10.1, createdAt = 2_000L, updatedAt = 2_000L)
        here.queueMyPlaceUpsert(lake.also { db.myPlaceDao().upsert(it) })
        // Pushes p1 first, so the server already holds the lake before the other device syncs.
        here.syncPendingUserData(false)
        // Another device adds a hill.
        val otherDb = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        UserDataSyncLocalRepository(otherDb).run {
            queueMyPlaceUpsert(lake.copy(placeId = "p2", title = "Hill").also { otherDb.myPlaceDao().upsert(it) })
            syncPendingUserData(false)
        }
        otherDb.close()

        // Here two places go up: the network drops for the first push, the second is acknowledged.
        val server = createTripForFunServerUserSyncDataSource(auth)!!
        // False until the first push: that push returns NetworkUnavailable and sets the flag, and
        // every later push goes to the real server.
        var dropped = false
        // Class delegation forwards every other member to the real data source unchanged.
        val flaky = object : UserSyncRemoteDataSource by server {
            override suspend fun push(request: UserSyncPushRequestDto, clientRequestId: String?) =
                if (dropped) server.push(request, clientRequestId)
                else TripForFunApiResult.Failure(TripForFunApiClientError.NetworkUnavailable("offline")).also { dropped = true }
        }
        listOf("p3" to "Mill", "p4" to "Pond").forEach { (id, title) -> here.queueMyPlaceUpsert(lake.copy(placeId = id, title = title).also { db.myPlaceDao().upsert(it) }) }
        UserDataSyncLocalRepository(db, auth, flaky).syncPendingUserData(false)
        // The next run still pulls the hill.
        here.syncPendingUserData(false)
        // singleOrNull gives null when p2 is missing, which fails the assertion.
        assertEquals("Hill", db.myPlaceDao().getAll().singleOrNull { it.placeId == "p2" }?.title)
    }

    @Test
    fun housekeepingDeletesExportsOlderThanThePolicyAndKeepsNewerOnes() {
        val now = System.currentTimeMillis()
        fun file(dir: String, name: String, ageDays: Int) = File(File(app.cacheDir, dir).apply { mkdirs() }, name)
            .apply { writeText(name) }
            .setLastModified(now - ageDays * 86_400_000L)
        file("camera", "old.jpg", 2)
        file("camera", "new.jpg", 0)
        (8..12).forEach { file("crash_exports", "crash_$it.txt", it) }
        // Six crash exports: five aged 8 to 12 days and one new.
        file("crash_exports", "crash_new.txt", 0)

        AppCacheHousekeepingScheduler.requestImmediateCleanup(app)
        val work = runUniqueWork("app-cache-housekeeping-immediate")

        assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        // The 2-day-old photo is gone and only the new one remains.
        assertEquals(listOf("new.jpg"), File(app.cacheDir, "camera").list()!!.sorted())
        // Crash exports older than 7 days go, but the 4 newest stay whatever their age.
        assertEquals(
            listOf("crash_10.txt", "crash_8.txt", "crash_9.txt", "crash_new.txt"),
            File(app.cacheDir, "crash_exports").list()!!.sorted(),
        )
        // Three files deleted: old.jpg, plus crash_11 and crash_12, which are over 7 days old and
        // outside the four newest (new, 8, 9, 10).
        assertEquals(3, work.outputData.getInt("deleted_files", -1))
    }

    @Test
    fun aCrashCaughtByTheHandlerIsUploadedOnceAtTheNextStart() = runBlocking {
        // The handler belongs to this test's app (an earlier test's app may have installed it in this JVM).
        AppCrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        // Kept so the finally block can restore it for later tests.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        try {
            AppCrashReporter.install(app)
            // Crashes a thread named recorder; join waits until the handler has dealt with the
            // crash.
            Thread({ error("boom on the coast road") }, "recorder").apply { start(); join() }

            // Calling onCreate again plays the app's next start.
            app.onCreate()
            // Polls up to 200 times, 50 ms apart, while a crash report is still pending.
            repeat(200) { if (AppCrashReporter.readPendingCrashReport(app) != null) Thread.sleep(50) }

            val report = standIn.server.state.diagnosticReports().single().request
            assertEquals(listOf("crash", "fatal", "uncaught_exception"), listOf(report.type, report.severity, report.category))
            assertTrue(report.stackTrace.orEmpty().contains("boom on the coast road"))
            assertEquals("recorder", report.breadcrumbs.single().metadata["thread"])
            // The report has been uploaded and nothing is pending, so a second upload returns
            // false.
            assertFalse(AppDiagnosticsUploader.uploadPendingCrash(app))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }

    @Test
    fun theNewestActionableProcessExitIsUploadedOnce() = runBlocking {
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        // Records a past exit of this app's process with the given reason, pid and timestamp.
        fun exit(reason: Int, pid: Int, at: Long) = activityManager.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setReason(reason).setPid(pid).setTimestamp(at).build(),
        )
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, 40, 4_000L)
        exit(ApplicationExitInfo.REASON_ANR, 41, 5_000L)
        // The user-requested exit is the newest, yet the test expects the earlier ANR to be the
        // one uploaded.
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 42, 6_000L)

        assertTrue(AppProcessExitDiagnosticsReporter.uploadLatestHistoricalExit(app))
        // A second call finds nothing new to send.
        assertFalse(AppProcessExitDiagnosticsReporter.uploadLatestHistoricalExit(app))
        val report = standIn.server.state.diagnosticReports().single().request
        assertEquals(
            listOf("android-process-exit-12-5000-41-6-0", "android_process_exit_anr", "REASON_ANR"),
            listOf(report.clientReportId, report.category, report.metadata["exitReason"]),
        )
    }
}
