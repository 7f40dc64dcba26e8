/*
 * Application class that runs crash reporting and schedules diagnostics upload, cache cleanup and
 * trip sync each time the process starts. It also supplies a default WorkManager configuration. It
 * builds the app-wide Coil image loader, whose memory cache share depends on the device's RAM
 * class and whose disk cache lives under cacheDir.
 */
package com.example.tripforfun

import android.app.ActivityManager
import android.app.Application
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

class TripForFunApp : Application(), ImageLoaderFactory, Configuration.Provider {
    // On-demand WorkManager initialisation: getInstance(this) builds WorkManager from this
    // configuration when no startup initializer has done it yet.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The crash reporter is installed before the scheduling calls below, so it is already in
        // place while they run.
        AppCrashReporter.install(this)
        AppDiagnosticsUploader.schedulePendingCrashUpload(this)
        AppProcessExitDiagnosticsReporter.scheduleHistoricalExitUpload(this)
        AppCacheHousekeepingScheduler.ensurePeriodicCleanup(this)
        TripSyncScheduler.ensurePeriodicSync(this)
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(imageMemoryCachePercent())
                    .build()
            }
            .diskCache {
                // The image directory is created if missing before Coil gets it. Its size limit
                // comes from AppCachePolicy for the same cacheDir.
                DiskCache.Builder()
                    .directory(AppCachePolicy.imageCacheDir(cacheDir).apply { mkdirs() })
                    .maxSizeBytes(AppCachePolicy.imageCacheMaxBytes(cacheDir))
                    .build()
            }
            .build()
    }

    /**
     * Share of app memory for the memory cache. Low-RAM devices get 6%, a memory class above 192
     * MB gets 10%, and all other devices get 8%. The 8% also applies when ActivityManager is
     * unavailable.
     */
    private fun imageMemoryCachePercent(): Double {
        val activityManager = getSystemService(ActivityManager::class.java) ?: return 0.08
        return when {
            activityManager.isLowRamDevice -> 0.06
            activityManager.memoryClass > 192 -> 0.10
            else -> 0.08
        }
    }
}
