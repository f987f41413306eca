/*
 * Shows a full-screen, transparent dialog that asks the user to rate the app, send feedback or
 * postpone. onCreate decides whether the dialog appears at all: if the resource flag is off, the
 * settings say no request is due, or the Huawei startup manager resolves on this device, the
 * fragment drops dialog mode and dismisses itself. onCreateView wires the buttons and sizes the
 * header image. Rate and feedback call onRequestHandled on the settings before dismissing, while
 * close, not-now and background taps only dismiss. onDismiss then reports the dismissal through
 * onDismissed.
 */
package com.zendelix.showcase.framework

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.doOnPreDraw
import androidx.fragment.app.DialogFragment
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.AppReviewRequestSettings
import com.zendelix.sdk.OAGlide
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.views.StandardButton

class AppReviewRequestFragment : BaseDialogFragment() {

    private var rootView: View? = null
    private var rateButton: StandardButton? = null
    private var feedbackButton: StandardButton? = null
    private var notNowButton: StandardButton? = null

    /**
     * Created in onCreate, so it exists before any click handler or onDismiss reads it.
     */
    private lateinit var appReviewRequestSettings: AppReviewRequestSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        appReviewRequestSettings = AppReviewRequestSettings(context)

        // dismiss immediately unless a review request should be shown
        if (!resources.getBoolean(R.bool.app_store_review_requests__enabled)
            || !appReviewRequestSettings.shouldShowRequest() || BatterySaverHelper.huaweiStartupIntent(requireContext()) != null
        ) {
            // Turning off showsDialog before dismiss keeps the fragment from creating and showing
            // a dialog window for a request that is not wanted.
            showsDialog = false
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Only taps that reach the root itself, and are not handled by a child, close the dialog.
        rootView = inflater.inflate(R.layout.fragment_app_review_request, container, false)
            .also { it.setOnClickListener(::closeOnClick) }

        // remove the top padding in landscape layouts that are not split screen
        val context = requireContext()
        if (LayoutBuilder.isLandscape(context) && !LayoutBuilder.isSplitScreen(requireActivity())) {
            // Only the top padding is zeroed; left, right and bottom padding stay as inflated.
            rootView?.setPadding(rootView?.paddingLeft ?: 0, 0, rootView?.paddingRight ?: 0, rootView?.paddingBottom ?: 0)
        }

        // button handlers
        rootView?.findViewById<View>(R.id.app_review_request_close)?.setOnClickListener(::closeButtonOnClick)
        rateButton = rootView
            ?.findViewById<StandardButton>(R.id.app_review_request_rate_button)
            ?.also { it.setOnClickListener(::rateOnClick) }

        feedbackButton = rootView
            ?.findViewById<StandardButton>(R.id.app_review_request_feedback_button)
            ?.also {
                // The string is looked up by name, so the URL is optional; if the resource is
                // missing the id is 0, the URL is null and the button is hidden.
                val feedbackUrlId = ResourceUtils.getResourceId(requireContext(), "app_store_review_requests__feedback_url", "string")
                val feedbackUrl = if (feedbackUrlId != 0) getString(feedbackUrlId) else null
                if (feedbackUrl.isNullOrBlank()) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    it.setOnClickListener { view -> feedbackOnClick(feedbackUrl, view) }
                }
            }

        notNowButton = rootView
            ?.findViewById<StandardButton>(R.id.app_review_request_not_now_button)
            ?.also { it.setOnClickListener(::notNowOnClick) }

        // image - set image height to half its width and then load the image in
        rootView?.findViewById<ImageView>(R.id.app_review_request_image)?.also { imageView ->
            val context = requireContext()
            // This repeats the landscape check above, so a full-screen landscape layout shows no
            // header image.
            if (LayoutBuilder.isLandscape(context) && !LayoutBuilder.isSplitScreen(requireActivity())) {
                imageView.visibility = View.GONE
                return@also
            }
            // The width is only reliable once the view is laid out with no layout pending. A width
            // of 600 gives a height of 300; the image is loaded in doOnPreDraw, after the new
            // height has been applied.
            if (ViewCompat.isLaidOut(imageView) && !imageView.isLayoutRequested) {
                imageView.layoutParams = imageView.layoutParams.also { lp -> lp.height = imageView.width / 2 }
                imageView.doOnPreDraw {
                    OAGlide.with(this).load(R.drawable.review_request_header).into(imageView)
                }
            } else {
                // wait for the next layout before sizing the image and loading it
                imageView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first, so it runs only once even though
                        // changing the height triggers another layout.
                        v.removeOnLayoutChangeListener(this)
                        v.layoutParams = v.layoutParams.also { lp -> lp.height = v.width / 2 }
                        v.doOnPreDraw {
                            OAGlide.with(this@AppReviewRequestFragment).load(R.drawable.review_request_header).into(imageView)
                        }
                    }
                })
            }
        }

        return rootView
    }

    private fun closeOnClick(v: View) {
        dismiss()
    }

    private fun closeButtonOnClick(v: View) {
        dismiss()
    }

    private fun rateOnClick(v: View) {
        // The request is marked handled before leaving for the rating screen, so a later dismissal
        // does not count as unanswered.
        appReviewRequestSettings.onRequestHandled()
        startActivity(IntentFactory.createRateAppIntent(requireContext()))
        dismiss()
    }

    private fun feedbackOnClick(feedbackUrl: String, v: View) {
        startActivity(IntentFactory.createViewUrlIntent(requireContext(), feedbackUrl))
        appReviewRequestSettings.onRequestHandled()
        dismiss()
    }

    private fun notNowOnClick(v: View) {
        dismiss()
    }

    /**
     * The settings record every dismissal that reaches here, including those after rate or
     * feedback.
     */
    override fun onDismiss(dialog: DialogInterface) {
        appReviewRequestSettings.onDismissed()
        super.onDismiss(dialog)
    }

    /**
     * newInstance and create both return a plain fragment with no arguments.
     */
    companion object {
        @JvmStatic
        fun newInstance() = AppReviewRequestFragment()

        /** The review request after a good rating. */
        @JvmStatic
        fun create() = AppReviewRequestFragment()
    }
}
