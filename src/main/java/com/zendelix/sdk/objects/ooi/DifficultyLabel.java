package com.zendelix.sdk.objects.ooi;

/**
 * Difficulty grouping derived from {@link Difficulty#getNormalized()}.
 */
@SuppressWarnings("unused")
public enum DifficultyLabel {
    /** The object has _easy_ difficulty. */
    EASY,
    /** The object has _moderate_ difficulty. */
    MODERATE,
    /** The object has _difficult_ difficulty. */
    DIFFICULT,
    /** The object has _unknown_ difficulty. */
    UNKNOWN,
}
