/*
 * Renders up to four optional text sections of a loaded item (rooms, kitchen, wellness,
 * surroundings), each under its own header. onOoiLoaded adds sections in that fixed order and only
 * for texts that are non-null. hasAnyDescription is a separate static test that callers can use to
 * decide whether the fragment is worth showing; it uses hasText and an item classification check
 * instead of plain null checks.
 */
package com.zendelix.showcase.content.verbose.detail

import android.os.Bundle
import androidx.annotation.UiThread
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.StringUtils.hasText
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.extensions.isNotClassifiedPoi

class DescriptionFragment : OoiDetailBaseFragment() {

    @UiThread
    override fun onOoiLoaded(detailed: OoiDetailed) {
        // Returns without adding any views when the fragment is detached or its state is already
        // saved, so a late load changes nothing.
        if (isDetached || isStateSaved) {
            return
        }

        val texts = detailed.texts
        if (null != texts) {
            // Each section is gated by a null check only, so an empty string still produces a
            // header here even where hasAnyDescription's hasText test might reject it.
            texts.roomsDescription?.let {
                LayoutBuilder.addHeaderWithDescriptionFlag(
                    requireContext(),
                    container,
                    R.string.poi_roomsDescription,
                    it
                )
            }

            texts.kitchenDescription?.let {
                LayoutBuilder.addHeaderWithDescriptionFlag(
                    requireContext(),
                    container,
                    R.string.poi_kitchenDescription,
                    it
                )
            }

            texts.wellnessDescription?.let {
                LayoutBuilder.addHeaderWithDescriptionFlag(
                    requireContext(),
                    container,
                    R.string.poi_wellnessDescription,
                    it
                )
            }

            texts.surroundingsDescription?.let {
                LayoutBuilder.addHeaderWithDescriptionFlag(
                    requireContext(),
                    container,
                    R.string.poi_surroundingsDescription,
                    it
                )
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): DescriptionFragment {

            val args = Bundle().apply {
                putInt("module_title_id", R.string.description)
            }

            return DescriptionFragment().apply {
                this.arguments = args
            }
        }

        @JvmStatic
        fun hasAnyDescription(detailed: OoiDetailed): Boolean {
            // All three must hold: the item is not flagged by isNotClassifiedPoi, texts exists,
            // and at least one of the four descriptions passes hasText. For example, an item with
            // only a kitchen text gives true.
            return (!detailed.isNotClassifiedPoi
                && null != detailed.texts
                && (hasText(detailed.texts.surroundingsDescription)
                || hasText(detailed.texts.wellnessDescription)
                || hasText(detailed.texts.roomsDescription)
                || hasText(detailed.texts.kitchenDescription)))
        }
    }
}
