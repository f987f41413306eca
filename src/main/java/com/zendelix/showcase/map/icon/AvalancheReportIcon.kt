/*
 * Describes an avalanche marker by two integer values, which form its cache key and build its SDK
 * image.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage

data class AvalancheReportIcon(
    private val top: Int,
    private val bottom: Int
) : MapIcon() {

    override fun cacheKey(context: Context): String = "avalanche_report:$top$bottom"

    override fun resolveImage(context: Context): Any {
        // Hands the stored top and bottom values to the SDK image builder unchanged.
        return AvalancheIconImage.builder()
            .top(top)
            .bottom(bottom)
            .build()
    }
}
