/*
 * Shows user suggestions as a checkable list with a round profile picture, and keeps the checked
 * user ids across rebinds and list replacements. setSuggestions copies the list and refills the
 * header map in place, then the RecyclerView calls onCreateViewHolder and onBindViewHolder, where
 * bindSuggestion wires up the checkbox and the row click. Every checkbox change goes through
 * handleCheckChanged, which either rejects ids passed to setDisabledIds or updates selectedIds.
 * getSelectedIds hands out a copy of that selection.
 */
package com.zendelix.showcase.buddybeacon.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.adapter.HeaderItemDecoration
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

class UserPickerAdapter(val fragment: BaseFragment) :
    RecyclerView.Adapter<UserPickerAdapter.SuggestionViewHolder>() {
    /**
     * Null until setSuggestions runs, so getItemCount reports 0 and bindSuggestion binds nothing
     * before the first data arrives.
     */
    private var suggestions: MutableList<UserSuggestion>? = null
    /**
     * Refilled in place and never reassigned, so the instance handed out by createHeaderDecoration
     * is the same one that setSuggestions and clearSuggestions update.
     */
    private val headers: MutableMap<Int, String> = HashMap()
    /**
     * Neither setSuggestions nor clearSuggestions empties this, so ids checked earlier stay
     * selected and are shown checked again when a matching suggestion is bound.
     */
    private val selectedIds: MutableList<String> = ArrayList()
    /**
     * Ids whose checkbox may not stay checked; null means no id is blocked.
     */
    private var disabledIds: List<String>? = null

    /**
     * Used as the alert title when a blocked user is checked; while null the check is undone
     * without any message.
     */
    @StringRes
    var errorMessageResId: Int? = null

    // Gets called by recycler view on item inflate
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        return inflateViewHolder(parent, viewType)
    }

    // Gets called by recycler view on bind data to view holder
    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        bindSuggestion(holder, position)
    }

    private fun inflateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_user_picker_suggestion, parent, false)

        return SuggestionViewHolder(view)
    }

    override fun getItemCount(): Int {
        val suggestions = this.suggestions
        return suggestions?.size ?: 0
    }

    // Update content of data view holder on data bind
    private fun bindSuggestion(holder: SuggestionViewHolder, position: Int) {
        val suggestion = suggestions?.get(position) ?: return

        holder.nameView.text = suggestion.firstName + " " + suggestion.lastName

        // Reset to the default picture first so a recycled holder does not keep showing the
        // previous user's image while the new load runs.
        holder.imageView.setImageResource(R.drawable.user_profile_image_default)
        val smallerSize = holder.imageView.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

        // Loads the full image and, as a thumbnail, a request built with
        // maintainAspectWidth(smallerSize); both are circle-cropped at low priority, and the
        // default drawable covers loading and failure.
        val requests = OAGlide.with(fragment)
        requests
            .load(OAImage.builder(suggestion.getPrimaryImage()).build())
            .thumbnail(
                requests.load(
                    OAImage.builder(suggestion.getPrimaryImage())
                        .maintainAspectWidth(smallerSize)
                        .build()
                )
                    .priority(Priority.LOW)
                    .circleCrop()
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            )
            .priority(Priority.LOW)
            .placeholder(R.drawable.user_profile_image_default)
            .error(R.drawable.user_profile_image_default)
            .circleCrop()
            .into(holder.imageView)

        // The old listener is detached before the checked state is set, otherwise a recycled
        // holder would report this programmatic change for the suggestion it showed before and
        // alter selectedIds.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = selectedIds.contains(suggestion.getId())
        holder.checkBox.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            handleCheckChanged(suggestion, holder, isChecked)
        }

        // A click anywhere on the row flips the checkbox, which fires the listener above, so row
        // clicks and direct checkbox taps share one path.
        holder.itemView.setOnClickListener { toggleSelection(holder) }
    }

    private fun handleCheckChanged(suggestion: UserSuggestion, holder: SuggestionViewHolder, isChecked: Boolean) {
        val disabledIds = disabledIds
        // A blocked id is forced back to unchecked and the method returns before selectedIds is
        // touched, so that id is never added.
        if (disabledIds != null && disabledIds.contains(suggestion.getId())) {
            holder.checkBox.isChecked = false

            errorMessageResId?.let {
                AlertDialogFragment.builder()
                    .setTitle(holder.checkBox.context.resources.getString(it))
                    .setPositiveButton(holder.checkBox.context.resources.getString(R.string.ok))
                    .setCancelable(true)
                    .setAutoDismissOnSingleChoice(true)
                    .build()
                    .show(fragment.childFragmentManager, null)
            }
            return
        }

        // Example: checking user "a" and then unchecking it adds and then removes "a", leaving
        // selectedIds as it was.
        if (isChecked) {
            selectedIds.add(suggestion.getId())
        } else {
            selectedIds.remove(suggestion.getId())
        }
    }

    /**
     * Goes through the checkbox rather than selectedIds so handleCheckChanged still applies the
     * disabled-id rule.
     */
    private fun toggleSelection(holder: SuggestionViewHolder) {
        val toggledValue = holder.checkBox.isChecked
        holder.checkBox.isChecked = !toggledValue
    }

    fun createHeaderDecoration(context: Context): HeaderItemDecoration {
        return HeaderItemDecoration(context, headers)
    }

    fun setSuggestions(
        suggestions: List<UserSuggestion>,
        preparedHeaders: Map<Int, String>,
    ) {
        // Cleared first so headers from a previous list do not linger; the incoming list is
        // copied, so later changes by the caller do not reach the adapter.
        headers.clear()
        headers.putAll(preparedHeaders)
        this.suggestions = suggestions.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Only affects later check changes; rows that are already checked stay checked and no rebind
     * is requested.
     */
    fun setDisabledIds(disabledIds: List<String>?) {
        this.disabledIds = disabledIds
    }

    fun clearSuggestions() {
        // Empties the list but keeps it non-null, so getItemCount becomes 0 while the selected ids
        // remain.
        suggestions?.clear()
        headers.clear()

        notifyDataSetChanged()
    }

    fun getSelectedIds(): List<String> {
        // Returns a copy, so callers cannot change the adapter's selection through it.
        return selectedIds.toList()
    }

    class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.user_name)
        val imageView: ImageView = itemView.findViewById(R.id.profile_image)
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box)
    }
}
