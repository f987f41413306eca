/*
 * Shows a full-screen dialog in which a present image slides in, shakes and slides out, after
 * which the dialog dismisses itself. animatePresent builds one AnimatorSet and stores it in
 * presentAnimator so that onDestroyView can cancel it. A click on the image while it animates
 * cancels the set, dismisses the dialog and opens a web page chosen by the configured language. A
 * counter in shared preferences goes up each time the dialog is first created and is set to 10
 * when the present is clicked, while shouldShow returns false regardless of the counter.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/**
 * A dialog fragment showing an animated Christmas present.
 */
class ChristmasPresentDialog : BaseDialogFragment() {

    private var presentAnimator: AnimatorSet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // We use a custom full-screen dialog theme
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)
        // Counts only on first creation, so recreating the dialog after a configuration change
        // does not raise the counter again.
        if (savedInstanceState == null) {
            incrementPresentCounter(requireContext())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val holder = LayoutHolder.inflate(R.layout.fragment_christmas_present_dialog, inflater, container)

        // The present image to animate
        holder.findView<ImageView?>(R.id.image_christmas_present)?.let { animationView ->
            animatePresent(animationView)
        }
        return holder.view
    }

    override fun onDestroyView() {
        // Listeners are removed before cancel because cancel reports the end to them, which would
        // otherwise call dismiss from onAnimationEnd while the view is being torn down.
        presentAnimator?.let {
            it.removeAllListeners()
            it.cancel()
        }
        presentAnimator = null
        super.onDestroyView()
    }

    /**
     * A simple animation for the image, and load the christmas URL, as soon as the present was clicked.
     *
     * @param view The view containing the present image
     */
    private fun animatePresent(view: ImageView) {

        val screenWidth = resources.displayMetrics.widthPixels

        val animatorSet = AnimatorSet()
        presentAnimator = animatorSet
        view.setOnClickListener { onPresentClicked(animatorSet, it) }

        view.visibility = View.VISIBLE

        // Distance from the start position to past the right edge; with a 1080 px wide screen and
        // 3 px per dp, 64 dp is 192 px and this gives 1080 + 192 = 1272.
        val spaceToScroll = screenWidth + DisplayUtils.dpToPx(requireContext(), 64f)

        // Centres a 64 dp span; in the same example 1080 / 2 - 192 / 2 = 444 px.
        val center = screenWidth / 2 - DisplayUtils.dpToPx(requireContext(), 64f) / 2
        val displayAnimator = ObjectAnimator.ofFloat(
            view, "translationX", -DisplayUtils.dpToPx(requireContext(), 64f).toFloat(),
            center.toFloat()
        )
        displayAnimator.duration = 800

        val growAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, -30f)
        growAnimator.duration = 150

        val shakeAnimator = ObjectAnimator.ofFloat(view, "rotation", -30f, 30f)
        shakeAnimator.duration = 200
        // Eight repeats give nine swings over 1800 ms; with REVERSE the odd count ends at 30
        // degrees, which is where unshakeAnimator starts.
        shakeAnimator.repeatCount = 8
        shakeAnimator.repeatMode = ValueAnimator.REVERSE

        val unshakeAnimator = ObjectAnimator.ofFloat(view, "rotation", 30f, 0f)
        unshakeAnimator.duration = 150

        val hideAnimator = ObjectAnimator.ofFloat(
            view, "translationX", center.toFloat(), spaceToScroll.toFloat()
        )
        hideAnimator.duration = 800

        // The sequence runs 800 + 150 + 1800 + 150 + 800 = 3700 ms in total.
        animatorSet.playSequentially(
            displayAnimator,
            growAnimator,
            shakeAnimator,
            unshakeAnimator,
            hideAnimator,
        )
        animatorSet.start()
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Dismissing after the state has been saved would throw, so in that case the
                // dialog is left open.
                if (!isStateSaved && !isDetached) {
                    dismiss()
                }
            }
        })
    }

    private fun onPresentClicked(animatorSet: AnimatorSet, view: View) {

        // Writes the counter value 10 before the dialog closes.
        suppressPresent(requireContext())

        animatorSet.cancel()
        dismiss()
        startActivity(IntentFactory.createViewUrlIntent(activity, buildChristmasUrl()))
    }

    private fun buildChristmasUrl(): String {

        val context = requireContext()
        val oax = OAX(context)
        val language = BaseApi.getLanguageFromLocale(oax.configuration.locale)

        // The path is the language code from the configured locale followed by christmas.html.
        return UriBuilder().scheme("https")
            .authority("www.trail-portal.example")
            .appendPath(language)
            .appendPath("christmas.html")
            .build().toString()
    }

    companion object {

        @JvmStatic
        fun newInstance(): ChristmasPresentDialog {
            return ChristmasPresentDialog()
        }

        /**
         * Checks whether the present dialog can be shown.
         *
         * @return always false, the present dialog is currently never shown
         */
        @JvmStatic
        fun shouldShow(context: Context): Boolean {
            return false
        }

        private fun getPresentCounter(context: Context): Int {
            val preferences = context.getSharedPreferences(
                "christmas_preferences",
                Context.MODE_PRIVATE
            )
            return preferences.getInt("present_shown_counter", 0)
        }

        private fun incrementPresentCounter(context: Context) {
            val preferences = context.getSharedPreferences(
                "christmas_preferences",
                Context.MODE_PRIVATE
            )
            // Reads the current value, then writes it back with apply, which commits to disk
            // asynchronously.
            var counter = getPresentCounter(context)
            counter += 1
            preferences.edit().putInt("present_shown_counter", counter).apply()
        }

        private fun suppressPresent(context: Context) {
            val preferences = context.getSharedPreferences(
                "christmas_preferences",
                Context.MODE_PRIVATE
            )
            // Marks the present as already shown 10 times
            preferences.edit().putInt("present_shown_counter", 10).apply()
        }
    }
}
