/*
 * Asks the API for the latest Android release on a channel and decides whether it is a usable
 * update for the installed app. checkForUpdateResult normalizes the base URL and fetches the
 * release metadata. It then requires versionName and downloadUrl, checks the package name and then
 * the signing fingerprint, and only after that compares version numbers. Every failure becomes a
 * problem exception that carries a shared details map. checkForUpdate reduces that result to a
 * nullable value.
 */
package com.example.tripforfun

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Returns info only when its version is strictly greater than the current one, so an equal or
 * lower version gives null. For example, "1.10" beats "1.9" because 10 > 9.
 */
fun updateIfNewer(
    currentVersionName: String,
    info: AppVersionInfo,
): AppVersionInfo? = info.takeIf { compareVersionNames(it.versionName, currentVersionName) > 0 }

/**
 * Gives the query value the server expects. Because this when is an expression, each new
 * ReleaseChannel value needs a branch here before the code compiles.
 */
internal fun ReleaseChannel.toServerChannel(): String = when (this) {
    ReleaseChannel.LEGACY_DEBUG -> "debug"
    ReleaseChannel.RELEASE -> "release"
}

/**
 * Keeps only hex digits, so colons or spaces between byte pairs are dropped, and lowercases them.
 * The result is accepted only if exactly 64 characters remain, which is 32 bytes. Null input, or
 * any other length, yields null, so "AB:CD" and "abcd" normalize alike.
 */
