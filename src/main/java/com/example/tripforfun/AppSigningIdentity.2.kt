package com.example.tripforfun

/**
 * Lowercase hex SHA-256 digest of 64 characters, with no separators.
 */
private const val LEGACY_DEBUG_CERT_SHA256 =
    "7d4d22a9a8283951bf44da92fff0402022b964310707aca959c7bb252f92c242"
