/*
 * Copies the state's isUploadingAvatar flag into the caller's mutable boolean holder.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun captureUploadingState(
    state: ProfileUiState,
    alreadyUploading: Ref.BooleanRef,
) {
    alreadyUploading.element = state.isUploadingAvatar
}
