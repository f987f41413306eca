/*
 * Turns a user's choice (a tapped snippet, a detail item, a menu entry, a category, or a share,
 * login or paywall request) into the screen or dialog that presents it, using stateless functions
 * on one object. Screens open through the calling fragment's navigationDelegate, mostly via
 * startActivityWithElements with optional view/name pairs for shared-element transitions. Dialogs
 * go through showDialog with an optional tag. showSnippet is the central dispatcher: it switches
 * on the snippet's OoiType, hands special kinds to private helpers or dedicated fragments, and
 * otherwise opens the generic detail screen. Several entry points first check fragment lifecycle
 * state, the user's membership or the network, and may return without navigating. The one-line
 * functions near the end pass straight through to those entry points.
 */
package com.zendelix.showcase.framework.navigation

import android.content.Intent
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.core.util.Pair

import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.ShareDialogs
import com.zendelix.showcase.ShareOoiDialog
import com.zendelix.showcase.PaywallExperiment
import com.zendelix.showcase.viewmodel.UserViewModel3
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.content.EmptyViewConfiguration as EmptyViewState
import com.zendelix.showcase.content.image.ImageFullscreenFragment
import com.zendelix.showcase.content.details.MediaPickerFragment as CreateImageDialogFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.snippet.SnippetHeaderFragment
import com.zendelix.showcase.content.snippet.query.OfflineMapsOoiDataSource
import com.zendelix.showcase.content.snippet.query.OoiDataSource
import com.zendelix.showcase.content.snippet.query.RepositorySnippetSource
import com.zendelix.showcase.content.verbose.CoordinatesFragment
import com.zendelix.showcase.content.verbose.KnowledgePageDialogFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.CommentAnswersFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.extensions.formatAddress
import com.zendelix.showcase.framework.extensions.getRelatedOoi
import com.zendelix.showcase.framework.extensions.hasReportContent
import com.zendelix.showcase.framework.extensions.isSyncAllowed
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.modules.AvalancheReportFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.modules.MyListsModule
import com.zendelix.showcase.modules.OfflineMapDetailsFragment
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.modules.OoiListModuleFragment
import com.zendelix.showcase.modules.ListModuleBuilder
import com.zendelix.showcase.modules.UserProfileModule
import com.zendelix.showcase.modules.EditBasketFragment
import com.zendelix.showcase.modules.CommentEditFragment
import com.zendelix.showcase.modules.ConditionEditFragment
import com.zendelix.showcase.modules.FacilityEditFragment
import com.zendelix.showcase.modules.PoiEditFragment
import com.zendelix.showcase.modules.SocialGroupEditFragment
import com.zendelix.showcase.modules.TaskEditorFragment
import com.zendelix.showcase.modules.ProfileTrackFragment
import com.zendelix.showcase.modules.CategoryTreeFragment
import com.zendelix.showcase.community.auth.LoginDialogFragment
import com.zendelix.showcase.community.panels.PaywallCarouselFragment
import com.zendelix.showcase.community.ProLandingBottomSheet
import com.zendelix.showcase.settings.privatezones.EditPrivateZoneFragment
import com.zendelix.showcase.trackrecorder.TrackingSettings

/**
 * Declares no fields, so each result depends only on the arguments and on the app state those
 * arguments reach, such as preferences, resources and the host's fragment tags.
 */
