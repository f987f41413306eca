/*
 * A coordinate entry row that inflates a layout holding a title, an expand/collapse button, an
 * error label and three containers, then fills those containers with views that subclasses pass to
 * setCoordinatesViews. To submit, the text of every child in the three containers is joined in
 * order into one string, passed to validateCoordinate and then buildItem, which subclasses
 * override, and a non-null result goes to the ConversionListener. Focus and validity callbacks
 * from CoordinateEditText fields are forwarded to the listener along with the row's type string.
 * Because every listener call and every submit is skipped while type is null, setTitle must be
 * called first.
 */
package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.CoordinatesItem

/**
 * Base class for a row of EditText items which allow the user to enter coordinates.
 */
open class CoordinatesEntryRow(context: Context) : ConstraintLayout(context), CoordinateEditText.ValidityListener {

    /**
     * Set only through setTitle; while it is null, submitCoordinate and the focus and validity
     * callbacks do nothing.
     */
    var type: String? = null
        private set

    private var parentContainer: ViewGroup? = null
    private var titleView: TextView? = null
    private var expandButton: ImageButton? = null
    private var conversionListener: ConversionListener? = null

    private var firstCoordinateContainer: ViewGroup? = null
    private var secondCoordinateContainer: ViewGroup? = null
    private var thirdCoordinateContainer: ViewGroup? = null

    /**
     * Starts true, so the first tap on the title or button collapses the row.
     */
    private var expanded = true

    private var errorView: TextView? = null

    /**
     * Shared by all calls to getCoordinate, which clears it before each build.
     */
    private var coordinateBuilder: StringBuilder

    init {
        // Passing this as the root attaches the layout to the row, so the findViewById calls
        // inside apply search the newly inflated children.
        inflate(context, R.layout.view_coordinates_entry_row, this).apply {
            parentContainer = findViewById(R.id.parentContainer)

            titleView = findViewById(R.id.title)

            expandButton = findViewById(R.id.expand_collapse_button)

            firstCoordinateContainer = findViewById(R.id.coordinate_view_first)
            secondCoordinateContainer = findViewById(R.id.coordinate_view_second)
            thirdCoordinateContainer = findViewById(R.id.coordinate_view_third)

            expandButton?.setOnClickListener {
                setExpanded(!expanded)
            }

            titleView?.setOnClickListener {
                setExpanded(!expanded)
            }

            errorView = findViewById(R.id.error_message)
        }
        // Declared without an initializer, so it has to be assigned here in init.
        coordinateBuilder = StringBuilder()
    }

    /**
     * These read-only getters are how subclasses reach the containers and the listener.
     */
    protected val coordinateViewFirst: ViewGroup?
        get() = firstCoordinateContainer

    protected val coordinateViewSecond: ViewGroup?
        get() = secondCoordinateContainer

    protected val coordinateViewThird: ViewGroup?
        get() = thirdCoordinateContainer

    protected val listener: ConversionListener?
        get() = conversionListener

    /**
     * Set the title of the coordinate type.
     *
     * @param type See [CoordinatesItem.Type.mRawValue]
     */
    fun setTitle(type: String) {
        this@CoordinatesEntryRow.type = type
        // The raw type is stored for listener calls, while the title shows the display name that
        // CoordinateHelper derives from it.
        titleView?.text = CoordinateHelper.getCoordinateTypeName(context, type)
    }

    /**
     * Set the title of the coordinate type.
     *
     * @param type See [CoordinatesItem.Type]
     */
    fun setTitle(type: CoordinatesItem.Type) {
        setTitle(type.mRawValue)
    }

    /**
     * Create and fill up the UI views representing the coordinates.
     *
     * @param partOne The first part the expected coordinate string.
     * @param partTwo The second part the expected coordinate string.
     * @param partThree The third part the expected coordinate string.
     */
    fun setCoordinatesViews(
        partOne: List<View>?,
        partTwo: List<View>? = null,
        partThree: List<View>? = null
    ) {
        // A null or empty first part aborts the whole call, so parts two and three are ignored
        // too. Views are appended after any existing children rather than replacing them.
        if (partOne.isNullOrEmpty()) return

        partOne.forEach { coordinateView ->
            coordinateViewFirst?.addView(coordinateView)
        }

        partTwo?.forEach { coordinateView ->
            coordinateViewSecond?.addView(coordinateView)
        }

        partThree?.forEach { coordinateView ->
            coordinateViewThird?.addView(coordinateView)
        }
    }

    fun setConversionListener(listener: ConversionListener) {
        conversionListener = listener
    }

