/*
 * Publishes a CategoryTree chosen by TreeType. A null type clears the value, and FAVORED_SPORTS
 * wraps the platform's favored sports into a built tour tree. The two ROUTING types load from the
 * routing API, and every other type is mapped through toOoiType to the category API. TreeType
 * converts both ways with OoiType, but ROUTING_TOUR_TREE and TOUR_TREE share TOUR (likewise for
 * TRACK), so the reverse mapping always yields the plain tree.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.snippet.OoiType

class CategoryTreeLiveData(application: Application, val type: TreeType?, private val includeChildren: Boolean = true) : BroadcastLiveData<CategoryTree>(application) {

    enum class TreeType {
        FAVORED_SPORTS,
        ROUTING_TOUR_TREE,
        ROUTING_TRACK_TREE,
        EVENT_TREE,
        OFFER_TREE,
        STORY_TREE,
        LITERATURE_TREE,
        TOUR_TREE,
        TRACK_TREE,
        POI_TREE,
        GASTRONOMY_TREE,
        HUT_TREE,
        LODGING_TREE,
        SKIRESORT_TREE,
        CONDITION_TREE,
        FACILITY_TREE;

        /**
         * FAVORED_SPORTS has no OoiType and gives null; for example ROUTING_TOUR_TREE gives TOUR,
         * which forOoiType maps back to TOUR_TREE, not ROUTING_TOUR_TREE.
         */
        fun toOoiType() = when (this) {
            FAVORED_SPORTS -> null
            ROUTING_TOUR_TREE, TOUR_TREE -> OoiType.TOUR
            ROUTING_TRACK_TREE, TRACK_TREE -> OoiType.TRACK
            POI_TREE -> OoiType.POI
            GASTRONOMY_TREE -> OoiType.GASTRONOMY
            EVENT_TREE -> OoiType.EVENT
            LODGING_TREE -> OoiType.LODGING
            OFFER_TREE -> OoiType.OFFER
            LITERATURE_TREE -> OoiType.LITERATURE
            HUT_TREE -> OoiType.HUT
            FACILITY_TREE -> OoiType.FACILITY
            STORY_TREE -> OoiType.STORY
            SKIRESORT_TREE -> OoiType.SKIRESORT
            CONDITION_TREE -> OoiType.CONDITION
        }

        companion object {

            /**
             * Same result as forOoiType, to which it delegates.
             */
            @JvmStatic
            fun fromOoiType(ooiType: OoiType) = forOoiType(ooiType)

            @JvmStatic
            fun forOoiType(ooiType: OoiType) = when (ooiType) {
                OoiType.POI -> POI_TREE
                OoiType.GASTRONOMY -> GASTRONOMY_TREE
                OoiType.EVENT -> EVENT_TREE
                OoiType.LODGING -> LODGING_TREE
                OoiType.OFFER -> OFFER_TREE
                OoiType.LITERATURE -> LITERATURE_TREE
                OoiType.HUT -> HUT_TREE
                OoiType.FACILITY -> FACILITY_TREE
                OoiType.TOUR -> TOUR_TREE
                OoiType.TRACK -> TRACK_TREE
                OoiType.STORY -> STORY_TREE
                OoiType.SKIRESORT -> SKIRESORT_TREE
                OoiType.CONDITION -> CONDITION_TREE
                else -> null
            }
        }
    }

    /**
     * The null-type branches set the value at once, while the others set it later from the async
     * callback.
     */
    override fun update() = when (type) {
        null -> {
            value = null
        }
        TreeType.FAVORED_SPORTS -> {
            client.platformData()
                .loadFavoredSports()
                .async { footers ->
                    val tree = footers?.let {
                        // Favored sports have no tree of their own, so they become the categories
                        // of a tree with an empty id and title and TOUR as its type; a null result
                        // leaves the tree null.
                        CategoryTree.builder()
                            .id("")
                            .ooiType(OoiType.TOUR)
                            .title("")
                            .categories(it)
                            .build()
                    }
                    value = tree
                }
        }
        TreeType.ROUTING_TOUR_TREE -> {
            client.routing()
                .loadTree(OoiType.TOUR)
                .async {
                    value = it
                }
        }
        TreeType.ROUTING_TRACK_TREE -> {
            client.routing()
                .loadTree(OoiType.TRACK)
                .async {
                    value = it
                }
        }
        else -> {
            // type is known to be non-null here, since the null case is matched first;
            // includeChildren is used only in this branch.
            val ooiType = type.toOoiType()
            if (ooiType != null) {
                client.category()
                    .loadTree(ooiType, includeChildren)
                    .async { tree ->
                        value = tree
                    }
            } else {
                value = null
            }
        }
    }
}
