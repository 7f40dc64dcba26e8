/*
 * Feed audience choices, each carrying the text value the server uses.
 */
package com.example.tripforfun

enum class FeedAudienceScope(val serverValue: String) {
    ALL("all"),
    FRIENDS("friends")
}
