package com.zendelix.showcase.tourplanner

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R

/** A row of the way point list: drag handle, letter, title or hint, delete button. */
object WayPointItem {
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dragHandleView: View? = view.findViewById(R.id.drag_handle)
        val indexTextView: TextView? = view.findViewById(R.id.text_segment_index)
        val segmentTextView: TextView? = view.findViewById(R.id.text_segment)
        val deleteItemView: View? = view.findViewById(R.id.delete_item)
    }
}
