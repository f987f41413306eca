/*
 * Static forwarder to StringUtils.hasText: false for null, empty or whitespace-only text.
 */
package com.zendelix.framework.display

object TextHelper {

    @JvmStatic
    fun hasText(text: CharSequence?): Boolean = StringUtils.hasText(text)
}
