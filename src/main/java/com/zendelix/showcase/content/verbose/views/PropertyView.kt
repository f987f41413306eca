/*
 * Shows one label-and-value text in a single TextView, coloured by TextViewUtils. Every public
 * setter resolves a string and two colour ints and then calls setFormattedText. When no colours
 * are given, the value uses oa_black and the label uses oa_gray_divider. setFormattedText empties
 * the view and picks one of two TextViewUtils calls based on simple: the simple one takes a label
 * width, and the other also takes a padding.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.Px
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.showcase.framework.TextViewUtils

/**
 * A view that displays a formatted property text.
 */
class PropertyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val textView: TextView

    init {
        inflate(context, R.layout.view_property, this)
        textView = findViewById(R.id.property_text_view)

        // isForceDarkAllowed exists from API 29. Turning it off stops the system's forced dark
        // mode from recolouring the label and value colours chosen here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textView.isForceDarkAllowed = false
        }
    }

    /**
     * simple defaults to false, so the padded TextViewUtils variant is used unless the caller asks
     * otherwise.
     */
    fun setTextFromResource(@StringRes stringRes: Int, simple: Boolean = false) {
        val text = resources.getString(stringRes)
        setPropertyText(text, simple)
    }

    fun setPropertyText(text: String, simple: Boolean = false) {
        setFormattedText(
            text,
            valueStyle = ContextCompat.getColor(context, R.color.oa_black),
            labelStyle = ContextCompat.getColor(context, R.color.oa_gray_divider),
            simple = simple
        )
    }

    /**
     * The colours are passed positionally, label first, which matches the order of
     * setFormattedText's parameters.
     */
    fun setPropertyTextFromResource(
        @StringRes stringRes: Int,
        @ColorInt labelStyle: Int,
        @ColorInt valueStyle: Int,
        simple: Boolean = false
    ) {
        val text = resources.getString(stringRes)
        setFormattedText(text, labelStyle, valueStyle, simple)
    }

    /**
     * Only the label width is forwarded. The padding stays at its -1 default.
     */
    fun setTextFromResourceColored(
        @StringRes stringRes: Int,
        @Px labelWidth: Int,
        simple: Boolean = false
    ) {
        val text = resources.getString(stringRes)
        setFormattedText(
            text,
            valueStyle = ContextCompat.getColor(context, R.color.oa_black),
            labelStyle = ContextCompat.getColor(context, R.color.oa_gray_divider),
            simple = simple,
            labelWidth = labelWidth
        )
    }

    /**
     * labelWidth and labelPadding are forwarded unchanged, including the -1 default. The simple
     * path never receives labelPadding.
     */
    fun setFormattedText(
        text: String,
        @ColorInt labelStyle: Int,
        @ColorInt valueStyle: Int,
        simple: Boolean = false,
        @Px labelWidth: Int = -1,
        @Px labelPadding: Int = -1
    ) {
        // Emptying the view first means the helper always starts from blank text, whatever the
        // previous setter wrote.
        clearText()
        if (simple) {
            TextViewUtils.setLabel(
                context,
                textView,
                text,
                labelStyle,
                valueStyle,
                labelWidth
            )
        } else {
            TextViewUtils.setLabelWithPadding(
                context,
                textView,
                text,
                labelStyle,
                valueStyle,
                labelWidth,
                labelPadding
            )
        }
    }

    private fun clearText() {
        textView.text = ""
    }

    /**
     * Always takes the padded path, with the default width and padding.
     */
    fun setPropertyTextStyled(
        text: String,
        @ColorInt labelStyle: Int,
        @ColorInt valueStyle: Int
    ) {
        setFormattedText(
            text,
            labelStyle,
            valueStyle,
            simple = false
        )
    }

    /**
     * Like setPropertyTextStyled, except the caller chooses simple.
     */
    fun setPropertyTextOptional(
        text: String,
        @ColorInt labelStyle: Int,
        @ColorInt valueStyle: Int,
        simple: Boolean = false
    ) {
        setFormattedText(
            text,
            labelStyle,
            valueStyle,
            simple
        )
    }
}