    /**
     * Checks the coordinate string for the expected coordinate type.
     *
     * @param coordinate The coordinate to check.
     */
    open fun validateCoordinate(coordinate: String): Boolean? {
        // In submitCoordinate only a result of true stops the submit, so this base null lets it
        // continue to buildItem.
        return null
    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    open fun onCoordinateChanged(coordinate: String?, isValid: Boolean) {
    }

    /**
     * Converts a coordinate string of the given type.
     *
     * @return The converted coordinate or null.
     */
    open fun buildItem(
        type: String,
        coordinate: String
    ): org.locationtech.proj4j.ProjCoordinate? {
        // The base class returns null, so nothing reaches the listener unless a subclass overrides
        // this.
        return null
    }

    /**
     * Each access creates a new view, so each spacer can be added as its own child; getCoordinate
     * includes its single space in the joined string.
     */
    val spacerView: TextView
        get() = createTextView(" ")

    fun createRadioGroup(
        directions: List<String>,
        defaultSelection: Int = 0
    ) = RadioGroup(context).apply {
        orientation = RadioGroup.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // Each button's id is its list index, so checkedRadioButtonId is the selected index. For
        // example, ["N", "S"] with the default 0 checks "N", whose id is 0.
        directions.forEachIndexed { idx, optText ->
            addView(createRadioButton(optText, defaultSelection == idx, idx))
        }

    }

    fun createTextView(label: String, isInvisible: Boolean = false) =
        TextView(context).apply {
            setText(label)
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            // An invisible label still takes up space and its text is still joined by
            // getCoordinate.
            visibility = if (isInvisible) View.INVISIBLE else View.VISIBLE
        }

    protected fun createRadioButton(
        text: String,
        isChecked: Boolean = false,
        id: Int = View.NO_ID
    ) = RadioButton(context).apply {
        setText(text)
        this.isChecked = isChecked
        this.id = id
        textSize = 16f
        setTypeface(null, Typeface.BOLD)
    }

    /**
     * When collapsed the button shows an up arrow; when expanded it shows a down arrow.
     */
    fun setExpanded(isExpanded: Boolean) {
        if (!isExpanded) {
            firstCoordinateContainer?.visibility = GONE
            secondCoordinateContainer?.visibility = GONE
            thirdCoordinateContainer?.visibility = GONE
            expandButton?.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.ic_arrowhead_up_16dp)
            )
            this@CoordinatesEntryRow.expanded = false
        } else {
            firstCoordinateContainer?.visibility = VISIBLE
            secondCoordinateContainer?.visibility = VISIBLE
            thirdCoordinateContainer?.visibility = VISIBLE
            expandButton?.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.ic_arrowhead_down_16dp)
            )
            this@CoordinatesEntryRow.expanded = true
        }
    }

    fun showError(message: String) {
        errorView?.apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    fun clearError() {
        errorView?.apply {
            text = ""
            visibility = View.GONE
        }
    }

    /**
     * Only CoordinateEditText children are cleared; labels and radio selections keep their values.
     */
    fun clearCoordinateFields() {
        firstCoordinateContainer?.apply {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child is CoordinateEditText) {
                    child.clearText()
                }
            }
        }
        secondCoordinateContainer?.apply {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child is CoordinateEditText) {
                    child.clearText()
                }
            }
        }
        thirdCoordinateContainer?.apply {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child is CoordinateEditText) {
                    child.clearText()
                }
            }
        }
    }

    private fun hasInputText(): Boolean =
        containsText(firstCoordinateContainer)
            || containsText(secondCoordinateContainer)
            || containsText(thirdCoordinateContainer)

    /**
     * True if any CoordinateEditText child has non-blank text; a null container yields false.
     */
    private fun containsText(container: ViewGroup?): Boolean {
        val editText = container?.children
            ?.filter { it is CoordinateEditText }
            ?.firstOrNull { (it as CoordinateEditText).text?.isNotBlank() == true }
        return editText != null
    }

    /**
     * Containers are read in order first, second, third. A RadioGroup adds the checked button's
     * text, or nothing if none is checked. Every other child adds its text. For example, "50", "°"
     * and a RadioGroup with N checked produce "50°N". findViewById is called on the group itself,
     * so repeated index ids in other groups do not collide.
     */
    private fun getCoordinate(): String {
        coordinateBuilder.clear()
        firstCoordinateContainer?.apply {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child is RadioGroup) {
                    val radioButton = child.findViewById<RadioButton>(child.checkedRadioButtonId)
                    if (radioButton != null) {
                        coordinateBuilder.append(radioButton.text)
                    }
                } else {
                    // Every non-RadioGroup child must be a TextView (EditText qualifies), or this
                    // cast throws.
                    coordinateBuilder.append((child as TextView).text.toString())
                }
            }
        }
        secondCoordinateContainer?.apply {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child is RadioGroup) {
                    val radioButton = child.findViewById<RadioButton>(child.checkedRadioButtonId)
                    if (radioButton != null) {
                        coordinateBuilder.append(radioButton.text)
                    }
                } else {
                    coordinateBuilder.append((child as TextView).text.toString())
                }
            }
        }
        thirdCoordinateContainer?.apply {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // Here every child is cast to TextView, so this container must not hold a
                // RadioGroup.
                coordinateBuilder.append((child as TextView).text.toString())
            }
        }
        return coordinateBuilder.toString()
    }

    /**
     * The string is built, then checked, then converted; each step depends on the one before.
     */
    fun submitCoordinate() {
        type?.let { type ->
            val coordinate = getCoordinate()

            // A subclass returning true ends the submit here, while null or false go on to
            // buildItem.
            if (validateCoordinate(coordinate) == true) {
                return
            }

            val item = buildItem(type, coordinate)
            if (item != null) {
                listener?.onCoordinateSubmitted(item)
            }
        }
    }

    /**
     * When focus is lost and some field holds text, the listener gets onEditEnded. When focus is
     * lost and all fields are blank, only the highlight is removed and the listener is not told.
     * Gaining focus always reports onEditStarted.
     */
    override fun onFocusChanged(hasFocus: Boolean) {
        val isChanged = hasInputText()
        if (!hasFocus) {
            if (isChanged) {
                type?.let { type ->
                    listener?.onEditEnded(type)
                }
            } else {
                setHighlighted(false)
            }
        } else {
            type?.let { type ->
                listener?.onEditStarted(type)
            }
        }
    }

    /**
     * Both branches pass the same value. The only difference is that an invalid row with all
     * fields blank also has its error label cleared.
     */
    override fun onValidityChanged(isValid: Boolean) {
        type?.let { type ->
            if (!isValid && !hasInputText()) {
                clearError()
                listener?.onValidityChanged(type, false)
            } else {
                listener?.onValidityChanged(type, isValid)
            }
        }
    }

    /**
     * Acts only when currentType equals this row's type: it focuses the first CoordinateEditText
     * in the first container, opens the keyboard and highlights the row.
     */
    open fun resetIfSameType(currentType: String?) {
        if (currentType == null || type != currentType) return
        coordinateViewFirst?.apply {
            children.find { it is CoordinateEditText }?.let { firstEditText ->
                (firstEditText as CoordinateEditText).focusAndShowKeyboard()
            }
        }
        setHighlighted(true)
    }

    /**
     * currentType is only null-checked, not compared with type, so any non-null value clears this
     * row.
     */
    fun reset(currentType: String?) {
        if (currentType == null) return
        clearCoordinateFields()
        clearError()
        setHighlighted(false)
    }

    /**
     * The background uses one gray for a highlighted row and another gray otherwise.
     */
    fun setHighlighted(isHighlighted: Boolean) {
        parentContainer?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (isHighlighted) R.color.oa_gray_d7 else R.color.oa_gray_f3
            )
        )
    }

    /**
     * Returning "" rejects the whole inserted span if any character is not a letter; returning
     * null accepts the input unchanged. Pasting "AB1", for example, inserts nothing. Each access
     * builds a new filter.
     */
    protected val letterInputFilter: InputFilter
        get() = InputFilter { source, start, end, _, _, _ ->
            for (index in start until end) {
                if (!Character.isLetter(source[index])) {
                    return@InputFilter ""
                }
            }
            null
        }

    /**
     * Works like letterInputFilter but also accepts digits, so "AB1" is accepted and "A-1" is
     * rejected as a whole.
     */
    protected val letterOrDigitInputFilter: InputFilter
        get() = InputFilter { source, start, end, _, _, _ ->
            for (index in start until end) {
                if (!Character.isLetterOrDigit(source[index])) {
                    return@InputFilter ""
                }
            }
            null
        }

    companion object

    /**
     * Receives row events tagged with the raw type string. This class calls every method except
     * onBuddySelected.
     */
    interface ConversionListener {
        fun onValidityChanged(type: String, isValid: Boolean)
        fun onCoordinateSubmitted(newItem: org.locationtech.proj4j.ProjCoordinate)
        fun onEditStarted(type: String)
        fun onEditEnded(type: String)
        fun onBuddySelected(type: String)
    }
}
