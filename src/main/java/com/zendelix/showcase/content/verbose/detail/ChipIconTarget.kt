/*
 * Glide target that, once a drawable has loaded, sets it as the chip view's icon. The icon size is
 * 24 dp, converted to pixels with the chip view's own context so it follows the screen density.
 */
package com.zendelix.showcase.content.verbose.detail

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.showcase.framework.views.ChipView

class ChipIconTarget internal constructor(private val chipView: ChipView) : SimpleTarget<Drawable>() {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        val context: Context = chipView.getContext()
        val size = DisplayUtils.dpToPixelSize(context, 24f)
        chipView.setIconDrawable(resource, size)
    }
}
