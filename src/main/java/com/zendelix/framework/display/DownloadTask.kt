/*
 * Static text checks that forward to StringUtils; isNullOrEmpty negates isNotEmpty.
 */
package com.zendelix.framework.display

object DownloadTask {

    @JvmStatic
    fun hasText(text: CharSequence?): Boolean = StringUtils.hasText(text)

    @JvmStatic
    fun isNullOrEmpty(text: CharSequence?): Boolean = !StringUtils.isNotEmpty(text)
}
