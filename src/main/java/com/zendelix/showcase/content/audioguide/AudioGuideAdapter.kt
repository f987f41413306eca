/*
 * Shows detailed OOIs as snippet rows, each with an overlay on its image that shows a play icon or
 * a headphones icon depending on whether the AudioGuideManager's current OOI matches that row. The
 * adapter uses one view type and builds every row in code. Each holder only casts its itemView and
 * forwards loading and listener setup to it. Taps on the image overlay go to the adapter-level
 * click listener, while taps elsewhere on the snippet open it through NavigationHelper. A row
 * listens to the manager only while attached to a window, so playback changes redraw only rows
 * that are on screen.
 */
package com.zendelix.showcase.content.audioguide

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.MediaItem
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.OoiDetailedLoader
import com.zendelix.showcase.content.SelectionAdapter
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.extensions.setSelectableBackground
import com.zendelix.showcase.framework.navigation.NavigationHelper

class AudioGuideAdapter(val fragment: AudioGuideFragment) :
    SelectionAdapter<OoiDetailed>(fragment, null) {

    /**
     * Every row uses the same layout, so the view type is always 0.
     */
    override fun getViewType(detailed: OoiDetailed): Int {
        return 0
    }

    /**
     * The row is built in code rather than inflated, and AudioGuideItemView sets its own layout
     * params.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AudioGuideViewHolder(
            AudioGuideItemView(
                parent.context, null
            )
        )
    }

    override fun bindItemViewHolder(
        item: OoiDetailed,
        holder: RecyclerView.ViewHolder
    ) {
        // Holders of any other type are left untouched.
        if (holder is AudioGuideViewHolder) {
            // The item view uses `!!` on oax, requests and helper, so all three must be non-null
            // when a row is bound.
            holder.load(oax, OAGlide.with(fragment), helper, item)
            // A new listener is set on each bind. It forwards the item handed over by the row's
            // own overlay click, so a recycled row reports the item it was last loaded with.
            holder.setOnImageClickListener(object : OnImageClickListener {
                override fun onImageClick(item: OoiDetailed) {
                    clickListener?.onItemClick(item)
                }
            })
        }
    }

    class AudioGuideViewHolder(itemView: AudioGuideItemView) : RecyclerView.ViewHolder(itemView),
        OoiDetailedLoader {

        override fun load(
            oax: OAX?,
            requests: GlideRequests?,
            helper: FormatterFactory?,
            detailed: OoiDetailed
        ) {
            (itemView as AudioGuideItemView).load(oax, requests, helper, detailed)
        }

        fun setOnImageClickListener(listener: OnImageClickListener) {
            (itemView as AudioGuideItemView).setOnImageClickListener(listener)
        }
    }

    /**
     * Declared inner so that it can reach the adapter's fragment when a snippet tap triggers
     * navigation.
     */
    inner class AudioGuideItemView(
        context: Context, attrs: AttributeSet?
    ) : ConstraintLayout(context, attrs), OoiDetailedLoader, AudioGuideManager.AudioGuideListener {

        private var snippetView: OoiSnippetView? = null
        private var detailed: OoiDetailed? = null
        private var imageOverlay: ImageView? = null

        private var imageClickListener: OnImageClickListener? = null

        init {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
            )

            snippetView = OoiSnippetView(context, 2)

            // The same 6 dp value is computed again for the bottom padding, giving equal top and
            // bottom spacing.
            val margins = DisplayUtils.dpToPx(context, 6f).toInt()
            addView(snippetView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            snippetView?.let { it.setSelectableBackground() }

            setPadding(
                0, margins,
                0, DisplayUtils.dpToPx(context, 6f).toInt()
            )

            // The overlay is looked up inside the snippet's view tree. If that view is not found,
            // the field stays null and every icon update is skipped.
            imageOverlay = snippetView?.findViewById(R.id.image_overlay)

            imageOverlay?.run {
                setBackgroundColor(
                    ColorUtils.withAlpha(
                        115,
                        ContextCompat.getColor(context, R.color.oa_black)
                    )
                )
                // The play icon is only the starting state. Each load calls updatePlayState, which
                // replaces it as needed.
                setImageResource(R.drawable.ic_media_play_white_16dp)
                visibility = View.VISIBLE
                isClickable = true
                isFocusable = true
            }
        }

        override fun onActiveChanged(active: Boolean) {
            // Nothing to do here
        }

        /**
         * Both callbacks ignore their arguments and re-read the manager's current OOI instead.
         */
        override fun onPausedChanged(paused: Boolean) {
            updatePlayState()
        }

        override fun onMediaItemChanged(
            mediaItem: MediaItem?,
            ooi: OoiDetailed?
        ) {
            updatePlayState()
        }

        override fun load(
            oax: OAX?,
            requests: GlideRequests?,
            helper: FormatterFactory?,
            detailed: OoiDetailed
        ) {
            // The item is stored so that later manager callbacks can compare against it.
            this.detailed = detailed

            this.snippetView?.bind(oax!!, requests!!, helper!!, detailed)
            this.updatePlayState()

            // The lambda captures this load's item, and rebinding replaces the listener.
            imageOverlay?.setOnClickListener { imageClickListener?.onImageClick(detailed) }

            snippetView?.setOnClickListener {
                NavigationHelper.showSnippet(fragment, detailed,
                    null)
            }
        }

        fun setOnImageClickListener(listener: OnImageClickListener) {
            imageClickListener = listener
        }

        // region Play state handling

        private fun updateIcon(playing: Boolean) {
            if (imageOverlay == null) {
                return
            }

            if (playing) {
                imageOverlay?.setImageResource(R.drawable.ic_headphones_white_16dp)
            } else {
                imageOverlay?.setImageResource(R.drawable.ic_media_play_white_16dp)
            }
        }

        /**
         * Rows are matched by id. For example, if the current OOI has id "x", only the row loaded
         * with id "x" shows headphones, and every other row, or all rows when nothing is current,
         * shows play. Before the first load, detailed is null and nothing changes.
         */
        private fun updatePlayState() {
            val current = AudioGuideManager.getInstance(context).currentOoi
            detailed?.let {
                if (current?.id == it.id) {
                    updateIcon(true)
                } else {
                    updateIcon(false)
                }
            }
        }

        // endregion
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()

            // Registration is paired with removal in onDetachedFromWindow, so the manager only
            // notifies rows that are attached.
            AudioGuideManager.getInstance(context).addListener(this)
        }

        override fun onDetachedFromWindow() {
            AudioGuideManager.getInstance(context).removeListener(this)

            super.onDetachedFromWindow()
        }
    }

    interface OnAdapterItemClickListener {
        fun onItemClick(item: OoiDetailed)
    }

    interface OnImageClickListener {
        fun onImageClick(item: OoiDetailed)
    }

    /**
     * Set by the fragment. While it is null, image taps do nothing.
     */
    private var clickListener: OnAdapterItemClickListener? = null

    fun setItemClickListener(listener: OnAdapterItemClickListener) {
        this.clickListener = listener
    }
}
