package com.google.android.datatransport.cct.a;

/**
 * Declares no members beyond those inherited from com.google.c.q.
 */
public interface f extends com.google.c.q {
}
