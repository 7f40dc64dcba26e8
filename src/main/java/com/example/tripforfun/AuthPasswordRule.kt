/*
 * Pairs one rule code with whether a given password meets it.
 */
package com.example.tripforfun

data class AuthPasswordRule(
    val code: AuthPasswordRuleCode,
    val isSatisfied: Boolean,
)
