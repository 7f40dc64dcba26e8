/*
 * Lists the states that a trip's private backup can be in.
 */
package com.example.tripforfun

enum class MyTripPrivateBackupStatus {
    SYNCED,
    PENDING,
    FAILED,
    NOT_READY
}
