/*
 * Applies the same end-of-animation rule to any given view. A listener built with visible = false
 * sets that view to GONE when the animation ends.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.view.View

internal class ViewHideListener(private val visible: Boolean, private val view: View) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
        // Only a hide animation removes the view from the layout
        if (!visible) {
            view.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationRepeat(animator: Animator) {
    }
}
