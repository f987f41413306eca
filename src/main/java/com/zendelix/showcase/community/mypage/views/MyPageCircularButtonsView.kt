/*
 * Builds a card of round shortcut buttons that pass clicks to the MyPageListener as MyPageAction
 * values, and lays the buttons out once when the view is constructed. initViews inflates the
 * layout and wires each item. It sets item visibility from resource flags or from an async image
 * count, and gives every first-row item the same width. It then moves trailing items into the
 * second row until the visible ones fit the screen width. bind does nothing, so the card never
 * changes with the user, and setListener must be called before clicks have any effect.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.dpToPx
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageCard
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.framework.extensions.getChildViews

public class MyPageCircularButtonsView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), MyPageCard {
    /**
     * Rows looked up in the inflated layout; the layout code below moves items from the first row
     * into the second.
     */
    private var firstRow: LinearLayout? = null
    private var secondRow: LinearLayout? = null
    
    /**
     * Null until setListener is called; until then every click does nothing, because each open
     * method uses a safe call.
     */
    private var listener: MyPageListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_my_page_circular_buttons, this)

        firstRow = findViewById(R.id.circular_buttons_first_row)
        secondRow = findViewById(R.id.circular_buttons_second_row)

        findViewById<View>(R.id.circular_buttons_first_item).setOnClickListener { openBaskets() }

        findViewById<View>(R.id.circular_buttons_fourth_item).let { view ->
            view.isVisible = view.resources.getBoolean(R.bool.challenges__enabled)
            view.setOnClickListener { openChallenges() }
        }

        findViewById<View>(R.id.circular_buttons_fifth_item).let { view ->
            view.isVisible = view.resources.getBoolean(R.bool.community__enabled) &&
                    view.resources.getBoolean(R.bool.social_groups__enabled)
            view.setOnClickListener { openSocialGroups() }
        }

        // This item's visibility and click listener are set only when the async image count
        // arrives, in showImagesButton.
        findViewById<View>(R.id.circular_buttons_second_item).let { view ->
            RepositoryManager.instance(view.context)
                .images
                .countRequest
                .async { showImagesButton(view, it) }
        }
        findViewById<View>(R.id.circular_buttons_third_item).let { view ->
            view.isVisible = true
            view.setOnClickListener { scrollToContributions() }
        }

        // Width available for a row
        val availableRowWidth = resources.displayMetrics.widthPixels - 2 * resources.getDimension(R.dimen.circular_buttons_margin)

        // Set layoutParams for every child view
        val itemWidth = (firstRow?.getChildViews()?.map { it.minimumWidth }?.maxOf { it.toFloat() }
            ?: context.dpToPx(resources.getDimension(R.dimen.circular_buttons_min_width))).toInt()
        firstRow?.getChildViews()?.forEach {
            it.updateLayoutParams {
                width = itemWidth
            }
        }

        // Move children if necessary
        val maxChildrenCount = Math.floor(availableRowWidth.toDouble() / itemWidth)
        // Each pass takes the current last child of the first row and puts it at the front of the
        // second row, so the second row keeps the original order; with five visible items and room
        // for three, the last two move.
        while (firstRow?.getChildViews()?.filter { it.isVisible }?.count() ?: 0 > maxChildrenCount) {
            val lastChild = firstRow?.getChildViews()?.last()
            firstRow?.removeView(lastChild)
            secondRow?.addView(lastChild, 0)
        }

        // Don't leave a single child alone
        if (secondRow?.getChildViews()?.count() == 1) {
            val firstRowChildCount = firstRow?.getChildViews()?.size ?: 0
            if (firstRowChildCount > 2) {
                val lastChild = firstRow?.getChildViews()?.last()
                firstRow?.removeView(lastChild)
                secondRow?.addView(lastChild, 0)
            }
        }
    }

    private fun openBaskets() = listener?.onAction(MyPageAction.OPEN_BASKETS)
    private fun openChallenges() = listener?.onAction(MyPageAction.OPEN_CHALLENGES)
    private fun openSocialGroups() = listener?.onAction(MyPageAction.OPEN_SOCIAL_GROUPS)
    private fun openImages() = listener?.onAction(MyPageAction.OPEN_IMAGES)
    private fun scrollToContributions() = listener?.onAction(MyPageAction.SCROLL_TO_CONTRIBUTIONS)

    /**
     * Shows and wires the button only for a positive count; a null or zero count hides it and
     * never sets its click listener.
     */
    private fun showImagesButton(view: View, count: Int?) {
        if (count != null && count > 0) {
            view.isVisible = true
            view.setOnClickListener { openImages() }
        } else {
            view.isVisible = false
        }
    }

    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?, syncStatus: SyncStatus) {
        // Nothing to do here...
    }
}
