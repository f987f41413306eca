/*
 * Builds a fixed paywall comparison panel entirely in the constructor and never depends on a page,
 * because bind is empty. The constructor inflates the layout, loads a background drawable and
 * fills two tables. The header table gets one title row and the body table gets one row per
 * feature item. Each row is a feature cell followed by two check-mark columns, one per plan tier.
 * The top container is offset below the toolbar. Bottom space is reserved by resizing a
 * placeholder view, not by padding.
 */
package com.zendelix.showcase.community.panels

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage

class PaywallComparisonView(context: Context, attributeSet: AttributeSet?) : PanelView(context, attributeSet) {

    /**
     * One body row, made of a label string, a leading icon drawable and a flag. When the flag is
     * set, only the right-hand column shows a check.
     */
    class ComparisonItem(val nameRes: Int, val iconRes: Int, val proPlusOnly: Boolean)

    private var backgroundImage: ImageView?
    private var topViewContainer: LinearLayout?
    private var placeholderView: View?
    private var headerTable: TableLayout?
    private var bodyTable: TableLayout?

    init {
        val rootView = LinearLayout.inflate(context, R.layout.list_item_paywall_carousel_compare, this)

        backgroundImage = findViewById(R.id.background)
        backgroundImage?.let {
            OAGlide.with(context).run {
                load(R.drawable.pro_banner_image_background).into(it)
            }
        }

        topViewContainer = findViewById(R.id.topView_container)
        placeholderView = findViewById(R.id.placeholder)

        /**
         * Column 0 holds the feature text, so it is made shrinkable. This lets it give up width
         * rather than the fixed 64dp icon columns. The header row is added only when the table is
         * found.
         */
        headerTable = findViewById<TableLayout>(R.id.table_header)?.also {
            it.setColumnShrinkable(0, true)
        }?.also {
            addHeaderRow(it)
        }

        bodyTable = findViewById<TableLayout>(R.id.table_body)?.also {
            it.setColumnShrinkable(0, true)
        }

        /**
         * Array order is the row order on screen. The first seven items are checked in both
         * columns, and the last five have proPlusOnly set, which hides the middle check.
         */
        val comparisonItems = arrayOf(
            ComparisonItem(R.string.paywall_comparison_ofline_maps, R.drawable.ic_download_24dp, false),
            ComparisonItem(R.string.paywall_comparison_topo_maps, R.drawable.ic_map, false),
            ComparisonItem(R.string.paywall_comparison_skyline, R.drawable.ic_skyline_24dp, false),
            ComparisonItem(R.string.paywall_comparison_buddybeacon, R.drawable.ic_buddybeacon_24dp, false),
            ComparisonItem(R.string.paywall_comparison_coordinates, R.drawable.ic_coordinates, false),
            ComparisonItem(R.string.paywall_comparison_discounts, R.drawable.ic_star_outline_32dp, false),
            ComparisonItem(R.string.paywall_comparison_3dvideo, R.drawable.ic_3d, false),

            ComparisonItem(R.string.paywall_comparison_3dvideo_proplus, R.drawable.ic_flight_video_creation, true),
            ComparisonItem(R.string.paywall_comparison_extra_maps, R.drawable.ic_menu_layers_24dp, true),
            ComparisonItem(R.string.paywall_comparison_curated_routes, R.drawable.ic_tour_planner_32dp, true),
            ComparisonItem(R.string.paywall_comparison_weather_map, R.drawable.ic_weather, true),
            ComparisonItem(R.string.paywall_comparison_3d_preview, R.drawable.ic_video_white_16dp, true),
        )

        bodyTable?.let {
            addCompareRows(comparisonItems, it)
        }

        /**
         * The container is expected to sit directly in a FrameLayout. A top margin of the action
         * bar height keeps the header below the toolbar.
         */
        val params = topViewContainer?.layoutParams as FrameLayout.LayoutParams
        params.topMargin = toolBarPlaceholderHeight
        topViewContainer?.layoutParams = params

        rootView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    override fun bind(panel: KnowledgePage) {

    }

    /**
     * Bottom space here is the placeholder's height rather than padding on this view. If the
     * placeholder is missing, params is null and nothing changes.
     */
    override fun updatePadding() {
        val params = placeholderView?.layoutParams
        params?.height = bottomPlaceholderHeight
        placeholderView?.layoutParams = params
    }

    /**
     * Returns a centred vertical column holding an icon and, when textRes is given, a small white
     * caption 4dp below it. With a null iconSize the icon gets LinearLayout's default wrap-content
     * params. The 16dp left padding separates the column from its neighbour.
     */
    private fun createIconColumn(@DrawableRes iconRes: Int, @StringRes textRes: Int? = null, iconSize: Int? = null): View {
        val commonPadding = DisplayUtils.dpToPixelSize(context, 16F)

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL

            setPadding(commonPadding, 0, 0, 0)

            gravity = Gravity.CENTER

            val iconView = ImageView(context)
            if (iconSize != null) {
                iconView.layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            }
            iconView.setImageDrawable(ContextCompat.getDrawable(iconView.context, iconRes))
            addView(iconView)

            if (textRes != null) {
                val textView = TextView(context)
                textView.text = textView.resources.getString(textRes)
                textView.gravity = Gravity.CENTER_HORIZONTAL
                textView.setTextColor(ContextCompat.getColor(textView.context, R.color.oa_white))
                // getDimensionPixelSize already converts the dimension to pixels, so the size is
                // passed as PX to avoid scaling it a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.resources.getDimensionPixelSize(R.dimen.text_small).toFloat())

                textView.setPadding(0, DisplayUtils.dpToPixelSize(textView.context, 4F), 0, 0)
                addView(textView)
            }
        }
    }

