/*
 * Reads the app's signing lineage, passing whether this is a debug build.
 */
package com.example.tripforfun

import android.content.Context

internal suspend fun loadSigningLineage(appContext: Context): AppSigningLineage =
    AppSigningIdentity.current(
        context = appContext,
        isDebugBuild = BuildConfig.DEBUG,
    )
