/*
 * Three overnight settings, declared as NONE, OPTIONAL and REQUIRED.
 */
package com.example.tripforfun

enum class OvernightPolicy {
    NONE,
    OPTIONAL,
    REQUIRED,
}
