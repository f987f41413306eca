/*
 * Shows private zones as a grid of cards, each with a title, a delete button and a map snapshot
 * framed around the zone's circle. The constructor sizes the grid once from the screen and reads
 * the current user map style. updateZones swaps in a new list and lets DiffUtil dispatch the item
 * changes. Binding then loads each snapshot through Glide with a radius transformation. Delete
 * clicks are only reported through deleteListener with the position; the adapter does not remove
 * the zone itself.
 */
package com.zendelix.showcase.settings.privatezones

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.PrivateZone
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.MapSnapshotBitmapLoader
import com.zendelix.showcase.livedata.UserMapsLiveData
import com.zendelix.showcase.framework.LayoutBuilder
import kotlin.math.floor
import kotlin.math.roundToInt

class PrivateZonesAdapter(activity: Activity) : RecyclerView.Adapter<PrivateZonesAdapter.ViewHolder>() {

    private val zones: MutableList<PrivateZone> = mutableListOf()
    /**
     * Every item view is given this one params object, so size and margins are identical for all
     * tiles.
     */
    private val itemLayoutParams: RecyclerView.LayoutParams

    val itemWidth
        get() = itemLayoutParams.width
    val itemHeight
        get() = itemLayoutParams.height
    val columnCount: Int

    var deleteListener: DeleteListener? = null

    /**
     * Views are looked up with safe casts, so a layout lacking an id leaves that field null and
     * binding skips it.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView? = itemView.findViewById<View>(R.id.private_zone_title) as? TextView
        val mapImageView: ImageView? = itemView.findViewById<View>(R.id.private_zone_map_image) as? ImageView
        val deleteButton: ImageButton? = itemView.findViewById<View>(R.id.private_zone_delete_btn) as? ImageButton
    }

    /**
     * Compares a snapshot of the previous zones with the adapter's current list, which updateZones
     * has already replaced before the diff runs.
     */
    class DiffCallback(
        private val zones: List<PrivateZone>,
        private val otherZones: PrivateZonesAdapter
    ) : DiffUtil.Callback() {
        override fun getNewListSize() = otherZones.zones.size

        override fun getOldListSize() = zones.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return zones[oldItemPosition] == otherZones.zones[newItemPosition]
        }

        /**
         * Content equality reuses item equality, so zones that compare equal are treated as
         * unchanged and are not rebound.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return areItemsTheSame(oldItemPosition, newItemPosition)
        }
    }

    /**
     * Resolved once at construction; if the user maps LiveData has no value yet, this stays null
     * and tiles get no map image.
     */
    private val mapStyle = UserMapsLiveData.getInstance(activity.application)
        .value
        ?.createOfflineMapForCurrent(activity)

    init {
        // A 4dp spacing in pixels; it is the margin on each tile side and is subtracted twice per
        // column in computeGridSizes.
        val density = DisplayUtils.dpToPixelSize(activity, 4f)
        val imageSizes = ImageSizeCalculator.computeGridSizes(activity, density)

        columnCount = imageSizes[0]
        // Tile height is the image height plus a fixed 38dp for the rest of the card.
        itemLayoutParams = RecyclerView.LayoutParams(
            imageSizes[1],
            imageSizes[2] + DisplayUtils.dpToPixelSize(activity, 38f)
        )
        itemLayoutParams.setMargins(
            density, density, density, density)
    }

