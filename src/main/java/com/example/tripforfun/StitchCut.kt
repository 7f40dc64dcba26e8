/*
 * Pair of start and end indices marking a range to remove.
 */
package com.example.tripforfun

data class StitchCut(
    val removeStartIndex: Int,
    val removeEndIndex: Int
)