object NavigationHelper {
    /**
     * Picks a destination for a tapped snippet from its type. A branch that fully handles the
     * snippet returns early. A branch that ends without returning drops to the generic
     * OoiDetailFragment at the bottom: BASKET with an id other than the two built-in ones,
     * COMMENT, TRACK or IMAGE whose object is not the expected subclass, and TRACK whose
     * isSyncAllowed is true. Example: a TrackSnippet with isSyncAllowed true skips the inner block
     * and opens the detail screen with the given shared elements.
     */
    @JvmStatic
    fun showSnippet(
        contextFragment: BaseFragment,
        snippet: OoiSnippet,
        sharedElements: List<Pair<View, String>>?
    ) {
        when (snippet.type) {
            // OTHER snippets never reach the detail screen, even when showOtherSnippet matches
            // none of its data types and so opens nothing.
            OoiType.OTHER -> {
                showOtherSnippet(contextFragment, snippet)
                return
            }
            OoiType.BASKET -> {
                // showBasketSnippet returns false for any id that asBasketId does not map to
                // DEFAULT or MY_MAP, so those baskets continue to the generic detail screen.
                if (showBasketSnippet(contextFragment, snippet, sharedElements)) {
                    return
                }
            }
            OoiType.COMMENT -> {
                // The type tag alone is not enough: if the object is not a CommentSnippet, the
                // cast gives null and the detail screen at the bottom opens instead.
                val commentSnippet = snippet as? CommentSnippet
                if (commentSnippet != null) {
                    contextFragment.navigationDelegate.startActivityWithElements(
                        OoiDetailFragment.newInstance(commentSnippet),
                        sharedElements
                    )
                    return
                }
            }
            OoiType.USER -> {
                // User snippets always open the profile module and never the generic detail
                // screen. The primary image id goes along with the user id and is null when the
                // snippet has no primary image.
                contextFragment.navigationDelegate.startActivityWithElements(
                    UserProfileModule.create(
                        contextFragment.requireContext(),
                        snippet.id,
                        snippet.primaryImage?.id
                    ),
                    sharedElements
                )
                return
            }
            OoiType.TRACK -> {
                val trackSnippet = snippet as? TrackSnippet
                // Only tracks whose isSyncAllowed is false get the editor or recorder handling
                // here.
                if (trackSnippet != null && !trackSnippet.isSyncAllowed) {
                    val trackId = trackSnippet.id
                    // The track currently being recorded opens in the track recorder
                    if (trackId != TrackingSettings(contextFragment.requireContext()).activeTrackId) {
                        // Any such track other than the one being recorded opens its profile in
                        // EDIT_TRACK mode, without shared elements.
                        contextFragment.navigationDelegate.startActivityWithElements(
                            ProfileTrackFragment.create(
                                trackSnippet.id,
                                ProfileTrackFragment.TrackOrigin.EDIT_TRACK
                            ),
                            null
                        )
                    } else {
                        // For the track being recorded, the "track_recorder" page is brought up
                        // instead; the early return below prevents the detail screen.
                        if (!contextFragment.navigationDelegate.hasFragmentTag("track_recorder")) {
                            // The hasFragmentTag check keeps a second recorder from being stacked.
                            // When one is already open, nothing new is shown, but the return below
                            // still runs, so the detail screen does not open either.
                            contextFragment.navigationDelegate.startActivityWithElements(
                                TrackRecorderModuleFragment.newInstance(contextFragment.requireContext()),
                                null
                            )
                        }
                    }
                    return
                }
            }
            OoiType.AVALANCHE_REPORT -> {
                val avalancheReportSnippet = snippet as? AvalancheReportSnippet
                // On a null or wrong-typed snippet the safe call yields null rather than true. So
                // a wrong subclass and a snippet without report content both end in the toast.
                if (avalancheReportSnippet?.hasReportContent == true) {
                    contextFragment.navigationDelegate.startActivityWithElements(
                        AvalancheReportFragment.newInstance(
                            ArrayList(listOf(avalancheReportSnippet.id))
                        ),
                        null
                    )
                } else {
                    // No screen opens in this branch. The user sees a short message, and the
                    // return after it keeps the detail screen from opening.
                    Toast.makeText(
                        contextFragment.context,
                        R.string.no_avalanche_report_for_current_region,
                        Toast.LENGTH_SHORT
                    ).apply {
                        // The vertical offset is given as 150 dp and converted to pixels for the
                        // current display, so the toast sits at the same physical height above the
                        // bottom edge on any screen density.
                        setGravity(
                            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                            0,
                            DisplayUtils.dpToPixelSize(contextFragment.requireContext(), 150f)
                        )
                    }.show()
                }
                return
            }
            OoiType.IMAGE -> {
                // Images that link to a YouTube video open the video directly
                val imageSnippet = snippet as? ImageSnippet
                // The video check comes first, so an image that carries a YouTube id never reaches
                // the fullscreen viewer.
                val youTubeId = imageSnippet?.videoInfo?.youtubeId
                if (youTubeId != null) {
                    // Uses the platform startActivity with an external intent rather than the
                    // navigation delegate, so the shared elements are not used on this path.
                    contextFragment.startActivity(
                        IntentFactory.createYoutubeIntent(youTubeId)
                    )
                    return
                }
                if (imageSnippet != null) {
                    // When the tap comes from a list fragment, the list's items become the
                    // swipeable gallery. Any other fragment gives an empty list, which fails the
                    // size check below.
                    val snippetList = (contextFragment as? SnippetListFragment)?.items ?: emptyList<Any?>()
                    val snippetImages = snippetList.mapNotNull { it as? ImageSnippet }.toMutableList()
                    // The whole list is used only when every item is an ImageSnippet and the
                    // tapped one is among them. Example: five items, all images, tapped one at
                    // position 3 gives a five-image gallery opening at 3. If one of the five were
                    // a tour, the sizes 4 and 5 differ and only the tapped image is shown.
                    if (snippetImages.isNotEmpty() && snippetImages.size == snippetList.size && snippetImages.contains(
                            imageSnippet
                        )
                    ) {
                        contextFragment.navigationDelegate.startActivityWithElements(
                            ImageFullscreenFragment.newInstance(snippetImages, snippetImages.indexOf(imageSnippet)),
                            sharedElements
                        )
                    } else {
                        // Fallback gallery holding just the tapped image, opened at its default
                        // position.
                        contextFragment.navigationDelegate.startActivityWithElements(
                            ImageFullscreenFragment.newInstance(listOf(imageSnippet)),
                            sharedElements
                        )
                    }
                    return
                }
            }
            else -> {
            }
        }

        // Reached by every type the when sends to its empty else, and by the fall-through cases
        // listed above.
        contextFragment.navigationDelegate.startActivityWithElements(
            OoiDetailFragment.newInstance(snippet),
            sharedElements
        )
    }

