/*
 * Deletes aged or excess files from the app's cache locations, trims the builder candidate store,
 * and gathers each area's outcome into one AppCacheCleanupReport. cleanup runs every prune step in
 * turn against the same nowMillis, so all age cutoffs are measured from one instant. Each step
 * hands the file work to AppCachePolicy and returns a CacheFilePruneResult, and these results
 * combine with + and +=.
 */
package com.example.tripforfun

import android.content.Context

import java.io.File

/**
 * The candidate repository is a constructor parameter with a default built from the application
 * context, so another instance can be passed in.
 */
class AppCacheHousekeeping(
    context: Context,
    private val candidateRepository: BuilderCandidateCacheRepository =
        BuilderCandidateCacheRepository(context.applicationContext)
) {
    /**
     * Only the application context is kept, so an Activity passed in as context is not held by
     * this object.
     */
    private val appContext = context.applicationContext

    /**
     * nowMillis defaults to the wall clock, and passing a fixed value makes every cutoff
     * repeatable. The steps run one after another, so an exception from any of them ends cleanup
     * without a report.
     */
    suspend fun cleanup(nowMillis: Long = System.currentTimeMillis()): AppCacheCleanupReport {
        val cameraTempResult = pruneCameraTemp(nowMillis)
        val gpxExportResult = pruneGpxExports(nowMillis)
        val crashExportResult = pruneCrashExports(nowMillis)
        val otaPackageResult = pruneOtaPackages(nowMillis)
        val androidAutoMapTileResult = pruneAndroidAutoMapTiles(nowMillis)
        val imageCacheResult = CacheFilePruneResult()
        // Candidates older than 604,800,000 ms (7 days) are pruned, and the store is capped at 120
        // entries and 6,291,456 bytes (6 MiB) of payload.
        val builderCandidateResult = candidateRepository.pruneExpiredAndOverflow(
            ttlMillis = 604_800_000L,
            maxEntries = 120,
            maxPayloadBytes = 6_291_456L
        )

        return AppCacheCleanupReport(
            cameraTemp = cameraTempResult,
            gpxExports = gpxExportResult,
            crashExports = crashExportResult,
            otaPackages = otaPackageResult,
            androidAutoMapTiles = androidAutoMapTileResult,
            imageCache = imageCacheResult,
            builderCandidates = builderCandidateResult
        )
    }

    private fun pruneCameraTemp(nowMillis: Long): CacheFilePruneResult {
        // 86,400,000 ms is 24 hours, so with nowMillis = 1,000,000,000 the cutoff is 913,600,000.
        val cutoffMillis = nowMillis - 86_400_000L
        var pruneResult = CacheFilePruneResult()

        // Results from the internal and external camera directories are added into one running
        // total.
        cameraTempDirs().forEach { directory ->
            pruneResult += AppCachePolicy.pruneFilesOlderThan(
                root = directory,
                cutoffMillis = cutoffMillis
            )
        }

        return pruneResult
    }

    private fun pruneGpxExports(nowMillis: Long): CacheFilePruneResult {
        // 604,800,000 ms is 7 days. This cutoff is shared by both the export directory and the
        // cache root.
        val cutoffMillis = nowMillis - 604_800_000L

        // The export directory and the cache root are separate calls, so each one gets its own
        // keepNewest value of 8.
        val exportDirResult = AppCachePolicy.pruneFilesOlderThan(
            root = AppCachePolicy.gpxExportDir(appContext.cacheDir),
            cutoffMillis = cutoffMillis,
            keepNewest = 8,
            predicate = { file -> file.extension.equals("gpx", ignoreCase = true) }
        )

        // In the cache root itself, the predicate matches only .gpx files whose names start with
        // trip_RAW_ or trip_EDIT_.
        val legacyRootResult = AppCachePolicy.pruneFilesOlderThan(
            root = appContext.cacheDir,
            cutoffMillis = cutoffMillis,
            keepNewest = 8,
            predicate = { file ->
                file.extension.equals("gpx", ignoreCase = true) &&
                    (
                        file.name.startsWith("trip_RAW_") ||
                            file.name.startsWith("trip_EDIT_")
                    )
            }
        )

        return exportDirResult + legacyRootResult
    }

    private fun pruneCrashExports(nowMillis: Long): CacheFilePruneResult {
        val cutoffMillis = nowMillis - 604_800_000L
        return AppCachePolicy.pruneFilesOlderThan(
            root = AppCachePolicy.crashExportDir(appContext.cacheDir),
            cutoffMillis = cutoffMillis,
            keepNewest = 4,
            predicate = { file -> file.extension.equals("txt", ignoreCase = true) }
        )
    }

    private fun pruneOtaPackages(nowMillis: Long): CacheFilePruneResult {
        // 1,209,600,000 ms is 14 days, and the call gets keepNewest = 2 for .apk files.
        val cutoffMillis = nowMillis - 1_209_600_000L
        return AppCachePolicy.pruneFilesOlderThan(
            root = File(appContext.cacheDir, "ota_updates"),
            cutoffMillis = cutoffMillis,
            keepNewest = 2,
            predicate = { file -> file.extension.equals("apk", ignoreCase = true) }
        )
    }

    private fun pruneAndroidAutoMapTiles(nowMillis: Long): CacheFilePruneResult {
        val tileDir = AppCachePolicy.androidAutoMapTileCacheDir(appContext.cacheDir)
        // Age pruning of .png tiles runs first, so the size cap is applied only to what is left
        // after that pass.
        val expiredResult = AppCachePolicy.pruneFilesOlderThan(
            root = tileDir,
            cutoffMillis = nowMillis - 604_800_000L,
            predicate = { file -> file.extension.equals("png", ignoreCase = true) }
        )
        // 100,663,296 bytes is 96 MiB. This pass has no predicate, so it is given the whole tile
        // directory.
        val overflowResult = AppCachePolicy.pruneDirectoryToMaxBytes(
            root = tileDir,
            maxBytes = 100_663_296L
        )
        return expiredResult + overflowResult
    }

    /**
     * externalCacheDir can be null, and filterNotNull drops it. distinctBy on the absolute path
     * keeps a directory that appears twice from being pruned twice.
     */
    private fun cameraTempDirs(): List<File> {
        return listOf(
            File(appContext.cacheDir, "camera"),
            appContext.externalCacheDir?.let { File(it, "camera") }
        ).filterNotNull().distinctBy { it.absolutePath }
    }
}
