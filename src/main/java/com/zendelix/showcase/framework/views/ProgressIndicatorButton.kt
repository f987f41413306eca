/*
 * Shows one progress value twice, as a PercentageView graphic and as percent text from
 * FormatterFactory, both inside a layout inflated straight into the card. setPercentage updates
 * both together, while setColors only recolors the graphic.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory

class ProgressIndicatorButton constructor(
    context: Context, attrs: AttributeSet? = null
) : CardView(context, attrs) {

    private var percentageView: PercentageView
    private var percentageText: TextView

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.view_progress_button, this, true)

        percentageView = root.findViewById(R.id.percentage_view)
        // Default colors set at construction; setColors can replace them later.
        percentageView.setColorOne(R.color.progress_button_color_one)
        percentageView.setColorTwo(R.color.progress_button_color_two)

        percentageText = root.findViewById(R.id.percentage)
    }

    fun setPercentage(percentage: Int) {
        percentageView.setPercentage(percentage)
        // A fresh formatter is built from the context on each call.
        percentageText.text = FormatterFactory.FACTORY.create(context).createPercentFormatter().setPercent(percentage).formatDefault()
    }

    fun setColors(colorOne: Int, colorTwo: Int) {
        percentageView.setColorOne(colorOne)
        percentageView.setColorTwo(colorTwo)
    }
}
