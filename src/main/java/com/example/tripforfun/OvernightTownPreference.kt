/*
 * Four overnight place choices: TOWN, CITY, NATURE and ANY.
 */
package com.example.tripforfun

enum class OvernightTownPreference {
    TOWN,
    CITY,
    NATURE,
    ANY,
}
