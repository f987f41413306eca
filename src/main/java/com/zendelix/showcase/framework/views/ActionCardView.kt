/*
 * Builds a card entirely in code: a padded RelativeLayout holds a horizontally centred TextView
 * with a borderless MaterialButton centred below it. Both views are public, so callers set the
 * message, the label and the click handling directly. isEmpty and clear read and reset only those
 * two texts.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils

/**
 * Card consisting of a simple message and a button below it.
 */
class ActionCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : CardView(context, attrs, defStyle) {

    val text: TextView
    val action: Button

    init {
        // Elevation and corner radius are given in dp and converted to pixels, so they look the
        // same on every screen density.
        cardElevation = DisplayUtils.dpToPx(context, 4f)
        radius = DisplayUtils.dpToPx(context, 6f)
        val contentView = RelativeLayout(context)
        // Apply 16dp padding on the whole card
        val padding = DisplayUtils.dpToPixelSize(context, 16f)
        contentView.setPadding(padding, padding, padding, padding)

        text = TextView(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            // The generated id is required because the button's BELOW rule below refers to
            // text.id; without an id the button would have nothing to anchor under.
            id = View.generateViewId()
        }
        contentView.addView(
            text, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            })

        action = MaterialButton(context, null, R.attr.borderlessButtonStyle)
        contentView.addView(
            action, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.BELOW, text.id)
            })
        addView(contentView)
    }

    /**
     * True only when both the message and the button label are null or empty; clear() puts the
     * card back into exactly this state.
     */
    fun isEmpty(): Boolean = (text.text.isNullOrEmpty() && action.text.isNullOrEmpty())

    fun clear() {
        text.text = null
        action.text = null
    }
}
