package com.example.tripforfun

/**
 * Clears every in-progress flag so nothing stays busy after the failure.
 */
internal fun FeedTripDetailUiState.tripLoadFailed(): FeedTripDetailUiState =
    copy(
        isLoading = false,
        isLiking = false,
        isRefreshing = false,
        isDeleting = false,
        isAddingComment = false,
        isComposerVisible = false,
        isUpdatingComment = false,
        isDeletingComment = false,
        isSavingGalleryComment = false,
        errorToast = FeedMessage.TripLoadFailed,
    )
