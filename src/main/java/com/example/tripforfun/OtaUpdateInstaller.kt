/*
 * Starts an app update by handing the metadata's download URL to whatever activity handles an
 * ACTION_VIEW intent. startUpdate wraps openInBrowser and turns any non-cancellation exception
 * into a failed Result. openInBrowser throws problem exceptions for blank URLs and for non-HTTPS
 * or hostless ones. withOtaProblem passes on exceptions that already carry a diagnostic problem,
 * and wraps all others in a retryable start-failure problem.
 */
package com.example.tripforfun

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale
import java.util.concurrent.CancellationException

object OtaUpdateInstaller {
    suspend fun startUpdate(context: Context, info: AppVersionInfo): Result<Unit> =
        try {
            openInBrowser(context, info.downloadUrl)
            Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(withOtaProblem(error))
        }

    private fun openInBrowser(context: Context, url: String) {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) {
            throw otaProblemException(
                code = "OTA_DOWNLOAD_URL_MISSING",
                title = "APK download URL is missing.",
                detail = "The update metadata did not include a download URL.",
                retryable = false,
            )
        }
        val uri = Uri.parse(normalizedUrl)
        // Locale.ROOT makes "HTTPS" pass on any device locale.
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // Rejects http and scheme-less strings, and also "https:foo", which has a scheme but no
        // host.
        if (scheme != "https" || uri.host.isNullOrBlank()) {
            throw otaProblemException(
                code = "OTA_DOWNLOAD_URL_INVALID",
                title = "APK download URL is invalid.",
                detail = "The update metadata download URL must be an HTTPS URL with a host.",
                retryable = false,
            )
        }

        val openIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context without this flag throws.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If no app handles the intent, the thrown ActivityNotFoundException becomes
        // OTA_UPDATE_START_FAILED in startUpdate.
        context.startActivity(openIntent)
    }

    private fun withOtaProblem(error: Exception): Throwable {
        // Exceptions that already map to a problem, such as the URL errors above, are returned
        // unchanged, so their specific code survives.
        return error.tripForFunDiagnosticProblemOrNull()?.let {
            error
        } ?: otaProblemException(
            code = "OTA_UPDATE_START_FAILED",
            title = "OTA update could not start.",
            detail = "The app-owned OTA update flow failed before handing control to Android.",
            retryable = true,
            details = mapOf("throwable" to error::class.java.name),
            cause = error,
        )
    }

    private fun otaProblemException(
        code: String,
        source: String = "ota_update",
        title: String,
        detail: String,
        status: Int? = null,
        retryable: Boolean,
        details: Map<String, String> = emptyMap(),
        cause: Throwable? = null,
    ): TripForFunProblemException =
        TripForFunProblemException(
            problem = tripForFunProblem(
                code = code,
                source = source,
                title = title,
                detail = detail,
                retryable = retryable,
                status = status,
                details = details,
            ),
            cause = cause,
        )
}
