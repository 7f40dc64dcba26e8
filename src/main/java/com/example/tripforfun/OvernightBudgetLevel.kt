/*
 * Three overnight budget levels, declared as LOW, MID and FLEX.
 */
package com.example.tripforfun

enum class OvernightBudgetLevel {
    LOW,
    MID,
    FLEX,
}
