/*
 * Describes the paywall screen for flight video creation, open to the PRO and PRO_PLUS access
 * levels. It sets a header image, headings, three feature texts and two impression types. All
 * arguments are passed to PaywallConfig by position. The inline comments name the parameter each
 * argument fills, so their order must match that constructor. create is the only entry point and
 * returns a fresh instance.
 */
package com.zendelix.showcase.content.flightvideo

import com.zendelix.erzgebirge.R
import com.zendelix.showcase.AnalyticsFacade.ImpressionType
import com.zendelix.showcase.community.PaywallFeature
import com.zendelix.showcase.community.PaywallFeature.AccessLevel
import com.zendelix.showcase.community.PaywallFeature.PaywallConfig
import kotlin.jvm.JvmStatic

/**
 * @see EmptyContentRequest.create
 */
class EmptyContentRequest : PaywallFeature(PaywallConfig(
    /*
        accessLevel = */ AccessLevel.PRO_AND_PRO_PLUS,
    /*
        headerImageRes = */ R.drawable.flight_3d_video_creation,
    /*
        headingRes = */ R.string.videocreation_quickly_create_video,
    /*
        headingHeaderRes = */ listOf(R.string.videocreation_publish_youtube_label),
    /*
        featuringHeadingRes = */ R.string.videocreation_create_share_heading,
    /*
        featurings = */ listOf(
        R.string.videocreation_share_to_social_media_paywall_text,
        R.string.videocreation_HD_paywall_text,
        R.string.videocreation_photos_music_paywall_text
    ),
    /*
        impressions = */ listOf(
        ImpressionType.FLIGHT_VIDEO_PRO_PLUS,
        ImpressionType.FLIGHT_VIDEO_PRO_AND_PRO_PLUS
    )
)) {

    companion object {
        /**
         * @return A new [EmptyContentRequest] instance.
         */
        @JvmStatic
        fun create(): EmptyContentRequest {
            // The configuration is fixed in the constructor, so every instance is identical.
            return EmptyContentRequest()
        }
    }

}
