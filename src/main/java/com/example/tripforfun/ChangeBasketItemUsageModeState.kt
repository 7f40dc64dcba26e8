/*
 * Fills caller-owned references from one state snapshot: the session id, the basket before the
 * change, whether the item exists and allows usage-mode selection, and a basket with that item's
 * usage mode replaced.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun changeBasketItemUsageModeState(
    current: TripArchitectUiState,
    sessionId: Ref.ObjectRef<String?>,
    basketItemsBefore: Ref.ObjectRef<List<TripBasketItem>>,
    itemFound: Ref.BooleanRef,
    supportsUsageMode: Ref.BooleanRef,
    updatedBasketItems: Ref.ObjectRef<List<TripBasketItem>>,
    itemId: String,
    usageMode: BasketItemUsageMode,
) {
    sessionId.element = current.activeSessionId
    basketItemsBefore.element = current.basketItems
    val item = current.basketItems.find { it.itemId == itemId }
    itemFound.element = item != null
    // A missing item counts as unsupported, because null == true is false.
    supportsUsageMode.element = item?.supportsUsageModeSelection() == true
    // The map runs even when the item is missing or unsupported, so the caller must check the
    // flags before using this list.
    updatedBasketItems.element = current.basketItems.map { basketItem ->
        if (basketItem.itemId == itemId) {
            basketItem.copy(usageMode = usageMode)
        } else {
            basketItem
        }
    }
}
