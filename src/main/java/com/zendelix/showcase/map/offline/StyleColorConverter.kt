/*
 * Replaces hex color strings in a map style JSON tree with hue-inverted colors, working on text
 * rather than nodes. The style is serialized to a string, scanned for quoted three- or six-digit
 * hex values that ColorUtils can parse, edited in place, and parsed back into a new tree.
 */
package com.zendelix.showcase.map.offline

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.showcase.framework.ColorUtils
import java.io.IOException

object StyleColorConverter {

    @JvmStatic
    fun convertStyleColors(style: ObjectNode): ObjectNode {
        return try {
            val serialized = ObjectMappers.getSharedMapper().writeValueAsString(style)
            val b = StringBuilder(serialized)
            var idx = 0
            while (idx < b.length) {
                val nextIdx = idx + 1
                // This matches a quote followed by '#'. A three-digit color needs its closing
                // quote at idx + 5, and a six-digit one at idx + 8.
                if (nextIdx < b.length && b[idx] == '"' && b[nextIdx] == '#') {
                    val lastIdx = idx + 2 + 3
                    if (lastIdx < b.length && b[lastIdx] == '"') {
                        // Three-digit color: each digit is doubled before resolving
                        val colorString = b.substring(nextIdx, lastIdx)
                        // For example, "#abc" is resolved as "#aabbcc", and the inverted hex
                        // replaces the text between the quotes. The buffer length can change, so
                        // the scan continues over the new text.
                        resolveColor("#" + colorString.substring(1).map { "$it$it" }.joinToString(""))?.let {
                            b.replace(nextIdx, lastIdx, it)
                        }
                    } else {
                        val lastIdx = idx + 2 + 6
                        if (lastIdx < b.length && b[lastIdx] == '"') {
                            val inner = b.substring(nextIdx, lastIdx)
                            resolveColor(inner)?.let {
                                b.replace(nextIdx, lastIdx, it)
                            }
                        }
                    }
                }
                idx = nextIdx
            }
            // If the edited text does not parse to an object, or an IOException occurs, the
            // original style is returned unchanged.
            ObjectMappers.getSharedMapper().readTree(b.toString()) as? ObjectNode ?: style
        } catch(ioe: IOException) {
            ioe.printStackTrace()
            style
        }
    }

    private fun resolveColor(value: String?): String? {
        return ColorUtils.parseColorOrNull(value)?.let {
            ColorUtils.toHexString(ColorUtils.invertHue(it))
        }
    }
}
