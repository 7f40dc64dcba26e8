/*
 * Enumerates four lineage kinds, from ORIGINAL through AI_ASSISTED.
 */
package com.example.tripforfun

enum class LineageType {
    ORIGINAL,
    EXTENDED,
    REMIX,
    AI_ASSISTED
}
