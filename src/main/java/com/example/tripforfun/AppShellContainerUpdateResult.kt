/*
 * Asks the version service whether a newer build exists for the resolved channel, sending the
 * installed version, package name and signing certificate hash.
 */
package com.example.tripforfun

import android.content.Context
import android.content.pm.PackageInfo

internal suspend fun fetchUpdateResult(
    appContext: Context,
    safePreference: UpdateChannelPreference,
    signingLineage: AppSigningLineage,
): Result<AppVersionInfo?> {
    val packageInfo: PackageInfo? =
        try {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        } catch (e: Exception) {
            // A failed lookup is swallowed, so the version name becomes empty and the check still
            // goes ahead.
            null
        }
    return VersionManager.checkForUpdateResult(
        currentVersionName = packageInfo?.versionName ?: "",
        apiBaseUrl = TripForFunRuntimeConfig.apiBaseUrl,
        channel = safePreference.resolvedChannel(signingLineage.releaseChannel),
        currentSigningCertSha256 = signingLineage.currentCertSha256,
        currentPackageName = appContext.packageName,
    )
}
