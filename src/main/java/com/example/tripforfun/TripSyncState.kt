/*
 * String constants naming a trip's sync status, compared as plain text values.
 */
package com.example.tripforfun

object TripSyncState {
    const val LOCAL_ONLY = "local_only"
    const val FAILED = "failed"
    const val PENDING_UPLOAD = "pending_upload"
    const val SYNCING = "syncing"
    const val SYNCED = "synced"
}
