/*
 * One crash report with string metadata. Its ID and stack trace are non-null, while its timestamp
 * and message may be null.
 */
package com.example.tripforfun

data class PendingCrashReport(
    val clientReportId: String,
    val createdAt: String?,
    val message: String?,
    val stackTrace: String,
    val metadata: Map<String, String>
)
