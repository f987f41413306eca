/*
 * Shows the details of one offline map and lets the user open it, download or refresh it, remove
 * it from the device or delete it from the account. The companion factory packs the snippet into
 * the arguments, and onCreate hands those arguments to the view model. The view model's state and
 * snippet-pair LiveData then drive the loading indicator and populateViews, which fills every view
 * and wires the buttons. Download progress arrives through a local broadcast receiver that is
 * registered only between onResume and onPause and is shown in an indefinite snackbar.
 * Confirmation dialogs report back through onButtonClick, which matches them by the tag passed to
 * showDialog.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.snackbar.Snackbar
import com.zendelix.erzgebirge.R
import com.zendelix.format.AreaFormatter
import com.zendelix.format.CoordinateFormatter2
import com.zendelix.format.DataSizeFormatter
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.geo.GeoDistance
import com.zendelix.showcase.MapSnapshotBitmapLoader
import com.zendelix.showcase.content.image.ImageRequests
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.toLatLngBounds
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.geo.BoundingBoxConverter
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.offline.DownloadProgressReceiver
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.SaveOfflineService
import com.zendelix.showcase.viewmodel.OfflineMapDetailViewModel as OfflineMapDetailsViewModel
import com.zendelix.showcase.viewmodel.OfflineMapDetailViewModel.OfflineMapState
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.units.PlaceholderBuilder

/**
 * Implements the dialog button listener so that the confirm dialogs opened from populateViews
 * route their result back into onButtonClick.
 */
