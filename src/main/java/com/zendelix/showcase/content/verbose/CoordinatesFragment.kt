/*
 * Shows an address and a list of coordinate entries on a details screen and lets the user share
 * them as plain text. The factory packs the inputs into an arguments bundle. onCreateView reads
 * them back into three fields, preferring saved state over arguments, then fills the address text
 * and the CoordinatesView and wires the toolbar menu. The share handler joins the address and
 * every item's title and value into one string. onSaveInstanceState writes the same keys so a
 * recreated view shows the same content.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.content.verbose.views.CoordinatesView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.IntentFactory

class CoordinatesFragment : ModuleFragment() {

    companion object Factory {
        @JvmStatic
        fun create(
            locationAddress: String?,
            coordinatesItems: List<CoordinatesItem>?,
            apiLocation: ApiLocation?
        ): CoordinatesFragment {
            return CoordinatesFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.details)
                    putInt("module_toolbar_menu_id", R.menu.share)

                    // A null or empty address is not stored, so onCreateView reads null and hides
                    // the address text.
                    if (!locationAddress.isNullOrEmpty()) {
                        putString("ARG_LOCATION_ADDRESS", locationAddress)
                    }

                    // An empty list is not stored; the read side then falls back to emptyList().
                    if (!coordinatesItems.isNullOrEmpty()) {
                        BundleUtils.putCoordinatesItems(this, "ARG_COORDINATES_ITEMS", coordinatesItems)
                    }

                    if (apiLocation != null) {
                        BundleUtils.put(this, "location", apiLocation)
                    }
                }
            }
        }
    }

    private var address: String? = null
    private var coordinatesItems: List<CoordinatesItem> = emptyList()
    private var apiLocation: ApiLocation? = null

    private var locationText: TextView? = null
    private var coordinatesView: CoordinatesView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_coordinates_module, inflater, container)

        // Once saved state exists it replaces the arguments entirely, which only works because
        // onSaveInstanceState writes the same three keys.
        val state = savedInstanceState ?: arguments
        address = state?.getString("ARG_LOCATION_ADDRESS")
        coordinatesItems = state?.run { BundleUtils.getCoordinatesItems(this, "ARG_COORDINATES_ITEMS") } ?: emptyList()
        apiLocation = state?.let { BundleUtils.getApiLocation(it, "location") }

        locationText = layoutHolder.findView(R.id.location_text)
        coordinatesView = layoutHolder.findView<CoordinatesView>(R.id.coordinates_view)

        locationText?.run { visibility = if (address == null) View.GONE else View.VISIBLE }

        // Labels on the coordinates view are switched on only when an address is present.
        address?.let {
            locationText?.text = it
            coordinatesView?.setShowLabels(true, true)
        }

        coordinatesView?.setItems(coordinatesItems, this)

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)
        toolbar.setOnMenuItemClickListener { item -> onMenuItemClick(item) }

        return layoutHolder.view.apply {
            markInsetsApplied(this)
        }
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> {
                // With address "Main St" and items ("A", "1") and ("B", "2") the text is "Main
                // St\nA 1\nB 2"; with no address it starts with a newline.
                val shareText = buildString {
                    this.append(address ?: "")
                    for (coordinatesItem in coordinatesItems) {
                        this.append("\n")
                        this.append(coordinatesItem.title)
                        this.append(" ")
                        this.append(coordinatesItem.value)
                    }
                }

                this@CoordinatesFragment.startActivity(
                    IntentFactory.createShareTextIntent(
                        requireContext(),
                        shareText,
                        this@CoordinatesFragment.title
                    )
                )

                // Returning true marks the click as handled; any other menu id falls through to
                // false.
                return true
            }

            else -> return false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        BundleUtils.putCoordinatesItems(outState, "ARG_COORDINATES_ITEMS", coordinatesItems)
        // A null address is stored as null, so after restore it stays null and the text stays
        // hidden.
        outState.putString("ARG_LOCATION_ADDRESS", address)
        apiLocation?.let { BundleUtils.put(outState, "location", it) }
        super.onSaveInstanceState(outState)
    }

}
