/*
 * Lets the user pick a music track for a flight video and hear a preview of it. It reads the track
 * list from an activity-scoped FlightVideoViewModel and shows it in a single-choice list with a
 * trailing "None" entry. A click updates the checkmark, stores the choice in the view model and
 * starts an asynchronous preview through one shared MediaPlayer, which onPrepared then starts. The
 * loading view is BUSY until the first list arrives and ERRONEOUS, with a reload action, when that
 * list is null or empty. The player is created in onCreate and released in onDestroy.
 */
package com.zendelix.showcase.content.flightvideo

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.MediaValue
import com.zendelix.showcase.viewmodel.FlightVideoViewModel
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView

class ContentRequestFactory : ModuleFragment(), MediaPlayer.OnPreparedListener {

    private lateinit var viewModel: FlightVideoViewModel
    private var recyclerView: RecyclerView? = null
    private var adapter: MusicAdapter? = null
    private var loadingView: LoadingStateView? = null
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the chosen music is visible to other fragments of the same
        // activity that use this view model.
        viewModel = ViewModelProvider(requireActivity()).get(FlightVideoViewModel::class.java)
        // One player serves every preview. It is reset before each new source and released in
        // onDestroy.
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setOnPreparedListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_flight_video_audio_selection, inflater, container)
        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)
        toolbar.title = getString(R.string.videocreation_music_heading)
        recyclerView = holder.findView(R.id.recycler_view)
        adapter = MusicAdapter().apply {
            setCallback { music ->
                if (music != null) {
                    // A null item is not stored, but playPreview still runs and stops any running
                    // preview.
                    viewModel.setMusic(music.title, music.name)
                }
                playPreview(music)
            }
        }
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        loadingView = holder.findView(R.id.loading_state)
        markInsetsApplied(holder.view)
        return holder.view
    }

    private fun playPreview(music: MediaValue?) {
        // reset stops the current preview and returns the player to the idle state that
        // setDataSource requires. An entry with an empty URL, such as "None", therefore just stops
        // playback.
        mediaPlayer?.reset()
        if (music != null && !music.url.isNullOrEmpty()) {
            try {
                mediaPlayer?.setDataSource(music.url)
                // Preparation runs in the background, and playback begins in onPrepared.
                mediaPlayer?.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the player stays reset and the user sees a short generic error.
                Toast.makeText(requireContext(), getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The list stays hidden until the first audio list is observed.
        setLoadingState(LoadingStateView.LoadingState.BUSY)
        viewModel.audios.observe(lifecycleOwner) { list ->
            if (list != null && list.isNotEmpty()) {
                // This is the preselected title. newInstance stores "None" when given null, which
                // matches the appended entry below, so that entry gets the checkmark.
                val currentTitle = arguments?.getString(ARG_TEXT)
                // This entry has an empty URL, so choosing it stores the title "None" and plays
                // nothing.
                val noMusic = MediaValue.builder()
                    .title("None")
                    .url("")
                    .build()
                adapter?.updateMusic(list + noMusic, currentTitle)
                setLoadingState(LoadingStateView.LoadingState.IDLE)
            } else {
                setLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
            }
        }
    }

    private fun setLoadingState(loadingState: LoadingStateView.LoadingState) {
        when (loadingState) {
            // The list is visible only in the idle states. Both busy and error states hide it.
            LoadingStateView.LoadingState.IDLE, LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                loadingView?.setState(loadingState)
                recyclerView?.visibility = View.VISIBLE
            }
            LoadingStateView.LoadingState.BUSY, LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                loadingView?.setState(loadingState)
                recyclerView?.visibility = View.GONE
            }
            LoadingStateView.LoadingState.ERRONEOUS, LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> {
                loadingView?.setState(loadingState)
                recyclerView?.visibility = View.GONE
                // The reload action is attached only in the error state and asks the view model to
                // fetch the audios again.
                loadingView?.setOnReloadClickListener { viewModel.refreshAudios() }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
    }

    override fun onPrepared(mp: MediaPlayer?) {
        // Called once prepareAsync finishes, so playback starts only for a source that was
        // prepared successfully.
        mp?.start()
    }

    private class MusicAdapter : RecyclerView.Adapter<MusicViewHolder>() {

        private val musicList = ArrayList<MediaValue>()
        /**
         * Selection is matched by title, so two entries with the same title are both checked.
         */
        private var selectedTitle: String? = null
        private var callback: ((music: MediaValue?) -> Unit)? = null

        fun setCallback(callback: (music: MediaValue?) -> Unit) {
            this.callback = callback
        }

        fun updateMusic(music: List<MediaValue>, title: String?) {
            musicList.clear()
            musicList.addAll(music)
            selectedTitle = title
            // A full rebind is needed because the selected title affects every row's checkmark.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_generic_items_module, parent, false)
            return MusicViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
            val item = musicList[position]
            holder.titleView.text = item.title
            // Every row gets the checkmark, and only its visibility marks the selection. INVISIBLE
            // keeps the row layout the same for unselected rows.
            holder.imageView.setImageResource(R.drawable.ic_checkmark)
            if (selectedTitle == item.title) {
                holder.imageView.visibility = View.VISIBLE
            } else {
                holder.imageView.visibility = View.INVISIBLE
            }
            holder.itemView.setOnClickListener {
                // The selection is updated before the callback, so the checkmark moves even if the
                // callback fails.
                selectedTitle = item.title
                notifyDataSetChanged()
                callback?.invoke(item)
            }
        }

        override fun getItemCount(): Int = musicList.size

    }

    private class MusicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.text)
        val imageView = itemView.findViewById<ImageView>(R.id.image)
    }

    companion object {

        private const val ARG_TEXT = "text"

        fun newInstance(selectedTitle: String?): ContentRequestFactory {
            val args = Bundle()
            // A null title becomes "None", selecting the trailing entry by default.
            args.putString(ARG_TEXT, selectedTitle ?: "None")
            return ContentRequestFactory().apply { arguments = args }
        }
    }

}
