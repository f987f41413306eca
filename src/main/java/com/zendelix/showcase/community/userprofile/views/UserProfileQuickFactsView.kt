/*
 * A card that shows three count columns for a user profile in one of two modes, both hidden until
 * a bind gets a non-null user. The first bind fills tours, lists and regions straight from the
 * user object. The sync-aware bind fills tracks, plans and non-plan tours from asynchronous
 * repository counts. Each of those results goes through updateColumn, which picks loading, number
 * or dash from the SyncStatus. Clicks go to the profile listener or the my-page listener, set
 * through the two setters, so each column reaches exactly one of them.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageCard
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.userprofile.ActionableProfileView
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import java.util.Locale

/**
 * Profile quick stats view.
 */
public class UserProfileQuickFactsView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs), MyPageCard, ActionableProfileView {

    /**
     * Created and added in initView from the init block, so it is ready before any bind or
     * updateColumn call.
     */
    private lateinit var quickFactsView: ThreeColumnQuickFactsView
    /**
     * Receives clicks from the first bind's columns; while null those clicks do nothing.
     */
    private var userProfileListener: ProfileActionListener? = null
    /**
     * Receives clicks from the sync-aware bind's columns; while null those clicks do nothing.
     */
    private var myPageListener: MyPageListener? = null

    init {
        initView(context)
    }

    /**
     * Create view here
     */
    private fun initView(context: Context) {
        quickFactsView = ThreeColumnQuickFactsView(context)
        quickFactsView.setDividersVisible(false)
        addView(quickFactsView)
        // Stays hidden until a bind is called with a non-null user.
        visibility = GONE

        // With enlarged system fonts above 1.0, the content container is given a fixed 77 dp
        // height; at a scale of 1.0 or below its layout height is left alone.
        val fontScale = resources.configuration.fontScale

        // The lookup runs over this view's children, which at this point are only the newly added
        // quick facts view.
        val contentContainer = findViewById<ConstraintLayout>(R.id.content_container)
        val params = contentContainer.layoutParams
        if (fontScale > 1.0f && params != null) {
            val height = DisplayUtils.dpToPixelSize(context, 77f)
            params.height = height
        }
    }

