/*
 * Turns horizontal drags into a next-page action. Each drag step adds its horizontal amount to a
 * shared float state. When the drag ends, a total below -110 calls the callback. The state is
 * reset to zero after every end or cancel, so each gesture starts counting from nothing.
 */
package com.example.tripforfun

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TripScreenSwipeHandler(
    private val onSwipeToNextPage: () -> Unit,
    private val homeSwipeAccumulator: MutableFloatState
) : PointerInputEventHandler {
    /**
     * Example: steps of -60 and -70 add up to -130, which is below -110, so the page advances. A
     * single -100 step, or any rightward total, does not advance the page.
     */
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                // A leftward swipe past the threshold moves to the next page.
                if (homeSwipeAccumulator.floatValue < -110f) {
                    onSwipeToNextPage()
                }
                homeSwipeAccumulator.floatValue = 0f
            },
            onDragCancel = {
                homeSwipeAccumulator.floatValue = 0f
            },
            onHorizontalDrag = { _, dragAmount ->
                homeSwipeAccumulator.floatValue =
                    homeSwipeAccumulator.floatValue + dragAmount
            }
        )
    }
}
