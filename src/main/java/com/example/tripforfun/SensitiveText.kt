/*
 * Wraps a string whose toString returns a placeholder, so printing never shows it.
 */
package com.example.tripforfun

class SensitiveText private constructor(
    val value: String,
) {
    companion object {
        fun from(value: String): SensitiveText = SensitiveText(value)
    }

    override fun toString(): String = "<redacted>"
}
