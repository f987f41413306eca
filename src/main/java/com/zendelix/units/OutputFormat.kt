package com.zendelix.units

/**
 * This OutputFormat represents the expected localized output format
 */
public enum class OutputFormat {
    ACCESSIBILITY_LABEL,
    STANDARD,
    VALUE_ONLY,
    UNIT_ONLY,
    NO_VALUE_HYPHEN_WITH_UNIT
}
