/*
 * Writes this state into the given holder's element, replacing whatever it held before.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private fun TripRecordingUiState.captureStateBeforeCamera(stateBeforeCamera: Ref.ObjectRef<TripRecordingUiState?>)
{
    stateBeforeCamera.element = this
}
