/*
 * Bundles a trip with its counts, a preview photo and a backup status for one card.
 */
package com.example.tripforfun

data class MyTripCardUi(
    val trip: Trip,
    val trackPointCount: Int,
    val poiCount: Int,
    val previewPhotoUri: String?,
    val privateBackupStatus: MyTripPrivateBackupStatus = MyTripPrivateBackupStatus.NOT_READY
)
