package com.example.tripforfun

/**
 * Which stored Trip Architect state could not be read back.
 */
enum class TripArchitectStateRestorationFailureKind {
    ACTIVE_SESSION_STATE_CORRUPT,
    OUTBOX_STATE_CORRUPT,
}

/**
 * Thrown while restoring stored Trip Architect state; the store's recover block resets what [kind]
 * names.
 */
class TripArchitectRestorationException(
    val kind: TripArchitectStateRestorationFailureKind,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)

const val TRIP_ARCHITECT_ACTIVE_TRIP_STATE_CLEANUP_FAILED_MESSAGE = "The stored active trip could not be cleaned up."
const val TRIP_ARCHITECT_ACTIVE_TRIP_STATE_CORRUPT_MESSAGE = "The stored active trip is corrupt."
const val ACTIVE_TRIP_ERROR_PERSISTENCE_CUSTOM_TITLE = "Active trip storage failed"
const val TRIP_ARCHITECT_OUTBOX_STATE_CORRUPT_TITLE = "Stored trip state was reset"