    /**
     * Adds the single header row. A bold title cell takes the spare width through weight 1. Two
     * 64x64dp columns follow, each with a 44dp plan badge and the plan name underneath.
     */
    private fun addHeaderRow(layout: TableLayout) {
        val outerRow = TableRow(context).apply {
            gravity = Gravity.CENTER
            layoutParams = TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        val commonIconSize = DisplayUtils.dpToPixelSize(context, 44F)
        val cellLayoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        val iconCellLayoutParams =
            TableRow.LayoutParams(DisplayUtils.dpToPixelSize(context, 64F), DisplayUtils.dpToPixelSize(context, 64F))

        outerRow.addView(createFeatureCell(R.string.paywal_comparison_title, null, true), cellLayoutParams)
        outerRow.addView(
            createIconColumn(R.drawable.ic_pro_white_24dp, R.string.landingpage_pro_box2_title, commonIconSize),
            iconCellLayoutParams,
        )

        outerRow.addView(
            createIconColumn(R.drawable.ic_pro_plus_white_24dp, R.string.landingpage_pro_box3_title, commonIconSize),
            iconCellLayoutParams,
        )
        layout.addView(outerRow)
    }

    /**
     * Adds one TableRow per item, with 2dp vertical margins. For proPlusOnly items the middle
     * check is INVISIBLE rather than GONE, so its 64dp cell still takes space and the right column
     * stays aligned. The right-hand check is added for every row.
     */
    private fun addCompareRows(comparisonItems: Array<ComparisonItem>, layout: TableLayout) {

        comparisonItems.forEach { item ->

            val outerRow = TableRow(context).apply {
                gravity = Gravity.CENTER

                layoutParams = TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).also { params ->

                    params.setMargins(0, DisplayUtils.dpToPixelSize(context, 2F), 0, DisplayUtils.dpToPixelSize(context, 2F))

                }
            }

            // Body icon cells are 64dp wide like the header's, so the checks line up under the
            // plan badges, but they are only 48dp high.
            val cellLayoutParams = TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            val iconCellLayoutParams =
                TableRow.LayoutParams(DisplayUtils.dpToPixelSize(context, 64F), DisplayUtils.dpToPixelSize(context, 48F))

            outerRow.addView(createItemView(item), cellLayoutParams)
            outerRow.addView(
                createIconColumn(R.drawable.ic_checked_round).also { column ->
                    column.visibility = if (item.proPlusOnly) View.INVISIBLE else View.VISIBLE
                },
                iconCellLayoutParams,
            )

            outerRow.addView(createIconColumn(R.drawable.ic_checked_round), iconCellLayoutParams)
            layout.addView(outerRow)
        }
    }

    private fun createItemView(item: ComparisonItem): View {
        return createFeatureCell(item.nameRes, item.iconRes)
    }

    /**
     * Builds a horizontal cell: an optional 24dp icon tinted white, then white text, both centred
     * vertically. The 16dp right padding keeps the text clear of the first check column. The
     * header title is the only caller that passes bold as true.
     */
    private fun createFeatureCell(@StringRes textRes: Int, @DrawableRes iconRes: Int? = null, bold: Boolean = false): View {
        return LinearLayout(context).apply {

            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { params ->
                params.gravity = Gravity.CENTER_VERTICAL
            }

            val extraPadding = DisplayUtils.dpToPixelSize(context, 16F)

            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, extraPadding, 0)

            if (iconRes != null) {
                val iconSize = DisplayUtils.dpToPixelSize(context, 24F)
                addView(ImageView(context).apply {

                    layoutParams = LayoutParams(iconSize, iconSize).also { params ->
                        params.rightMargin = DisplayUtils.dpToPixelSize(context, 16F)
                        params.gravity = Gravity.CENTER_VERTICAL
                    }

                    setImageDrawable(ContextCompat.getDrawable(context, iconRes))
                    imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))
                })
            }

            addView(TextView(context).apply {

                setTextColor(ContextCompat.getColor(context, R.color.oa_white))
                if (bold) {
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)

                }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelSize(R.dimen.text_subtext).toFloat())

                text = resources.getString(textRes)

                gravity = Gravity.CENTER_VERTICAL
            })
        }
    }
}
