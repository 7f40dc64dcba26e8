/*
 * Applies the stored language choice to the app's locale and derives the language code used for
 * server content. The preference comes from AppLanguageRepository. applyToApp sets it through the
 * platform LocaleManager or through AppCompat, depending on the API level. Server tags are always
 * reduced to lt, uk or en.
 */
package com.example.tripforfun

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

private const val APP_LANGUAGE_PREFS = "trip_app_language"

private const val APP_LANGUAGE_KEY = "language"

val explicitAppLanguagePreferences = listOf(
    AppLanguagePreference.ENGLISH,
    AppLanguagePreference.LITHUANIAN,
    AppLanguagePreference.UKRAINIAN
)

/**
 * SYSTEM comes first, followed by the explicit languages in their listed order.
 */
val profileAppLanguagePreferences = listOf(
    AppLanguagePreference.SYSTEM
) + explicitAppLanguagePreferences

fun AppLanguagePreference.applyToApp(context: Context) {
    // LocaleManager exists only from API 33, so earlier devices go through AppCompatDelegate; if
    // the service lookup returns null, nothing is changed.
    if (Build.VERSION.SDK_INT >= 33) {
        context.getSystemService(LocaleManager::class.java)
            ?.applicationLocales = LocaleList.forLanguageTags(languageTag)
    } else {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageTag))
    }
}

/**
 * Returns the applied preference so callers need not read storage a second time.
 */
fun applyPersistedAppLanguage(context: Context): AppLanguagePreference {
    return AppLanguageRepository(context)
        .currentPreference()
        .also { it.applyToApp(context) }
}

fun AppLanguagePreference.serverContentLanguageTag(context: Context): String {
    val selectedLanguageTag = when (this) {
        // Takes the first locale of the current configuration; a null result normalizes to
        // English.
        AppLanguagePreference.SYSTEM -> context.resources.configuration.locales[0]?.toLanguageTag()
        AppLanguagePreference.ENGLISH,
        AppLanguagePreference.LITHUANIAN,
        AppLanguagePreference.UKRAINIAN -> languageTag
    }
    return normalizeTripForFunContentLanguageTag(selectedLanguageTag)
}

fun currentAppServerContentLanguageTag(context: Context): String {
    return AppLanguageRepository(context)
        .currentPreference()
        .serverContentLanguageTag(context)
}

// Reduces a locale tag to its primary language subtag; unsupported languages fall back to English.
fun normalizeTripForFunContentLanguageTag(languageTag: String?): String {
    // For example, " LT_lt " becomes "lt", "pt_BR" reduces to "pt" and falls back to "en", and
    // null becomes an empty string and so "en".
    return when (
        languageTag
            ?.trim()
            ?.replace('_', '-')
            ?.substringBefore('-')
            ?.lowercase(Locale.ROOT)
            .orEmpty()
    ) {
        "lt" -> "lt"
        "uk" -> "uk"
        "en" -> "en"
        else -> DEFAULT_SERVER_CONTENT_LANGUAGE_TAG
    }
}

private const val DEFAULT_SERVER_CONTENT_LANGUAGE_TAG = "en"
