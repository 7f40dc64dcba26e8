/*
 * Three route preferences; unlike the geometry enums, this one is not @Serializable.
 */
package com.example.tripforfun

enum class RoutePreference {
    TIME,
    BALANCED,
    EXPERIENCE
}
