/*
 * Builds four buttons inside an info section layout that open the user's tours, lists,
 * contributions and current conditions. Each bind clears the earlier children first, so repeated
 * binds do not stack buttons.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.userprofile.ActionableProfileView
import com.zendelix.showcase.community.userprofile.ProfileAction
import com.zendelix.showcase.community.userprofile.ProfileActionListener
import com.zendelix.showcase.content.InfoSectionLayout

/**
 * A list of buttons to redirect a user to additional actions.
 */
class UserProfileAdditionalButtonsView(context: Context?, attrs: AttributeSet?) :
    InfoSectionLayout(context, attrs), ActionableProfileView {

    /**
     * Each click lambda reads this field at tap time, so a listener set after bind still gets the
     * taps; null ignores them.
     */
    private var listener: ProfileActionListener? = null

    override fun setActionListener(listener: ProfileActionListener?) {
        this.listener = listener
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        user: User?
    ) {
        removeAllViews()
        addButtonFromResource(R.string.tours)
            .setOnClickListener { listener?.onAction(ProfileAction.OPEN_TOURS) }
        addButtonFromResource(R.string.lists)
            .setOnClickListener { listener?.onAction(ProfileAction.OPEN_BASKETS) }
        // The contributions button maps to OPEN_COMMENTS.
        addButtonFromResource(R.string.contributions)
            .setOnClickListener { listener?.onAction(ProfileAction.OPEN_COMMENTS) }
        addButtonFromResource(R.string.currentConditions)
            .setOnClickListener { listener?.onAction(ProfileAction.OPEN_CONDITIONS) }
        // The divider is added and the view made visible only after the buttons are in place.
        if (childCount > 0) {
            addDivider(0)
            visibility = VISIBLE
        }
    }
}
