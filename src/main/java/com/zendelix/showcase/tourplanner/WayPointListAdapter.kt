/*
 * Shows an ordered list of waypoint snippets in a RecyclerView, where null entries are placeholder
 * rows that show a hint and cannot be dragged or deleted. setSnippets fills the backing list and
 * appends placeholders, and onBindViewHolder wires each row's letter, selection, delete button and
 * drag handle. A drag starts from the handle through the stored ItemTouchHelper, so the handle
 * does nothing until attachTouchHelper has installed one. The helper's callback swaps entries in
 * place on each step and reports only the net move once the drag ends.
 */
package com.zendelix.showcase.tourplanner

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

import java.util.Collections

class WayPointListAdapter : RecyclerView.Adapter<WayPointItem.ViewHolder>() {

    var onItemSelected: ((position: Int, snippet: OoiSnippet?) -> Unit)? = null
    var onItemRemoved: ((position: Int, snippet: OoiSnippet?) -> Unit)? = null

    private var touchHelper: ItemTouchHelper? = null

    /** A single row holds a snippet or, when the snippet is null, a 'placeholder'. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: WayPointItem.ViewHolder, position: Int) {
        val snippet = snippets[position]
        // Setup drag handle
        holder.dragHandleView?.visibility = if ((itemCount > 1 && snippet != null)) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        holder.dragHandleView?.setOnTouchListener { _: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Long-press dragging is disabled in the callback, so touch-down on the handle is
                // the only way a drag starts; returning false does not consume the event.
                touchHelper?.startDrag(holder)
            }
            false
        }
        // Setup item views
        holder.indexTextView?.text = TourPlanner.letterFor(position)
        holder.segmentTextView?.setOnClickListener {
            // Reads the holder's current position at click time rather than the bound one, since
            // rows can move after binding.
            onItemSelected?.invoke(holder.adapterPosition, snippet)
        }
        holder.indexTextView?.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Show short description or hint
        when {
            snippet != null -> {
                holder.segmentTextView?.text = snippet.title
            }
            // The first row gets its own hint, and every later empty row gets the second hint.
            position == 0 -> {
                holder.segmentTextView?.setText(R.string.tourplanner_list_hint_a)
            }
            else -> {
                holder.segmentTextView?.setText(R.string.tourplanner_list_hint_b)
            }
        }
        // Delete item
        holder.deleteItemView?.visibility = if (itemCount > 1 && snippet != null) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        holder.deleteItemView?.setOnClickListener {
            // The holder's position is no longer available once the removal is announced
            val removedPosition = holder.adapterPosition
            // -1 is RecyclerView.NO_POSITION, returned when the holder is no longer tied to an
            // adapter position.
            if (removedPosition == -1) {
                return@setOnClickListener
            }
            snippets.removeAt(removedPosition)
            notifyItemRemoved(removedPosition)
            // Passes the snippet captured at bind time along with the position it was removed
            // from.
            onItemRemoved?.invoke(removedPosition, snippet)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WayPointItem.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_tour_planner_way_point, parent, false)
        return WayPointItem.ViewHolder(view)
    }

    override fun getItemCount() = snippets.size

    /**
     * Backing list for all rows; a null entry marks a placeholder.
     */
    private val snippets = mutableListOf<OoiSnippet?>()

    /** The last item is always the 'placeholder' view. */
    fun setSnippets(snippets: List<OoiSnippet>) {
        this.snippets.clear()
        // With an empty input the list becomes [null, null]; with snippets a and b it becomes [a,
        // b, null].
        snippets.forEach { this.snippets.add(it) }
        // Placeholder
        this.snippets.add(null)
        // Initial placeholders
        if (this.snippets.size < 2) {
            this.snippets.add(null)
        }
        notifyDataSetChanged()
    }

    // region Provide drag and drop

    fun attachTouchHelper(recyclerView: RecyclerView?, attachTouchHelper: Boolean, onMoveCompleted: ((fromPosition: Int, toPosition: Int) -> Unit)?) {
        if (recyclerView == null) {
            return
        }
        when {
            // Each call with true builds a new helper and replaces the stored reference.
            attachTouchHelper -> {
                // Setup and attach drag and drop helper
                val touchHelper = createTouchHelper(onMoveCompleted)
                this.touchHelper = touchHelper
                touchHelper.attachToRecyclerView(recyclerView)
            }
            else -> {
                // Detach drag and drop helper
                touchHelper?.attachToRecyclerView(null)
                touchHelper = null
            }
        }
    }

    private fun createTouchHelper(onMoveCompleted: ((fromPosition: Int, toPosition: Int) -> Unit)?): ItemTouchHelper {
        return ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

            // fromPosition keeps the row where the drag began across all onMove steps, while
            // toPosition follows the latest target.
            private var fromPosition: Int? = null
            private var toPosition: Int? = null

            override fun isLongPressDragEnabled(): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val fromPositionInner = viewHolder.adapterPosition
                val toPositionInner = target.adapterPosition
                // Don't swap to 'placeholder' item
                if (snippets[toPositionInner] == null) {
                    return false
                }
                if (fromPosition == null) {
                    fromPosition = fromPositionInner
                }
                toPosition = toPositionInner
                // Shifts the moved entry with adjacent swaps; for example, moving 0 to 2 in [a, b,
                // c] gives [b, c, a].
                if (fromPositionInner < toPositionInner) {
                    for (i in fromPositionInner until toPositionInner) {
                        Collections.swap(snippets, i, i + 1)
                    }
                } else {
                    for (i in fromPositionInner downTo toPositionInner + 1) {
                        Collections.swap(snippets, i, i - 1)
                    }
                }
                notifyItemMoved(fromPositionInner, toPositionInner)
                return true
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Don't allow 'placeholder' items to move
                val position = viewHolder.adapterPosition
                // Movement flags of 0 block dragging for placeholders and for holders without a
                // valid position.
                return if (position < 0 || position >= snippets.size || snippets[position] == null) {
                    0
                } else {
                    super.getMovementFlags(recyclerView, viewHolder)
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // If no onMove step happened during this drag, there is nothing to report.
                val currentFromPosition = fromPosition ?: return
                val currentToPosition = toPosition ?: return
                fromPosition = null
                toPosition = null
                // A drag that ends on its start row, such as 1 to 2 and back to 1, reports
                // nothing.
                if (currentFromPosition == currentToPosition) {
                    return
                }
                onMoveCompleted?.invoke(currentFromPosition, currentToPosition)
            }
        })
    }

    // endregion
}