class OfflineMapDetailsFragment : ModuleFragment(),
    AlertDialogFragment.OnButtonClickListener {
    /**
     * Created in onCreate, so this and the other lateinit fields must not be read before onCreate
     * has run.
     */
    private lateinit var viewModel: OfflineMapDetailsViewModel
    private lateinit var dateFormatter: DateFormatter
    private lateinit var mapFormatter: CoordinateFormatter2
    private lateinit var dataSizeFormatter: DataSizeFormatter
    private lateinit var areaFormatter: AreaFormatter
    /**
     * Built once in onCreate and registered only while the fragment is resumed, so progress is not
     * delivered to a paused screen.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * The single progress snackbar is kept here so that showSaveProgress can avoid stacking a
     * second one and the receiver callbacks can dismiss it.
     */
    private var snackbar: Snackbar? = null
    /**
     * These view references are assigned in onCreateView and always used through safe calls, so a
     * call made while they are still unset does nothing.
     */
    private var scrollContainer: ViewGroup? = null
    private var loadingStateView: LoadingStateView? = null
    private var imagePreview: ImageView? = null
    private var titleView: TextView? = null
    private var estimatedSizeView: TextView? = null
    private var areaView: TextView? = null
    private var mapNameView: TextView? = null
    private var lastUpdatedView: TextView? = null
    private var openButton: SelectionButton? = null
    private var reloadDataButton: SelectionButton? = null
    private var removeFromDeviceButton: SelectionButton? = null
    private var deleteFromAccountButton: SelectionButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model instance is returned for this fragment
        // as long as the view model store retains it.
        viewModel = ViewModelProvider(this).get(OfflineMapDetailsViewModel::class.java)

        // If start rejects the arguments, a toast is shown and the back stack is popped; execution
        // still continues below, so the formatters and the receiver are built anyway.
        try {
            viewModel.start(arguments)
        } catch (e: IllegalArgumentException) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_SHORT).show()
            hostCallbacks.popBackStack()
        }

        val formatterFactory = FormatterFactory.FACTORY.create(requireContext())
        dateFormatter = formatterFactory.createDateFormatter()
        mapFormatter = formatterFactory.createTimeFormatter()
        dataSizeFormatter = formatterFactory.createDataSizeFormatter()
        areaFormatter = formatterFactory.createAreaFormatter()

        downloadReceiver = object : DownloadProgressReceiver() {
            override fun onProgress(downloadState: DownloadState) {
                // Only progress for this screen's snippet shows the snackbar and disables account
                // deletion while that map is downloading.
                if (downloadState.id == viewModel.snippetId) {
                    showSaveProgress()
                    deleteFromAccountButton?.setEnabled(false)
                }
            }

            // Cancellation of any download dismisses the snackbar and re-enables the delete
            // button, with no id check.
            override fun onCancelled(downloadState: DownloadState) {
                snackbar?.dismiss()
                deleteFromAccountButton?.setEnabled(true)
            }

            override fun onFailed(downloadState: DownloadState) {
                snackbar?.dismiss()
                deleteFromAccountButton?.setEnabled(true)
            }

            // The UI is reset for any successful download, but only a success for this snippet is
            // forwarded to the view model so it can update its data.
            override fun onSuccess(downloadState: DownloadState) {
                snackbar?.dismiss()
                deleteFromAccountButton?.setEnabled(true)

                if (downloadState.id == viewModel.snippetId) {
                    viewModel.onDownloadStateChanged(downloadState)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootLayout = LayoutHolder.inflate(
            R.layout.fragment_offline_map_details_module,
            inflater,
            container
        )

        bindToolbar(rootLayout.findView(R.id.toolbar) as Toolbar)

        scrollContainer = rootLayout.findView<ViewGroup>(R.id.scroll_container)
        // The view starts IDLE and changes only when the state observer reports BUSY.
        loadingStateView = rootLayout.findView<LoadingStateView>(R.id.loading_state).also { loadingStateView ->
            loadingStateView?.state = LoadingStateView.LoadingState.IDLE
        }

        imagePreview = rootLayout.findView<ImageView>(R.id.image_map_preview)
        titleView = rootLayout.findView<TextView>(R.id.text_map_title)
        estimatedSizeView = rootLayout.findView<TextView>(R.id.text_estimated_size)
        areaView = rootLayout.findView<TextView>(R.id.text_area)
        mapNameView = rootLayout.findView<TextView>(R.id.text_map_name)
        lastUpdatedView = rootLayout.findView<TextView>(R.id.text_last_updated)
        openButton = rootLayout.findView<SelectionButton>(R.id.button_open)
        reloadDataButton = rootLayout.findView<SelectionButton>(R.id.button_reload_data)
        removeFromDeviceButton = rootLayout.findView<SelectionButton>(R.id.button_remove_from_device)
        deleteFromAccountButton = rootLayout.findView<SelectionButton>(R.id.button_delete_from_account)

        markInsetsApplied(rootLayout.view)
        return rootLayout.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // BUSY hides the content behind the loading view, DELETED leaves the screen, and every
        // other state shows the content.
        viewModel.state.observe(lifecycleOwner) { state ->
            when (state) {
                OfflineMapState.BUSY -> {
                    loadingStateView?.state = LoadingStateView.LoadingState.BUSY
                    scrollContainer?.setVisibility(View.GONE)
                }
                OfflineMapState.DELETED -> {
                    hostCallbacks.popBackStack()
                }
                else -> {
                    loadingStateView?.state = LoadingStateView.LoadingState.IDLE
                    scrollContainer?.setVisibility(View.VISIBLE)
                }
            }
        }

        // A null pair is ignored, so the views keep whatever content they showed last.
        viewModel.snippetPair.observe(lifecycleOwner) { pair ->
            pair ?: return@observe

            populateViews(pair.first, pair.second)
        }
    }

    /**
     * Runs on every snippet-pair emission, so texts, visibilities and click listeners are all set
     * again each time rather than accumulated.
     */
    private fun populateViews(mapSnippet: OtherSnippet, offlineMapSnippetData: OfflineMapSnippetData) {
        imagePreview?.let { imagePreview ->
            val layoutParams = imagePreview.layoutParams
            // The returned array is read as width at index 0 and height at index 1, and the
            // preview is sized before the image request starts.
            val requestSize = ImageRequests.defaultImageSize(requireContext())
            layoutParams.width = requestSize[0]
            layoutParams.height = requestSize[1]

            imagePreview.layoutParams = layoutParams

            // Without an offline map there is no snapshot URI, so no image is loaded and the
            // preview keeps its current content.
            val mapSnapshotUri = offlineMapSnippetData.offlineMap?.let { offlineMap ->
                MapSnapshotBitmapLoader.FACTORY.buildUri(requireContext(), offlineMap)
            }

            if (mapSnapshotUri != null) {
                OAGlide.with(this)
                    .load(PluggableBitmapData.builder()
                        .uri(mapSnapshotUri.toString())
                        .build())
                    .priority(Priority.LOW)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imagePreview)
            }

            imagePreview.setOnClickListener { view ->
                openMap(mapSnippet, offlineMapSnippetData)
            }
        }

        setTitle(mapSnippet.title)
        titleView?.setText(mapSnippet.title)

        estimatedSizeView?.let { estimatedSizeView ->
            estimatedSizeView.setText(
                PlaceholderBuilder.ofResource(requireContext(), R.string.estimated_size_with_placeholder)
                    .putValue(dataSizeFormatter.createSize(offlineMapSnippetData.offlineMap?.downloadedBytes ?: 0L).toMeasure())
                    .text
            )
        }

        // The size line is visible only when localOfflineMapId is non-null.
        estimatedSizeView?.setVisibility(if (offlineMapSnippetData.localOfflineMapId != null) View.VISIBLE else View.GONE)

        // With no bbox the value falls back to 0.0, so the area line then shows zero.
        val downloadSize: Double = mapSnippet.bbox?.let { boundingBox ->
            // Größe der Map in Quadratmetern.
            val areaMetersSquare: Double = GeoDistance.diagonal(
                BoundingBoxConverter.toMapBounds(boundingBox)
            )
            areaMetersSquare
        } ?: 0.0

        areaView?.let { areaTextView ->
            areaTextView.setText(
                PlaceholderBuilder.ofResource(requireContext(), R.string.area_with_placeholder)
                    .putValue(areaFormatter.setArea(downloadSize / 1000000).formatDefault())
                    .text
            )
        }

        mapNameView?.let { mapNameView ->
            mapNameView.setText(
                PlaceholderBuilder.ofResource(requireContext(), R.string.map_with_placeholder)
                    .putValue(viewModel.mapTitle ?: (offlineMapSnippetData.offlineMap?.mapConfig?.name ?: "-"))
                    .text
            )
        }

        val lastUpdatedAt: String? = offlineMapSnippetData.offlineMap?.meta?.timestamp?.lastModifiedAt
        // lastUpdatedAt may be null and is passed on unchanged; the flags ask for a numeric date
        // with year plus the time of day.
        val date = dateFormatter.parseDateDefault(lastUpdatedAt).format(DateUtils.FORMAT_SHOW_TIME or
                DateUtils.FORMAT_SHOW_YEAR or
                DateUtils.FORMAT_SHOW_DATE or
                DateUtils.FORMAT_NUMERIC_DATE)

        lastUpdatedView?.let { lastUpdatedView ->
            lastUpdatedView.setText(
                PlaceholderBuilder.ofResource(requireContext(), R.string.last_modified_with_placeholder)
                    .putValue(date)
                    .text
            )
        }

        // When the map belongs to an object, the label says view details because openMap then
        // opens that object instead of the map.
        openButton?.setText(
            getString(if (offlineMapSnippetData.belongsToOoi()) R.string.viewDetails else R.string.map_open)
        )
        openButton?.setOnClickListener { view ->
            openMap(mapSnippet, offlineMapSnippetData)
        }

        reloadDataButton?.setText(
            getString(if (offlineMapSnippetData.localOfflineMapId != null) R.string.update_map_data else R.string.download)
        )
        // Shown only while localOfflineMapId is null.
        reloadDataButton?.setVisibility(if (offlineMapSnippetData.localOfflineMapId != null) View.GONE else View.VISIBLE)
        reloadDataButton?.setOnClickListener { view ->
            if (!ConnectivityUtils.isNetworkAvailable(context)) {
                val toast = Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT)
                val yOffset = DisplayUtils.dpToPixelSize(requireContext(), 80f)
                toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, yOffset)
                toast.show()
                return@setOnClickListener
            }
            // The delete button is disabled and progress is shown immediately, before the service
            // sends its first broadcast.
            deleteFromAccountButton?.setEnabled(false)

            showSaveProgress()

            viewModel.clearLocalMapId()

            // The map id is always sent; the service additionally receives either the related
            // object id or, when there is none, the bounds enclosing all of the map's bounding
            // boxes.
            val args = Bundle()
            args.putString("offline_map_id", mapSnippet.id)
            val relatedId = offlineMapSnippetData.offlineMap?.relatedObject?.id
            if (relatedId != null) {
                args.putString("ooi_id", relatedId)
            } else {
                val latLngBounds = BoundingBoxConverter.enclosingLatLngBounds(offlineMapSnippetData.offlineMap.boundingBoxes)
                args.putParcelable("lat_lng_bounds", latLngBounds)
            }

            val intent = Intent(activity, SaveOfflineService::class.java)
            intent.putExtras(args)
            // The save service is started first, then the offline maps screen is opened on top of
            // this one.
            requireActivity().startService(intent)
            startActivity(IntentFactory.createOfflineMapsIntent(context))
        }

        // The inverse of the download button: visible only when localOfflineMapId is non-null.
        removeFromDeviceButton?.setVisibility(if (offlineMapSnippetData.localOfflineMapId == null) View.GONE else View.VISIBLE)
        removeFromDeviceButton?.setOnClickListener { view ->
            if (!view.isEnabled) {
                return@setOnClickListener
            }

            val alertDialogFragment = AlertDialogFragment.createConfirmBuilder()
                .message(resources.getString(R.string.remove_confirm_downloadedcontent))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .build()

            // onButtonClick matches this exact tag string, so both places must stay identical.
            showDialog(alertDialogFragment, "TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE")
        }

        // Disabled during a download of this snippet by the receiver and by the download button,
        // so the confirm dialog cannot be opened then.
        deleteFromAccountButton?.setOnClickListener { view ->
            val alertDialogFragment = AlertDialogFragment.createConfirmBuilder()
                .message(resources.getString(R.string.delete_confirm_downloadedcontent))
                .positiveButton(getString(R.string.ok))
                .negativeButton(getString(R.string.cancel))
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .build()

            showDialog(alertDialogFragment, "TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT")
        }
    }

    private fun openMap(mapSnippet: OtherSnippet, offlineMapSnippetData: OfflineMapSnippetData) {

        // A related object takes priority and opens its detail module; otherwise both bbox and map
        // config are needed to start the map intent, and if either is missing the click does
        // nothing.
        val relatedId = offlineMapSnippetData.offlineMap?.relatedObject?.id
        if (relatedId != null) {
            val relatedType = offlineMapSnippetData.offlineMap?.relatedObject?.type
            hostCallbacks.openModule(OoiDetailFragment.newInstance(relatedId, relatedType), null)
        } else {
            val bbox = mapSnippet.bbox
            val mapConfig = offlineMapSnippetData.offlineMap?.mapConfig

            if (bbox != null && mapConfig != null) {
                val intent = IntentFactory.createShowMapIntent(
                    requireContext(),
                    mapSnippet.bbox.toLatLngBounds(),
                    mapConfig.getName(),
                    mapConfig.getStyle()
                )

                startActivity(intent)
            }
        }
    }

    /**
     * Start speichern in SnackBar.
     */
    private fun showSaveProgress() {
        // When the fragment has no view, no snackbar can be anchored and the call does nothing.
        val view = view ?: return

        // A new snackbar is created only when none exists or the previous one is no longer shown,
        // so repeated onProgress calls reuse the visible one.
        if (snackbar == null || !snackbar!!.isShown()) {
            snackbar = Snackbar
                .make(view
                    , PlaceholderBuilder.ofResource(requireContext(), R.string.map_save_offline_in_progress)
                    .text
                    , Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.details) { view -> startActivity(IntentFactory.createOfflineMapsIntent(requireContext())) }
            LayoutBuilder.setSnackbarTextColors(snackbar, R.color.oa_white, R.color.oa_white)
            snackbar?.show()
        }
    }

    override fun onResume() {
        super.onResume()

        // Paired with the unregister in onPause; both use the same receiver instance and the same
        // LocalBroadcastManager.
        downloadReceiver?.let { downloadReceiver ->
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(downloadReceiver, DownloadProgressReceiver.createIntentFilter())
        }

        if (SaveOfflineService.isRunning()) {
            // Requesting the service to send the latest state so we can show the current progress.
            requireContext().startService(
                Intent(requireContext(), SaveOfflineService::class.java).putExtra("broadcast_progress", true))
        } else {
            // When the service is not running, no further progress will arrive, so a leftover
            // snackbar is dismissed.
            snackbar?.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        downloadReceiver?.let {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
    }

    /**
     * Only the positive button triggers an action, and tags not listed here are ignored.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        val tag = fragment.tag

        when (tag) {
            "TAG_ALERT_DIALOG_REMOVE_FROM_DEVICE" -> if (which == DialogInterface.BUTTON_POSITIVE) {
                viewModel.clearLocalMapId()
            }
            "TAG_ALERT_DIALOG_REMOVE_FROM_ACCOUNT" -> if (which == DialogInterface.BUTTON_POSITIVE) {
                viewModel.deleteMap()
            }
            "TAG_RENAME_MAP" -> if (which == DialogInterface.BUTTON_POSITIVE) {
                // The rename is skipped when the dialog returns no input text.
                fragment.inputText?.let { title ->
                    viewModel.renameMap(title)
                }
            }
        }
    }

    /**
     * create simply delegates to newInstance.
     */
    companion object FACTORY {
        fun create(snippet: OtherSnippet, toolbarMenuId: Int): OfflineMapDetailsFragment = newInstance(snippet, toolbarMenuId)

        fun newInstance(snippet: OtherSnippet, toolbarMenuId: Int): OfflineMapDetailsFragment {
            return OfflineMapDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString("module_title", snippet.title)
                    putInt("module_toolbar_menu_id", toolbarMenuId)
                    // The snippet is cast to OoiSnippet, so passing any other OtherSnippet type
                    // throws a ClassCastException here.
                    BundleUtils.put(this, "ooi_snippet", snippet as OoiSnippet)
                }
            }
        }
    }
}
