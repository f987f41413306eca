package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.extensions.setBold
import com.zendelix.showcase.framework.extensions.setMediumTypeface
import com.zendelix.showcase.framework.extensions.setSelectableBackground
import com.zendelix.units.PlaceholderBuilder

/**
 * A view container that has between one and three columns of content.
 */
class ThreeColumnQuickFactsView : LinearLayout {

    /**
     * Both constructors inflate the layout and bind every lateinit view, so the setters can be
     * called right after construction.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
    }

    enum class ColumnPosition {
        FIRST,
        SECOND,
        THIRD,
    }

    enum class ContentType2 {
        LOADING_STATE,
        COUNT_AND_TEXT,
        TEXT,
        DOUBLE_LINE_TEXT,
        BUTTON,
        RATING,
        EMPTY,
    }

    private lateinit var contentContainer: ConstraintLayout
    private lateinit var firstColumn: FrameLayout
    private lateinit var secondColumn: FrameLayout
    private lateinit var thirdColumn: FrameLayout
    private lateinit var firstColumnContent: FrameLayout
    private lateinit var secondColumnContent: FrameLayout
    private lateinit var thirdColumnContent: FrameLayout
    private lateinit var firstColumnDivider: View
    private lateinit var secondColumnDivider: View
    private lateinit var topDivider: View
    private lateinit var bottomDivider: View
    /**
     * Every column counts as EMPTY until a setter runs; no setter shown here puts a column back to
     * EMPTY.
     */
    private var firstType: ContentType2 = ContentType2.EMPTY
    private var secondType: ContentType2 = ContentType2.EMPTY
    private var thirdType: ContentType2 = ContentType2.EMPTY

    private fun initViews(context: Context, attrs: AttributeSet? = null) {
        // The layout is attached to this view, so the findViewById calls below find its children
        // directly.
        inflate(context, R.layout.view_three_column_quick_facts, this)

        contentContainer = findViewById(R.id.content_container)

        firstColumn = findViewById(R.id.three_column_quick_facts_first)
        secondColumn = findViewById(R.id.three_column_quick_facts_second)
        thirdColumn = findViewById(R.id.three_column_quick_facts_third)
        firstColumnContent = findViewById(R.id.three_column_quick_facts_first_content)
        secondColumnContent = findViewById(R.id.three_column_quick_facts_second_content)
        thirdColumnContent = findViewById(R.id.three_column_quick_facts_third_content)
        firstColumnDivider = findViewById(R.id.three_column_quick_facts_first_divider)
        secondColumnDivider = findViewById(R.id.three_column_quick_facts_second_divider)
        topDivider = findViewById(R.id.three_column_quick_facts_divider_top)
        bottomDivider = findViewById(R.id.three_column_quick_facts_divider_bottom)
    }

//
// Getters/Setters
//

    fun setColumnContent(column: ColumnPosition, view: View, type: ContentType2) {
        when (column) {
            ColumnPosition.FIRST -> {
                // A column hidden by setTwoColumnLayout or hideThirdColumn still takes the new
                // content and type; this only logs, so the view is stored but won't show until
                // resetColumns runs.
                if (firstColumn.visibility == GONE) {
                    DebugLog.logError(
                        javaClass.name,
                        "The first column was joined before - the inflated view won't be visible therefore."
                    )
                }
                // Each column holds at most one content view; whatever was there before is removed
                // before the new one is added.
                firstColumnContent.removeAllViews()
                firstColumnContent.addView(view)
                // The stored type follows the last call for this column, and getColumnType and
                // getColumnCount rely on it.
                firstType = type
            }

            ColumnPosition.SECOND -> {
                if (secondColumn.visibility == GONE) {
                    DebugLog.logError(
                        javaClass.name,
                        "The second column was joined before - the inflated view won't be visible therefore."
                    )
                }
                secondColumnContent.removeAllViews()
                secondColumnContent.addView(view)
                secondType = type
            }

            ColumnPosition.THIRD -> {
                if (thirdColumn.visibility == GONE) {
                    DebugLog.logError(
                        javaClass.name,
                        "The third column was joined before - the inflated view won't be visible therefore."
                    )
                }
                thirdColumnContent.removeAllViews()
                thirdColumnContent.addView(view)
                thirdType = type
            }
        }
    }

    fun getColumnType(column: ColumnPosition): ContentType2 {
        return when (column) {
            ColumnPosition.FIRST -> firstType
            ColumnPosition.SECOND -> secondType
            ColumnPosition.THIRD -> thirdType
        }
    }

