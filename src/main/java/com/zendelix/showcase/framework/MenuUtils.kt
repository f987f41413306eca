/*
 * Picks the options menu resource for a detailed OOI screen, then adjusts each inflated item for
 * that OOI. getMenuForOoi chooses the layout first, and updateMenuItems is then called once per
 * MenuItem. Both read ownership, basket membership, offline state and starring through the
 * RepositoryManager instance obtained from the context, so the menu shows repository state as it
 * is at the moment of each call.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.view.MenuItem
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.livedata.OfflineMapsLiveData

object MenuUtils {

    /**
     * Returns a menu resource id, or 0 for page, social group, region and challenge types; 0 is
     * never a valid resource id. The return 0 inside these branches leaves the function directly.
     * TOUR and TRACK pick an owned or a not-owned variant: a tour the user owns gets
     * ooi_verbose_menu_tour, and any other tour gets ooi_verbose_menu_tour_not_owned.
     */
    @JvmStatic
    fun getMenuForOoi(context: Context, detailed: OoiDetailed): Int {
        return when (detailed.type) {
            OoiType.CUSTOM_PAGE,
            OoiType.KNOWLEDGE_PAGE,
            OoiType.LANDING_PAGE,
            OoiType.SOCIAL_GROUP,
            OoiType.REGION -> {
                return 0
            }
            OoiType.BASKET -> R.menu.ooi_verbose_menu_list_default
            OoiType.TOUR -> when {
                RepositoryManager.instance(context).utils().isOwnedContent(detailed) ->
                    R.menu.ooi_verbose_menu_tour
                else ->
                    R.menu.ooi_verbose_menu_tour_not_owned
            }
            OoiType.TRACK -> when {
                RepositoryManager.instance(context).utils().isOwnedContent(detailed) ->
                    R.menu.ooi_verbose_menu_track
                else ->
                    R.menu.ooi_verbose_menu_track_not_owned
            }
            OoiType.CHALLENGE -> {
                return 0
            }
            else -> R.menu.ooi_verbose_menu_default
        }
    }

    /**
     * Sets visibility, enabled state and, for four item ids, the icon and title of one item. An
     * item id with no mapped OoiAction, or whose action is unavailable for this OOI, ends up
     * hidden and disabled. The icon and title branches below run whether or not the item is
     * visible.
     */
    @JvmStatic
    fun updateMenuItems(context: Context, item: MenuItem, detailed: OoiDetailed) {
        val repositoryManager = RepositoryManager.instance(context)

        item.isVisible = OoiAction.fromMenuItemId(item.itemId)?.isActionAvailable(context, detailed) == true
        item.isEnabled = item.isVisible

        when (item.itemId) {
            R.id.ooi_menu_add_to_my_map -> {
                // The filled icon is shown when this OOI id is already in the MY_MAP basket, and
                // the add icon otherwise.
                if (repositoryManager.baskets.isContainedIn(BasketId.MY_MAP.localId, detailed.id)) {
                    item.setIcon(R.drawable.ic_added_to_my_map)
                } else {
                    item.setIcon(R.drawable.ic_add_to_my_map)
                }
            }
            R.id.ooi_menu_bookmark -> {
                // The bookmarked state comes from isContainedInAny, called with this OOI's id and
                // the local ids of RECENTLY_VIEWED and MY_MAP. Both icon and title switch
                // together.
                if (repositoryManager.baskets.isContainedInAny(
                        detailed.id,
                        BasketId.RECENTLY_VIEWED.localId,
                        BasketId.MY_MAP.localId
                    )
                ) {
                    item.setIcon(R.drawable.ic_bookmarked)
                    item.setTitle(R.string.button_title_bookmarked)
                } else {
                    item.setIcon(R.drawable.ic_bookmark)
                    item.setTitle(R.string.button_title_bookmark)
                }
            }
            R.id.ooi_menu_download -> {
                // The offline state is read once at call time and not observed, so the item
                // changes only when this method runs again.
                if (OfflineMapsLiveData.isOffline(context, detailed.id)) {
                    item.setIcon(R.drawable.ic_checkmark)
                    item.setTitle(R.string.button_title_downloaded)
                } else {
                    item.setIcon(R.drawable.ic_download_24dp)
                    item.setTitle(R.string.download)
                }
            }
            R.id.ooi_menu_following -> {
                // A non-Basket OOI is never starred.
                if ((detailed as? Basket)?.let { repositoryManager.starredBaskets.isStarred(it) } == true) {
                    item.setIcon(R.drawable.ic_star_32dp)
                    item.setTitle(R.string.unfollow)
                } else {
                    item.setIcon(R.drawable.ic_star_outline_32dp)
                    item.setTitle(R.string.follow)
                }
            }
        }
    }
}
