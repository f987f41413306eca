/*
 * Shows a bottom-sheet legend for avalanche danger levels, built partly from a layout and partly
 * from views created in code. onCreateView inflates the layout and keeps the root plus two
 * containers in fields. onViewCreated relies on those fields: it fills the levels container with
 * six rows, highlights a fixed set of expositions, and adds explanatory text lines through
 * addTextLine. If inflation yields no view, the fields stay null and every addition is skipped
 * through safe calls.
 */
package com.zendelix.showcase.content.verbose.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.showcase.content.verbose.views.AvalancheLevelLegendView
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.views.ExpositionView

class AvalancheLegendFragment : BottomSheetFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): AvalancheLegendFragment {

            // The title string id goes into the arguments under "module_title_id", the same key
            // the other detail fragments in this package use.
            val args = Bundle().apply {
                putInt("module_title_id", R.string.legend)
            }

            return AvalancheLegendFragment().apply {
                this.arguments = args
            }
        }
    }

    /**
     * Set only in onCreateView and null until then; the two containers below are looked up from
     * this root.
     */
    private var rootView: View? = null
    private var contentContainer: LinearLayout? = null
    private var levelsContainer: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_avalanche_legend_module, inflater, container)
        holder.view.let {
            rootView = it
            // Containers are looked up only when inflation produced a view; otherwise they stay
            // null and later addView calls do nothing.
            if (it != null) {
                contentContainer = it.findViewById(R.id.avalanche_legend_content_container)
                levelsContainer = it.findViewById(R.id.avalanche_legend_levels_container)
            }
        }
        return holder.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Rows are added in loop order, so index 1 is on top and the unknown-level row comes last;
        // indices 1 to 5 map to the matching numbered string resources.
        for (i in 1..6) {
            val levelLegendView = AvalancheLevelLegendView(requireContext())
            // The icon is chosen by index for all six rows, including the unknown row.
            levelLegendView.loadHeaderIcon(i)
            when (i) {
                1 -> {
                    levelLegendView.setLegendTexts(
                        R.string.avalanche_dangerLevel_1,
                        R.string.avalanche_snowpackStability_1,
                        R.string.avalanche_triggeringProbability_1,
                        R.string.avalanche_consequencesForPersons_1,
                        R.string.avalanche_frequencyAndFatalities_1
                    )
                    // Levels 1 to 5 start collapsed; row 6 never sets isExpanded, so it keeps the
                    // view's default.
                    levelLegendView.isExpanded = false
                }

                2 -> {
                    levelLegendView.setLegendTexts(
                        R.string.avalanche_dangerLevel_2,
                        R.string.avalanche_snowpackStability_2,
                        R.string.avalanche_triggeringProbability_2,
                        R.string.avalanche_consequencesForPersons_2,
                        R.string.avalanche_frequencyAndFatalities_2
                    )
                    levelLegendView.isExpanded = false
                }

                3 -> {
                    levelLegendView.setLegendTexts(
                        R.string.avalanche_dangerLevel_3,
                        R.string.avalanche_snowpackStability_3,
                        R.string.avalanche_triggeringProbability_3,
                        R.string.avalanche_consequencesForPersons_3,
                        R.string.avalanche_frequencyAndFatalities_3
                    )
                    levelLegendView.isExpanded = false
                }

                4 -> {
                    levelLegendView.setLegendTexts(
                        R.string.avalanche_dangerLevel_4,
                        R.string.avalanche_snowpackStability_4,
                        R.string.avalanche_triggeringProbability_4,
                        R.string.avalanche_consequencesForPersons_4,
                        R.string.avalanche_frequencyAndFatalities_4
                    )
                    levelLegendView.isExpanded = false
                }

                5 -> {
                    levelLegendView.setLegendTexts(
                        R.string.avalanche_dangerLevel_5,
                        R.string.avalanche_snowpackStability_5,
                        R.string.avalanche_triggeringProbability_5,
                        R.string.avalanche_consequencesForPersons_5,
                        R.string.avalanche_frequencyAndFatalities_5
                    )
                    levelLegendView.isExpanded = false
                }

                // the last entry stands for an unknown danger level
                6 -> {
                    // The unknown row gets only a header text, taken from a different R class, and
                    // no legend texts.
                    levelLegendView.setHeaderText(com.zendelix.skyline.R.string.unknown, true)
                }
            }
            // If levelsContainer is null, the row is built but never shown.
            levelsContainer?.addView(levelLegendView)
        }

        // rootView is the same view that onCreateView returned, so this lookup matches searching
        // the view parameter.
        val expositionView = rootView?.findViewById<ExpositionView>(R.id.avalanche_legend_exposition)
        // The example marks exactly five directions: north, north-west, north-east, east and
        // south-east.
        expositionView?.showExpositions(setOf(Exposition.NORTH, Exposition.NORTH_WEST, Exposition.NORTH_EAST, Exposition.EAST, Exposition.SOUTH_EAST), true)

        // Lines appear in call order after whatever the layout already puts in contentContainer:
        // two table annotations first, then the five info lines.
        addTextLine(R.string.avalanche_legend_table_annotation_1)
        addTextLine(R.string.avalanche_legend_table_annotation_2)

        addTextLine(R.string.avalanche_legend_table_info_1)
        addTextLine(R.string.avalanche_legend_table_info_2)
        addTextLine(R.string.avalanche_legend_table_info_3)
        addTextLine(R.string.avalanche_legend_table_info_4)
        addTextLine(R.string.avalanche_legend_table_info_5)
    }

    private fun addTextLine(@StringRes stringId: Int) {
        val textView = TextView(context)
        // The string is read through the context's resources and passed to TextViewUtils so that
        // any links in it are set up.
        TextViewUtils.setTextWithLinks(textView, context?.resources?.getString(stringId))
        val horizontalPadding = DisplayUtils.dpToPixelSize(requireContext(), 16f)
        val bottomPadding = DisplayUtils.dpToPixelSize(requireContext(), 16f)
        // Side and bottom padding are 16dp and top padding is 22dp, so two consecutive lines are
        // 38dp apart (16 below one, 22 above the next).
        val topPadding = DisplayUtils.dpToPixelSize(requireContext(), 22f)
        textView.setPadding(
            horizontalPadding,
            topPadding,
            horizontalPadding,
            bottomPadding
        )
        contentContainer?.addView(textView)
    }
}