    fun getColumnCount(column: ColumnPosition): Int {
        // Only a COUNT_AND_TEXT column holds the count TextView, so any other type returns -1
        // without searching the column.
        if (getColumnType(column) != ContentType2.COUNT_AND_TEXT) {
            return -1
        }

        val layout = when (column) {
            ColumnPosition.FIRST -> firstColumnContent
            ColumnPosition.SECOND -> secondColumnContent
            ColumnPosition.THIRD -> thirdColumnContent
        }
        // A count that isn't a plain integer, such as "1.2k" or an empty string, also gives -1, so
        // -1 can't tell "no count column" apart from "count not numeric".
        return layout.findViewById<TextView>(R.id.three_column_count_text_count).text.toString()
            .toIntOrNull() ?: -1
    }

    /**
     * Sets the given column to a loading layout.
     *
     * @param column  The relevant column.
     * @param text    The loading text.
     * @param listener The optional click listener.
     */
    fun setColumnLoading(
        column: ColumnPosition,
        text: String,
        listener: OnClickListener?
    ) {
        val view = createLoadingView(text)

        // A listener makes the whole loading view clickable and gives it a selectable background;
        // with null the view gets neither.
        if (listener != null) {
            view.setOnClickListener(listener)
            view.setSelectableBackground()
        }

        setColumnContent(column, view, ContentType2.LOADING_STATE)
    }

    /**
     * Sets the given column.
     *
     * @param column     The relevant column.
     * @param count      The count text.
     * @param text       The text for the count.
     * @param large      If true, the text is displayed larger.
     * @param listener   The optional click listener, default null.
     */
    fun setColumnCountText(
        column: ColumnPosition,
        count: String,
        text: String,
        large: Boolean = false,
        listener: OnClickListener? = null
    ) {
        val view = createCountTextView(count, text, large)

        if (listener != null) {
            view.setOnClickListener(listener)
            view.setSelectableBackground()
        }

        setColumnContent(column, view, ContentType2.COUNT_AND_TEXT)
    }

    /**
     * Sets the given column.
     *
     * @param column      The relevant column.
     * @param text        The text.
     * @param description A description text.
     * @param emphasized  Whether to size this emphasized.
     * @param iconRes     The optional icon resource id.
     * @param listener    The optional click listener, default null.
     */
    fun setColumnText(
        column: ColumnPosition,
        text: String,
        description: String? = null,
        emphasized: Boolean = false,
        @DrawableRes iconRes: Int? = null,
        listener: OnClickListener? = null
    ) {
        val view = createTextView(text, description, emphasized, iconRes)

        if (listener != null) {
            view.setOnClickListener(listener)
            view.setSelectableBackground()
        }

        setColumnContent(column, view, ContentType2.TEXT)
    }

    /**
     * Sets the given column.
     *
     * @param column            The relevant column.
     * @param firstText         The first of the lines text.
     * @param firstDescription  The view description.
     * @param firstBold         Set text to bold.
     * @param secondText        The second of the lines text.
     * @param secondDescription The view description.
     * @param secondBold        Set text to bold.
     * @param secondSmall       Set text size to small.
     * @param gravity           The text gravity.
     * @param listener          The optional click listener, default null.
     */
    fun setColumnDoubleLineText(
        column: ColumnPosition,
        firstText: String,
        firstDescription: String?,
        firstBold: Boolean,
        secondText: String,
        secondDescription: String?,
        secondBold: Boolean,
        secondSmall: Boolean = false,
        gravity: Int = Gravity.START,
        listener: OnClickListener? = null
    ) {
        // This overload passes null for both icons and otherwise forwards every argument
        // unchanged.
        setColumnDoubleLineText(
            column = column,
            firstIconRes = null,
            firstText = firstText,
            firstDescription = firstDescription,
            firstBold = firstBold,
            secondIconRes = null,
            secondText = secondText,
            secondDescription = secondDescription,
            secondBold = secondBold,
            secondSmall = secondSmall,
            gravity = gravity,
            listener = listener
        )
    }

