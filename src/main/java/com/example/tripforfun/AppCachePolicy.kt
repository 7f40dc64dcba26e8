/*
 * Supplies size limits, time-to-live values and named subdirectories for files kept under a cache
 * directory, and two pruning routines that act on any directory tree. pruneFilesOlderThan removes
 * files by age and pruneDirectoryToMaxBytes removes them by total size. Both walk the tree, delete
 * through deleteFile, sum each outcome into a CacheFilePruneResult with +=, and finish by removing
 * emptied subdirectories.
 */
package com.example.tripforfun

import java.io.File
import kotlin.math.roundToLong

internal object AppCachePolicy {
    private const val IMAGE_CACHE_MAX_BYTES: Long = 128L * 1024L * 1024L
    const val CAMERA_TEMP_TTL_MILLIS: Long = 24L * 60L * 60L * 1000L
    const val OTA_TEMP_TTL_MILLIS: Long = 14L * 24L * 60L * 60L * 1000L
    const val CRASH_EXPORT_TTL_MILLIS: Long = 7L * 24L * 60L * 60L * 1000L
    const val GPX_EXPORT_TTL_MILLIS: Long = 7L * 24L * 60L * 60L * 1000L
    const val ANDROID_AUTO_MAP_TILE_MAX_BYTES: Long = 96L * 1024L * 1024L
    const val ANDROID_AUTO_MAP_TILE_TTL_MILLIS: Long = 7L * 24L * 60L * 60L * 1000L
    const val BUILDER_CANDIDATE_MAX_PAYLOAD_BYTES: Long = 6L * 1024L * 1024L
    const val BUILDER_CANDIDATE_TTL_MILLIS: Long = 7L * 24L * 60L * 60L * 1000L
    const val BUILDER_CANDIDATE_MAX_ENTRIES: Int = 120

    private const val IMAGE_CACHE_PARTITION_FRACTION = 0.02

    /**
     * The limit is 2% of the usable space, capped at 128 MiB and never below 1 byte. For example,
     * 1 GiB free gives 21,474,836 bytes, 10 GiB free hits the 128 MiB cap, and 0 free gives 1.
     */
    fun imageCacheMaxBytes(cacheDir: File): Long {
        val dynamicLimit = (cacheDir.usableSpace * IMAGE_CACHE_PARTITION_FRACTION).roundToLong()
        return dynamicLimit
            .coerceAtMost(IMAGE_CACHE_MAX_BYTES)
            .coerceAtLeast(1L)
    }

    fun imageCacheDir(cacheDir: File): File = File(cacheDir, "image_cache")

    fun gpxExportDir(cacheDir: File): File = File(cacheDir, "gpx_exports")

    fun crashExportDir(cacheDir: File): File = File(cacheDir, "crash_exports")

    fun androidAutoMapTileCacheDir(cacheDir: File): File = File(cacheDir, "android_auto_map_tiles")

    fun pruneFilesOlderThan(
        root: File?,
        cutoffMillis: Long,
        keepNewest: Int = 0,
        predicate: (File) -> Boolean = { true }
    ): CacheFilePruneResult {
        // A null or missing root yields an empty result, and nothing is walked.
        if (root == null || !root.exists()) return CacheFilePruneResult()

        // Only files that pass the predicate are candidates, so keepNewest counts the newest
        // matching files, not all files. A negative keepNewest protects none.
        val files = root
            .walkTopDown()
            .filter { it.isFile && predicate(it) }
            .toList()
        // The newest files are kept regardless of their age.
        val protectedNewestPaths = files
            .sortedByDescending { it.lastModified() }
            .take(keepNewest.coerceAtLeast(0))
            .mapTo(mutableSetOf()) { it.absolutePath }

        var result = CacheFilePruneResult()
        files.forEach { file ->
            if (file.lastModified() < cutoffMillis && file.absolutePath !in protectedNewestPaths) {
                result += deleteFile(file)
            }
        }
        // This runs even when nothing was deleted. The root itself is never removed.
        deleteEmptyChildDirectories(root)
        return result
    }

    fun pruneDirectoryToMaxBytes(root: File?, maxBytes: Long): CacheFilePruneResult {
        if (root == null || !root.exists()) return CacheFilePruneResult()

        // Oldest files first, so they are deleted before newer ones.
        val files = root
            .walkTopDown()
            .filter { it.isFile }
            .sortedBy { it.lastModified() }
            .toList()
        // The total covers every file under root, including nested ones.
        var currentBytes = files.sumOf { it.length() }
        var result = CacheFilePruneResult()
        // A maxBytes of zero or less becomes 1, which deletes files until at most 1 byte remains.
        // For example, with files of 50, 30 and 40 bytes (oldest first) and maxBytes 60: deleting
        // 50 leaves 70, deleting 30 leaves 40, and the loop stops.
        val targetBytes = maxBytes.coerceAtLeast(1L)

        for (file in files) {
            if (currentBytes <= targetBytes) break
            val deleted = deleteFile(file)
            // A failed delete leaves the running total unchanged, so the loop moves on to the next
            // newer file.
            if (deleted.deletedFiles > 0) {
                currentBytes -= deleted.deletedBytes
                result += deleted
            }
        }
        deleteEmptyChildDirectories(root)
        return result
    }

    private fun deleteFile(file: File): CacheFilePruneResult {
        // The length is read before deleting, because a deleted file reports length 0.
        val bytes = file.length()
        // A thrown exception counts as a failed delete, and that failure adds nothing to the
        // result.
        val deleted = runCatching { file.delete() }.getOrDefault(false)
        return if (deleted) CacheFilePruneResult(deletedFiles = 1, deletedBytes = bytes) else CacheFilePruneResult()
    }

    private fun deleteEmptyChildDirectories(root: File) {
        // A root that is a plain file has no children to clean.
        if (!root.isDirectory) return
        // File.delete() only succeeds on empty directories; bottom-up order clears nested ones first.
        root
            .walkBottomUp()
            .filter { it.isDirectory && it != root }
            .forEach { dir -> runCatching { dir.delete() } }
    }
}
