/*
 * Shows an avalanche danger level as five stacked bars, with a title and a day label. The
 * constructor inflates the layout and stores the child views in lateinit fields, and updateLevel
 * and setTitle then write to those fields. updateLevel fills the bars up to the given level with
 * that level's drawable. It gives every other bar a neutral drawable that depends on whether the
 * day is the active one.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.showcase.framework.extensions.setBold

class AvalancheDangerLevelView(context: Context) : LinearLayout(context) {

    private lateinit var wrapper: LinearLayout
    private lateinit var titleText: TextView
    private lateinit var levelFive: View
    private lateinit var levelFour: View
    private lateinit var levelThree: View
    private lateinit var levelTwo: View
    private lateinit var levelOne: View
    private lateinit var dayText: TextView

    /**
     * Running inflateViews here sets every lateinit field before any caller can reach updateLevel
     * or setTitle, so those calls never hit an uninitialised property. The attrs parameter of
     * inflateViews is not used.
     */
    init {
        inflateViews(context)
    }

    fun inflateViews(context: Context, attrs: AttributeSet? = null) {
        inflate(context, R.layout.view_avalanche_danger_level, this)

        wrapper = findViewById(R.id.avalanche_danger_level_wrapper)
        titleText = findViewById(R.id.avalanche_danger_level_title)
        levelFive = findViewById(R.id.avalanche_danger_level_5)
        levelFour = findViewById(R.id.avalanche_danger_level_4)
        levelThree = findViewById(R.id.avalanche_danger_level_3)
        levelTwo = findViewById(R.id.avalanche_danger_level_2)
        levelOne = findViewById(R.id.avalanche_danger_level_1)
        dayText = findViewById(R.id.avalanche_danger_level_day)
    }

    fun updateLevel(
        active: Boolean,
        level: Int,
        dayString: String
    ) {
        // Only the active case touches the wrapper background and the day text weight. An inactive
        // call leaves both exactly as they were.
        if (active) {
            wrapper.background =
                context.getDrawable(R.drawable.background_avalanche_danger_active_rounded)
            dayText.setBold()
        }

        dayText.text = dayString

        // Levels 0 to 5 each map to their own drawable, and any other value yields null.
        val levelDrawable = when (level) {
            0 -> context.getDrawable(R.drawable.background_avalanche_danger_level_0)
            1 -> context.getDrawable(R.drawable.background_avalanche_danger_level_1)
            2 -> context.getDrawable(R.drawable.background_avalanche_danger_level_2)
            3 -> context.getDrawable(R.drawable.background_avalanche_danger_level_3)
            4 -> context.getDrawable(R.drawable.background_avalanche_danger_level_4)
            5 -> context.getDrawable(R.drawable.background_avalanche_danger_level_5)
            else -> null
        }

        // Bars above the level show this drawable, so active and inactive days differ only in
        // their empty bars.
        val inactiveLevelDrawable = if (active) {
            context.getDrawable(R.drawable.background_avalanche_danger_active)
        } else {
            context.getDrawable(R.drawable.background_avalanche_danger_inactive)
        }

        // Bars fill upward by comparison. Level 3 gives bars one to three the level-3 drawable and
        // bars four and five the neutral one. Level 0 or a negative level leaves all five neutral,
        // so the level-0 drawable never shows. Level 7 makes all five comparisons true, and every
        // bar gets the null drawable and no background.
        levelOne.background = if (level > 0) levelDrawable else inactiveLevelDrawable
        levelTwo.background = if (level > 1) levelDrawable else inactiveLevelDrawable
        levelThree.background = if (level > 2) levelDrawable else inactiveLevelDrawable
        levelFour.background = if (level > 3) levelDrawable else inactiveLevelDrawable
        levelFive.background = if (level > 4) levelDrawable else inactiveLevelDrawable
    }

    fun setTitle(title: String) {
        titleText.text = title
    }
}
