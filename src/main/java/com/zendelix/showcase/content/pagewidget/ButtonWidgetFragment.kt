/*
 * Builds a page widget fragment whose title, text, button label and button URL are copied from a
 * PageWidgetButtonItem into the argument bundle and read back when the view is created.
 * newInstance writes the four strings under private keys, and onCreateView reads them with the
 * same keys, so the keys on both sides must match. A button click first tries an intent built for
 * the URL and otherwise shows the URL in an in-app web view module.
 */
package com.zendelix.showcase.content.pagewidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.WebViewFragment

/**
 * A page widget with a title, a text and a button that opens a URL.
 */
class ButtonWidgetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_button_widget, inflater, container)

        // The title view keeps its layout's visibility unless a title argument exists; only then
        // is it filled and made visible.
        arguments?.getString(ARG_HEADER_TITLE)?.let {
            val textView = layoutHolder.findView<TextView>(R.id.button_fragment_title)
            textView.text = it
            textView.visibility = View.VISIBLE
        }

        val textView = layoutHolder.findView<TextView>(R.id.button_fragment_text)
        TextViewUtils.setLinkifiedOrHide(textView, arguments?.getString(ARG_TEXT))

        val button = layoutHolder.findView<StandardButton>(R.id.button_fragment_button)
        val buttonText = arguments?.getString(ARG_BUTTON_TEXT)
        // The label and URL are read once, when the view is created; the click listener captures
        // this URL, which may be null.
        val buttonUrl = arguments?.getString(ARG_BUTTON_URL)
        button.setText(buttonText)
        button.setOnClickListener { openButtonUrl(buttonUrl, it) }

        return layoutHolder.view
    }

    /**
     * If IntentFactory returns an intent, that activity is started. If it returns null and the URL
     * is non-null, the URL opens in a WebViewFragment module instead. A null URL with no intent
     * does nothing.
     */
    private fun openButtonUrl(url: String?, view: View): Unit {
        val urlIntent = IntentFactory.createViewUrlIntent(context, url)
        if (urlIntent != null) {
            startActivity(urlIntent)
        } else if (url != null) {
            hostCallbacks.showModule(WebViewFragment.newInstance(url), null)
        }
    }

    companion object ButtonWidgetFactory {
        private const val ARG_HEADER_TITLE = "header_title"
        private const val ARG_TEXT = "text"
        private const val ARG_BUTTON_TEXT = "button_text"
        private const val ARG_BUTTON_URL = "button_url"

        /**
         * The arguments live in a Bundle, so Android can restore them when it recreates the
         * fragment. Callers should use this factory rather than the bare constructor.
         */
        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetButtonItem): ButtonWidgetFragment {
            val bundle = Bundle()
            bundle.putString(ARG_HEADER_TITLE, pageWidgetButtonItem.getTitle())
            bundle.putString(ARG_TEXT, pageWidgetButtonItem.getHtmlText())
            bundle.putString(ARG_BUTTON_TEXT, pageWidgetButtonItem.getButtonText())
            bundle.putString(ARG_BUTTON_URL, pageWidgetButtonItem.getButtonUrl())

            val fragment = ButtonWidgetFragment()
            fragment.setArguments(bundle)
            return fragment
        }

    }

}
