/*
 * Clears focus when a tap finishes without any child consuming its up event. Listening on the
 * Final pass lets children handle the pointer first, so taps that fields or buttons consume leave
 * focus in place.
 */
package com.example.tripforfun

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager

@Composable
fun Modifier.clearFocusOnTapOutside(): Modifier {
    val focusManager = LocalFocusManager.current
    return composed {
        // Keyed on the focus manager so the handler and the pointerInput key stay stable across
        // recompositions.
        val pointerInputHandler = remember(focusManager) {
            PointerInputEventHandler {
                awaitEachGesture {
                    awaitFirstDown(pass = PointerEventPass.Final)
                    val up = waitForUpOrCancellation(pass = PointerEventPass.Final)
                    if (up != null && !up.isConsumed) {
                        // force = true clears focus even if the focused node would refuse to
                        // release it.
                        focusManager.clearFocus(force = true)
                    }
                }
            }
        }
        pointerInput(focusManager, pointerInputHandler)
    }
}
