/*
 * Names the display variants for content requests, each with its raw value.
 */
package com.zendelix.sdk.api.contents

enum class DisplayOption(val rawValue: String) {
    VERBOSE("verbose"),
    SNIPPET("snippet"),
}