    /**
     * Shows public profile totals; when stats is null, the tour and list counts fall back to 0.
     */
    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?
    ) {
        if (user != null) {
            val publishedToursCount = user.stats?.publishedToursCount ?: 0
            val publishedListsCount = user.stats?.publishedListsCount ?: 0
            // The region count is the size of the user's region list, not a stats field.
            val publishedRegionsCount = user.getRegions().size

            // Formatted with the default locale, so digits follow the device language.
            val toursCount = String.format(Locale.getDefault(), "%d", publishedToursCount)
            quickFactsView.setColumnCountText(
                ThreeColumnQuickFactsView.ColumnPosition.FIRST,
                toursCount,
                resources.getString(R.string.tours),
                false,
                if (publishedToursCount > 0) View.OnClickListener(::onToursClicked) else null
            )

            val listsCount = String.format(Locale.getDefault(), "%d", publishedListsCount)
            quickFactsView.setColumnCountText(
                ThreeColumnQuickFactsView.ColumnPosition.SECOND,
                listsCount,
                resources.getString(R.string.lists),
                false,
                if (publishedListsCount > 0) View.OnClickListener(::onListsClicked) else null
            )

            val regionsCount = String.format(Locale.getDefault(), "%d", publishedRegionsCount)
            quickFactsView.setColumnCountText(
                ThreeColumnQuickFactsView.ColumnPosition.THIRD,
                regionsCount,
                resources.getString(R.string.regions),
                false,
                if (ProfileAction.OPEN_FAVORITE_REGIONS.isAvailable(context, user)) {
                    View.OnClickListener(::onRegionsClicked)
                } else null
            )

            visibility = VISIBLE
        } else {
            visibility = GONE
        }
    }

    /**
     * Shows local tracks, plans and routes; each column gets a loading placeholder only when it is
     * still empty, so a rebind keeps earlier numbers until its callback arrives.
     */
    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        if (user == null) {
            visibility = GONE
            return
        }

        val columnPositionTracks = ThreeColumnQuickFactsView.ColumnPosition.FIRST
        val labelResIdTacks = R.string.community_myTracks
        val listenerTracks = View.OnClickListener(::onTracksClicked)
        // The placeholder shows the label and already carries the click listener.
        if (quickFactsView.getColumnType(columnPositionTracks) == ThreeColumnQuickFactsView.ContentType2.EMPTY) {
            quickFactsView.setColumnLoading(
                columnPositionTracks,
                resources.getString(labelResIdTacks),
                listenerTracks
            )
        }
        // A null count result is treated as 0 tracks before the column is updated.
        RepositoryManager.instance(context).tracks.countRequest.async { integer ->
            updateColumn(
                columnPositionTracks,
                listOf(Repository.Type.TRACKS),
                syncStatus,
                integer ?: 0,
                labelResIdTacks,
                listenerTracks
            )
        }

        val columnPositionPlans = ThreeColumnQuickFactsView.ColumnPosition.SECOND
        val labelResIdPlans = R.string.myPlans
        val listenerPlans = View.OnClickListener(::onPlansClicked)
        if (quickFactsView.getColumnType(columnPositionPlans) == ThreeColumnQuickFactsView.ContentType2.EMPTY) {
            quickFactsView.setColumnLoading(
                columnPositionPlans,
                resources.getString(labelResIdPlans),
                listenerPlans
            )
        }
        // Plans are tours carrying the PLAN label; the routes query below counts the tours without
        // it, so the two columns split the tour repository.
        RepositoryManager.instance(context).tours
            .loadTourCount(
                ToursRepositoryQuery.builder()
                    .havingLabel(Label.PLAN)
                    .build(),
                null
            )
            .async { integer ->
                updateColumn(
                    columnPositionPlans,
                    listOf(Repository.Type.TOURS),
                    syncStatus,
                    integer ?: 0,
                    labelResIdPlans,
                    listenerPlans
                )
            }

        val columnPositionRoutes = ThreeColumnQuickFactsView.ColumnPosition.THIRD
        val labelResIdRoutes = R.string.tours
        val listenerRoutes = View.OnClickListener(::onRoutesClicked)
        if (quickFactsView.getColumnType(columnPositionRoutes) == ThreeColumnQuickFactsView.ContentType2.EMPTY) {
            quickFactsView.setColumnLoading(
                columnPositionRoutes,
                resources.getString(labelResIdRoutes),
                listenerRoutes
            )
        }
        RepositoryManager.instance(context).tours
            .loadTourCount(
                ToursRepositoryQuery.builder()
                    .notHavingLabel(Label.PLAN)
                    .build(),
                null
            )
            .async { integer ->
                val count = integer ?: user.stats?.publishedToursCount ?: 0
                updateColumn(
                    columnPositionRoutes,
                    listOf(Repository.Type.TOURS),
                    syncStatus,
                    count,
                    labelResIdRoutes,
                    if (count > 0) listenerRoutes else null
                )
            }

        // Made visible right away, before any asynchronous count has arrived.
        visibility = VISIBLE
    }

    /**
     * Replaces any earlier listener; null turns off the profile clicks.
     */
    override fun setActionListener(listener: ProfileActionListener?) {
        userProfileListener = listener
    }

    /**
     * Replaces any earlier listener; null turns off the my-page clicks.
     */
    override fun setListener(listener: MyPageListener?) {
        myPageListener = listener
    }

    /**
     * Updates a quick-fact column according to the current [SyncStatus]: shows a loading state
     * while the repositories in [types] are still syncing, otherwise the count, or a dash after a sync error.
     */
    private fun updateColumn(
        position: ThreeColumnQuickFactsView.ColumnPosition,
        types: List<Repository.Type>,
        syncStatus: SyncStatus,
        count: Int,
        labelResId: Int,
        listener: View.OnClickListener?
    ) {
        // True if at least one of the given repositories was queried in this sync.
        val queriedAny = types.map { syncStatus.queriedRepositories.contains(it) }.any { it }
        // True only when every given repository has finished.
        val doneAll = types.map { syncStatus.doneRepositories.contains(it) }.all { it }
        // A column counts as loading only during an error-free running sync whose repository was
        // queried but has not yet finished.
        val running = syncStatus.isRunning && syncStatus.syncError == null && queriedAny && !doneAll

        if (running) {
            // An existing loading state is not set again on repeated callbacks.
            if (quickFactsView.getColumnType(position) != ThreeColumnQuickFactsView.ContentType2.LOADING_STATE) {
                quickFactsView.setColumnLoading(
                    position,
                    resources.getString(labelResId),
                    listener
                )
            }
        } else {
            // When the shown count already equals the new count, the column is not redrawn.
            if (quickFactsView.getColumnCount(position) != count) {
                // && binds tighter than ||, so this is a dash for any error on an unfinished
                // queried repository, or for any network error.
                val showDash =
                    syncStatus.syncError != null && (queriedAny && !doneAll) || syncStatus.syncError == SyncError.NETWORK_ERROR
                // A network error still shows the number once a complete sync has happened.
                // NETWORK_ERROR with a timestamp shows the count, NETWORK_ERROR without one shows
                // the dash, and another error after the repository finished shows the count.
                val showCount =
                    !showDash || (syncStatus.syncError == SyncError.NETWORK_ERROR && syncStatus.lastCompleteSyncTimestamp != null)
                val textOrDash = if (showCount) {
                    String.format(Locale.getDefault(), "%d", count)
                } else {
                    resources.getString(R.string.text_dash)
                }

                quickFactsView.setColumnCountText(
                    position,
                    textOrDash,
                    resources.getString(labelResId),
                    false,
                    listener
                )
            }
        }
    }

    /**
     * Click handler for the published tours item
     */
    private fun onToursClicked(v: View) {
        // Profile-mode handlers report to the listener from setActionListener.
        userProfileListener?.onAction(ProfileAction.OPEN_TOURS)
    }

    /**
     * Click handler for the published lists item
     */
    private fun onListsClicked(v: View) {
        userProfileListener?.onAction(ProfileAction.OPEN_BASKETS)
    }

    /**
     * Click handler for the published regions item
     */
    private fun onRegionsClicked(v: View) {
        // Attached only while the regions action is available for the bound user.
        userProfileListener?.onAction(ProfileAction.OPEN_FAVORITE_REGIONS)
    }

    /**
     * Click handler for the local tracks item
     */
    private fun onTracksClicked(v: View) {
        // My-page handlers report to the listener from setListener instead of the profile
        // listener.
        myPageListener?.onAction(MyPageAction.OPEN_TRACKS)
    }

    /**
     * Click handler for the local plans item
     */
    private fun onPlansClicked(v: View) {
        myPageListener?.onAction(MyPageAction.OPEN_PLANS)
    }

    /**
     * Click handler for the local routes item
     */
    private fun onRoutesClicked(v: View) {
        // Attached only while the routes count is above zero, so it never fires for an empty
        // column.
        myPageListener?.onAction(MyPageAction.OPEN_ROUTES)
    }
}
