/*
 * Four origin kinds for BuilderSession, whose originType defaults to BLANK.
 */
package com.example.tripforfun

enum class BuilderOriginType {
    BLANK,
    FROM_FEED,
    FROM_LOCAL_TRIP,
    REMIX
}
