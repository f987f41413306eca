/*
 * Shows one slope-difficulty row inflated from a layout: a label, a PercentageView bar and an info
 * text. setDifficulty chooses the bar colour and the label text from a DifficultyLabel. setValues
 * sets the bar to the share of difficultyKm within overallKm and fills a two-value summary text.
 * The two setters touch separate state, so they can be called in either order.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.format.DistanceFormatter
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.units.OutputFormat
import com.zendelix.units.PlaceholderBuilder

class SlopeRowView(context: Context) : LinearLayout(context) {

    private lateinit var mLabelView: TextView
    private lateinit var mPercentageView: PercentageView
    private lateinit var mInfoView: TextView

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_slope_row, this)
        mLabelView = findViewById(R.id.slope_view_label)
        mPercentageView = findViewById(R.id.slope_view_percentage_view)
        mInfoView = findViewById(R.id.slope_view_info)
    }

    fun setDifficulty(difficulty: DifficultyLabel) {
        // UNKNOWN maps to the artificial-snow string and gray. Any other label produces an empty
        // text and leaves the bar colour unchanged.
        val label: String = when (difficulty) {
            DifficultyLabel.EASY -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_easy)
                resources.getString(R.string.difficulty_easy)
            }
            DifficultyLabel.MODERATE -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_moderate)
                resources.getString(R.string.difficulty_medium)
            }
            DifficultyLabel.DIFFICULT -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_difficult)
                resources.getString(R.string.difficulty_difficult)
            }
            DifficultyLabel.UNKNOWN -> {
                mPercentageView.setColorOne(R.color.oa_gray_6f)
                resources.getString(R.string.artificalSnow)
            }
            else -> ""
        }

        mLabelView.text = label
    }

    fun setValues(difficultyKm: Int, overallKm: Int, lengthFormatter: DistanceFormatter) {
        // Calling setValues always makes the bar visible, whatever its visibility was before.
        mPercentageView.visibility = View.VISIBLE
        // The division is done in Double and then truncated: 3 of 12 gives 25.0, which becomes 25,
        // and 1 of 3 gives 33.3, which becomes 33. With overallKm 0, 0/0 is NaN, which becomes 0,
        // while a positive difficultyKm gives Infinity, which becomes Int.MAX_VALUE.
        mPercentageView.setPercentage((difficultyKm.toDouble() / overallKm.toDouble() * 100).toInt())

        // difficultyKm is formatted with OutputFormat.VALUE_ONLY and overallKm through formatInt;
        // they fill the first and second placeholders of rate_first_second.
        mInfoView.text = PlaceholderBuilder.ofResource(context, R.string.rate_first_second)
            .putFirst(lengthFormatter.formatValue(difficultyKm.toDouble(), OutputFormat.VALUE_ONLY))
            .putSecond(lengthFormatter.formatInt(overallKm))
            .text
    }
}
