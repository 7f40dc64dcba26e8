/*
 * Pairs a stored type value with a string resource label and accepted alias spellings.
 */
package com.example.tripforfun

import androidx.annotation.StringRes

data class PoiTypeOption(
    val value: String,
    @StringRes val labelResId: Int,
    val aliases: Set<String> = emptySet()
) {
    /**
     * Exact, case-sensitive match against the value or any alias, with no trimming.
     */
    fun matches(rawValue: String): Boolean {
        return rawValue == value || rawValue in aliases
    }
}
