/*
 * Counts the files and bytes deleted by a cache prune; plus adds field by field, and the zero
 * defaults make an empty result the starting total.
 */
package com.example.tripforfun

data class CacheFilePruneResult(
    val deletedFiles: Int = 0,
    val deletedBytes: Long = 0L
) {
    operator fun plus(other: CacheFilePruneResult): CacheFilePruneResult {
        return CacheFilePruneResult(
            deletedFiles = deletedFiles + other.deletedFiles,
            deletedBytes = deletedBytes + other.deletedBytes
        )
    }
}
