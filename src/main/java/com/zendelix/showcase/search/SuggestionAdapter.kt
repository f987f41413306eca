/*
 * Shows search suggestions as rows of one shared layout, with section headers drawn by a
 * decoration that reads the adapter's header map. Binding dispatches on each suggestion's concrete
 * kind through ISuggestionAction: one reusable binder is pointed at the current holder and fills
 * icon, title, subtitle and pro badge. A click dispatches again, through an anonymous action, so
 * the listener's matching overload is called. Callers set a listener and then pass items plus
 * headers to updateSuggestions, while reset empties both. Enter-coordinates rows also subscribe to
 * membership state and restyle themselves when it reports.
 */
package com.zendelix.showcase.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.ISuggestionAction
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.objects.search.Suggestion.Type
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.adapter.HeaderItemDecoration
import com.zendelix.showcase.framework.adapter.PagingAdapter
import com.zendelix.showcase.framework.extensions.toStrongEmHtml
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.units.PlaceholderBuilder

class SuggestionAdapter(fragment: BaseFragment) : PagingAdapter<Suggestion>(fragment) {

    /**
     * The binder keeps the target holder in a field between calls, so each bind must set
     * viewHolder before calling suggestion.apply(binder).
     */
    private val binder = SuggestionBinder(fragment)
    /**
     * This same map object is handed to HeaderItemDecoration. It is cleared and refilled but never
     * replaced, so any decoration created earlier keeps pointing at the adapter's current headers.
     */
    private val headers = mutableMapOf<Int, String>()
    /**
     * Stays null until setSuggestionClickListener is called, and row clicks do nothing while it is
     * null.
     */
    private var listener: SuggestionClickListener? = null

    init {
        // Starts the adapter with no items and no headers.
        reset()
    }

    fun setSuggestionClickListener(listener: SuggestionClickListener) {
        this.listener = listener
    }

    /**
     * Resets the adapter to an empty state with no headers; the constructor
     * calls it for that reset.
     */
    fun reset() {
        headers.clear()
        clearItems()
    }

    /**
     * Replaces the suggestions and their section headers
     */
    fun updateSuggestions(suggestions: List<Suggestion>, preparedHeaders: Map<Int, String>) {
        clearItems()
        headers.clear()
        // putAll copies the entries, so later changes to the caller's preparedHeaders map do not
        // reach the adapter.
        headers.putAll(preparedHeaders)
        setItems(suggestions)
    }

    /**
     * Each call builds a new decoration, but all of them share the one headers map.
     */
    fun createHeaderAdapter(context: Context) = HeaderItemDecoration(context, headers)

    /**
     * Every suggestion uses type 0, so holders are recycled across suggestion kinds. That is why
     * every handler resets visibility and tint rather than assuming a fresh row.
     */
    override fun getViewType(item: Suggestion): Int {
        return 0
    }

