/*
 * Works out which release channel the running install belongs to from the SHA-256 fingerprint of
 * its signing certificate. current reads the package's signing certificates through the API that
 * matches the device's SDK level, hashes each one into lowercase hex and keeps the last. A match
 * with LEGACY_DEBUG_CERT_SHA256 selects LEGACY_DEBUG. Any failure while reading the certificates
 * yields an empty list, and with no fingerprint the build type chooses the channel.
 */
package com.example.tripforfun

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest
import java.util.Locale

private const val LEGACY_DEBUG_CERT_SHA256 =
    "7d4d22a9a8283951bf44da92fff0402022b964310707aca959c7bb252f92c242"

object AppSigningIdentity {
    fun current(context: Context, isDebugBuild: Boolean): AppSigningLineage {
        val fingerprints = runCatching { context.currentSigningCertFingerprints() }.getOrElse { emptyList() }
        // Takes the last fingerprint because, on API 28 and up with a single signer,
        // signingCertificateHistory lists rotated certificates oldest first, so the last one is
        // the current certificate.
        val currentFingerprint = fingerprints.lastOrNull()
        val channel = when {
            currentFingerprint == LEGACY_DEBUG_CERT_SHA256 -> ReleaseChannel.LEGACY_DEBUG
            // Reached when there is no fingerprint, for example after an exception or a missing
            // signingInfo. A debug build then counts as LEGACY_DEBUG and a release build as
            // RELEASE.
            currentFingerprint == null -> if (isDebugBuild) ReleaseChannel.LEGACY_DEBUG else ReleaseChannel.RELEASE
            else -> ReleaseChannel.RELEASE
        }
        return AppSigningLineage(
            currentCertSha256 = currentFingerprint,
            releaseChannel = channel,
        )
    }

    private fun Context.currentSigningCertFingerprints(): List<String> {
        val packageManager = packageManager
        val packageInfo = packageInfoForSigning(packageManager, packageName)
        val signatures = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                val signingInfo = packageInfo.signingInfo ?: return emptyList()
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            }
            else -> @Suppress("DEPRECATION") packageInfo.signatures
        }.orEmpty()

        // Signatures whose hashing fails are left out, so the list can be shorter than the set of
        // certificates.
        return signatures.mapNotNull { signature -> sha256Fingerprint(signature!!) }
    }

    private fun packageInfoForSigning(
        packageManager: PackageManager,
        packageName: String,
    ): PackageInfo {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )

            else -> @Suppress("DEPRECATION") packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES,
            )
        }
    }

    private fun sha256Fingerprint(signature: Signature): String? {
        return runCatching {
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString(separator = "") { byte -> "%02x".format(Locale.US, byte.toInt() and 0xff) }
        }.getOrNull()
    }
}