    /**
     * Dispatches OTHER snippets on the type of their data: offline maps, locations and buddy
     * beacons. Any other data type, or a snippet that is not an OtherSnippet, opens nothing.
     */
    private fun showOtherSnippet(
        contextFragment: BaseFragment,
        snippet: OoiSnippet
    ) {
        if ((snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.OFFLINE_MAP) {
            val snippetData = (snippet as OtherSnippet).data
            // The data must be OfflineMapSnippetData as well as carry the OFFLINE_MAP tag;
            // otherwise no details screen opens.
            if (snippetData is OfflineMapSnippetData) {
                // Reads the list fragment's own data source from its arguments under
                // "ooi_data_source". For any other fragment, or when the key is missing, this is
                // null and the variant without the rename menu opens.
                val dataSource = (contextFragment as? SnippetListFragment)?.arguments
                    ?.getParcelable<OfflineMapsOoiDataSource>("ooi_data_source")
                // Only detached offline maps get the rename menu
                if (dataSource != null && !dataSource.isIncludeAttached && dataSource.isIncludeDetached) {
                    (contextFragment as SnippetListFragment).navigationDelegate.startActivityWithElements(
                        OfflineMapDetailsFragment.FACTORY.newInstance(
                            (snippet as OtherSnippet),
                            R.menu.rename_offline_map_menu
                        ),
                        null
                    )
                } else {
                    // The second argument is the menu resource; here 0 is passed in place of
                    // R.menu.rename_offline_map_menu.
                    contextFragment.navigationDelegate.startActivityWithElements(
                        OfflineMapDetailsFragment.FACTORY.newInstance(
                            (snippet as OtherSnippet),
                            0
                        ),
                        null
                    )
                }
            }
        } else if ((snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.LOCATION) {
            // Needs both the location data and an attached context; if either is missing, nothing
            // opens.
            val locationSnippetData = (snippet as? OtherSnippet)?.data as? LocationSnippetData
            if (locationSnippetData != null && contextFragment.context != null) {
                // Builds the coordinates screen from the address, formatted with a comma-space
                // separator or null when there is none, together with the coordinate items and the
                // snippet's point.
                val module = CoordinatesFragment.create(
                    locationSnippetData.address?.formatAddress(", ", true, true),
                    locationSnippetData.coordinateItems,
                    snippet.point
                )
                contextFragment.navigationDelegate.startActivityWithElements(module, null)
            }
        } else if ((snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.BUDDY_BEACON) {
            val buddyBeaconSnippetData = (snippet as? OtherSnippet)?.data as? BuddyBeaconSnippetData
            if (buddyBeaconSnippetData != null) {
                // A beacon whose id is marked as paused in the buddy beacon preferences is
                // ignored.
                if (!BuddyBeaconPreferences(contextFragment.requireContext()).isPausedWatching(
                        buddyBeaconSnippetData.buddyBeacon.id
                    )
                ) {
                    // Nothing is shown directly here. The work is registered as a map listener and
                    // runs in showBuddyBeaconOnMap when the map host calls back. A null host
                    // module or map host skips the registration.
                    contextFragment.navigationDelegate.hostActivityModule()?.mapHost?.addMapListener { mapInteraction ->
                        showBuddyBeaconOnMap(contextFragment, snippet, mapInteraction)
                    }
                }
            }
        }
    }

    /**
     * Opens the two built-in baskets as list screens and returns true. For any other id it returns
     * false and leaves navigation to the caller.
     */
    private fun showBasketSnippet(
        contextFragment: BaseFragment,
        snippet: OoiSnippet,
        sharedElements: List<Pair<View, String>>?
    ): Boolean {
        when (BasketsRepository.BasketId.asBasketId(snippet.id)) {
            BasketsRepository.BasketId.DEFAULT -> {
                // DEFAULT basket: a map/list screen fed by the basket id itself, with the delete
                // menu and an empty view that has a hint and a button targeting discover_page.
                contextFragment.navigationDelegate.startActivityWithElements(
                    MapListModuleFragment.newInstance(
                        snippet.title,
                        SnippetListFragment.builder()
                            .setEmptyView(
                                EmptyViewState.builder()
                                    .imageResId(R.drawable.clipboard_empty)
                                    .title(contextFragment.getString(R.string.clipboard_no_content))
                                    .hint(contextFragment.getString(R.string.clipboard_no_content_hint))
                                    .buttonText(contextFragment.getString(R.string.discover))
                                    .buttonTarget("discover_page")
                                    .build()
                            )
                            .setActionMenus(R.menu.delete_menu)
                            .setBasketId(snippet.id)
                    ),
                    sharedElements
                )
                return true
            }

            BasketsRepository.BasketId.MY_MAP -> {
                // MY_MAP is loaded through a repository query rather than setBasketId, and its
                // empty view has no hint line.
                contextFragment.navigationDelegate.startActivityWithElements(
                    MapListModuleFragment.newInstance(
                        snippet.title,
                        SnippetListFragment.builder()
                            .setDataSource(RepositorySnippetSource(MyMapRepositoryQuery.builder().build()))
                            .setEmptyView(
                                EmptyViewState.builder()
                                    .imageResId(R.drawable.planned_empty)
                                    .title(contextFragment.getString(R.string.empty_list))
                                    .buttonText(contextFragment.getString(R.string.discover))
                                    .buttonTarget("discover_page")
                                    .build()
                            )
                            .setActionMenus(R.menu.delete_menu)
                    ),
                    sharedElements
                )
                return true
            }

            else -> return false
        }
    }

    /**
     * Runs from the map listener. It first pops the current screen, then switches on the
     * BUDDY_BEACON overlay, then starts the show-snippet intent for the same snippet, so the
     * overlay is already on when the snippet is shown.
     */
    private fun showBuddyBeaconOnMap(
        contextFragment: BaseFragment,
        snippet: OoiSnippet,
        mapInteraction: MapBoxFragment.MapInteraction
    ) {
        contextFragment.navigationDelegate.popBackStack()
        mapInteraction.setOverlayEnabled(BaseMapOverlay.Name.BUDDY_BEACON, true)
        contextFragment.startActivity(
            IntentFactory.createShowSnippetIntent(contextFragment.requireContext(), snippet)
        )
    }

    /**
     * Shortcut for list screens: the fragment looks up its own shared-element views for the
     * snippet id.
     */
    @JvmStatic
    fun showSnippetFragment(
        fragment: SnippetListFragment,
        snippet: OoiSnippet
    ) {
        showSnippet(fragment, snippet, fragment.getSharedElements(snippet.id))
    }

    /**
     * Expands a gallery section into a full list screen. The gallery's arguments are parsed back
     * into a SnippetListFragment builder so its data source, padding, menus and orientation can be
     * reused. Missing arguments or a missing data source end the call without navigating.
     */
    @JvmStatic
    @JvmOverloads
    fun showSnippetList(
        contextFragment: BaseFragment,
        fragment: SnippetGalleryFragment,
        navigationItems: Array<MapListModuleFragment.NavigationItem>? = null,
        mode: Int = 2
    ) {
        val args = fragment.arguments ?: return
        val itemFragmentBuilder = SnippetListFragment.newInstance(args)
        val title = args.getString("header_title")
        val dataSource = itemFragmentBuilder.dataSource ?: return
        // The same data source object goes on to the new screen, so its count is reset first.
        dataSource.resetCount()
        // Missing menus become an empty array, so the spread into setActionMenus always has an
        // array to expand.
        val actionMenus = itemFragmentBuilder.actionMenus ?: intArrayOf()

        // Sources that query BASKETS or STARRED_BASKETS open MyListsModule instead of a plain
        // list.
        if (dataSource.type == OoiDataSource.DataSourceType.REPOSITORY_QUERY
            && ((dataSource as? RepositorySnippetSource)?.query?.type == Repository.Type.BASKETS
                    || (dataSource as? RepositorySnippetSource)?.query?.type == Repository.Type.STARRED_BASKETS)
        ) {
            val myListsBuilder = MyListsModule.newBuilder()
            // Starred baskets set both a title and the starred flag. Plain baskets set only the
            // basket flag and no title.
            if ((dataSource as RepositorySnippetSource).query?.type == Repository.Type.STARRED_BASKETS) {
                myListsBuilder.setTitleId(R.string.starredLists).setStarredSource(true)
            } else {
                myListsBuilder.setBasketSource(true)
            }
            contextFragment.navigationDelegate.startActivityWithElements(
                myListsBuilder.build(),
                null
            )
            return
        }

        // The false flag and navigationItems go to MapListModuleFragment unchanged, and a null
        // navigationItems is passed on as null.
        contextFragment.navigationDelegate.startActivityWithElements(
            MapListModuleFragment.newInstance(
                title,
                false,
                navigationItems,
                SnippetListFragment.builder()
                    .setDataSource(dataSource)
                    .setRecyclerViewPadding(itemFragmentBuilder.recyclerViewPadding)
                    .setActionMenus(*actionMenus)
                    .setOrientation(itemFragmentBuilder.orientation)
            ),
            null
        )
    }

    /**
     * Expands a header section that may describe two lists. The second builder comes from the
     * nested bundle under ARG_SECOND_SNIPPET_BUILDER when present; otherwise both builders are
     * read from the same arguments.
     */
    @JvmStatic
    fun showSnippetList(
        contextFragment: BaseFragment,
        fragment: SnippetHeaderFragment
    ) {
        val args = fragment.arguments ?: return
        val firstItemFragmentBuilder = SnippetListFragment.newInstance(args)
        val secondItemFragmentBuilder = args.getBundle("ARG_SECOND_SNIPPET_BUILDER")
            ?.let {
                SnippetListFragment.newInstance(it)
            }
            ?: SnippetListFragment.newInstance(args)
        // auto_hide_if_empty is false when the key is absent.
        val autoHideIfEmpty = args.getBoolean("auto_hide_if_empty", false)
        val title = args.getString("header_title")
        // Both sources must exist; either one missing ends the call, and each count is reset
        // before the source is handed on.
        val firstDataSource = firstItemFragmentBuilder.dataSource ?: return
        firstDataSource.resetCount()
        val secondDataSource = secondItemFragmentBuilder.dataSource ?: return
        secondDataSource.resetCount()
        val secondActionMenus = secondItemFragmentBuilder.actionMenus ?: intArrayOf()

        // Only the second source decides the target. A BASKETS query opens MyListsModule carrying
        // both sources; anything else opens a list of the second source alone, and the first
        // source is not passed on.
        if (secondDataSource.type == OoiDataSource.DataSourceType.REPOSITORY_QUERY
            && (secondDataSource as? RepositorySnippetSource)?.query?.type == Repository.Type.BASKETS
        ) {
            contextFragment.navigationDelegate.startActivityWithElements(
                MyListsModule.newBuilder()
                    .setFirstSource(firstDataSource)
                    .setSecondSource(secondDataSource)
                    .setAutoHideIfEmpty(autoHideIfEmpty)
                    .setTitle(title)
                    .build(),
                null
            )
        } else {
            contextFragment.navigationDelegate.startActivityWithElements(
                MapListModuleFragment.newInstance(
                    title,
                    SnippetListFragment.builder()
                        .setDataSource(secondDataSource)
                        .setRecyclerViewPadding(secondItemFragmentBuilder.recyclerViewPadding)
                        .setActionMenus(*secondActionMenus)
                ),
                null
            )
        }
    }

    @JvmStatic
    fun showAuthor(
        contextFragment: BaseFragment,
        author: Author,
        title: String?,
        sharedElements: List<Pair<View, String>>?
    ) {
        // An author without an id opens nothing.
        if (author.id == null) {
            return
        }
        contextFragment.navigationDelegate.startActivityWithElements(
            UserProfileModule.newInstanceForAuthorWithSection(author, title),
            sharedElements
        )
    }

    /**
     * With more than 3 images and a tap at index 2 or later, a grid opens instead of the
     * fullscreen pager. Example: 5 images at index 2 gives a gallery list in mode 4 with titles
     * hidden and no action menus. 5 images at index 1, or 3 images at index 2, give fullscreen at
     * that index.
     */
    @JvmStatic
    fun showImage(
        contextFragment: BaseFragment,
        item: OoiDetailed,
        index: Int,
        sharedElements: List<Pair<View, String>>?
    ) {
        // Logs an error for an index outside 0 until images.size.
        if (index < 0 || index >= item.images.size) {
            DebugLog.logError(NavigationHelper::class.java.name, "Received invalid image index")
        }

        contextFragment.navigationDelegate.startActivityWithElements(
            if (item.images.size > 3 && index >= 2) {
                OoiListModuleFragment.newInstance(
                    R.string.gallery,
                    SnippetListFragment.builder()
                        .setMode(4)
                        .setImages(item.images)
                        .setActionMenus()
                        .setSnippetTitlesVisible(false)
                )
            } else {
                ImageFullscreenFragment.newInstance(item.images, index)
            },
            sharedElements
        )
    }

    /**
     * Opens the editor that matches the item: comments go to CommentEditFragment, tasks to
     * TaskEditorFragment. Each case needs the type tag and the class to agree; any other item
     * opens nothing.
     */
    @JvmStatic
    fun showDetailedItem(contextFragment: BaseFragment, item: OoiDetailed) {
        if (item.type == OoiType.COMMENT && item is Comment) {
            contextFragment.navigationDelegate.startActivityWithElements(
                CommentEditFragment.newInstance(item as CommentSnippet),
                null
            )
        }

        if (item.type == OoiType.TASK && item is Task) {
            contextFragment.navigationDelegate.startActivityWithElements(
                TaskEditorFragment.newInstance(item as TaskSnippet),
                null
            )
        }
    }

    @JvmStatic
    fun showAnswerForm(contextFragment: BaseFragment, item: OoiDetailed) {
        // Only COMMENT items can be answered; any other type is logged and ignored.
        if (item.type != OoiType.COMMENT) {
            DebugLog.logError(NavigationHelper::class.java.name, "Answers can only be created for object with type COMMENT")
            return
        }

        val comment = item as? Comment
        // QUESTION wins when both labels are present. No matching label, or an object that is not
        // a Comment, gives null.
        val label = if (comment?.labels?.contains(Label.QUESTION) == true) {
            Label.QUESTION
        } else if (comment?.labels?.contains(Label.POST) == true) {
            Label.POST
        } else {
            null
        }

        // No id is passed and the contribution type is ANSWER. The related object comes from
        // getRelatedOoi, and the item's long text, if any, is prefilled.
        contextFragment.navigationDelegate.startActivityWithElements(
            CommentEditFragment.newInstance(
                id = null,
                type = CommentEditFragment.ContributionType.ANSWER,
                relatedOoi = getRelatedOoi(item),
                label = label,
                prefilledArticleText = item.texts?.long
            ),
            null
        )
    }

    @JvmStatic
    fun showAnswers(contextFragment: BaseFragment, item: OoiDetailed, showAnswers: Boolean) {
        // Same guard as showAnswerForm: only COMMENT items get an answers screen.
        if (item.type != OoiType.COMMENT) {
            DebugLog.logError(NavigationHelper::class.java.name, "Answers can only be shown for object with type COMMENT")
            return
        }

        val comment = item as? Comment
        // Questions get the "answers" title. Everything else gets "comments", including a
        // COMMENT-typed object that is not a Comment.
        val screenTitle = if (comment?.hasLabel(Label.QUESTION) == true) {
            contextFragment.getString(R.string.answers)
        } else {
            contextFragment.getString(R.string.comments)
        }

        contextFragment.navigationDelegate.startActivityWithElements(
            CommentAnswersFragment.newInstance(screenTitle, item.id, showAnswers),
            null
        )
    }

    @JvmStatic
    fun showCategory(moduleFragment: ModuleFragment, categoryItem: CategoryTree) {
        // Does nothing unless the fragment is resumed and its state is not yet saved, because a
        // fragment transaction after onSaveInstanceState is rejected by Android.
        if (!moduleFragment.isResumed || moduleFragment.isStateSaved) {
            return
        }

        // A category with children opens the next tree level. A leaf becomes a search for its
        // ooiType, and a leaf whose type is null or maps to no SearchType opens nothing.
        if (categoryItem.categories.isNotEmpty()) {
            moduleFragment.navigationDelegate.startActivityWithElements(
                CategoryTreeFragment.newInstance(categoryItem.title, categoryItem),
                null
            )
        } else {
            val type = if (categoryItem.ooiType != null) {
                SearchType.from(categoryItem.ooiType)
            } else {
                null
            }

            if (type != null) {
                showSearchResults(moduleFragment, type, categoryItem.id)
            }
        }
    }

    @JvmStatic
    fun showSearchResults(moduleFragment: ModuleFragment, searchType: SearchType, categoryId: String? = null, closeCurrent: Boolean = true) {
        // Same lifecycle guard as showCategory. The rest runs in the runOnMap callback with the
        // map interaction it supplies.
        if (!moduleFragment.isResumed || moduleFragment.isStateSaved) {
            return
        }

        moduleFragment.runOnMap { mapInteraction ->
            val filter = FilterQueryX.builder()
                .type(searchType)
                .category(categoryId)
                .build()

            // Built before close() is called, so the visible bounding box is read while the
            // current module is still open.
            val filterFragment = createFilterFragment(mapInteraction, filter)

            if (closeCurrent) {
                moduleFragment.close()
            }

            // With the default closeCurrent of true, the current module is closed first, so the
            // search screen takes its place instead of stacking on it.
            moduleFragment.navigationDelegate.startActivityWithElements(filterFragment, null)
        }
    }

    /**
     * Chooses the tabs and the final filter for a search list. A non-empty navigationItems is used
     * as given. Otherwise a filter that ListModuleBuilder calls searchable gets MAP and LIST tabs,
     * and any other filter gets LIST only.
     */
    @JvmStatic
    fun createFilterFragment(
        mapInteraction: MapBoxFragment.MapInteraction?,
        filter: FilterQueryX,
        navigationItems: Array<MapListModuleFragment.NavigationItem>? = null
    ): ListModuleBuilder {
        val isSearchOnMap = ListModuleBuilder.isSearchableFilter(filter)
        val tabs = if (navigationItems == null || navigationItems.isEmpty()) {
            if (isSearchOnMap) {
                arrayOf(MapListModuleFragment.NavigationItem.MAP, MapListModuleFragment.NavigationItem.LIST)
            } else {
                arrayOf(MapListModuleFragment.NavigationItem.LIST)
            }
        } else {
            navigationItems
        }
        // Only the first search type is checked; null when the filter has no types.
        val type = filter.types?.firstOrNull()
        // Restrict map searches to the visible area unless a bounding box is already set
        val finalFilter = if (isSearchOnMap &&
            type != SearchType.REGION && type != SearchType.GUIDE &&
            tabs.contains(MapListModuleFragment.NavigationItem.MAP) &&
            filter.boundingBox == null &&
            mapInteraction != null
        ) {
            // Example: a searchable tour filter with no box, a MAP tab and a map present is
            // limited to the visible box. A REGION or GUIDE filter, one that already has a box, or
            // a call without mapInteraction keeps the filter as passed.
            filter.newBuilder().boundingBox(mapInteraction.visibleBoundingBox).build()
        } else {
            filter
        }
        return ListModuleBuilder.newInstanceWithTabs(
            null,
            tabs,
            SnippetListFragment.builder().setFilterQuery(finalFilter)
        )
    }

    /**
     * Maps create and overflow menu ids to screens or dialogs. Ids not listed here fall to the
     * final return false.
     */
    @JvmStatic
    fun onCreateItemSelected(contextFragment: BaseFragment, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.item_create_basket -> {
                // The create-list item waits for the user: observeOnce delivers one value from the
                // user view model, bound to the view lifecycle, and openCreateListOrUpgrade then
                // picks the editor or the help page.
                val userLastState = UserViewModel3.forFragment(contextFragment)
                observeOnce(userLastState, contextFragment.safeViewLifecycleOwner) { user ->
                    openCreateListOrUpgrade(contextFragment, user)
                }
                return true
            }
            R.id.item_create_poi -> {
                contextFragment.navigationDelegate.startActivityWithElements(
                    PoiEditFragment.newInstance(),
                    null
                )
                return true
            }
            R.id.item_create_plan_tourplanner, R.id.item_create_route_tourplanner -> {
                // Both planner items call hasRoutePlanner only for its navigation; its result is
                // not used and the item counts as handled.
                hasRoutePlanner(contextFragment)
                return true
            }
            R.id.item_create_route_tracking -> {
                // Skips opening when a track_recorder screen is already present, but the item
                // still counts as handled.
                if (!contextFragment.navigationDelegate.hasFragmentTag("track_recorder")) {
                    contextFragment.navigationDelegate.startActivityWithElements(
                        TrackRecorderModuleFragment.newInstance(contextFragment.requireContext()),
                        null
                    )
                }
                return true
            }
            R.id.item_recently_deleted_plans -> {
                // Deleted plans: tours labelled PLAN in DELETED sync state, shown list-only with
                // the recently-deleted action menu.
                contextFragment.navigationDelegate.startActivityWithElements(
                    MapListModuleFragment.newInstance(
                        contextFragment.getString(R.string.contentState_deleted),
                        true,
                        arrayOf(MapListModuleFragment.NavigationItem.LIST),
                        SnippetListFragment.builder()
                            .setEmptyView(
                                EmptyViewState.builder()
                                    .imageResId(R.drawable.tours_empty)
                                    .title(contextFragment.getString(R.string.nothing_found_title))
                                    .build()
                            )
                            .setActionMenus(R.menu.recently_deleted_items_action_menu)
                            .setItemsClickable(false, true)
                            .setQuery(
                                ToursRepositoryQuery.builder()
                                    .havingLabel(Label.PLAN)
                                    .syncStates(SyncObject.State.DELETED)
                                    .build()
                            )
                    ),
                    null
                )
                return true
            }
            R.id.item_recently_deleted_routes -> {
                // Same screen for routes, differing only in notHavingLabel(PLAN), so plans and
                // routes never show up in each other's list.
                contextFragment.navigationDelegate.startActivityWithElements(
                    MapListModuleFragment.newInstance(
                        contextFragment.getString(R.string.contentState_deleted),
                        true,
                        arrayOf(MapListModuleFragment.NavigationItem.LIST),
                        SnippetListFragment.builder()
                            .setEmptyView(
                                EmptyViewState.builder()
                                    .imageResId(R.drawable.tours_empty)
                                    .title(contextFragment.getString(R.string.nothing_found_title))
                                    .build()
                            )
                            .setActionMenus(R.menu.recently_deleted_items_action_menu)
                            .setItemsClickable(false, true)
                            .setQuery(
                                ToursRepositoryQuery.builder()
                                    .notHavingLabel(Label.PLAN)
                                    .syncStates(SyncObject.State.DELETED)
                                    .build()
                            )
                    ),
                    null
                )
                return true
            }
            R.id.item_create_image -> {
                // The media picker opens as a dialog with no tag.
                contextFragment.showDialog(CreateImageDialogFragment.newInstance(false), null)
                return true
            }
            R.id.item_create_facility -> {
                // Facility creation depends on the dms__enabled boolean resource. When it is off,
                // the item is reported unhandled and nothing opens.
                val enabled = contextFragment.requireContext().resources.getBoolean(R.bool.dms__enabled)
                return if (!enabled) {
                    false
                } else {
                    contextFragment.navigationDelegate.startActivityWithElements(
                        FacilityEditFragment.newInstance(),
                        null
                    )
                    true
                }
            }
            R.id.item_create_condition -> {
                contextFragment.navigationDelegate.startActivityWithElements(
                    ConditionEditFragment.newInstance(),
                    null
                )
                return true
            }
            R.id.item_create_social_group -> {
                contextFragment.navigationDelegate.startActivityWithElements(
                    SocialGroupEditFragment.newInstance(),
                    null
                )
            }
            R.id.item_create_private_zone -> {
                contextFragment.navigationDelegate.startActivityWithElements(
                    EditPrivateZoneFragment.newInstance(),
                    null
                )
            }
            R.id.rename_offline_map_menu -> {
                // The rename prompt is a dialog with a text input and a checkbox, closable by
                // touching outside, and tagged TAG_RENAME_MAP.
                contextFragment.showDialog(
                    AlertDialogFragment.builder()
                        .title(contextFragment.getString(R.string.settings_title_offline_map))
                        .positiveButton(contextFragment.getString(R.string.ok))
                        .negativeButton(contextFragment.getString(R.string.cancel))
                        .cancelableOnTouchOutside(true)
                        .textInput(true)
                        .checkbox(true)
                        .build(),
                    "TAG_RENAME_MAP"
                )
            }
        }

        return false
    }

    private fun openCreateListOrUpgrade(fragment: BaseFragment, user: User?) {
        // Only a user whose membership.isProUser is true gets the list editor. A null user or
        // membership falls to the CREATE_LIST knowledge page.
        if (user?.membership?.isProUser == true) {
            fragment.navigationDelegate.startActivityWithElements(
                EditBasketFragment.newInstance(),
                null
            )
        } else {
            showKnowledgePage(
                fragment,
                KnowledgePageFragment.Config(HelpPage.CREATE_LIST)
            )
        }
    }

    @JvmStatic
    fun showChallengeOrTour(
        fragment: BaseFragment,
        ooiSnippet: OoiSnippet,
        images: List<Image>
    ) {
        // Challenges are reported to analytics before the share dialog opens.
        if (ooiSnippet.type == OoiType.CHALLENGE) {
            AnalyticsFacade.trackItemShare(ooiSnippet.id, ooiSnippet.title)
        }

        // Tours and tracks get ShareOoiDialog with their images; every other type gets the
        // id-and-title share dialog. Each dialog is tagged with its class name.
        if (ooiSnippet.type == OoiType.TOUR || ooiSnippet.type == OoiType.TRACK) {
            fragment.showDialog(
                ShareOoiDialog.factory.create(ooiSnippet, images),
                ShareOoiDialog::class.java.name
            )
        } else {
            fragment.showDialog(
                ShareDialogs.factory.create(ooiSnippet.id, ooiSnippet.title),
                ShareDialogs::class.java.name
            )
        }
    }

    @JvmStatic
    @JvmOverloads
    fun showCommunityDialog(
        fragment: BaseFragment?,
        allowPurchase: Boolean = true,
        tag: String? = null
    ) {
        // Opens the login dialog on the fragment with the given tag; a null fragment does nothing.
        fragment?.showDialog(
            LoginDialogFragment.newInstance(),
            tag
        )
    }

    @JvmStatic
    @JvmOverloads
    fun showCommunityDialogWithTag(
        fragment: BaseFragment?,
        allowPurchase: Boolean = true,
        fragmentTag: String?,
        tag: String? = null
    ) {
        // fragmentTag reaches the login dialog as targetMenuItem, while tag is the dialog's own
        // fragment tag.
        fragment?.showDialog(
            LoginDialogFragment.newInstance(targetMenuItem = fragmentTag),
            tag
        )
    }

    @JvmStatic
    @JvmOverloads
    fun showCommunityDialogOn(
        c: BaseDialogFragment?,
        allowPurchase: Boolean = true,
        tag: String? = null
    ) {
        // Same login dialog, shown on a dialog fragment instead of a screen fragment.
        c?.showDialog(
            LoginDialogFragment.newInstance(),
            tag
        )
    }

    @JvmStatic
    @JvmOverloads
    fun showCommunityDialogOnWithTag(
        c: BaseDialogFragment?,
        allowPurchase: Boolean = true,
        fragmentTag: String?,
        tag: String? = null
    ) {
        c?.showDialog(
            LoginDialogFragment.newInstance(targetMenuItem = fragmentTag),
            tag
        )
    }

    @JvmStatic
    @JvmOverloads
    fun showKnowledgePage(
        fragment: BaseFragment?,
        config: KnowledgePageFragment.Config,
        tag: String? = null
    ) {
        // Wraps one config in a list, so single pages use the multi-page dialog.
        showKnowledgePages(fragment, listOf(config), tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showKnowledgePages(
        fragment: BaseFragment?,
        knowledgePageConfig: List<KnowledgePageFragment.Config>,
        tag: String? = null
    ) {
        fragment?.showDialog(KnowledgePageDialogFragment.create(knowledgePageConfig), tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showKnowledgePageOn(
        c: BaseDialogFragment?,
        config: KnowledgePageFragment.Config,
        tag: String? = null
    ) {
        showKnowledgePagesOn(c, listOf(config), tag)
    }

    @JvmStatic
    fun showKnowledgePagesOn(
        c: BaseDialogFragment?,
        knowledgePageConfig: List<KnowledgePageFragment.Config>,
        tag: String?
    ) {
        // Has no @JvmOverloads and no default tag, so every caller passes a tag, possibly null.
        c?.showDialog(KnowledgePageDialogFragment.create(knowledgePageConfig), tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showProPage(
        fragment: BaseFragment?,
        tag: String? = null
    ) {
        // Uses the ProLandingBottomSheet factory without arguments, while showDefaultLogin passes
        // allowPurchase.
        fragment?.showDialog(ProLandingBottomSheet.newInstance(), tag)
    }

    @JvmStatic
    @JvmOverloads
    fun showDefaultLogin(
        c: BaseDialogFragment?,
        allowPurchase: Boolean = false,
        tag: String? = null
    ) {
        c?.showDialog(
            ProLandingBottomSheet.newInstance(allowPurchase),
            tag
        )
    }

    @JvmStatic
    @JvmOverloads
    fun showDefaultPaywall(
        fragment: BaseFragment?,
        tag: String? = null
    ) {
        // Chooses between the carousel and the pro page. With the experiment off, only the network
        // check decides. With it on, the CAROUSEL variant goes through the network check and any
        // other or null variant shows the pro page. Example: CAROUSEL with a good connection gives
        // PaywallCarouselFragment; CAROUSEL offline gives the pro page.
        if (fragment == null) {
            return
        }

        if (!PaywallExperiment.isEnabled(fragment.requireContext())) {
            showCommunityOrNetworkError(fragment, tag)
            return
        }

        val experiment = PaywallExperiment(fragment.requireContext())
        val paywallVariant = experiment.getVariant(PaywallExperiment.Slot.PAYWALL)

        if (paywallVariant != null) {
            // Runs for any assigned variant, before the choice below.
            AnalyticsFacade.trackPause()
        }

        if (paywallVariant != null && paywallVariant == PaywallExperiment.Variant.CAROUSEL.value) {
            showCommunityOrNetworkError(fragment, tag)
        } else {
            showProPage(fragment, tag)
        }
    }

    // Shows the paywall carousel when the network is usable, otherwise the pro page
    private fun showCommunityOrNetworkError(
        fragment: BaseFragment?,
        tag: String?
    ) {
        // No network when none is available or the connection is rated bad; either one leads to
        // the pro page.
        val noNetwork =
            !ConnectivityUtils.isNetworkAvailable(fragment?.requireContext())
                || ConnectivityUtils.isBadNetworkConnection(fragment?.requireContext())

        if (!noNetwork) {
            fragment?.navigationDelegate?.showFragment(PaywallCarouselFragment.create())
        } else {
            showProPage(fragment, tag)
        }
    }

    /**
     * Named as a query, but it opens the planner: the menu's planner page if the app has one (then
     * true), else a new planner screen (false).
     */
    @JvmStatic
    fun hasRoutePlanner(fragment: BaseFragment): Boolean =
        openRoutePlanner(fragment.navigationDelegate)

    /**
     * Returns true without opening anything when the host already has a route_planner page.
     * Otherwise it opens a new TourPlannerFragment and returns false.
     */
    @JvmStatic
    fun openRoutePlanner(navigationDelegate: BaseFragment.HostCallbacks): Boolean =
        if (navigationDelegate.hasFragmentTag("route_planner")) {
            true
        } else {
            navigationDelegate.startActivityWithElements(
                TourPlannerFragment.newInstance(),
                null
            )
            false
        }

    @JvmStatic
    fun openRoutePlannerForLocations(
        fragment: BaseFragment,
        startLocation: ApiLocation?,
        endLocation: ApiLocation?
    ): Boolean =
        openRoutePlannerWithLocations(fragment.navigationDelegate, startLocation, endLocation)

    @JvmStatic
    fun openRoutePlannerWithLocations(
        navigationDelegate: BaseFragment.HostCallbacks,
        startLocation: ApiLocation?,
        endLocation: ApiLocation?
    ): Boolean {
        // The planner is built first to carry the locations in its arguments, which are then
        // offered to an existing planner page.
        val fragment = TourPlannerFragment.newInstanceForLocations(
            startLocation, endLocation
        )

        val args = fragment.arguments
        // A fragment without arguments sends a null Intent.
        val data: Intent? = if (args == null) {
            null
        } else {
            Intent().apply { putExtras(args) }
        }

        // When startActivityForTag accepts the route_planner tag, the locations reach that page
        // through the Intent extras and true is returned. Otherwise the prepared fragment itself
        // opens and the result is false.
        return if (navigationDelegate.startActivityForTag("route_planner", data)) {
            true
        } else {
            navigationDelegate.startActivityWithElements(fragment, null)
            false
        }
    }

    // The names the screens call for the entry points above

    @JvmStatic
    fun handleMenuItem(contextFragment: BaseFragment, menuItem: MenuItem): Boolean =
        onCreateItemSelected(contextFragment, menuItem)

    @JvmStatic
    fun handleOoiDetailedClick(contextFragment: BaseFragment, item: OoiDetailed) =
        showDetailedItem(contextFragment, item)

    @JvmStatic
    fun showSnippetPair(contextFragment: BaseFragment, fragment: SnippetHeaderFragment) =
        showSnippetList(contextFragment, fragment)

    /**
     * Social groups use the normal snippet dispatch with no shared elements.
     */
    @JvmStatic
    fun showSocialGroup(contextFragment: BaseFragment, snippet: OoiSnippet) =
        showSnippet(contextFragment, snippet, null)

    @JvmStatic
    fun openTourPlanner(fragment: BaseFragment): Boolean = openRoutePlanner(fragment.navigationDelegate)

    /**
     * Opens the login dialog via showCommunityDialog, passing only the tag.
     */
    @JvmStatic
    @JvmOverloads
    fun showLoginDialog(fragment: BaseFragment?, tag: String? = null) = showCommunityDialog(fragment, tag = tag)

    @JvmStatic
    fun showDefaultCommunity(fragment: BaseFragment?) = showCommunityDialog(fragment)

    @JvmStatic
    fun showModule(fragment: BaseFragment?, tag: String?) = showCommunityDialog(fragment, tag = tag)

    /**
     * Passes its tag to showCommunityDialog, like showModule above.
     */
    @JvmStatic
    fun showKnowledgeWithTag(fragment: BaseFragment?, tag: String?) = showCommunityDialog(fragment, tag = tag)

    @JvmStatic
    fun showKnowledgePageConfigs(fragment: BaseFragment?, configs: List<KnowledgePageFragment.Config>) =
        showKnowledgePages(fragment, configs)

    @JvmStatic
    fun showPage(c: BaseDialogFragment?, config: KnowledgePageFragment.Config) = showKnowledgePageOn(c, config)

    /**
     * Each of these three functions calls showDefaultPaywall with the fragment only.
     */
    @JvmStatic
    fun showHelp(fragment: BaseFragment?) = showDefaultPaywall(fragment)

    @JvmStatic
    fun showDefaultKnowledge(fragment: BaseFragment?) = showDefaultPaywall(fragment)

    @JvmStatic
    fun showAppStartPaywall(fragment: BaseFragment?) = showDefaultPaywall(fragment)

    /**
     * Each entry carries the string key passed on as value. Renaming a key changes what
     * the caller asks for.
     */
    enum class HelpPage(val value: String) {
        // Keys are dotted lowercase paths, mostly under "help." with the onboarding pages under
        // "app.wizard."; MANUAL is the one bare key.
        SAVE_OFFLINE("help.saveoffline"),
        MY_MAP("help.mymap"),
        CREATE_LIST("help.createlist"),
        HUAWEI_SETTINGS("help.huawei.settings"),
        EXPLORERS_CHOICE("help.badge.explorersChoice"),
        VERIFIED_PARTNER("help.verifiedPartner"),

        MANUAL("manual"),
        NAVIGATION_TUTORIAL_PAGE_1("help.navigation.tutorial1"),
        NAVIGATION_TUTORIAL_PAGE_2("help.navigation.tutorial2"),
        NAVIGATION_TUTORIAL_PAGE_3("help.navigation.tutorial3"),
        FLIGHT_3D("help.3danimation"),
        WIZARD_PAGE1("app.wizard.page1"),
        WIZARD_PAGE2("app.wizard.page2"),
        WIZARD_PAGE3("app.wizard.page3"),
        WIZARD_PAGE4("app.wizard.page4"),
        WIZARD_MAPS("app.wizard.maps"),
        SKYLINE("help.skyline"),
        SKYLINE_OFFLINE("help.skyline.offline"),
        BUDDYBEACON_SEND("help.buddybeacon.send"),
        BUDDYBEACON_VIEW("help.buddybeacon.view"),
        PLANS("help.plansRoutes"),
        WAYPOINT("help.waypoint"),
        WHAT3WORDS("help.w3w"),
        CHALLENGES("help.challenges"),
        CHALLENGES_DISQUALIFIED_TRACKS("help.challenges.disqualifiedtracks"),
        AUDIOGUIDE("help.audioguide.zendelix"),
        FLIGHT_3D_VIDEOS("help.3dflight"),
        CONTENT_IMAGE_RIGHTS("help.content.imagerights"),
        COORDINATES("help.coord")
    }
}

/**
 * [NavigationHelper.showDefaultLogin] for a screen fragment.
 */
@JvmOverloads
fun showDefaultLogin(fragment: BaseFragment?, allowPurchase: Boolean = false, tag: String? = null) {
    // Same body as NavigationHelper.showDefaultLogin but on a screen fragment; a null fragment
    // does nothing.
    fragment?.showDialog(ProLandingBottomSheet.newInstance(allowPurchase), tag)
}