fun normalizeSha256Fingerprint(value: String?): String? {
    val cleaned = value
        ?.filter { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        ?.lowercase(Locale.ROOT)
        .orEmpty()
    return cleaned.takeIf { it.length == 64 }
}

/**
 * Compares segment by segment, treating a missing segment as 0. So "1.2" equals "1.2.0", and
 * "1.10" > "1.9". Segments that are not numbers are dropped before indexing, which shifts later
 * segments: "1.2-rc.3" becomes [1, 3].
 */
private fun compareVersionNames(left: String, right: String): Int {
    val leftParts = baseVersionParts(left)
    val rightParts = baseVersionParts(right)
    val maxSize = maxOf(leftParts.size, rightParts.size)
    repeat(maxSize) { index ->
        val leftValue = leftParts.getOrElse(index) { 0 }
        val rightValue = rightParts.getOrElse(index) { 0 }
        if (leftValue != rightValue) return leftValue.compareTo(rightValue)
    }
    return 0
}

/**
 * Strips a leading "v", trims, and then removes a "-debug" suffix before splitting on dots. An
 * empty string yields an empty list, which compares as all zeros.
 */
private fun baseVersionParts(value: String): List<Int> {
    val normalized = normalizedVersionName(value)
    return normalized.removeSuffix("-debug")
        .split('.')
        .mapNotNull { it.toIntOrNull() }
}

private fun normalizedVersionName(value: String): String = value.removePrefix("v").trim()

object VersionManager {
    // Collapses checkForUpdateResult into a value. Null here means either "no newer release" or
    // "the check failed", so callers that need the reason should use checkForUpdateResult.
    suspend fun checkForUpdate(
        currentVersionName: String?,
        apiBaseUrl: String = TripForFunRuntimeConfig.apiBaseUrl,
        channel: ReleaseChannel,
        currentSigningCertSha256: String? = null,
        currentPackageName: String? = null,
        client: HttpClient = SharedHttpClientProvider.client
    ): AppVersionInfo? {
        return checkForUpdateResult(
            currentVersionName = currentVersionName,
            apiBaseUrl = apiBaseUrl,
            channel = channel,
            currentSigningCertSha256 = currentSigningCertSha256,
            currentPackageName = currentPackageName,
            client = client
        ).getOrNull()
    }

    // Success(info) means a newer, verified release exists and success(null) means no newer one.
    // Failure holds a TripForFunApiException, or a TripForFunProblemException whose code names the
    // failed check.
    suspend fun checkForUpdateResult(
        currentVersionName: String?,
        apiBaseUrl: String = TripForFunRuntimeConfig.apiBaseUrl,
        channel: ReleaseChannel,
        currentSigningCertSha256: String? = null,
        currentPackageName: String? = null,
        client: HttpClient = SharedHttpClientProvider.client
    ): Result<AppVersionInfo?> {
        // Trailing slashes are removed so that appending "/v1/..." never produces a double slash;
        // for example, "base/" becomes "base".
        val normalizedBaseUrl = apiBaseUrl.trim().trimEnd('/')
        // A blank base URL fails before any network call is made.
        if (normalizedBaseUrl.isBlank()) {
            return Result.failure(TripForFunApiException(TripForFunApiClientError.MissingBaseUrl))
        }

        return try {
            when (
                val result = safeApiEnvelopeCall<AppVersionInfo> {
                    client.get("$normalizedBaseUrl/v1/app/releases/android/latest") {
                        parameter("channel", channel.toServerChannel())
                    }
                }
            ) {
                is TripForFunApiResult.Success -> {
                    val info = result.data
                    // Both fields are required. Metadata missing either one is not retryable,
                    // because retrying would return the same response.
                    if (info.versionName.isBlank() || info.downloadUrl.isBlank()) {
                        Result.failure(
                            updateProblemException(
                                code = "UPDATE_METADATA_INVALID",
                                title = "Update metadata is invalid.",
                                detail = "The TripForFun API returned update metadata without versionName or downloadUrl.",
                                retryable = false,
                                details = updateMetadata(normalizedBaseUrl, channel)
                            )
                        )
                    } else {
                        // The package check runs before the signing check, so a wrong application
                        // id is reported first. The version comparison happens only after both
                        // checks pass.
                        val packageProblem = packageNameProblemOrNull(
                            info = info,
                            currentPackageName = currentPackageName,
                            apiBaseUrl = normalizedBaseUrl,
                            channel = channel
                        )
                        if (packageProblem != null) {
                            Result.failure(packageProblem)
                        } else {
                            val signingProblem = signingCertificateProblemOrNull(
                                info = info,
                                currentSigningCertSha256 = currentSigningCertSha256,
                                apiBaseUrl = normalizedBaseUrl,
                                channel = channel
                            )
                            if (signingProblem != null) {
                                Result.failure(signingProblem)
                            } else {
                                // A null current version becomes "", which parses to no segments.
                                // Any release with a nonzero segment then counts as newer.
                                Result.success(updateIfNewer(currentVersionName.orEmpty(), info))
                            }
                        }
                    }
                }

                is TripForFunApiResult.Failure -> Result.failure(TripForFunApiException(result.error))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler below can turn it into a failed
            // Result, so the coroutine stops as requested.
            throw e
        } catch (e: Exception) {
            // Unexpected failures are reported as a retryable update-check problem unless the coroutine was cancelled.
            currentCoroutineContext().ensureActive()
            // This point is reached only if ensureActive did not throw, meaning the job is still
            // running. The exception is then treated as a real failure and kept as the cause.
            Result.failure(
                updateProblemException(
                    code = "UPDATE_CHECK_FAILED",
                    title = "Update check failed.",
                    detail = "The app could not complete the TripForFun API update check.",
                    retryable = true,
                    details = updateMetadata(normalizedBaseUrl, channel),
                    cause = e
                )
            )
        }
    }

    // Every problem built here is tagged with source "tripforfun-api". Status stays null for all
    // callers in this object.
    private fun updateProblemException(
        code: String,
        title: String,
        detail: String,
        retryable: Boolean = false,
        status: Int? = null,
        details: Map<String, String> = emptyMap(),
        cause: Throwable? = null
    ): TripForFunProblemException {
        return TripForFunProblemException(
            problem = tripForFunProblem(
                code = code,
                source = "tripforfun-api",
                title = title,
                detail = detail,
                retryable = retryable,
                status = status,
                details = details
            ),
            cause = cause
        )
    }

    // Records the base URL, the enum name, and the server value, for example RELEASE and
    // "release". Both mismatch checks extend this map.
    private fun updateMetadata(
        apiBaseUrl: String,
        channel: ReleaseChannel
    ): Map<String, String> {
        return mapOf(
            "apiBaseUrl" to apiBaseUrl,
            "channel" to channel.name,
            "serverChannel" to channel.toServerChannel()
        )
    }

    // No usable fingerprint in the metadata means there is nothing to verify, so null is returned.
    // Otherwise, an unknown current fingerprint and a differing one each produce their own
    // non-retryable problem.
    @Throws(IOException::class)
    private fun signingCertificateProblemOrNull(
        info: AppVersionInfo,
        currentSigningCertSha256: String?,
        apiBaseUrl: String,
        channel: ReleaseChannel
    ): TripForFunProblemException? {
        val expected = normalizeSha256Fingerprint(info.signingCertSha256)
            ?: return null
        val current = normalizeSha256Fingerprint(currentSigningCertSha256)
        // An unknown current fingerprint is recorded as an empty string so that the map stays
        // String to String.
        val details = updateMetadata(apiBaseUrl, channel) + mapOf(
            "expectedSigningCertSha256" to expected,
            "currentSigningCertSha256" to current.orEmpty(),
            "versionName" to info.versionName
        )

        return when {
            current == null -> updateProblemException(
                code = "UPDATE_SIGNING_CERT_UNKNOWN",
                title = "Current signing certificate is unknown.",
                detail = "The app could not verify whether the update metadata matches the installed signing certificate.",
                retryable = false,
                details = details
            )

            current != expected -> updateProblemException(
                code = "UPDATE_SIGNING_CERT_MISMATCH",
                title = "Update signing certificate does not match.",
                detail = "The update metadata belongs to a different Android signing lineage.",
                retryable = false,
                details = details
            )

            else -> null
        }
    }

    // The check runs only when both package names are present and non-blank after trimming. If
    // either one is missing, it passes silently.
    private fun packageNameProblemOrNull(
        info: AppVersionInfo,
        currentPackageName: String?,
        apiBaseUrl: String,
        channel: ReleaseChannel
    ): TripForFunProblemException? {
        val expected = info.packageName?.trim()?.takeIf { it.isNotBlank() }
            ?: return null
        val current = currentPackageName?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Matching trimmed names are not a problem; the comparison is case-sensitive.
        if (current == expected) return null

        val details = updateMetadata(apiBaseUrl, channel) + mapOf(
            "expectedPackageName" to expected,
            "currentPackageName" to current,
            "versionName" to info.versionName
        )
        return updateProblemException(
            code = "UPDATE_PACKAGE_MISMATCH",
            title = "Update package does not match.",
            detail = "The update metadata belongs to a different Android application id.",
            retryable = false,
            details = details
        )
    }
}
