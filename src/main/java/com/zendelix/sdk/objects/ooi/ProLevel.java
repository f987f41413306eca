package com.zendelix.sdk.objects.ooi;

/**
 * Mark the pro level for features/plans etc
 */
public enum ProLevel {

    /**
     * Basic (default) level
     */
    BASIC(0),

    /**
     * Pro level
     */
    PRO(1),

    /**
     * Pro plus level
     */
    PRO_PLUS(2);

    /**
     * The numeric level of this enum.
     */
    public final int mLevel;

    /**
     * The levels rank in declaration order, BASIC 0 < PRO 1 < PRO_PLUS 2, so comparing mLevel
     * orders plans.
     */
    ProLevel(int level) {
        this.mLevel = level;
    }
}
