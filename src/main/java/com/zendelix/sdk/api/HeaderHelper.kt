package com.zendelix.sdk.api

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.utils.UriBuilder
import java.util.Locale

internal object HeaderHelper {

    @JvmStatic
    fun authorizationHeaderValue(configuration: Configuration, currentAuthorizationValue: String?): String? =
        authorizationHeaderValue(configuration.credentials, currentAuthorizationValue)

    /**
     * Create a comma-separated list of authorization tokens.
     */
    @JvmStatic
    fun authorizationHeaderValue(credentials: String?, currentAuthorizationValue: String?): String? {
        // Without credentials the current value passes through unchanged, including null.
        if (credentials == null) {
            return currentAuthorizationValue
        }

        // Credentials come first; joining a null current value is left to UriBuilder.joinTokens.
        return UriBuilder.joinTokens(",", listOf(credentials, currentAuthorizationValue))
    }

    /**
     * Create a formatted string representation of a list of locales
     *
     * Examples:
     * * for [de-AT, de, en]: `"de-AT, de;q=0.9, en;q=0.8"`
     * * for [en-US, en]: `"en-US, en;q=0.9"`
     */
    @JvmStatic
    fun acceptedLanguageHeaderValue(locales: List<Locale>): String {
        // Each tag after the first drops by 0.1, so the tenth tag gets q=0.1 and an eleventh would
        // get about q=0.0.
        var weight = 1.0
        // An empty list falls back to the default locale, so reduce always has at least one
        // element.
        return locales.ifEmpty { listOf(Locale.getDefault()) }
            .map { it.toLanguageTag() }
            .reduce { accumulator, languageTag ->
                weight -= 0.1
                "$accumulator, $languageTag;q=${"%.1f".format(Locale.ENGLISH, weight)}"
            }
    }

}