    /**
     * The layout resource id doubles as the view type, which onCreateViewHolder passes straight to
     * the inflater.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.list_item_private_zone
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return inflateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        return bindZone(holder, position)
    }

    override fun getItemCount(): Int {
        return zones.size
    }

    fun updateZones(privateZones: List<PrivateZone>) {
        // A copy is taken before clearing, because DiffCallback reads the old contents from it and
        // the new ones from zones.
        val oldZones = zones.toList()
        zones.clear()
        zones.addAll(privateZones)

        val diff = DiffUtil.calculateDiff(DiffCallback(oldZones, this))
        diff.dispatchUpdatesTo(this)
    }

    fun inflateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val contentView = LayoutInflater.from(parent.context)
            .inflate(viewType, parent, false)
        return ViewHolder(contentView)
            .also {
                it.itemView.layoutParams = itemLayoutParams
            }
    }

    fun bindZone(holder: ViewHolder, position: Int) {
        // Recycled views may carry other params; restoring the shared instance keeps every tile at
        // the computed size.
        if (holder.itemView.layoutParams.height != itemHeight || holder.itemView.layoutParams.width != itemWidth) {
            holder.itemView.layoutParams = itemLayoutParams
        }

        val zone = zones[position]
        // Zones without a center point or a distance are hidden and not bound.
        val center = zone.point
        val radius = zone.distance
        if (center == null || radius == null) {
            // INVISIBLE rather than GONE keeps the grid cell occupied, so the following tiles do
            // not shift.
            holder.itemView.visibility = View.INVISIBLE
            return
        }

        holder.itemView.visibility = View.VISIBLE
        holder.titleView?.text = zone.title
        holder.deleteButton?.setOnClickListener {
            // The position is read at click time so it follows later diff moves; it can be
            // RecyclerView.NO_POSITION if the holder is no longer bound.
            deleteListener?.onDeleteClick(holder.adapterPosition)
        }
        holder.mapImageView?.let { mapImageView ->
            mapStyle?.let { mapStyle ->
                // Get bounds with a little space around
                val upperRight = center.destinationPoint(radius * 1.1, 0.0)
                    .destinationPoint(radius * 1.1, 270.0)
                // Each corner is offset twice by 1.1 times the radius, so a zone of radius 100 is
                // framed with offsets of 110 from its center.
                val lowerLeft = center.destinationPoint(radius * 1.1, 90.0)
                    .destinationPoint(radius * 1.1, 180.0)
                val bounds = LatLngBounds.from(
                    upperRight.latitude,
                    lowerLeft.longitude,
                    lowerLeft.latitude,
                    upperRight.longitude
                )

                val imageUri = MapSnapshotBitmapLoader.Factory.buildUri(
                    holder.itemView.context, mapStyle, bounds)
                // The transformation receives the same bounds and radius that framed the snapshot,
                // and low priority ranks these loads below other image requests.
                OAGlide.with(holder.itemView)
                    .load(
                        PluggableBitmapData.builder().uri(imageUri.toString()).build()
                    )
                    .priority(Priority.LOW)
                    .transform(MarkerRadiusTransformation(holder.itemView.context, bounds, radius.toFloat()))
                    .placeholder(R.drawable.ic_image_24dp)
                    .into(mapImageView)
            }
        }
    }

    companion object ImageSizeCalculator {

        /**
         * Returns column count, item width and item height, in that order. The portrait tile width
         * is the full screen, so it always yields a single column.
         */
        fun computeGridSizes(activity: Activity, density: Int): IntArray {
            val baseWidth = if (!LayoutBuilder.isLandscape(activity) && !LayoutBuilder.isSplitScreen(activity)) {
                // In portrait a tile may span the full screen width
                activity.resources.displayMetrics.widthPixels
            } else {
                val target = DisplayUtils.dpToPx(activity, 400f)
                // Otherwise a tile is at most 400dp and half the screen width
                target.coerceAtMost(activity.resources.displayMetrics.widthPixels / 2f).roundToInt()
            }

            val screenWidth = activity.resources.displayMetrics.widthPixels - 2 * density
            // Integer division already truncates, and coerceAtLeast(1) covers tiles wider than the
            // usable width.
            val columnCount = floor((screenWidth / (baseWidth + (2 * density))).toDouble()).toInt()
                .coerceAtLeast(1)
            // Example: widthPixels 1080 and density 12 in portrait give screenWidth 1056; 1056 /
            // 1104 is 0, so 1 column, itemWidth 1032 and itemHeight 645.
            val itemWidth = (screenWidth / columnCount) - (2 * density)
            val itemHeight = (itemWidth / 1.6).roundToInt()

            return intArrayOf(columnCount, itemWidth, itemHeight)
        }
    }

    fun interface DeleteListener {
        fun onDeleteClick(position: Int)
    }

}
