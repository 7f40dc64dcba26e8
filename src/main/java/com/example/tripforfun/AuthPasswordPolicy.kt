/*
 * Builds the four password rules, at least ten characters plus a lowercase letter, an uppercase
 * letter and a digit; a password is valid only when all four hold.
 */
package com.example.tripforfun

const val AUTH_PASSWORD_MIN_LENGTH = 10

/**
 * Every rule is always evaluated, so "abcdefghij" yields MIN_LENGTH and LOWERCASE met, UPPERCASE
 * and DIGIT unmet.
 */
fun authPasswordRules(password: String): List<AuthPasswordRule> = listOf(
    AuthPasswordRule(AuthPasswordRuleCode.MIN_LENGTH, password.length >= AUTH_PASSWORD_MIN_LENGTH),
    AuthPasswordRule(AuthPasswordRuleCode.LOWERCASE, password.any(Char::isLowerCase)),
    AuthPasswordRule(AuthPasswordRuleCode.UPPERCASE, password.any(Char::isUpperCase)),
    AuthPasswordRule(AuthPasswordRuleCode.DIGIT, password.any(Char::isDigit)),
)

fun isAuthPasswordValid(password: String): Boolean = authPasswordRules(password).all { it.isSatisfied }
