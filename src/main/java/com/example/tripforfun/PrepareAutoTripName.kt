/*
 * Fills the trip name field with a generated name, then sets the flag that shows the naming
 * dialog.
 */
package com.example.tripforfun

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun prepareAutoTripName(
    context: Context,
    tripNameInput: MutableState<String>,
    showNameDialog: MutableState<Boolean>
) {
    tripNameInput.value = generateAutoTripName(context)
    showNameDialog.value = true
}