    override fun bindItemViewHolder(suggestion: Suggestion, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is SuggestionViewHolder) {
            binder.viewHolder = viewHolder
            // The membership callback compares against this reference to tell whether the holder
            // still shows the suggestion it was started for.
            viewHolder.boundSuggestion = suggestion
            // The enter-coordinates branch recolours the title, so a recycled holder would
            // otherwise keep that colour on other kinds of rows.
            viewHolder.title.setTextColor(viewHolder.defaultTitleColors)
            suggestion.apply(binder)
            // The listener is read when the click happens, not at bind time, so a listener set
            // after binding still receives clicks.
            viewHolder.itemView.setOnClickListener {
                if (listener != null) {
                    // Inside each handle the parameter has a concrete static type, so the
                    // onSuggestionSelected overload for that kind is chosen.
                    suggestion.apply(object : ISuggestionAction {
                        override fun handle(suggestion: SearchSuggestion) {
                            listener?.onSuggestionSelected(suggestion)
                        }

                        override fun handle(suggestion: CoordinateSuggestion) {
                            listener?.onSuggestionSelected(suggestion)
                        }

                        override fun handle(suggestion: LocationSuggestion) {
                            listener?.onSuggestionSelected(suggestion)
                        }

                        override fun handle(suggestion: OoiSuggestion) {
                            listener?.onSuggestionSelected(suggestion)
                        }

                        override fun handle(suggestion: EnterCoordinatesSuggestion) {
                            listener?.onSuggestionSelected(suggestion)
                        }
                    })
                }
            }
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_suggest, parent, false)
        return SuggestionViewHolder(view)
    }

    private class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)
        val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        val proIcon: ImageView = itemView.findViewById(R.id.pro_icon_indicator)
        /**
         * This is captured once from the inflated layout, before any bind changes the colour, and
         * is used as the restore value.
         */
        val defaultTitleColors = title.textColors
        var boundSuggestion: Suggestion? = null
    }

    private class SuggestionBinder(private val fragment: BaseFragment) : ISuggestionAction {

        /**
         * When this is null, the ?. chains turn every view update in the handlers into no-ops.
         */
        var viewHolder: SuggestionViewHolder? = null

        override fun handle(suggestion: SearchSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            // The visible title is the full_text_search_with_value resource with the suggestion
            // title, after toStrongEmHtml, put into its placeholder.
            TextViewUtils.setTextWithLinks(viewHolder?.title,
                PlaceholderBuilder.ofResource(fragment.requireContext(), R.string.full_text_search_with_value)
                    .putValue(suggestion.title.toStrongEmHtml())
                    .text, false)
            // A search row has no subtitle, no pro badge and no icon tint, which clears whatever a
            // previous suggestion left on a recycled holder.
            viewHolder?.subtitle?.visibility = View.GONE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: CoordinateSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.visibility = View.VISIBLE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: LocationSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.visibility = View.VISIBLE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        override fun handle(suggestion: OoiSuggestion) {
            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.text = suggestion.subtitle
            viewHolder?.subtitle?.visibility = View.VISIBLE
            viewHolder?.proIcon?.visibility = View.GONE
            viewHolder?.icon?.imageTintList = null
        }

        /**
         * The subtitle is hidden and the pro badge is shown. The badge image, the title colour and
         * the tints are left to the membership callback below.
         */
        override fun handle(suggestion: EnterCoordinatesSuggestion) {

            viewHolder?.icon?.setImageResource(getIconResource(suggestion))
            viewHolder?.title?.text = suggestion.title
            viewHolder?.subtitle?.visibility = View.GONE
            viewHolder?.proIcon?.visibility = View.VISIBLE

            // The observer captures this holder and only styles it while it still shows this
            // suggestion.
            val holder = viewHolder
            // The callback may run after this method returns, when binder.viewHolder may already
            // point at another row. It therefore works on the captured holder.
            MembershipGate.observeHasProUser(fragment) { hasProMembership ->
                if (holder?.boundSuggestion !== suggestion) return@observeHasProUser
                val viewHolder = holder
                // Pro members get the checked badge, a black title and untinted icons. Other users
                // get the plain badge with title and icons in gray.
                if (hasProMembership) {
                    viewHolder?.proIcon?.setImageResource(R.drawable.ic_pro_checked_black)
                    viewHolder?.title?.setTextColor(
                        ContextCompat.getColor(
                            fragment.requireContext(),
                            R.color.oa_black
                        )
                    )
                    viewHolder?.icon?.imageTintList = null
                    viewHolder?.proIcon?.imageTintList = null
                } else {
                    // Title color is set on this branch and its sibling; each bind first restores
                    // the layout's default title color.
                    viewHolder?.title?.setTextColor(
                        ContextCompat.getColor(
                            fragment.requireContext(),
                            R.color.oa_gray_7b
                        )
                    )
                    viewHolder?.proIcon?.setImageResource(R.drawable.ic_pro)
                    viewHolder?.proIcon?.imageTintList =
                        ContextCompat.getColorStateList(
                            fragment.requireContext(),
                            R.color.oa_gray_7b
                        )
                    viewHolder?.icon?.imageTintList =
                        ContextCompat.getColorStateList(
                            fragment.requireContext(),
                            R.color.oa_gray_7b
                        )
                }
            }
        }

        @DrawableRes
        private fun getIconResource(suggestion: Suggestion): Int {
            // COORDINATE and LOCATION share one icon. Any type not listed, including one added to
            // Type later, falls back to ic_coordinates, while a suggestion of type HUT, for
            // example, gets ic_suggest_hut.
            return when (suggestion.type) {
                Type.SEARCH -> R.drawable.ic_menu_search_32dp
                Type.COORDINATE, Type.LOCATION -> R.drawable.ic_suggest_location
                Type.SKIRESORT -> R.drawable.ic_suggest_skiresort
                Type.LODGING -> R.drawable.ic_suggest_lodging
                Type.REGION -> R.drawable.ic_suggest_region
                Type.HUT -> R.drawable.ic_suggest_hut
                Type.POI -> R.drawable.ic_suggest_poi
                else -> R.drawable.ic_coordinates
            }
        }
    }

    /**
     * Has one overload per suggestion kind, and implementers must provide all five because the
     * click dispatch can reach any of them.
     */
    interface SuggestionClickListener {
        fun onSuggestionSelected(suggestion: CoordinateSuggestion)

        fun onSuggestionSelected(suggestion: EnterCoordinatesSuggestion)

        fun onSuggestionSelected(suggestion: LocationSuggestion)

        fun onSuggestionSelected(suggestion: OoiSuggestion)

        fun onSuggestionSelected(suggestion: SearchSuggestion)
    }

}
