/*
 * Copies the state, changing only the loading flag and the error message, so the current trip data
 * stays.
 */
package com.example.tripforfun

/** 読み込み中表示を開始し、表示中のメッセージを消す状態更新です。 */
internal class TripDetailStartLoadingUpdate : TripDetailUpdate {
    override suspend operator fun invoke(s: TripDetailUiState): TripDetailUiState = s.copy(
        isLoading = true,
        errorMessage = null,
    )
}
