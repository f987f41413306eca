/*
 * Compares with Kotlin ==, which calls equals and treats two nulls as equal.
 */
package com.zendelix.framework.display

object ObjectUtils {

    @JvmStatic
    fun nullSafeEquals(first: Any?, second: Any?): Boolean = first == second
}
