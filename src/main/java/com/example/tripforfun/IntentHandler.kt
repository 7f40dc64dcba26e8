/*
 * Sends each profile intent to the matching container operation, run with the pipeline as
 * receiver. It then either consumes the intent or returns it so a later handler can take it.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

class IntentHandler(
    private val consume: Boolean = true,
    private val container: ProfileContainer,
) : suspend (PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>, MVIIntent) -> MVIIntent? {

    override suspend fun invoke(
        pipeline: PipelineContext<ProfileUiState, ProfileIntent, ProfileAction>,
        intent: MVIIntent
    ): MVIIntent? {
        // The cast throws ClassCastException for an intent of any other type, so this handler must
        // only receive ProfileIntent values.
        when (val profileIntent = intent as ProfileIntent) {
            // with(container) brings the container's extensions on the pipeline into scope; each
            // operation finishes before the consume decision below.
            ProfileIntent.Refresh -> with(container) { pipeline.refresh() }
            ProfileIntent.SyncNow -> with(container) { pipeline.syncNow() }
            is ProfileIntent.UploadAvatar -> {
                with(container) { pipeline.uploadAvatar(profileIntent.localPhotoPath) }
            }
            ProfileIntent.ExportLatestCrashReport -> {
                with(container) { pipeline.exportLatestCrashReport() }
            }
            is ProfileIntent.SubmitFeedback -> {
                with(container) { pipeline.submitFeedback(profileIntent.message) }
            }
        }
        // An intent that is not consumed is passed on to the next handler
        return if (consume) null else intent
    }
}
