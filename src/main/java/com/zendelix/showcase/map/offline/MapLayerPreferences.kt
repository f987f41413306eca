/*
 * Stores and resolves the user's choice of base map, the style chosen for each map, and the active
 * overlays, all in one private SharedPreferences file. The readers look up the stored names in an
 * OfflineMapSelector and accept a match only if the selector allows access. Failing that, they
 * fall back to the preselected entry and then to the first accessible one. The style and overlay
 * lookups first resolve the base map, so all three stay consistent. Overlays are saved as two name
 * sets split by their activity flag. The companion lets callers watch the same file for changes.
 */
package com.zendelix.showcase.map.offline

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle

/**
 * Every instance opens the same named file, so separate instances share state.
 */
class MapLayerPreferences(context: Context) {
    private val preferences: SharedPreferences =
            context.getSharedPreferences("MAP_LAYER_PREFERENCES", Context.MODE_PRIVATE)

    companion object {
        @JvmStatic
        fun getInstance(context: Context): MapLayerPreferences {
            // Each call creates a new wrapper, but the data behind it is shared.
            return MapLayerPreferences(context)
        }

        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            // The listener is registered on the same file name, so writes made through any
            // instance notify it.
            context.getSharedPreferences("MAP_LAYER_PREFERENCES", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            context.getSharedPreferences("MAP_LAYER_PREFERENCES", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    fun clearSelection() {
        // Removes the map, every per-map style key and both overlay sets, so later reads fall back
        // to the preselected or first accessible entries.
        preferences.edit().clear().apply()
    }

    fun getSelectedBaseMap(summary: OfflineMapSelector): BaseMap? {
        return findBaseMap(summary, true)
    }

    private fun findBaseMap(userMaps: OfflineMapSelector, preferenceSelection: Boolean): BaseMap? {
        // When preferenceSelection is false, the stored value is ignored. Every public getter
        // passes true.
        val selection = if (preferenceSelection) preferences.getString("base_map", null) else null
        val match = if (selection != null) {
            // A stored name counts only if the selector still grants access to that map. A map
            // that is no longer accessible falls through to the defaults.
            userMaps.maps.firstOrNull { it.name == selection && userMaps.canAccessWithFeature(it.proFeature, it.payFeature) }
        } else {
            null
        }

        if (match != null) {
            return match
        }

        // no match or no selection? return preselected map or first accessible one
        return userMaps.maps.firstOrNull { it.isPreselected && userMaps.canAccessWithFeature(it.proFeature, it.payFeature) }
                ?: userMaps.maps.firstOrNull { userMaps.canAccessWithFeature(it.proFeature, it.payFeature) }
    }

    fun getSelectedBaseMapStyle(userMaps: OfflineMapSelector): BaseMapStyle? {
        return findBaseMapStyle(userMaps, true)
    }

    private fun findBaseMapStyle(userMaps: OfflineMapSelector, preferenceSelection: Boolean): BaseMapStyle? {
        // The style key depends on the resolved map, so each map remembers its own style. A map
        // named "Topo" uses "base_map_variant_Topo".
        val baseMap = findBaseMap(userMaps, preferenceSelection) ?: return null

        val selection = if (preferenceSelection) preferences.getString(getVariantKey(baseMap), null) else null
        val match = if (selection != null) {
            // Styles are matched by the raw value of their name, the same value saveBaseMapStyle
            // writes.
            baseMap.styles.firstOrNull { it.styleName.mRawValue == selection && userMaps.canAccess(it.proFeature) }
        } else {
            null
        }

        if (match != null) {
            return match
        }

        // If no stored style matches, the preselected accessible style is used, then the first
        // accessible one.
        return baseMap.styles.firstOrNull { it.isPreselected && userMaps.canAccess(it.proFeature) }
                ?: baseMap.styles.firstOrNull { userMaps.canAccess(it.proFeature) }
    }

    fun getActiveOverlays(userMaps: OfflineMapSelector): List<BaseMapOverlay> {
        return findActiveOverlays(userMaps, true)
    }

    private fun findActiveOverlays(userMaps: OfflineMapSelector, preferenceSelection: Boolean): List<BaseMapOverlay> {
        // Without a resolvable base map there are no overlays.
        val baseMap = findBaseMap(userMaps, preferenceSelection) ?: return emptyList()
        val baseStyle = findBaseMapStyle(userMaps, preferenceSelection)

        val activeOverlays = if (preferenceSelection) preferences.getStringSet("selected_map_overlay_names", null) else null
        // Unlike the first set, this set is read even when preferenceSelection is false.
        val additionalOverlays = preferences.getStringSet("selected_map_additional_overlay_names", null)

        // An overlay passes if its name is in either stored set. A set that was never written
        // (null) instead pulls in every overlay that is active by default on the resolved style. A
        // saved empty set adds no defaults.
        return baseMap.overlays.filter { overlay ->
            // maintain activity the way user has selected it
            (activeOverlays?.contains(overlay.overlayName.mRawValue) == true) ||
                    (activeOverlays == null && baseStyle?.let { overlay.isDefaultActiveOnMapStyle(baseStyle.styleName) } == true) ||
                    (additionalOverlays?.contains(overlay.overlayName.mRawValue) == true) ||
                    (additionalOverlays == null && baseStyle?.let {
                        overlay.isDefaultActiveOnMapStyle(baseStyle.styleName)
                    } == true)
        }
    }

    /**
     * Returns false and saves nothing if the map name is unknown, or if a style name is given that
     * the map does not have. With a null style, only the map is saved and that map's stored style
     * stays as it was.
     */
    fun selectBaseMap(userMaps: OfflineMapSelector, baseMapName: String, mapStyleName: BaseMapStyle.Name?): Boolean {
        val baseMap = userMaps.findMapByName(baseMapName)
        if (baseMap == null) {
            return false
        }

        if (mapStyleName != null) {
            val baseStyle = baseMap.getStyleWithName(mapStyleName)
            if (baseStyle == null) {
                return false
            }

            // The map and the style are written in two separate apply calls.
            saveBaseMap(baseMap)
            saveBaseMapStyle(baseMap, baseStyle)
        } else {
            saveBaseMap(baseMap)
        }

        return true
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun setOverlayActive(userMaps: OfflineMapSelector, overlayName: BaseMapOverlay.Name, active: Boolean): Boolean {
        // Works on the resolved current map, not just the stored name. It returns false when no
        // map is accessible or the overlay does not belong to that map.
        val baseMap = getSelectedBaseMap(userMaps)
        if (baseMap == null) {
            return false
        }

        val my = baseMap.getOverlayWithName(overlayName)
        if (my == null) {
            return false
        }

        val style = getSelectedBaseMapStyle(userMaps)

        // The current list includes overlays active by default, so the first toggle writes those
        // defaults into both sets explicitly.
        val activeOverlays = getActiveOverlays(userMaps).toMutableList()
        val isSelected = activeOverlays.any { saved -> saved.overlayName == overlayName }

        // If the overlay is already in the requested state, nothing is written, and the method
        // still returns true.
        if (active && !isSelected) {
            saveOverlays(activeOverlays + my)
        } else if (!active && isSelected) {
            saveOverlays(activeOverlays.filter { you -> you.overlayName != overlayName })
        }

        return true
    }

    fun saveBaseMap(baseMap: BaseMap) {
        preferences.edit().putString("base_map", baseMap.name).apply()
    }

    fun saveBaseMapStyle(baseMap: BaseMap, style: BaseMapStyle?) {
        // A null style stores null, which SharedPreferences treats as removing the key, so the
        // next lookup uses the fallbacks.
        preferences.edit().putString(getVariantKey(baseMap), style?.styleName?.mRawValue).apply()
    }

    /**
     * Both sets are always written together, so after any save neither is null and default
     * overlays stop being added. Overlays A (activity) and B (not) give {A} and {B}.
     */
    fun saveOverlays(overlays: Collection<BaseMapOverlay>) {
        // handle activity overlays separately
        val activities = overlays.filter { overlay -> overlay.isActivity }
        val others = overlays.filter { overlay -> !overlay.isActivity }

        preferences.edit()
                .putStringSet("selected_map_overlay_names", activities.map { overlay -> overlay.overlayName.mRawValue }.toSet())
                .putStringSet("selected_map_additional_overlay_names", others.map { overlay -> overlay.overlayName.mRawValue }.toSet())
                .apply()
    }

    private fun getVariantKey(map: BaseMap): String {
        return "base_map_variant_" + map.name
    }
}
