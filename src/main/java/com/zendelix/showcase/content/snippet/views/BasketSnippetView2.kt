/*
 * Binds a basket snippet into a snippet layout. After the base binding, bind picks and tints an
 * icon, and handle fills in the entry count. Built-in basket ids map to fixed drawables. Other
 * snippets load their category icon through Glide at low priority, or clear the view when there is
 * no icon. Both views are nullable, so each step runs only when its view exists in the inflated
 * layout.
 */
package com.zendelix.showcase.content.snippet.views

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.units.PlaceholderBuilder
import android.widget.ImageView
import android.widget.TextView

class BasketSnippetView2(contentView: ConstraintLayout) : BaseSnippetView(contentView) {

    /**
     * Nullable so that layouts without these ids still bind: findViewById returns null and the
     * related steps are skipped.
     */
    private val iconView: ImageView? = contentView.findViewById(R.id.image_large_category_icon)
    private val countView: TextView? = contentView.findViewById(R.id.snippet_count)

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        snippet: OoiSnippet
    ) {
        super.bind(oax, glideRequests, formatter, snippet)

        if (iconView != null) {
            iconView.setColorFilter(ContextCompat.getColor(context, R.color.oa_black))
            // Built-in baskets get a fixed icon, everything else falls back to the category icon
            var iconResource = -1
            // Only basket-type categories are matched against the built-in ids. For example, a
            // snippet whose id equals PLANNED's localId gets the eye icon, while any other id
            // leaves -1.
            if (snippet.category.ooiType == OoiType.BASKET) {
                if (snippet.id == BasketsRepository.BasketId.MY_MAP.localId) {
                    iconResource = R.drawable.ic_my_map_24dp
                } else if (snippet.id == BasketsRepository.BasketId.PLANNED.localId) {
                    iconResource = R.drawable.ic_eye_24dp
                } else if (snippet.id == BasketsRepository.BasketId.DONE.localId) {
                    iconResource = R.drawable.ic_checkmark_24dp
                } else if (snippet.id == BasketsRepository.BasketId.DEFAULT.localId) {
                    iconResource = R.drawable.ic_bookmark_24dp
                }
            }
            // -1 means no fixed icon was chosen. The last branch cancels any pending Glide load
            // and drops the drawable, so a reused view does not keep an earlier snippet's icon.
            if (iconResource != -1) {
                iconView.setImageResource(iconResource)
            } else if (snippet.category?.icon != null) {
                val icon = OAImage.builder(snippet.category!!.icon!!.id).build()
                glideRequests.load(icon).priority(Priority.LOW).into(iconView)
            } else {
                glideRequests.clear(iconView)
                iconView.setImageDrawable(null)
            }
        }
    }

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // The visible text is the raw item count, for example "3" for three items. The content
        // description gets the pluralised entry phrase so screen readers announce a full quantity.
        countView?.text = basketSnippet.items.size.toString()
        countView?.contentDescription = PlaceholderBuilder.ofQuantity(
            context,
            R.plurals.entry_quantity,
            basketSnippet.items.size
        ).text
    }
}
