/*
 * Builds its content in code: a title text and an upgrade button, stacked vertically with 16 dp
 * padding. The view starts hidden, and only bind() sets its visibility. The button calls whichever
 * listener is set at the moment of the click, so the listener may be set or replaced after
 * construction.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.purchase.PurchaseSettings

/**
 * Teaser that asks a user without PRO to upgrade; its button sends [MyPageAction.OPEN_PRO_LANDING]
 * to the listener. It stays hidden for PRO users and while PRO upgrades are disabled.
 */
class ProMembershipUpgradeView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var listener: MyPageListener? = null

    init {
        orientation = VERTICAL
        val padding = DisplayUtils.dpToPixelSize(context, 16f)
        setPadding(padding, padding, padding, padding)
        addView(TextView(context).apply { setText(R.string.teaser_pro_title) })
        addView(StandardButton(context).apply {
            setText(R.string.button_upgrade_pro)
            setOnClickListener { listener?.onAction(MyPageAction.OPEN_PRO_LANDING) }
        })
        // Stays hidden until bind() runs, so it never shows briefly for a PRO user.
        isVisible = false
    }

    fun setMyPageListener(listener: MyPageListener?) {
        this.listener = listener
    }

    /**
     * Visibility depends only on the user and the view's context. The other parameters go unused,
     * and a null user is passed to the membership check as it is.
     */
    @Suppress("UNUSED_PARAMETER")
    fun bind(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?, syncStatus: SyncStatus?) {
        isVisible = !MembershipGate.isProUser(user) && PurchaseSettings.isProUpgradeEnabled(context)
    }
}
