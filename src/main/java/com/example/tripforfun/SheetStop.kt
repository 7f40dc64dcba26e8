/*
 * Declares three sheet stops, in order from PEEK to FULL.
 */
package com.example.tripforfun

internal enum class SheetStop {
    PEEK,
    HALF,
    FULL,
}
