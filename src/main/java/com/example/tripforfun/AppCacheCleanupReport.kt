/*
 * Collects the outcome of one cache cleanup as a separate prune result per cache category. Each
 * category defaults to an empty result, so callers can fill in only the categories they pruned.
 */
package com.example.tripforfun

data class AppCacheCleanupReport(
    val cameraTemp: CacheFilePruneResult = CacheFilePruneResult(),
    val gpxExports: CacheFilePruneResult = CacheFilePruneResult(),
    val crashExports: CacheFilePruneResult = CacheFilePruneResult(),
    val otaPackages: CacheFilePruneResult = CacheFilePruneResult(),
    val androidAutoMapTiles: CacheFilePruneResult = CacheFilePruneResult(),
    val imageCache: CacheFilePruneResult = CacheFilePruneResult(),
    val builderCandidates: BuilderCandidateCachePruneResult =
        BuilderCandidateCachePruneResult()
) {
    /**
     * Sums the six file categories; builderCandidates is left out of this total and of
     * deletedBytes.
     */
    val deletedFiles: Int
        get() =
            cameraTemp.deletedFiles +
                gpxExports.deletedFiles +
                crashExports.deletedFiles +
                otaPackages.deletedFiles +
                androidAutoMapTiles.deletedFiles +
                imageCache.deletedFiles

    /**
     * Byte counts are summed as Long.
     */
    val deletedBytes: Long
        get() =
            cameraTemp.deletedBytes +
                gpxExports.deletedBytes +
                crashExports.deletedBytes +
                otaPackages.deletedBytes +
                androidAutoMapTiles.deletedBytes +
                imageCache.deletedBytes
}
