/*
 * Holds a start index and an end index, with value equality.
 */
package com.example.tripforfun

data class TrimRange(val startIndex: Int, val endIndex: Int)
