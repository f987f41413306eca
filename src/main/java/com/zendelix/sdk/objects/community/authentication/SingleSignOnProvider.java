package com.zendelix.sdk.objects.community.authentication;

/**
 * Enum with a list of all supported social SSO providers.
 */
public enum SingleSignOnProvider {

    GOOGLE("google"),
    APPLE("apple"),
    FACEBOOK("facebook");

    /**
     * Public so callers can send the exact lowercase string the provider is identified by.
     */
    public final String mRawValue;

    private SingleSignOnProvider(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Retrieves the SingleSignOnProvider object corresponding to a provided string.
     *
     * @param providerString The string to retrieve a SingleSignOnProvider object for.
     *                       For a list of valid providers, call {@link #values()}.
     * @return The corresponding SingleSignOnProvider object, or null if there's no match.
     */
    public static SingleSignOnProvider from(String providerString) {
        // Matching is case-sensitive, so "Google" returns null. A null argument also returns null,
        // because equals is called on the constant's value.
        for (SingleSignOnProvider provider : values()) {
            if (provider.mRawValue.equals(providerString)) {
                return provider;
            }
        }

        return null;
    }
}
