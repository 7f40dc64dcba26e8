/*
 * Lists the actions the profile screen accepts; only UploadAvatar and SubmitFeedback carry data: a
 * local photo path and feedback text.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

sealed interface ProfileIntent : MVIIntent {
    data class UploadAvatar(val localPhotoPath: String) : ProfileIntent
    data object SyncNow : ProfileIntent
    data object Refresh : ProfileIntent
    data object ExportLatestCrashReport : ProfileIntent
    data class SubmitFeedback(val message: String) : ProfileIntent
}
