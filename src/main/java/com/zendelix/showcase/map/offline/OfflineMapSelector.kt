package com.zendelix.showcase.map.offline

import android.content.Context
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.map.PayFeature
import com.zendelix.showcase.purchase.SubscriptionLevel
import java.util.Locale

/**
 * This is the main object when it comes to selecting a map for offline use.
 */
class OfflineMapSelector(val user: User?, private val mapConfiguration: MapConfiguration) {

    /**
     * All maps as per mapConfiguration.

     * @see mapConfiguration
     * @see BaseMap
     */
    val maps: List<BaseMap>
        get() = mapConfiguration.maps

    /**
     * @see MapConfiguration.getPayFeatureForId
     */

    fun getPayFeature(id: String?): PayFeature? {
        return mapConfiguration.getPayFeatureForId(id)
    }

    /**
     * Creates a BaseMapSelection object with currently the most pre-selected map.<p></p>
     * <p>
     * Objects for all other maps can be retrieved or created via `maps` and the various methods of the OfflineMapSelector object.
     * The method createOfflineMapForCurrent builds a BaseMapSelection from the current settings.

     * @param context the context
     * *
     * @return a BaseMapSelection object with the currently most preselected map
     * @see BaseMapSelection
     *
     * @see .maps
     * @see .findMapByName
     * @see .createOfflineMapForCurrent
     */
    fun createOfflineMap(context: Context): BaseMapSelection? {

        val map = maps
                .filter {
                    it.isAvailableForOffline
                }
                .sortedWith(MapPreselectionComparator()).reversed()
                .firstOrNull() ?: return null

        if (map.styles.isEmpty()) {
            // Maps without styles are still built; the style then comes from the preferences.
            return buildOfflineMap(context, map, null, emptyList())
        }

        // With styles present but none offline-capable, no selection is produced.
        val style = map.styles.firstOrNull { it.isAvailableForOffline } ?: return null

        val overlays = map.overlays
                .filter {
                    it.isAvailableForOffline && it.isAvailableOnMapStyle(style.styleName)
                }
        return buildOfflineMap(context, map, style, overlays)
    }

    /**
     * Creates a BaseMapSelection object with style name and the overlays currently enabled in MapLayerPreferences.<p></p>
     * <p>
     * Note that the method does not do any checks whether the style or overlays may be preempted or available for offine use at all.

     * @param context   the context
     * *
     * @param mapName   the name of the map
     * *
     * @param styleName the name of the desired map style
     * *
     * @return a BaseMapSelection object with the style and overlays selected currently
     * @see BaseMapSelection
     *
     * @see .maps
     * @see .findMapByName
     */
    fun createOfflineMapByName(context: Context?, mapName: String?, styleName: BaseMapStyle.Name?): BaseMapSelection? {
        if (context == null || mapName == null) {
            return null
        }

        val map = maps
                .firstOrNull { it.name == mapName && (styleName == null || it.getStyleWithName(styleName) != null) }
                ?: return null
        val style = if (styleName != null) {
            map.getStyleWithName(styleName)
        } else {
            map.styles?.firstOrNull()
        }

        val activeOverlays = MapLayerPreferences.getInstance(context).getActiveOverlays(this)

        return buildOfflineMap(context, map, style, activeOverlays)
    }

    /**
     * Returns the BaseMap object identified by name.

     * @param name the name of the map
     * *
     * @return the BaseMap object
     * *
     * @see BaseMap
     *
     * @see .maps
     */
    fun findMapByName(name: String?): BaseMap? {
        return maps.firstOrNull { it.name == name }
    }


    /**
     * Creates a BaseMapSelection object with the currently enabled base map, style and overlays.

     * @param context the context
     * *
     * @return a BaseMapSelection object with the base map selection as stored in the preferences or `null`
     * *         if no base map is currently stored in the preferences
     * @see BaseMapSelection
     *
     * @see .maps
     * @see .findMapByName
     */
    fun createOfflineMapForCurrent(context: Context): BaseMapSelection? {
        val preferences = MapLayerPreferences.getInstance(context)

        val map = preferences.getSelectedBaseMap(this)
        map ?: return null

        return buildOfflineMap(context,
                map,
                preferences.getSelectedBaseMapStyle(this),
                preferences.getActiveOverlays(this))
    }

    private fun buildOfflineMap(context: Context, map: BaseMap, style: BaseMapStyle?, overlays: List<BaseMapOverlay>): BaseMapSelection {
        // A missing style is taken from the stored preference, then from the map's first style.
        val style = style
                ?: MapLayerPreferences.getInstance(context).getSelectedBaseMapStyle(this)
        return BaseMapSelection(context,
                Locale.getDefault().language,
                mapConfiguration.fallbackLanguageCode,
                map,
                style ?: map.styles.firstOrNull(), overlays)
    }

    /**
     * @see .canAccessWithFeature
     */
    fun canAccess(requiredSubscriptionLevel: Int?): Boolean {
        return canAccessWithFeature(requiredSubscriptionLevel, null)
    }


    /**
     * Checks whether with the current user permissions a particular feature can be accessed.
     * `requiredSubscriptionLevel` refers to the membership attached to the User where
     * the membership has a level. `payFeatureId`, on the other
     * hand, refers to a pay feature of the map configuration.

     * @param requiredSubscriptionLevel the required membership level
     * *
     * @param payFeatureId              a feature ID
     * *
     * @return `true` if the access is allowed, `false` otherwise
     * *
     * @see User
     * @see .getPayFeature
     */
    fun canAccessWithFeature(requiredSubscriptionLevel: Int?, payFeatureId: String?): Boolean {
        // A non-negative level decides alone and payFeatureId is ignored; users without a
        // membership count as level -1.
        if (requiredSubscriptionLevel != null && requiredSubscriptionLevel >= 0) {
            return (user?.membership?.level ?: -1) >= requiredSubscriptionLevel
        }

        if (payFeatureId != null) {
            // An unknown feature ID grants access.
            val feature: PayFeature = getPayFeature(payFeatureId) ?: return true
            if (feature.isPurchased) {
                return true
            }
            val subscriptions: List<Subscription?> = user?.membership?.subscriptions ?: emptyList()

            val levelIds = SubscriptionLevel.values().map { it.id }.toSet()

            // Any subscription whose paid content ID matches a known subscription level grants
            // access, whatever feature was asked for.
            return subscriptions.firstOrNull {
                levelIds.contains(it?.payedContentId)
            } != null
        }
        // With neither requirement given, access is allowed.
        return true
    }

    class MapPreselectionComparator : Comparator<BaseMap> {

        override fun compare(o1: BaseMap, o2: BaseMap): Int {
            return compareValues(o1.isPreselected, o2.isPreselected)
        }
    }
}
