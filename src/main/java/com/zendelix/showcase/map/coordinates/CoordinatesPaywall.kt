/*
 * Declares the coordinates paywall as a PaywallFeature limited to PRO_ONLY access. It is
 * configured with a logo, a heading, four bullet strings and the COORDINATES impression type.
 */
package com.zendelix.showcase.map.coordinates

import com.zendelix.erzgebirge.R
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.community.PaywallFeature
import com.zendelix.showcase.community.PaywallFeature.AccessLevel
import com.zendelix.showcase.community.PaywallFeature.PaywallConfig

class CoordinatesPaywall : PaywallFeature(
        PaywallConfig(
                accessLevel = AccessLevel.PRO_ONLY,
                logoResource = R.drawable.coordinates_paywall,
                headingResource = R.string.coordinates_paywall_header,
                bulletsResources = listOf(
                        R.string.coordinates_paywall_bullet1,
                        R.string.coordinates_paywall_bullet2,
                        R.string.coordinates_paywall_bullet3,
                        R.string.coordinates_paywall_bullet4
                ),
                impressionsType = listOf(
                        AnalyticsFacade.ImpressionType.COORDINATES
                )
        )
) {

    companion object {
        @JvmStatic
        fun getInstance(): CoordinatesPaywall = CoordinatesPaywall()
    }
}
