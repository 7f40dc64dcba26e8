/*
 * Names the four password rules, in the order the policy checks them.
 */
package com.example.tripforfun

enum class AuthPasswordRuleCode {
    MIN_LENGTH,
    LOWERCASE,
    UPPERCASE,
    DIGIT,
}
