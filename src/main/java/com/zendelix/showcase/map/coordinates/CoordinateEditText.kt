/*
 * Single-line, bold, upper-case edit field whose behaviour comes from a Config given to
 * setConfiguration. Once configured, the view is its own text, focus and editor-action listener.
 * Every text change is checked against the Config's regex and reported through onValidityChanged,
 * and focus changes are forwarded to onFocusChanged. The Done keyboard action hides the soft
 * keyboard.
 */
package com.zendelix.showcase.map.coordinates

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R

class CoordinateEditText : AppCompatEditText, TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Null until setConfiguration runs. Every use goes through safe calls, so an unconfigured
     * field reports nothing to any listener.
     */
    private var config: Config? = null

    /**
     * Only a context constructor exists, so the view can be created in code but not inflated from
     * XML.
     */
    constructor(context: Context) : super(context) {
        background = ContextCompat.getDrawable(context, R.drawable.background_white)
    }

    fun setConfiguration(config: Config) {
        this.config = config
        setTypeface(null, Typeface.BOLD)
        hint = config.placeHolder
        // The length filter always comes first. A null Config.filter is dropped by listOfNotNull,
        // so maxLength 5 with no filter gives exactly one filter.
        filters = listOfNotNull(InputFilter.LengthFilter(config.maxLength), config.filter).toTypedArray()
        inputType = config.inputType
        isSingleLine = true
        maxLines = 1
        isAllCaps = true
        textSize = 16F
        // lastField = true selects Next and false selects Done. Only Done is handled in
        // onEditorAction.
        imeOptions = if (config.lastField) {
            EditorInfo.IME_ACTION_NEXT
        } else {
            EditorInfo.IME_ACTION_DONE
        }

        onFocusChangeListener = this
        setOnEditorActionListener(this)
        addTextChangedListener(this)
    }

    var configuration: Config?
        get() = config
        @JvmName("applyConfiguration")
        set(value) {
            value?.let { setConfiguration(it) }
        }

    fun clearText() {
        text?.clear()
    }

    fun focusAndShowKeyboard() {
        // Focus is requested before the input method is asked to show, so the keyboard attaches to
        // this field.
        requestFocus()
        this.showKeyboard()
    }

    override fun afterTextChanged(text: Editable?) {
        // Blank text and text the configured pattern does not match count as invalid, so
        // whitespace alone never reports the field as valid.
        if (text.isNullOrEmpty() || text.isBlank() || config?.regex?.matches(text) == false) {
            config?.listener?.onValidityChanged(false)
        } else {
            config?.listener?.onValidityChanged(true)
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only Done is consumed. Returning false for other actions, such as Next, leaves the
        // default focus move to the framework.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard()
            return true
        }
        return false
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        config?.listener?.onFocusChanged(hasFocus)
    }

    private fun hideKeyboard() {
        // as? gives null instead of throwing if the service is not an InputMethodManager, and the
        // call is then skipped.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(windowToken, 0)
    }

    private fun showKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(this, InputMethodManager.SHOW_FORCED)
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * regex must match the whole text (matches, not find), maxLength feeds the LengthFilter, and
     * listener receives the focus and validity callbacks.
     */
    class Config(
            val regex: Regex,
            val maxLength: Int,
            val placeHolder: String,
            val lastField: Boolean = true,
            val inputType: Int = InputType.TYPE_CLASS_NUMBER,
            val filter: InputFilter? = null,
            val listener: ValidityListener? = null
    )

    /**
     * BritishGridInput passes itself as this listener. onValidityChanged fires after every text
     * edit, not only when validity flips.
     */
    interface ValidityListener {
        fun onFocusChanged(hasFocus: Boolean)
        fun onValidityChanged(valid: Boolean)
    }
}
