/*
 * A list row that inflates view_license_list when constructed and binds a radio button and a
 * title, which callers then set through setRadioButton and setText.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder

class LicenseListItemView(context: Context) : LinearLayout(context) {

    private lateinit var itemTitleView: TextView
    private lateinit var radioButton: RadioButton

    init {
        initViews(context)
    }

    fun setRadioButton(checked: Boolean) {
        radioButton.isChecked = checked
    }

    fun setText(text: CharSequence?) {
        itemTitleView.text = text
    }

    private fun initViews(context: Context) {
        val layout: LayoutHolder = LayoutHolder.inflate(R.layout.view_license_list, context, this)
        // The radio button is looked up under the checkbox id. Both lookups must succeed before
        // either setter runs.
        radioButton = layout.findView(R.id.checkbox)
        itemTitleView = layout.findView(R.id.textview)
    }
}
