/*
 * Converts buddy beacons into ooi snippets and maps each snippet to its overlays, built once on
 * the first getFeatures call and cached. The keys are the converted snippets, not the beacons
 * themselves.
 */
package com.zendelix.showcase.map.overlay

import android.content.Context
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.OoiSnippetFactory as BuddyBeaconSnippetMapper
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapOverlayFactory
import java.util.HashMap

internal class BuddyBeaconMapFeatures(
    buddyBeacons: List<BuddyBeacon>? = emptyList()
) {
    private val buddyBeacons: List<BuddyBeacon> = CollectionUtils.safeCopy(buddyBeacons)

    private var cachedFeatures: Map<OoiSnippet, List<MapFeature>>? = null

    /**
     * Caches the results internally!
     */
    fun getFeatures(context: Context): Map<OoiSnippet, List<MapFeature>> {
        if (cachedFeatures == null) {
            val features = HashMap<OoiSnippet, List<MapFeature>>()

            // Beacons whose snippets are equal share one key, and the later beacon's features
            // replace the earlier ones.
            buddyBeacons.forEach { buddyBeacon ->
                val ooiSnippet = BuddyBeaconSnippetMapper.toSnippet(buddyBeacon)
                // Ids join the beacon id, the index and the message time. Beacon b at index 0 with
                // no time gets b_0_, and a new message time yields new ids.
                val buddyBeaconsFeatures = MapOverlayFactory.createSnippetOverlays(context, ooiSnippet)?.mapIndexed { index, dataSource ->
                    // Give each feature an id made of the beacon id, its index and the message time
                    dataSource.newBuilder()
                        .setId(buddyBeacon.id + "_" + index + "_" + (buddyBeacon.message.messageDateTime ?: ""))
                        .build()
                }
                // A beacon whose factory call returns null gets no entry.
                if (buddyBeaconsFeatures != null) {
                    features[ooiSnippet] = buddyBeaconsFeatures.toMutableList()
                }
            }

            cachedFeatures = features
        }

        return cachedFeatures ?: HashMap()
    }
}
