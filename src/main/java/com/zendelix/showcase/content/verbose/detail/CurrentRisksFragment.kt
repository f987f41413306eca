/*
 * Shows the loaded item's risk description under a "current risks" header, followed by an ad view.
 * The UiThread hook onOoiLoaded does the rendering, and hasRiskDescription lets callers check for
 * text before offering this fragment.
 */
package com.zendelix.showcase.content.verbose.detail

import android.os.Bundle
import androidx.annotation.UiThread
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.LayoutBuilder

class CurrentRisksFragment : OoiDetailBaseFragment() {

    @UiThread
    override fun onOoiLoaded(detailed: OoiDetailed) {
        // Only the header block depends on texts being present; the ad view is added in every
        // case.
        if (null != detailed.texts) {
            LayoutBuilder.addHeaderWithDescriptionFlag(
                requireContext(),
                container,
                R.string.currentRisks,
                detailed.texts.riskDescription
            )
        }

        LayoutBuilder.addAdMobView(this@CurrentRisksFragment, container, detailed)
    }

    companion object {

        @JvmStatic
        fun newInstance(): CurrentRisksFragment {

            val args = Bundle().apply {
                putInt("module_title_id", R.string.currentRisks)
            }

            return CurrentRisksFragment().apply {
                this.arguments = args
            }
        }

        @JvmStatic
        fun hasRiskDescription(detailed: OoiDetailed): Boolean = !detailed.texts?.riskDescription.isNullOrEmpty()
    }
}
