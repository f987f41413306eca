/*
 * Turns tags, tour difficulties, rating labels and skiing techniques into display entries and
 * renders them into a PropertyView. Each entry holds either literal text or a string resource id,
 * plus optional background and accent color resource ids; the companion's factory methods are the
 * only public way to set colors. bindView resolves the text and then picks the colors, falling
 * back to a gray background with black text when no background is set. createView builds a view
 * only when hasContent is true, so entries without text yield null.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.Difficulty
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.views.PropertyView

/**
 * A property, e.g. a difficulty, that can be shown in a [PropertyView].
 */
@Suppress("unused")
class DifficultyProperty private constructor(

    /**
     * A descriptive text.
     */
    private var text: String? = null,

    /**
     * A text resource id that will be loaded from the resources when needed. Use this if possible instead of [text].
     */
    val textResId: Int = 0) {

    /**
     * Keeps the tag's title as literal text; textResId stays 0, so content depends only on the
     * title being non-empty.
     */
    constructor(property: Tag) : this(text = property.title)

    /**
     * Any label other than the three handled ones (for example UNKNOWN) maps to 0, which leaves
     * the entry without content.
     */
    private constructor(label: DifficultyLabel) : this(
        text = null,
        textResId = when (label) {
            DifficultyLabel.EASY -> R.string.difficulty_easy
            DifficultyLabel.MODERATE -> R.string.difficulty_medium
            DifficultyLabel.DIFFICULT -> R.string.difficulty_difficult
            else -> 0
        }
    ) {
        // The secondary constructor body runs after the property initializers, so the background
        // chosen here is not reset to the 0 default.
        applyLabelColor(label)
    }

    /**
     * A background color resource id, if any.
     */
    var backgroundColor: Int = 0

    /**
     * An accent color resource id, if any.
     */
    var accentColor: Int = 0

    /**
     * Only the background is set; accent stays 0, so bindView reuses the background as accent,
     * e.g. EASY gives oa_difficulty_easy for both.
     */
    private fun applyLabelColor(label: DifficultyLabel) {
        backgroundColor = when (label) {
            DifficultyLabel.EASY -> R.color.oa_difficulty_easy
            DifficultyLabel.MODERATE -> R.color.oa_difficulty_moderate
            DifficultyLabel.DIFFICULT -> R.color.oa_difficulty_difficult
            else -> 0
        }
    }

    fun hasContent(): Boolean {
        // A resource id of 0 or less counts as absent, so plain text is the fallback.
        return textResId > 0 || !text.isNullOrEmpty()
    }

    /**
     * Creates a new View filled with the content of this property. Returns null if the property has no content.
     */
    fun createView(context: Context, optional: Boolean = false): View? {
        return if (hasContent()) {
            val view = PropertyView(context)
            bindView(context, view, optional)
            view
        } else null
    }

    /**
     * Fills this [PropertyView] with the content of this property.
     */
    fun bindView(context: Context, view: PropertyView?, optional: Boolean): Boolean {
        if (!hasContent() || view == null)
            return false

        // The resource id wins over text whenever both are present.
        val propertyText: String = if (textResId > 0) context.resources.getString(textResId) else (text ?: "")

        var backgroundResId = this.backgroundColor
        var textColor = R.color.oa_white

        // White text is the default; black is used when there is no background or a white one,
        // e.g. fromDifficulty's white background gives black text.
        if (backgroundResId <= 0 || backgroundResId == R.color.oa_white) {
            textColor = R.color.oa_black
        }
        // This runs after the text color check, so a missing background gives gray with black
        // text.
        if (backgroundResId <= 0) {
            backgroundResId = R.color.oa_gray_divider
        }

        var accentColor = this.accentColor

        // A missing accent takes the resolved background, which may be the gray fallback.
        if (accentColor <= 0) {
            accentColor = backgroundResId
        }

        // Color resource ids become ARGB ints here; the accent color is passed as the labelWidth
        // argument.
        view.setFormattedText(
            propertyText,
            ContextCompat.getColor(context, backgroundResId),
            ContextCompat.getColor(context, textColor),
            optional,
            labelWidth = ContextCompat.getColor(context, accentColor)
        )
        return true
    }

    companion object DifficultyFactory {

        @JvmStatic

        fun fromTitle(text: String): DifficultyProperty {
            // Wraps the text in a Tag so the public Tag constructor can be reused.
            return DifficultyProperty(Tag.builder().title(text).build() as Tag)
        }

        @JvmStatic

        fun fromDifficulty(difficulty: Difficulty): DifficultyProperty? {
            // Difficulties of this scale type are dropped; fromTour removes the nulls with
            // mapNotNull.
            if (difficulty.type == "defaultDifficultyScale") {
                return null
            }

            val diff = fromTitle(difficulty.value)
            // A white background with a black accent; bindView then picks black text.
            diff.backgroundColor = R.color.oa_white
            diff.accentColor = R.color.oa_black
            return diff
        }

        @JvmStatic

        fun fromTags(properties: List<Tag>): List<DifficultyProperty> {
            return properties.map { DifficultyProperty(it) }
        }

        @JvmStatic

        fun fromTourSnippet(tourSnippet: TourSnippet): DifficultyProperty {
            val label: DifficultyLabel =
                if (tourSnippet.ratingInfo != null) tourSnippet.ratingInfo.difficultyLabel else DifficultyLabel.UNKNOWN
            return DifficultyProperty(label)
        }

        @JvmStatic

        fun fromTour(tour: Tour): List<DifficultyProperty> {
            // A null difficulties list gives an empty result.
            val difficulties = tour.difficulties ?: return emptyList()
            return difficulties.mapNotNull { fromDifficulty(it) }
        }

        @JvmStatic

        fun fromSkiingTechniques(context: Context, skiingTechniques: Set<SkiingTechnique>): List<DifficultyProperty> {
            // Each technique becomes a plain-text entry, in the set's iteration order; unmatched
            // techniques use the unknown string from the com.zendelix.skyline resources.
            return skiingTechniques.map { skiingTechnique: SkiingTechnique ->
                val stringRes = when (skiingTechnique) {
                    SkiingTechnique.CLASSIC -> R.string.classic
                    SkiingTechnique.SKATING -> R.string.skating
                    else -> com.zendelix.skyline.R.string.unknown
                }

                DifficultyProperty.fromTitle(context.getString(stringRes))
            }
        }
    }
}
