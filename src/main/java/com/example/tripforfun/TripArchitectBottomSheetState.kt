/*
 * Three bottom-sheet positions, ordered from peek through middle to full.
 */
package com.example.tripforfun

enum class TripArchitectBottomSheetState {
    PEEK,
    MIDDLE,
    FULL
}
