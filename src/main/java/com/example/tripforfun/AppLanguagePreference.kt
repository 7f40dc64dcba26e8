/*
 * Turns a stored value back into a language preference, falling back to SYSTEM.
 */
package com.example.tripforfun

enum class AppLanguagePreference(val shortCode: String, val languageTag: String) {
    SYSTEM("AUTO", ""),
    ENGLISH("EN", "en"),
    LITHUANIAN("LT", "lt"),
    UKRAINIAN("UA", "uk");

    companion object {
        /**
         * Matches the enum name, not shortCode: "LT" gives SYSTEM.
         */
        fun fromStoredValue(value: String?): AppLanguagePreference =
            entries.firstOrNull { it.name == value } ?: SYSTEM
    }
}
