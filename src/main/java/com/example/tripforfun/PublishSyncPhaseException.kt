/*
 * Pairs an underlying failure with its PublishSyncPhase; the message text is always the same.
 */
package com.example.tripforfun

internal class PublishSyncPhaseException(
    val phase: PublishSyncPhase,
    cause: Throwable
) : Exception("Trip publish sync phase failed.", cause)
