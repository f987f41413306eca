/*
 * Builds a teaser from a layout: a title, three columns each made of a title, a clickable icon and
 * a text, an optional extra line, an action button, and a LoadingStateView. Callers fill the
 * content through setters that assign texts and wrap click lambdas in listeners. setProgressState
 * passes the state on to the LoadingStateView and shows the content container only in the idle
 * states. The three icons can be read from outside so callers can load images into them, but they
 * cannot be replaced.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.erzgebirge.R

class ThreeColumnTeaserView(context: Context) : LinearLayout(context) {

    private lateinit var contentContainer: ConstraintLayout
    private lateinit var loadingStateView: LoadingStateView
    private lateinit var teaserTitle: TextView
    private lateinit var firstTitle: TextView
    private lateinit var secondTitle: TextView
    private lateinit var thirdTitle: TextView
    /**
     * The getter is public but the setter is private, so callers may change what an icon shows but
     * never swap the view itself.
     */
    lateinit var firstIcon: ImageView
        private set
    lateinit var secondIcon: ImageView
        private set
    lateinit var thirdIcon: ImageView
        private set
    private lateinit var firstText: TextView
    private lateinit var secondText: TextView
    private lateinit var thirdText: TextView
    private lateinit var additionalString: TextView
    private lateinit var btnAction: StandardButton

    init {
        // attrs is always null here, because the only constructor takes just a Context.
        initViews(context, null)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        // inflate attaches the layout to this view, so every findViewById below must run after it.
        // Each id must exist in view_three_column_teaser.
        inflate(context, R.layout.view_three_column_teaser, this)

        contentContainer = findViewById(R.id.content_container)
        teaserTitle = findViewById(R.id.three_column_teaser_title)
        firstTitle = findViewById(R.id.three_column_teaser_first_title)
        secondTitle = findViewById(R.id.three_column_teaser_second_title)
        thirdTitle = findViewById(R.id.three_column_teaser_third_title)
        firstIcon = findViewById(R.id.three_column_teaser_first_icon)
        secondIcon = findViewById(R.id.three_column_teaser_second_icon)
        thirdIcon = findViewById(R.id.three_column_teaser_third_icon)
        firstText = findViewById(R.id.three_column_teaser_first_text)
        secondText = findViewById(R.id.three_column_teaser_second_text)
        thirdText = findViewById(R.id.three_column_teaser_third_text)
        btnAction = findViewById(R.id.three_column_teaser_action_button)
        additionalString = findViewById(R.id.three_column_teaser_additional_string)
        loadingStateView = findViewById(R.id.loading_state)
    }

    fun setTitle(title: String) {
        teaserTitle.text = title
    }

    fun setFirstItem(title: String, text: String, clickCallback: () -> Unit) {
        firstTitle.text = title
        // Only the icon receives the click; the title and text stay non-clickable. Calling the
        // method again replaces the previous listener.
        firstIcon.setOnClickListener { clickCallback() }
        firstText.text = text
    }

    fun setSecondItem(title: String, text: String, clickCallback: () -> Unit) {
        secondTitle.text = title
        secondIcon.setOnClickListener { clickCallback() }
        secondText.text = text
    }

    fun setThirdItem(title: String, text: String, clickCallback: () -> Unit) {
        thirdTitle.text = title
        thirdIcon.setOnClickListener { clickCallback() }
        thirdText.text = text
    }

    /**
     * A null text hides the line with GONE. A non-null text only sets the text and never sets
     * visibility back to VISIBLE, so once hidden, the line stays hidden after later calls.
     */
    fun setAdditionalTextOrHide(text: String?) {
        if (text == null) {
            additionalString.visibility = GONE
        } else additionalString.text = text
    }

    fun setActionButton(btnText: String, clickCallback: () -> Unit) {
        btnAction.text = btnText
        // Each call replaces the button's previous click listener.
        btnAction.setOnClickListener { clickCallback() }
    }

    fun setLoadingStateOnReloadClickListener(reloadCallback: () -> Unit) {
        loadingStateView.setOnReloadClickListener { reloadCallback() }
    }

    fun setProgressState(state: LoadingStateView.LoadingState) {
        // The LoadingStateView draws its own look for the state; the when below decides only
        // whether the content behind it is shown.
        this.loadingStateView.setState(state)

        // Both error states and both busy states hide the content with GONE, while IDLE and
        // IDLE_MESSAGE make it visible again.
        when (state) {
            LoadingStateView.LoadingState.ERRONEOUS, LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> {
                contentContainer.visibility = GONE
            }
            LoadingStateView.LoadingState.BUSY -> {
                contentContainer.visibility = GONE
            }
            LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                contentContainer.visibility = GONE
            }
            LoadingStateView.LoadingState.IDLE -> {
                contentContainer.visibility = VISIBLE
            }
            LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                contentContainer.visibility = VISIBLE
            }
        }
    }
}
