/*
 * Shows the loaded item's weather description under a "current weather" header when the item
 * carries texts. The companion supplies the title-bearing instance and a check that callers can
 * run before showing this fragment.
 */
package com.zendelix.showcase.content.verbose.detail

import android.os.Bundle
import androidx.annotation.UiThread
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.LayoutBuilder

class CurrentWeatherFragment : OoiDetailBaseFragment() {

    @UiThread
    override fun onOoiLoaded(detailed: OoiDetailed) {
        // Only texts is checked for null; a missing or empty weatherDescription is still passed
        // through, unlike the stricter hasWeatherDescription.
        if (null != detailed.texts) {
            LayoutBuilder.addHeaderWithDescriptionFlag(
                requireContext(),
                container,
                R.string.current_weather,
                detailed.texts.weatherDescription
            )
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): CurrentWeatherFragment {

            val args = Bundle().apply {
                putInt("module_title_id", R.string.current_weather)
            }

            return CurrentWeatherFragment().apply {
                this.arguments = args
            }
        }

        @JvmStatic
        fun hasWeatherDescription(detailed: OoiDetailed): Boolean = !detailed.texts?.weatherDescription.isNullOrEmpty()
    }
}
