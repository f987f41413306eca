/*
 * Adapts a Glide image load into a background setter for a CoordinatorLayout: Glide calls
 * onResourceReady with the decoded Drawable, and only a BitmapDrawable is tiled and applied.
 */
package com.zendelix.showcase.content.verbose

import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.request.target.SimpleTarget

// Sets a loaded bitmap as the layout's background, repeated in both directions.
class TiledBackgroundTarget(private val layout: CoordinatorLayout) : SimpleTarget<Drawable>() {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        // Any other Drawable type is ignored, so the layout keeps whatever background it had
        // before.
        if (resource is BitmapDrawable) {
            resource.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            layout.background = resource
        }
    }
}
