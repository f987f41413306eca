/*
 * Binds a list of buddies to RecyclerView rows, with one extra row after the last buddy.
 * onBindViewHolder tells the two kinds apart by whether the position falls inside the list. It
 * loads each buddy's profile image through OAGlide tied to the fragment and sends clicks to the
 * listener, which may be null. setBuddies replaces the whole list and redraws every row.
 */
package com.zendelix.showcase.buddybeacon.picker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.buddybeacon.Buddy
import com.zendelix.showcase.framework.BaseFragment

/**
 * The grid of buddies who may follow the user's beacon, ending in an "add" cell. Tapping a buddy
 * reports its id, tapping the last cell asks for new followers.
 */
class FollowerAdapter(private val fragment: BaseFragment) :
    RecyclerView.Adapter<FollowerAdapter.FollowerViewHolder>() {

    interface FollowerListener {
        fun onAddNewClick()
        fun onBuddySelected(userId: String?)
    }

    private var buddies: List<Buddy> = emptyList()
    private var listener: FollowerListener? = null

    fun setListener(listener: FollowerListener?) {
        this.listener = listener
    }

    /**
     * A null list counts as empty, which leaves only the add row.
     */
    fun setBuddies(buddies: List<Buddy>?) {
        this.buddies = buddies ?: emptyList()
        notifyDataSetChanged()
    }

    /**
     * One extra row for the trailing add cell: for example, 3 buddies give 4 rows, and an empty
     * list still gives 1.
     */
    override fun getItemCount(): Int = buddies.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FollowerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_buddybeacon_follower, parent, false)
        return FollowerViewHolder(view)
    }

    override fun onBindViewHolder(holder: FollowerViewHolder, position: Int) {
        // getOrNull returns null exactly at position buddies.size, the last row, so that row binds
        // as the add cell.
        val buddy = buddies.getOrNull(position)
        // Cancels any image load left from the holder's earlier binding, so a recycled row doesn't
        // later receive another buddy's picture.
        OAGlide.with(fragment).clear(holder.imageView)
        if (buddy == null) {
            holder.nameView.setText(R.string.buddybeacon_add_follower)
            holder.imageView.setImageResource(R.drawable.ic_pro_plus_black_24dp)
            holder.itemView.setOnClickListener { listener?.onAddNewClick() }
            return
        }

        // Without a title, the first and last names are joined by a space and nulls are skipped;
        // with neither name, the text is empty.
        holder.nameView.text = buddy.title ?: listOfNotNull(buddy.firstName, buddy.lastName).joinToString(" ")
        // The default picture shows at once and stays when the buddy has no primary image.
        holder.imageView.setImageResource(R.drawable.user_profile_image_default)
        buddy.primaryImage?.let {
            OAGlide.with(fragment)
                .load(OAImage.builder(it).build())
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .circleCrop()
                .into(holder.imageView)
        }
        // The id may be null and reaches the listener as it is.
        holder.itemView.setOnClickListener { listener?.onBuddySelected(buddy.id) }
    }

    class FollowerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.user_name)
        val imageView: ImageView = itemView.findViewById(R.id.profile_image)
    }
}
