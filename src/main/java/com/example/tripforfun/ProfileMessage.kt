/*
 * Lists a fixed set of profile-screen outcomes and notices, each a singleton data object with no
 * payload, compared by identity.
 */
package com.example.tripforfun

/**
 * Because the interface is sealed, a when covering all sixteen objects needs no else branch, and
 * any new object must be handled there before it compiles.
 */
sealed interface ProfileMessage {
    data object FeedbackSent : ProfileMessage
    data object FeedbackTooShort : ProfileMessage
    data object LoginAgain : ProfileMessage
    data object FeedbackSubmitFailed : ProfileMessage
    data object CrashReportMissing : ProfileMessage
    data object CrashReportShareTitle : ProfileMessage
    data object CrashReportExportFailed : ProfileMessage
    data object PhotoReadFailed : ProfileMessage
    data object PhotoUploadFailed : ProfileMessage
    data object SyncPrepared : ProfileMessage
    data object SyncUpToDate : ProfileMessage
    data object RefreshFailed : ProfileMessage
    data object SyncBlockedForAccount : ProfileMessage
    data object SyncFailed : ProfileMessage
    data object ProfilePhotoUpdateFailed : ProfileMessage
    data object ServerUrlMissing : ProfileMessage
}
