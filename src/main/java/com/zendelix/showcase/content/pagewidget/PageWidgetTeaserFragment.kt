/*
 * Builds a teaser card from the arguments that newInstance packs into a Bundle, and reads them
 * back under the same string keys in onCreateView. The card has an optional image, a title and a
 * text, a button added in code, an optional background color and, in landscape with a color, a
 * side-by-side arrangement of image and content. The light-text flag changes both the text color
 * and the button's style. A button click first tries an intent built from the stored URL and falls
 * back to pushing a WebViewFragment through the host callbacks.
 */
package com.zendelix.showcase.content.pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.modules.WebViewFragment

/**
 * Fragment for displaying a teaser item.
 */
class PageWidgetTeaserFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LayoutHolder.inflate(R.layout.fragment_teaser_widget, inflater, container)

        val containerLayout = view.findView<ConstraintLayout>(R.id.teaser_widget_container)
        val contentLayout = view.findView<LinearLayout>(R.id.teaser_widget_content)
        val titleTextView = view.findView<TextView>(R.id.teaser_widget_title)
        val textTextView = view.findView<TextView>(R.id.teaser_widget_text)
        val imageView = view.findView<ImageView>(R.id.teaser_widget_image)

        // The image is read through requireArguments, so the fragment must be created with
        // arguments (as newInstance does); without an image, Glide is never called and the view
        // keeps its layout default.
        val image = BundleUtils.getImage(requireArguments(), "image")
        if (image != null) {
            OAGlide.with(this).load(OAImage.builder(image).build()).into(imageView)
        }

        TextViewUtils.setTextOrHide(titleTextView, arguments?.getString("header_title"))
        TextViewUtils.setTextOrHide(textTextView, arguments?.getString("text"))

        // The gray button style is the default, and it is replaced by the white style only when
        // the light-text flag is true.
        var buttonTheme = R.style.AppTheme_Base_Gray3FButton
        if (arguments?.getBoolean("text_color_light", false) == true) {
            val lightColor = ContextCompat.getColor(requireContext(), R.color.oa_white)
            titleTextView.setTextColor(lightColor)
            textTextView.setTextColor(lightColor)
            buttonTheme = R.style.AppTheme_Base_WhiteButton
        }

        // The chosen style reaches the button only through the context it is constructed with, so
        // the wrapper must exist before the StandardButton is created.
        val themeWrapper = ContextThemeWrapper(requireContext(), buttonTheme)
        val button = StandardButton(themeWrapper, null)
        val layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val margin =
            DisplayUtils.dpToPixelSize(requireContext(), 12f)
        layoutParams.setMargins(margin, 0, margin, 0)
        button.layoutParams = layoutParams

        // The URL is captured once here, so the click listener uses the value from creation time.
        val buttonUrl = arguments?.getString("button_url")
        button.text = arguments?.getString("button_text")
        // handleButtonClick lives in the companion object, so the fragment instance is passed to
        // it explicitly.
        button.setOnClickListener { handleButtonClick(this@PageWidgetTeaserFragment, buttonUrl, it) }
        contentLayout.addView(button)

        val color = arguments?.getString("color")
        // This cast requires the image view's parent to be a ConstraintLayout.
        val imageLayoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
        // With no color, the background and the image's vertical constraint stay as the XML
        // defines them; with a color, the image is stacked below the content.
        if (color != null) {
            containerLayout.setBackgroundColor(ColorUtils.parseColorOrZero(color))
            imageLayoutParams.topToBottom = R.id.teaser_widget_content
        }
        // Reassigning the params is what makes the view pick up the changed constraint.
        imageView.layoutParams = imageLayoutParams

        // In landscape, place the content and the image side by side according to the alignment.
        if (LayoutBuilder.isLandscape(requireContext()) && color != null) {
            val contentParams = contentLayout.layoutParams as ConstraintLayout.LayoutParams
            // This clears the below-content constraint set for the color case, so the two views
            // can sit on one row.
            imageLayoutParams.topToBottom = ConstraintSet.UNSET
            // If align_right is true, the content's end is tied to the image's start, which puts
            // the content first and the image after it; otherwise the image comes first.
            if (arguments?.getBoolean("align_right") == true) {
                contentParams.endToStart = R.id.teaser_widget_image
                contentParams.endToEnd = ConstraintSet.UNSET
                imageLayoutParams.startToEnd = R.id.teaser_widget_content
                imageLayoutParams.startToStart = ConstraintSet.UNSET
            } else {
                imageLayoutParams.endToStart = R.id.teaser_widget_content
                imageLayoutParams.endToEnd = ConstraintSet.UNSET
                contentParams.startToEnd = R.id.teaser_widget_image
                contentParams.startToStart = ConstraintSet.UNSET
            }

            imageView.layoutParams = imageLayoutParams
            contentLayout.layoutParams = contentParams
        }

        return view.view
    }

    companion object {

        @JvmStatic
        fun newInstance(pageWidgetTeaserItem: PageWidgetTeaserItem) = PageWidgetTeaserFragment().apply {
            arguments = Bundle().apply {
                putString("header_title", pageWidgetTeaserItem.title)
                putString("text", pageWidgetTeaserItem.htmlText)
                putString("button_text", pageWidgetTeaserItem.buttonText)
                putString("button_url", pageWidgetTeaserItem.buttonUrl)
                putString("color", pageWidgetTeaserItem.backgroundColor)
            }.let { bundle ->
                // A teaser without an image stores none; the fragment then reads it back as null.
                pageWidgetTeaserItem.image?.let { BundleUtils.put(bundle, "image", it) } ?: bundle
            }.apply {
                // align_right is true only for Appearance.RIGHT, so every other appearance gives
                // the image-first landscape layout.
                putBoolean("text_color_light", pageWidgetTeaserItem.isTextColorLight)
                putBoolean("align_right", pageWidgetTeaserItem.appearance == PageWidgetTeaserItem.Appearance.RIGHT)
            }
        }

        /**
         * If an intent exists, it is started; if not and the URL is non-null, a WebViewFragment is
         * pushed; if both are null, the click does nothing.
         */
        private fun handleButtonClick(fragment: PageWidgetTeaserFragment, buttonUrl: String?, view: View?) {
            val intent = IntentFactory.createViewUrlIntent(fragment.context, buttonUrl)

            if (intent != null) {
                fragment.startActivity(intent)
            } else {
                if (buttonUrl != null) {
                    // No intent found. Try to open the link in a WebView.
                    val fragmentToPresent = WebViewFragment.newInstance(buttonUrl)
                    fragment.hostCallbacks.navigateTo(fragmentToPresent, null)
                }
            }
        }
    }
}