    /**
     * Sets the given column.
     *
     * @param column            The relevant column.
     * @param firstIconRes      Add an optional icon to the first text.
     * @param firstText         The first of the lines text.
     * @param firstDescription  The view description.
     * @param firstBold         Set text to bold.
     * @param secondIconRes     Add an optional icon to the second text.
     * @param secondText        The second of the lines text.
     * @param secondDescription The view description.
     * @param secondBold        Set text to bold.
     * @param secondSmall       Set text size to small.
     * @param gravity           The text gravity.
     * @param listener          The optional click listener, default null.
     */
    fun setColumnDoubleLineText(
        column: ColumnPosition,
        @DrawableRes firstIconRes: Int?,
        firstText: String,
        firstDescription: String?,
        firstBold: Boolean,
        @DrawableRes secondIconRes: Int?,
        secondText: String,
        secondDescription: String?,
        secondBold: Boolean = false,
        secondSmall: Boolean = false,
        gravity: Int = Gravity.START,
        listener: OnClickListener? = null
    ) {
        val view = createDoubleLineView(
            gravity,
            firstIconRes,
            firstText, firstDescription, firstBold,
            secondIconRes,
            secondText, secondDescription, secondBold, secondSmall
        )

        if (listener != null) {
            view.setOnClickListener(listener)
            view.setSelectableBackground()
        }

        setColumnContent(column, view, ContentType2.DOUBLE_LINE_TEXT)
    }

    /**
     * Sets the given column.
     *
     * @param column     The relevant column.
     * @param buttonText The button text.
     * @param listener The click listener.
     */
    fun setColumnButton(
        column: ColumnPosition,
        buttonText: String,
        listener: OnClickListener?
    ) {
        // The listener goes to the inner button rather than the column view, so the column keeps
        // no selectable background.
        setColumnContent(column, createButtonView(buttonText, listener), ContentType2.BUTTON)
    }

    /**
     * Sets the given column.
     *
     * @param column      The relevant column.
     * @param rating      The rating.
     * @param ratingCount The amount of ratings.
     * @param listener    The optional click listener.
     */
    fun setColumnRating(
        column: ColumnPosition,
        rating: Double,
        ratingCount: Int,
        listener: OnClickListener?
    ) {
        val view = createRatingView(rating, ratingCount)

        if (listener != null) {
            view.setOnClickListener(listener)
            view.setSelectableBackground()
        }

        setColumnContent(column, view, ContentType2.RATING)
    }

