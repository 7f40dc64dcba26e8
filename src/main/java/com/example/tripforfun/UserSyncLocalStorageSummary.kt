/*
 * Counts and byte totals of local backup data, each defaulting to zero.
 */
package com.example.tripforfun

data class UserSyncLocalStorageSummary(
    val totalBackupItems: Int = 0,
    val syncedBackupItems: Int = 0,
    val localDataBytes: Long = 0L,
    val syncedDataBytes: Long = 0L,
    val appPrivateMediaBytes: Long = 0L,
    val savedPlanCount: Int = 0,
)
