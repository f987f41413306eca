/*
 * A selectable row that keeps extra label-and-value rows hidden until a tap on the view or on its
 * start icon folds them open. addLabeledRow and addKeyValueRow build these rows and park them
 * hidden in collapsible_container. toggleExpanded shows or hides the container and every row
 * together, then flips the expanded flag and swaps the icon. initViews must set both lateinit
 * fields before any row is added or the icon is drawn.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.SelectionButton
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.extensions.setBold

/**
 * View holding an item that has a collapsible info part that is shown after tapping ont he fold icon.
 */
class CollapsibleInfoView(context: Context) : SelectionButton(context, null) {

    /**
     * @return true if collapsible is expanded, otherwise false
     */
    var expanded = false

    /**
     * Container holding all collapsible infos.
     */
    private lateinit var collapsibleContainer: LinearLayout

    /**
     * The click listener we set to the folding button.
     */
    private lateinit var foldClickListener: OnClickListener

    init {
        initViews(context)
    }

    /**
     * New rows always start hidden, and only toggleExpanded makes them visible.
     */
    private fun addToCollapsible(view: View) {
        view.visibility = View.GONE
        collapsibleContainer.addView(view)
    }

    /**
     * A null resource id gives an empty label, so addKeyValueRow builds the row with no label
     * column.
     */
    fun addLabeledRow(labelResId: Int?, text: String) {
        val labelString = if (labelResId != null) {
            resources.getString(labelResId)
        } else {
            ""
        }
        addKeyValueRow(labelString, text)
    }

    /**
     * Builds one horizontal row from an optional bold label of fixed table width and then the
     * value, padded by the activity margins.
     */
    fun addKeyValueRow(key: String, value: String) {
        val rowLayout = LinearLayout(context)
        rowLayout.orientation = LinearLayout.HORIZONTAL
        rowLayout.gravity = Gravity.START or Gravity.CENTER_VERTICAL

        val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin_small)
        rowLayout.setPaddingRelative(margin, verticalPadding, margin, verticalPadding)

        if (key.isNotEmpty()) {
            val labelView = TextView(context)
            labelView.setBold()
            labelView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            labelView.gravity = Gravity.START
            labelView.text = key
            val width = resources.getDimensionPixelSize(R.dimen.ooi_contact_table_width)
            rowLayout.addView(labelView, width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val infoView = TextView(context)
        infoView.text = value
        rowLayout.addView(
            infoView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        // Makes web addresses, emails, phone numbers and map addresses in the value tappable.
        Linkify.addLinks(infoView, Linkify.ALL)

        addToCollapsible(rowLayout)
    }

    override fun initViews(context: Context) {
        super.initViews(context)
        collapsibleContainer = findViewById(R.id.collapsible_container)

        // The listener must exist before updateFoldIcon runs, because that method hands it to the
        // start image so that tapping the icon also toggles.
        foldClickListener = createFoldClickListener()
        setOnFoldClickListener(foldClickListener)
        updateFoldIcon()
    }

    /**
     * Does nothing when the view is already expanded, so repeated calls keep it open.
     */
    fun expandIfCollapsed() {
        if (!expanded) {
            toggleExpanded()
        }
    }

    private fun toggleExpanded() {
        val expand = !expanded
        collapsibleContainer.visibility = if (expand) View.VISIBLE else View.GONE
        collapsibleContainer.getChildViews().forEach {
            it.visibility = if (expand) View.VISIBLE else View.GONE
        }
        // The flag flips only after the views change and before updateFoldIcon, which reads the
        // flag to pick the icon.
        expanded = !expanded
        updateFoldIcon()
    }

    private fun createFoldClickListener() = OnClickListener {
        toggleExpanded()
    }

    private fun setOnFoldClickListener(clickListener: OnClickListener) {
        setOnClickListener(clickListener)
    }

    /**
     * When expanded the icon is ic_group_expand_15, and when collapsed it is ic_group_expand_00;
     * both use the same gray tint.
     */
    private fun updateFoldIcon() {
        if (expanded) {
            setStartImageTinted(R.drawable.ic_group_expand_15, foldClickListener, R.color.oa_gray_27)
        } else {
            setStartImageTinted(R.drawable.ic_group_expand_00, foldClickListener, R.color.oa_gray_27)
        }
    }
}