    fun setTopDividerVisible(visible: Boolean) {
        topDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setBottomDividerVisible(visible: Boolean) {
        bottomDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setDividersVisible(visible: Boolean) {
        setTopDividerVisible(visible)
        setBottomDividerVisible(visible)

        // Unlike resetColumns, this also hides or shows the two column dividers and both outer
        // dividers together.
        firstColumnDivider.visibility = if (visible) View.VISIBLE else View.GONE
        secondColumnDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

//
// Private
//

    /**
     * @param text    The loading text.
     */
    private fun createLoadingView(text: String): View {
        // Inflated with no parent, so the view has no layout params until setColumnContent adds it
        // to a column.
        val view = inflate(context, R.layout.view_three_column_loading_text, null)

        val textView = view.findViewById<TextView>(R.id.three_column_count_text_text)
        // The safe call leaves the view blank instead of throwing if the layout has no such
        // TextView.
        textView?.text = text

        return view
    }

    /**
     * @param count      The count text.
     * @param text       The text for the count.
     * @param large      If true, the text is displayed larger.
     */
    @Suppress("KotlinConstantConditions")
    private fun createCountTextView(
        count: String,
        text: String,
        large: Boolean
    ): View {
        val view = inflate(context, R.layout.view_three_column_count_text, null)

        val countView =
            view.findViewById<TextView>(R.id.three_column_count_text_count)
        @Suppress("SimplifyBooleanWithConstants")
        if (countView != null) {
            countView.text = count
            if (large == true) {
                // 16sp is applied only when large is true; otherwise the layout's own text size
                // stays.
                countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }

        val textView = view.findViewById<TextView>(R.id.three_column_count_text_text)
        textView?.text = text

        return view
    }

    /**
     * @param emphasized  Whether to size this emphasized.
     * @param description A description text.
     */
    @Suppress("KotlinConstantConditions")
    private fun createTextView(
        text: String,
        description: String?,
        emphasized: Boolean,
        @DrawableRes iconRes: Int?
    ): View {
        val view = inflate(context, R.layout.view_three_column_text, null)

        val textView = view.findViewById<TextView>(R.id.three_column_text_view_text)
        @Suppress("SimplifyBooleanWithConstants")
        if (textView != null) {
            textView.text = text
            if (description != null) {
                textView.contentDescription = description
            }
            if (emphasized == true) {
                // Emphasis sets 19sp and a medium typeface together; with emphasized false both
                // stay as the layout defines them.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                textView.setMediumTypeface()
            }
            if (iconRes != null) {
                // The icon goes at the start edge, which is the left side in LTR and the right in
                // RTL, drawn at its intrinsic size.
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(textView.context, iconRes),
                    null,
                    null,
                    null
                )
            }
        }

        return view
    }

    private fun createButtonView(
        buttonText: String,
        listener: OnClickListener?
    ): View {
        val view = inflate(context, R.layout.view_three_column_button, null)

        val button = view.findViewById<StandardButton>(R.id.three_column_button_view_button)
        if (button != null) {
            button.text = buttonText
            button.setOnClickListener(listener)
        }

        return view
    }

    private fun createDoubleLineView(
        gravity: Int,

        @DrawableRes firstIconRes: Int?,
        firstText: String,
        firstDescription: String?,
        firstBold: Boolean,

        @DrawableRes secondIconRes: Int?,
        secondText: String,
        secondDescription: String?,
        secondBold: Boolean,
        secondSmall: Boolean
    ): View {
        // The cast to LinearLayout needs this layout's root to be a LinearLayout, since gravity is
        // set on that root.
        val view =
            inflate(context, R.layout.view_three_column_double_line_text, null) as LinearLayout
        view.gravity = gravity

        val firstTextView =
            view.findViewById<TextView>(R.id.three_column_double_line_text_first)
        if (firstTextView != null) {
            firstTextView.text = firstText
            // A null description leaves the layout's own content description unchanged rather than
            // clearing it.
            firstDescription?.let { firstTextView.contentDescription = it }
            firstIconRes?.let {
                firstTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(firstTextView.context, firstIconRes),
                    null,
                    null,
                    null
                )
            }
            if (firstBold) {
                firstTextView.setBold()
            }
        }

        val secondTextView =
            view.findViewById<TextView>(R.id.three_column_double_line_text_second)
        if (secondTextView != null) {
            secondTextView.text = secondText
            secondDescription?.let { secondTextView.contentDescription = it }
            secondIconRes?.let {
                secondTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(secondTextView.context, secondIconRes),
                    null,
                    null,
                    null
                )
            }
            if (secondBold) {
                secondTextView.setBold()
            }
            if (secondSmall) {
                // 12sp is applied only when secondSmall is true; bold and small can both apply to
                // the second line.
                secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
        }

        return view
    }

    /**
     * @param rating      The rating.
     * @param ratingCount The amount of ratings.
     */
    private fun createRatingView(rating: Double, ratingCount: Int): View {
        val view = inflate(context, R.layout.view_three_column_rating, null)

        val ratingView = view.findViewById<RatingView>(R.id.three_column_rating_stars)
        // The stars are updated with the second argument false; nothing is set if the layout has
        // no rating view.
        ratingView?.updateStars(rating, false)

        val countView = view.findViewById<TextView>(R.id.three_column_rating_count)
        // The count is wrapped in parentheses by PlaceholderBuilder, so a count of 42 shows as
        // "(42)".
        countView?.text =
            PlaceholderBuilder.of(countView.context)
                .parenthesize(ratingCount.toString())
                .text

        return view
    }

    //
    // Layout
    //

    fun setTwoColumnLayout() {
        resetColumns()

        var params = firstColumn.layoutParams as ConstraintLayout.LayoutParams
        // The horizontal weight is set on the first column's ConstraintLayout params; with the second column hidden, a
        // value of 2 against the third column's share lets the first column take the space the
        // second one left.
        params.horizontalWeight = 2f
        firstColumn.layoutParams = params

        // The second column's divider stays visible here, because resetColumns makes it visible
        // and only setDividersVisible(false) hides it again.
        secondColumn.visibility = GONE
    }

    fun hideThirdColumn() {
        resetColumns()

        // Only the third column is hidden; its content and stored type stay, and the second column
        // divider stays visible.
        thirdColumn.visibility = GONE
    }

    fun resetColumns() {
        firstColumn.visibility = VISIBLE
        // Clearing any earlier layout first means each layout call starts from all three columns
        // visible at weight 1, so calls don't stack on one another.
        firstColumnDivider.visibility = VISIBLE
        secondColumn.visibility = VISIBLE
        secondColumnDivider.visibility = VISIBLE
        thirdColumn.visibility = VISIBLE

        var params = firstColumn.layoutParams as ConstraintLayout.LayoutParams
        params.horizontalWeight = 1f
        firstColumn.layoutParams = params

        params = secondColumn.layoutParams as ConstraintLayout.LayoutParams
        params.horizontalWeight = 1f
        secondColumn.layoutParams = params
    }
}
