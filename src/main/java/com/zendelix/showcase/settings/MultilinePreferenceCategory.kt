/*
 * Lets a category's summary wrap across several lines by turning off single-line mode on its
 * summary TextView each time the row is bound.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * This custom [PreferenceCategory] supports multiple lines in the [android.R.id.summary] element.
 */
class MultilinePreferenceCategory(context: Context, attr: AttributeSet) :
        PreferenceCategory(context, attr) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The cast throws if the bound layout has no summary view or it is not a TextView.
        val summaryTextView = holder.findViewById(android.R.id.summary) as TextView
        summaryTextView.setSingleLine(false)
    }
}
