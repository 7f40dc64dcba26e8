package com.example.tripforfun

/**
 * Carries an app-made problem; tripForFunDiagnosticProblemOrNull finds it anywhere in a cause chain.
 */
class TripForFunProblemException(
    val problem: TripForFunDiagnosticProblem,
    cause: Throwable? = null,
) : Exception(problem.detail, cause)
