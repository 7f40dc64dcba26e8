package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

class IntentHandler(
    private val consume: Boolean = true,
    private val container: ProfileContainer,
) : suspend (PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>, MVIIntent) -> MVIIntent? {

    /**
     * With consume left at true, every intent reaching this handler stops here after its matching
     * container call has returned.
     */
    override suspend fun invoke(
        pipeline: PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>,
        intent: MVIIntent
    ): MVIIntent? {
        // This cast throws ClassCastException for any intent that is not a ProfileIntent.
        when (val profileIntent = intent as ProfileIntent) {
            ProfileIntent.Refresh -> container.refresh(pipeline)
            ProfileIntent.SyncNow -> container.syncNow(pipeline)
            is ProfileIntent.UploadAvatar -> {
                container.uploadAvatar(pipeline, profileIntent.localPhotoPath)
            }
            ProfileIntent.ExportLatestCrashReport -> {
                container.exportLatestCrashReport(pipeline)
            }
            is ProfileIntent.SubmitFeedback -> {
                container.submitFeedback(pipeline, profileIntent.message)
            }
        }
        // An intent that is not consumed is passed on to the next handler
        return if (consume) null else intent
    }
}
