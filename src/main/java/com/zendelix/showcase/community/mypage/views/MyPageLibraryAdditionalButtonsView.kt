/*
 * Builds the "my contents" section: a header plus one counted button per content type. Each button
 * opens a MyPageAction through the listener and shows a count filled in by an async repository
 * request. bind appends buttons for facilities and downloads once a user is present, and removes
 * them from the end again when the user is null. addedCount tracks how many such trailing buttons
 * exist, so it prevents adding them twice on repeated binds and tells the removal loop how many
 * children to drop. setCount turns a possibly null count into the label text and a plural content
 * description.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.view.isVisible
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageCard
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.content.InfoSectionLayout
import com.zendelix.showcase.framework.extensions.UserUtils
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.text.ResourceText

public class MyPageLibraryAdditionalButtonsView(context: Context?, attrs: AttributeSet?) : InfoSectionLayout(context, attrs), MyPageCard {
    private var listener: MyPageListener? = null
    /**
     * Number of buttons that bind appended after the fixed ones; they are the last children, which
     * the removal loop relies on.
     */
    private var addedCount = 0

    init {
        initButtons()
    }

    private fun initButtons() {
        val repositoryManager = RepositoryManager.instance(context)

        isVisible = true

        addSectionHeaderFromResource(R.string.community_myContents, false, true)

        addCountedButtonFromResource(
            R.string.community_myTracks,
            R.drawable.ic_menu_record_selected_24dp
        ).let { button ->
            button.setOnClickListener { openTracks() }
            // Each count arrives asynchronously; the button keeps its initial label until setCount
            // runs.
            repositoryManager.tracks
                .countRequest
                .async { setCount(button, it) }
        }
        addCountedButtonFromResource(
            R.string.myPlans,
            R.drawable.ic_tourplanner_24dp
        ).let { button ->
            button.setOnClickListener { openPlans() }
            // Plans are tours that carry the PLAN label; the next button queries tours without
            // that label, so the two buttons split tours by it.
            repositoryManager.tours
                .loadTourCount(
                    ToursRepositoryQuery.builder().havingLabel(Label.PLAN)
                        .build(), null
                )
                .async { setCount(button, it) }
        }
        addCountedButtonFromResource(
            R.string.myTours,
            R.drawable.ic_tour_uni_24dp
        ).let { button ->
            button.setOnClickListener { openRoutes() }
            repositoryManager.tours
                .loadTourCount(
                    ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN)
                        .build(), null
                )
                .async { setCount(button, it) }
        }

        // The lists button is added only when the community flag is off.
        if (!context.resources.getBoolean(R.bool.community__enabled)) {
            addCountedButtonFromResource(
                R.string.ownLists,
                R.drawable.ic_list_24dp
            ).let { button ->
                button.setOnClickListener { openBaskets() }
                // For example, a count of 3 shows 2, a count of 0 stays 0 rather than -1, and a
                // null count shows 0.
                repositoryManager.baskets
                    .countRequest
                    // One basket is left out of the shown count
                    .async { setCount(button, it?.minus(1)?.coerceAtLeast(0) ?: 0) }
            }
        }

        addCountedButtonFromResource(
            R.string.community_myPois,
            R.drawable.ic_marker_alt_24dp
        ).let { button ->
            button.setOnClickListener { openPois() }
            repositoryManager.pois
                .countRequest
                .async { setCount(button, it) }
        }
        addCountedButtonFromResource(
            R.string.community_myImages,
            R.drawable.ic_image_24dp
        ).let { button ->
            button.setOnClickListener { openImages() }
            repositoryManager.images
                .countRequest
                .async { setCount(button, it) }
        }
        addCountedButtonFromResource(
            R.string.currentConditions,
            R.drawable.ic_current_condition_24dp
        ).let { button ->
            button.setOnClickListener { openConditions() }
            repositoryManager.conditions
                .countRequest
                .async { setCount(button, it) }
        }
    }

    private fun openTracks() = listener?.onAction(MyPageAction.OPEN_TRACKS)
    private fun openPlans() = listener?.onAction(MyPageAction.OPEN_PLANS)
    private fun openRoutes() = listener?.onAction(MyPageAction.OPEN_ROUTES)
    private fun openBaskets() = listener?.onAction(MyPageAction.OPEN_BASKETS)
    private fun openPois() = listener?.onAction(MyPageAction.OPEN_POIS)
    private fun openImages() = listener?.onAction(MyPageAction.OPEN_IMAGES)
    private fun openConditions() = listener?.onAction(MyPageAction.OPEN_CONDITIONS)
    private fun openFacilityLocations() = listener?.onAction(MyPageAction.OPEN_FACILITY_LOCATIONS)
    private fun openDownloads() = listener?.onAction(MyPageAction.OPEN_DOWNLOADS)

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?, syncStatus: SyncStatus) {
        if (user != null) {
            // Guards against adding the same buttons again on every bind while a user stays
            // present; if neither feature qualifies, addedCount stays 0 and the checks run again
            // on the next bind.
            if (addedCount == 0) {
                // User may create facilities
                if (resources.getBoolean(R.bool.dms__enabled)) {
                    // The facility button needs both the dms flag and the CREATE_OF permission for
                    // the FACILITY type.
                    val userPermissions = UserUtils.getPermissionsForType(user, OoiType.FACILITY)
                    if (userPermissions.contains(Permission.CREATE_OF)) {
                        addCountedButtonFromResource(
                            R.string.my_facility,
                            R.drawable.ic_guidepost_24dp
                        ).let { button ->
                            button.setOnClickListener { openFacilityLocations() }
                            RepositoryManager.instance(button.context)
                                .facilities
                                .countRequest
                                .async { setCount(button, it) }
                        }
                        addedCount++
                    }
                }

                // User has downloads feature
                if (resources.getBoolean(R.bool.offline__enabled)) {
                    // Downloads appear when the pro upgrade is enabled or the user has pro or
                    // offline storage; otherwise the destination-app flag alone is enough, and
                    // both branches add the same button.
                    if (PurchaseSettings.helper.isProUpgradeEnabled(context) || MembershipGate.hasProOrOfflineStorage(user)) {
                        addCountedButtonFromResource(
                            R.string.my_downloads,
                            R.drawable.ic_download_24dp
                        ).let { button ->
                            button.setOnClickListener { openDownloads() }

                            // Unlike the other buttons, the offline count is read synchronously at
                            // bind time.
                            setCount(button, OfflineMapsLiveData.getOfflineCount(button.context))
                        }
                        addedCount++
                    } else if (resources.getBoolean(R.bool.destination_app__enabled)) {
                        addCountedButtonFromResource(
                            R.string.my_downloads,
                            R.drawable.ic_download_24dp
                        ).let { button ->
                            button.setOnClickListener { openDownloads() }

                            setCount(button, OfflineMapsLiveData.getOfflineCount(button.context))
                        }
                        addedCount++
                    }
                }
            }
        } else {
            // Removes one trailing child per counted button and stops early if the layout runs out
            // of children.
            while (addedCount > 0 && childCount > 0) {
                removeViewAt(childCount - 1)
                addedCount--
            }
            // Resets the counter even if the loop stopped early, so the next bind with a user adds
            // the buttons again.
            addedCount = 0
        }
    }

    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }

    /**
     * A null count shows "0" and uses quantity 0 for the plural content description, so the text
     * and the description agree.
     */
    private fun setCount(view: SelectionButton, count: Int?) {
        val text = count?.toString() ?: "0"
        val contentDescription = ResourceText.ofQuantity(view.context, R.plurals.entry_quantity, count ?: 0)
        view.setLabel(text, contentDescription.text)
    }
}
