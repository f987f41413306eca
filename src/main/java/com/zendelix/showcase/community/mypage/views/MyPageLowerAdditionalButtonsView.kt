/*
 * Builds the community and account sections only while a user is bound, and removes them when the
 * user is null. On the first bind with a user, it appends a header and a contributions button. An
 * async purchase count then decides whether an account header and payments or purchases buttons
 * follow. addedCount counts every appended view, including those the callback adds later, so the
 * removal loop takes exactly those views off the end.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.view.isVisible
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageCard
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.content.InfoSectionLayout
import com.zendelix.showcase.purchase.PurchaseSettings

public class MyPageLowerAdditionalButtonsView(context: Context?, attrs: AttributeSet?) : InfoSectionLayout(context, attrs), MyPageCard {
    private var listener: MyPageListener? = null
    /**
     * Count of views appended by bind and showPurchaseButtons; a nonzero value means the sections
     * are already built.
     */
    private var addedCount = 0

    init {
        initViews()
    }

    private fun initViews() {
        isVisible = true
        addedCount = 0
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?, syncStatus: SyncStatus) {
        if (user != null) {
            if (addedCount == 0) {
                addSectionHeaderFromResource(R.string.community, true, true)
                addedCount++
                addCountedButtonFromResource(
                    R.string.contributions,
                    R.drawable.ic_comment_24dp,
                ).let { button ->
                    button.setOnClickListener { openComments() }
                }
                // addedCount reaches 2 before the async request returns, so a second bind in the
                // meantime does not build the section again.
                addedCount++
                RepositoryManager.instance(context.applicationContext)
                    .purchases
                    .countRequest
                    .async {
                        // Buttons added by this callback go after the contributions button and are
                        // counted too.
                        showPurchaseButtons(user, it)
                    }
            }
        } else {
            // Drops views from the end, one per counted view.
            while (addedCount > 0 && childCount > 0) {
                removeViewAt(childCount - 1)
                addedCount--
            }
            // Reset so that a later bind with a user rebuilds the sections.
            addedCount = 0
        }
    }

    private fun openComments() = listener?.onAction(MyPageAction.OPEN_COMMENTS)

    private fun showPurchaseButtons(user: User, numberOfPurchases: Int?) {
        // hasPayments comes from the pro upgrade setting or a pro membership; hasPurchases treats
        // a null count as 0.
        val hasPayments = PurchaseSettings.helper.isProUpgradeEnabled(context) || user.membership?.isProUser == true
        val hasPurchases = (numberOfPurchases ?: 0) > 0

        // For example, no payments and 2 purchases adds the header and the purchases button, which
        // brings addedCount from 2 to 4.
        if (hasPayments || hasPurchases) {
            addSectionHeaderFromResource(R.string.community_myAccount, true, true)
            addedCount++

            if (hasPayments) {
                addButtonFromResource(
                    R.string.community_myPayments,
                ).let { button ->
                    button.setOnClickListener { openMembershipPage() }
                }
                addedCount++
            }
            if (hasPurchases) {
                addButtonFromResource(
                    R.string.community_purchases,
                ).let { button ->
                    button.setOnClickListener { openPurchases() }
                }
                addedCount++
            }
        }
    }
 
    private fun openMembershipPage() = listener?.onAction(MyPageAction.OPEN_MEMBERSHIP_PAGE)
    private fun openPurchases() = listener?.onAction(MyPageAction.OPEN_PURCHASES)
 
    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }
}
