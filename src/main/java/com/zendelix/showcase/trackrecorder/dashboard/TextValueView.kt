/*
 * Builds a vertical LinearLayout from the view_text_value layout, which holds a value TextView and
 * a caption TextView. The caption is set from a string resource and can carry a leading drawable.
 * Subclasses write into the protected views once construction ends.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.annotation.SuppressLint
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.zendelix.erzgebirge.R

/**
 * The view is only created in code, so lint's check for the XML-inflation constructor is
 * suppressed.
 */
@SuppressLint("ViewConstructor")
open class TextValueView(
    context: Context,
    @StringRes subtextResId: Int,
    @DrawableRes drawableResId: Int
) : LinearLayout(context) {

    protected lateinit var subtextView: TextView

    protected lateinit var textView: TextView

    init {
        initViews(
            context = context,
            subtext = context.getString(subtextResId),
            drawableResId = drawableResId
        )
    }

    private fun initViews(
        context: Context,
        subtext: String?,
        @DrawableRes drawableResId: Int
    ) {
        inflate(context, R.layout.view_text_value, this)
        orientation = VERTICAL

        textView = findViewById(R.id.text_value_text)
        subtextView = findViewById(R.id.text_value_subtext)

        subtext?.let { subtextView.text = it }

        // A value of -1 means no icon. Any other value is used as the start drawable resource.
        if (drawableResId != -1) {
            subtextView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableResId, 0, 0, 0)
        }
    }
}
