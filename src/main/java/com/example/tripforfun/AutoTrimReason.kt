/*
 * Lists the reasons an auto-trim suggestion can carry; localizedReason needs a branch for each
 * one.
 */
package com.example.tripforfun

enum class AutoTrimReason {
    HighwayReturnNoPoi
}
