/*
 * Wraps text in round brackets, so "5 km" becomes "(5 km)".
 */
package com.zendelix.framework.utils

object StringUtils {

    @JvmStatic
    fun parenthesize(text: CharSequence): String = "($text)"
}
