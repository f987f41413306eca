/*
 * Loads a web page for one item id into the inherited web view. newInstance stores the id and a
 * title as arguments, onCreate rejects a fragment without the id, and onActivityCreated asks the
 * view model for a URL and loads each emitted value.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.viewmodel.FlightUrlViewModel as Object3DViewModel

class Object3DFragment : WebViewFragment() {

    private lateinit var viewModel: Object3DViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(Object3DViewModel::class.java)
        // Checked here so a missing id fails loudly at creation rather than reaching the silent
        // return in onActivityCreated.
        if (arguments?.containsKey("ooi_id") != true) {
            throw IllegalArgumentException("Must not be started without id argument")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val ooiId = arguments?.getString("ooi_id") ?: return
        // Observing with the view's lifecycle owner stops updates once the view is destroyed.
        viewModel.loadFlight3DUrl(ooiId, false).observe(viewLifecycleOwner) { handleOoiId(it) }
    }

    private fun handleOoiId(url: String?) {
        setUrl(url)
    }

    // True for links that match the site's "/r/<id>" page pattern
    override fun handleUrl(buddyId: String?): Boolean {
        // Null yields false; the match is case-insensitive and may occur anywhere in the string.
        return buddyId?.let { """https?://(www|mobile).trailportal.example/(\w+)/r/(\d+)""".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(it) } ?: false
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String, title: String): Object3DFragment {
            val fragment = Object3DFragment()
            fragment.arguments = Bundle().apply {
                putString("ooi_id", ooiId)
                putString("module_title", title)
            }
            return fragment
        }
    }
}
