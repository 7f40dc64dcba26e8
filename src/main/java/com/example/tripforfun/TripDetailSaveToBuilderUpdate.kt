/*
 * Writes into the shared flag whether saving may start: only when a trip is loaded and no save is
 * already in progress.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal class TripDetailSaveToBuilderUpdate(private val canSave: Ref.BooleanRef) : suspend (TripDetailUiState) -> Unit {
    override suspend operator fun invoke(s: TripDetailUiState) {
        canSave.element = s.tripInfo != null && !s.isSavingToBuilder
    }
}
