/*
 * Shows an audio guide player inside a given ConstraintLayout and decides whether it drives the
 * shared player held by AudioGuideManager or a private SimpleExoPlayer built from its own media
 * items. Images passed to setOoiDetailed or setImages are converted into items, which then go
 * through updateViews and startPlayback. That step either binds the control view to the manager's
 * player or starts local playback. Attaching the layout, manager activity changes and manager item
 * changes all rerun startPlayback. Detaching the layout releases the local player and unregisters
 * from the manager. bindMediaItem is the single place that writes the name and description and
 * keeps the pager in line with the current item.
 */
package com.zendelix.showcase.content.audioguide.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.material.tabs.TabLayout
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.StringUtils2
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer
import com.zendelix.showcase.content.audioguide.player.getAudioImages
import com.zendelix.showcase.content.audioguide.player.toMediaItems
import com.zendelix.showcase.framework.DebugLog

/**
 * The layout is inflated into contentView. playerType fixes the mode for the object's life,
 * whiteTint recolours the controls once in init, and descriptionExpanded makes every bound
 * description show in full.
 */
class AudioGuideView @JvmOverloads constructor(
    val context: Context,
    val contentView: ConstraintLayout,
    private val playerType: PlayerType = PlayerType.REMOTE_AND_LOCAL,
    whiteTint: Boolean = false,
    private val descriptionExpanded: Boolean = false
) : View.OnAttachStateChangeListener, AudioGuideManager.AudioGuideListener {

    /**
     * REMOTE_ONLY only mirrors the manager's player. LOCAL_ONLY only uses the private player.
     * REMOTE_AND_LOCAL uses the manager's player when it is playing one of this view's items and
     * the private player otherwise, and it is the only mode with a pager.
     */
    enum class PlayerType(private val rawValue: Int) {
        REMOTE_ONLY(1),
        REMOTE_AND_LOCAL(2),
        LOCAL_ONLY(3)
    }

    private var ooiDetailed: OoiDetailed? = null

    private var player: SimpleExoPlayer? = null

    private var listener: MediaSelectionListener? = null

    /**
     * Holds the converted items in player window order, so an index here is also the local
     * player's window index and the pager position. loadImages replaces the whole list.
     */
    private val items: MutableList<MediaItem> = mutableListOf()

    private val playerManager = AudioGuideManager.getInstance(context)

    private var titleView: TextView? = null
    private var nameView: TextView? = null
    private var descriptionView: TextView? = null

    private var iconView: ImageView? = null

    private var pagerAdapter: MediaPagerAdapter? = null
    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var playerControlView: PlayerControlView? = null

    private var controlDispatcher: DefaultControlDispatcher? = null
    private var eventListener: Player.EventListener? = null

    init {
        View.inflate(context, R.layout.audio_controller_view, contentView)

        titleView = contentView.findViewById(R.id.title)
        nameView = contentView.findViewById(R.id.media_name)
        descriptionView = contentView.findViewById(R.id.media_description)
        iconView = contentView.findViewById(R.id.media_icon)

        pagerAdapter = MediaPagerAdapter()

        viewPager = contentView.findViewById(R.id.audio_slider_view_pager)
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Page position equals window index because the local player gets exactly these
                // items. With no local player the swipe has no effect on playback.
                if (playerType == PlayerType.REMOTE_AND_LOCAL && player != null) {
                    // Jump to the start of the selected item (unset position)
                    player?.seekTo(position, C.TIME_UNSET)
                }
            }
        })
        tabLayout = contentView.findViewById(R.id.tab_dots_layout)
        tabLayout?.setupWithViewPager(viewPager, true)

        playerControlView = contentView.findViewById(R.id.audio_player_control_view)
        // A negative timeout keeps the controls on screen instead of auto-hiding them.
        playerControlView?.setShowTimeoutMs(-1)

        // Play and pause get a white circle with a black icon; the other controls, texts and icon
        // turn white.
        if (whiteTint) {
            val colorWhite = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_white))

            playerControlView?.findViewById<ImageButton>(R.id.exo_play)?.setBackgroundResource(R.drawable.ic_circle_white)
            playerControlView?.findViewById<ImageButton>(R.id.exo_play)?.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_black))
            playerControlView?.findViewById<ImageButton>(R.id.exo_pause)?.setBackgroundResource(R.drawable.ic_circle_white)
            playerControlView?.findViewById<ImageButton>(R.id.exo_pause)?.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.oa_black))

            playerControlView?.findViewById<ImageButton>(R.id.exo_next)?.imageTintList = colorWhite
            playerControlView?.findViewById<ImageButton>(R.id.exo_prev)?.imageTintList = colorWhite

            playerControlView?.findViewById<TextView>(R.id.exo_duration)?.setTextColor(ContextCompat.getColor(context,R.color.oa_white))
            playerControlView?.findViewById<DefaultTimeBar>(R.id.exo_progress)?.setPlayedColor(ContextCompat.getColor(context,R.color.oa_white))
            playerControlView?.findViewById<DefaultTimeBar>(R.id.exo_progress)?.setScrubberColor(ContextCompat.getColor(context,R.color.oa_white))

            nameView?.setTextColor(ContextCompat.getColor(context,R.color.oa_white))
            iconView?.imageTintList = colorWhite
        }

        // The view stays hidden until updateViews or attachPlayer decides there is something to
        // show.
        contentView.visibility = View.GONE
        contentView.addOnAttachStateChangeListener(this)

        titleView?.visibility = if (playerType == PlayerType.REMOTE_ONLY) View.VISIBLE else View.GONE
        nameView?.visibility = View.VISIBLE
        descriptionView?.visibility = View.VISIBLE
        iconView?.visibility = View.VISIBLE

        // The pager is only enabled for REMOTE_AND_LOCAL here; updateViews hides it again when
        // there are fewer than two items.
        if (playerType == PlayerType.REMOTE_AND_LOCAL) {
            tabLayout?.visibility = View.VISIBLE
            viewPager?.visibility = View.VISIBLE
        }

        // Before delegating, a play press reports local playback to the manager, then prepares and
        // starts the private player. A pause press pauses it. This dispatcher is only installed on
        // the control view by startLocalPlayback.
        controlDispatcher = object : DefaultControlDispatcher() {
            override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
                if (playWhenReady) {
                    setPlayingState(true)
                    this@AudioGuideView.player?.prepare()
                    this@AudioGuideView.player?.play()
                } else {
                    this@AudioGuideView.player?.pause()
                }
                return super.dispatchSetPlayWhenReady(player, playWhenReady)
            }
        }
        eventListener = object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // 4: playback ended
                if (playbackState == 4) {
                    // Tells the manager that local playback ended, mirroring the start reported by
                    // the control dispatcher.
                    setPlayingState(false)
                }
            }

            // When the local player moves on, for example after item 0 finishes, the listener gets
            // the new id and bindMediaItem refreshes the texts and pager.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                listener?.onBuddySelected(mediaItem?.mediaId)
                bindMediaItem(mediaItem, null)
            }

            override fun onPlayerError(error: ExoPlaybackException) {}
        }
    }

    fun setOoiDetailed(ooiDetailed: OoiDetailed) {
        if (playerType != PlayerType.REMOTE_AND_LOCAL) {
            // Only logs; the call still goes ahead in any mode.
            DebugLog.logError("AudioGuideContent", "Must not be called for playerType != ${PlayerType.REMOTE_AND_LOCAL}")
        }

        this.ooiDetailed = ooiDetailed
        loadImages(getAudioImages(ooiDetailed))
    }

    fun setImages(images: List<Image>?) {
        if (playerType != PlayerType.LOCAL_ONLY) {
            DebugLog.logError("AudioGuideContent", "Must not be called for playerType != ${PlayerType.LOCAL_ONLY}")
        }

        loadImages(images)
    }

    fun setListener(listener: MediaSelectionListener) {
        this.listener = listener
    }

    fun playMedia(mediaId: String, playWhenReady: Boolean) {
        // Works only in LOCAL_ONLY with an existing player and a known id; anything else is
        // ignored. For ids [a, b, c] and "b", it seeks to window 1 from its start.
        if (playerType != PlayerType.LOCAL_ONLY) { return }

        if (player != null) {
            if (items.isNotEmpty() && items.map { it.mediaId }.contains(mediaId)) {
                player?.let { player ->
                    val windowIndex = items.indexOfFirst { it.mediaId == mediaId }
                    player.seekTo(windowIndex, C.TIME_UNSET)
                }
                player?.playWhenReady = playWhenReady

                bindMediaItem(items.first { it.mediaId == mediaId }, null)
            }
        }
    }

    private fun loadImages(images: List<Image>?) {
        // Null or empty input keeps the previous items and visibility unchanged.
        if (images.isNullOrEmpty()) { return }

        // The lambda receives the converted items and stores them in place of the old ones before
        // the views refresh.
        toMediaItems(images, context) {
            // Converted items replace earlier ones, so calling the setters twice keeps a single
            // set of entries in the list.
            this.items.clear()
            this.items.addAll(it)

            updateViews()
        }
    }

    private fun updateViews() {
        contentView.visibility = View.VISIBLE

        // For example, a single item hides the pager and the dots, since one page needs no
        // swiping.
        if (playerType == PlayerType.REMOTE_AND_LOCAL && items.size > 1) {
            viewPager?.adapter = pagerAdapter
            pagerAdapter?.notifyDataSetChanged()
        } else {
            viewPager?.visibility = View.GONE
            tabLayout?.visibility = View.GONE
        }
        startPlayback(null)
    }

    /**
     * Example in REMOTE_AND_LOCAL with an active manager: if its current id is "x" and "x" is not
     * in items, playback starts locally; if "x" is in items, the local player is released and the
     * shared one attached. REMOTE_ONLY ignores the item check and always attaches.
     */
    private fun startPlayback(mediaId: String?) {
        val playerRegistry = AudioGuideManager.getInstance(context)

        // LOCAL_ONLY never takes the manager's player, even when it is active.
        if (playerRegistry.isActive && playerType != PlayerType.LOCAL_ONLY) {
            playerRegistry.addListener(this)
            val topicItem = playerRegistry.currentMediaItem

            if (topicItem?.mediaId.isNullOrEmpty() || !items.map { it.mediaId }.contains(playerRegistry.currentMediaItem?.mediaId)) {
                if (playerType != PlayerType.REMOTE_ONLY) {
                    startLocalPlayback(mediaId)
                    return
                }
            }
            // Release comes first so the control view is not left bound to the private player.
            releasePlayer()
            attachPlayer(playerRegistry.currentMediaItem?.mediaId)
        } else {
            if (playerType == PlayerType.REMOTE_ONLY) {
                contentView.visibility = View.GONE
                // Stays hidden but registered, so onActiveChanged can show it once the manager
                // becomes active.
                playerRegistry.addListener(this)
            } else if (playerType == PlayerType.LOCAL_ONLY) {
                startLocalPlayback(null)
            } else {
                startLocalPlayback(mediaId)
            }
        }
    }

    private fun attachPlayer(id: String?) {
        // Nothing changes when the manager has no ExoPlayer.
        val p = playerManager.getExoPlayer() ?: return

        // Detach first so the control view rebinds to the player
        playerControlView?.setPlayer(null)
        playerControlView?.setPlayer(p)

        when (playerType) {
            PlayerType.REMOTE_ONLY -> {
                // Shown only while the manager is active and has a window. The pair supplies the
                // item and a parent title; if it is null, visibility is left as it was.
                if (p.currentWindowIndex != -1 && playerManager.isActive) {
                    val towerWithMedia = playerManager.getMediaItemWithTitle(p.currentWindowIndex) ?: return

                    contentView.visibility = View.VISIBLE
                    bindMediaItem(towerWithMedia.first, towerWithMedia.second)
                } else {
                    contentView.visibility = View.GONE
                }
            }

            PlayerType.REMOTE_AND_LOCAL -> {
                // A null or unknown id finds no item, and bindMediaItem then returns without
                // changes.
                bindMediaItem(items.firstOrNull { it.mediaId == id }, null)
            }

            else -> {}
        }
    }

    private fun startLocalPlayback(mediaId: String?) {
        if (items.isEmpty()) { return }
        // Any previous private player is released first, so each call builds a new player with the
        // current items.
        releasePlayer()

        if (this.player == null) {
            this.player = SimpleExoPlayer.Builder(context).build().apply {
                // Audio attributes come from AudioGuidePlayer, with audio focus handled by the
                // player; playback also pauses when output becomes noisy, such as headphones being
                // unplugged.
                setAudioAttributes(AudioGuidePlayer.getInstance(context).getAudioAttributes(), true)
                setHandleAudioBecomingNoisy(true)
            }
        }

        playerControlView?.setPlayer(this.player)
        this.player?.setMediaItems(items)
        // Both listeners are assigned in init, so the non-null assertions hold.
        this.player?.addListener(eventListener!!)

        playerControlView?.setControlDispatcher(controlDispatcher!!)

        val app = OAApplication.getDeveloperSettings(context)
        // The event logger is only added when the developer setting for audio debugging is on.
        if (app?.isAudioDebugging == true) {
            this.player?.addAnalyticsListener(com.google.android.exoplayer2.util.EventLogger(null))
        }

        // An unknown or null id falls back to the first item; the items.isEmpty check above makes
        // items[0] safe.
        if (mediaId != null && items.map { it.mediaId }.contains(mediaId)) {
            bindMediaItem(items.firstOrNull { it.mediaId == mediaId }, null)
        } else {
            bindMediaItem(items[0], null)
        }
    }

    /**
     * Only the private player is released; the manager's player is left running.
     */
    private fun releasePlayer() {
        player?.let {
            it.stop()
            it.release()
            player = null
            playerControlView?.setPlayer(null)
        }
    }

    private fun bindMediaItem(mediaItem: MediaItem?, parentTitle: String?) {
        if (mediaItem == null) { return }

        // Update UI.
        nameView?.text = parentTitle?.let {
            "$it - ${mediaItem.mediaMetadata.title}"
        } ?: mediaItem.mediaMetadata.title

        // The playback tag holds the item's description. Without a tag the description row is
        // hidden.
        val caption = mediaItem.playbackProperties?.tag
        when {
            caption != null -> {
                var text = StringUtils2.format(caption as? String).toString()

                // Expanded mode lifts the line limit; since the flag is constant, it is never
                // reset.
                if (descriptionExpanded) {
                    descriptionView.run {
                        // Show the full description without ellipsis
                        this?.maxLines = Int.MAX_VALUE
                        this?.ellipsize = null
                    }
                }

                descriptionView?.text = text
                descriptionView?.visibility = View.VISIBLE
            }
            else -> descriptionView?.visibility = View.GONE
        }

        // Moves the pager to the bound item, so both swipes and player transitions keep the dots
        // in step.
        if (playerType == PlayerType.REMOTE_AND_LOCAL && player != null) {
            val index = items.indexOf(mediaItem)
            viewPager?.setCurrentItem(index)
        }
    }

    /**
     * Reports local playback to the manager, so it can react to this view playing on its own.
     */
    private fun setPlayingState(playing: Boolean) {
        if (playing) {
            playerManager.onLocalPlaybackStarted()
        } else {
            playerManager.onLocalPlaybackEnded()
        }
    }

    // Overrides

    override fun onViewAttachedToWindow(v: View) {
        // Attaching reruns the whole mode decision, because the manager's state may have changed
        // while detached.
        startPlayback(null)
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Detaching frees the private player and stops manager callbacks to this view.
        releasePlayer()
        playerManager.removeListener(this)
    }
    override fun onActiveChanged(active: Boolean) {
        startPlayback(null)
    }
    /**
     * The selection listener learns of the shared item's id before playback is reconsidered.
     */
    override fun onMediaItemChanged(mediaItem: MediaItem?, ooi: OoiDetailed?) {
        listener?.onBuddySelected(mediaItem?.mediaId)
        startPlayback(null)
    }
    override fun onPausedChanged(paused: Boolean) {}

    /**
     * Pages are empty layouts; only the count matters, since it drives swiping and the dots.
     */
    inner class MediaPagerAdapter : PagerAdapter() {
        /**
         * Each page view is its own key object, as returned by instantiateItem.
         */
        override fun isViewFromObject(view: View, someObject: Any): Boolean = view == someObject

        override fun getCount(): Int = items.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = ConstraintLayout(context)

            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View)
        }
    }
}
