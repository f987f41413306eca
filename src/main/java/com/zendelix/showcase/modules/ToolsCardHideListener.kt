/*
 * Listens to the tour planner's tools-card animation. When the listener was built with visible =
 * false, the card is set to GONE once the animation ends; visible = true leaves it unchanged.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.view.View

internal class ToolsCardHideListener(private val visible: Boolean, private val fragment: TourPlannerFragment) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
        // Only a hide animation removes the tools card from the layout
        if (!visible) {
            fragment.toolsCardView?.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationRepeat(animator: Animator) {
    }
}
