/*
 * Draws status badges in the bottom end corner of each attached child of a RecyclerView whose
 * adapter is an OoiSnippetAdapter. For each child, onDraw resolves the snippet at that child's
 * adapter position. It then decides three flags from the snippet's workflow state, its type, and
 * offline data taken from the snippet itself or from the shared OfflineMapsLiveData. The icons are
 * decoded once and tinted through one shared Paint. The corner follows a right-to-left resource
 * flag.
 */
package com.zendelix.showcase.content.snippet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.livedata.OfflineMapsLiveData

/**
 * Class for drawing badges on item view in RecyclerViews.
 */
class BadgeItemDecoration(context: Context, @ColorRes iconColor: Int) : RecyclerView.ItemDecoration() {

    /**
     * The bitmaps are decoded once per decoration and reused on every draw pass.
     */
    private val offlineIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_offline_alt_white)
    private val lockIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_lock_white)
    private val trashIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.trash_can)

    /**
     * Read once from resources; true puts all badges at the left edge instead of the right.
     */
    private var isRightToLeft = context.resources.getBoolean(R.bool.is_right_to_left)

    // The paint object used for drawing the badges. The paint is tinted with the defined icon color.
    private val paint = Paint().apply {
        isAntiAlias = true
        // A LightingColorFilter with add 0 multiplies each channel by the icon color, so a white
        // pixel (255) becomes exactly that color, e.g. 255 × 0x33/255 gives 0x33.
        colorFilter = LightingColorFilter(ContextCompat.getColor(context, iconColor), 0)
    }

    private val padding = DisplayUtils.dpToPixelSize(context, 8f)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        val offlineLiveData = OfflineMapsLiveData.getInstance(parent.context)
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val position = parent.getChildViewHolder(view).adapterPosition
            // Children whose snippet cannot be resolved, including those under any other adapter
            // type, get no badges.
            val snippet = getSnippetAt(parent, position) ?: continue

            val isPublished = snippet.meta?.workflow == Meta.WorkflowState.PUBLISHED
            // Draw lock icon for all that are not "published".
            val isPrivate = !isPublished && snippet.type != OoiType.AVALANCHE_REPORT && snippet.type != OoiType.OTHER
                    && snippet.type != OoiType.CHALLENGE
            val isDeleted = snippet.meta?.workflow == Meta.WorkflowState.DELETED

            // Every path below assigns this flag before it is read.
            var isOfflineItem = true
            (snippet as? OtherSnippet)?.let { otherSnippet ->
                (otherSnippet.data as? OfflineMapSnippetData)?.let { data ->
                    // This is an offline map. Check whether the local offline map id is set.
                    val offlineMarkerId = data.localOfflineMapId
                    isOfflineItem = offlineMarkerId != null
                }
            } ?: run {
                // If the live data has no value yet, the snippet counts as not offline.
                val offlineItemSet = offlineLiveData?.value
                isOfflineItem =
                    offlineItemSet != null && (offlineItemSet.isOoiInOfflineMap(snippet.id) || offlineItemSet.isOfflineSnippetId(
                        snippet.id
                    ))
            }

            // A deleted snippet shows the trash icon instead of the lock, never both.
            if (isDeleted) {
                // Draw the delete icon.
                val x = if (isRightToLeft) {
                    view.left + padding
                } else {
                    view.right - trashIcon.width - padding
                }
                val y = view.bottom - trashIcon.height - padding
                c.drawBitmap(trashIcon, x.toFloat(), y.toFloat(), paint)
            } else if (isPrivate) {
                // Draw the lock icon.
                val x = if (isRightToLeft) {
                    view.left + padding
                } else {
                    view.right - lockIcon.width - padding
                }
                val y = view.bottom - lockIcon.height - padding
                c.drawBitmap(lockIcon, x.toFloat(), y.toFloat(), paint)
            }

            if (isOfflineItem) {
                // Draw the offline map badge.
                var x = if (isRightToLeft) {
                    view.left + padding
                } else {
                    view.right - offlineIcon.width - padding
                }
                val y = view.bottom - offlineIcon.height - padding
                // All badges share one corner, so the offline badge is moved inward by the lock's
                // width; for example, with right 1000, padding 16 and both icons 48 wide, x goes
                // from 936 to 888.
                if (isPrivate) {
                    // If the lock is visible, we have to move the offline map badge.
                    x = if (isRightToLeft) x + lockIcon.width else x - lockIcon.width
                }
                c.drawBitmap(offlineIcon, x.toFloat(), y.toFloat(), paint)
            }
        }
    }

    /**
     * Returns null for any adapter that is not an OoiSnippetAdapter.
     */
    private fun getSnippetAt(view: RecyclerView, position: Int): OoiSnippet? {
        val adapter = view.adapter

        if (adapter is OoiSnippetAdapter) {
            return adapter.getItem(position)
        }
        return null
    }
}
