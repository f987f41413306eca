/*
 * Obtains an image for its host fragment or activity from one of three sources: the user's own
 * images, the camera, or the gallery. It shows no view of its own and acts only through child
 * dialogs and activity results. On first creation it checks for a signed-in user, then opens
 * either the picker sheet or the gallery directly. A camera photo or a copied gallery file is
 * offered to the listener first and is uploaded through the ImageViewModel only when the listener
 * declines it. The fragment dismisses itself once the view model emits images or an image, on
 * cancellation or failure, or when one of its tagged child dialogs is dismissed.
 */
package com.zendelix.showcase.content.details

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.net.toUri
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.LocationProvider
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.CopyFileProgressDialogFragment
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.image.ImageFiles
import com.zendelix.showcase.content.image.ImagePickerSheet
import com.zendelix.showcase.core.observeLifecycleHasUser
import com.zendelix.showcase.viewmodel.ImageViewModel
import com.zendelix.showcase.framework.BaseFragment.HostScope
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import kotlin.jvm.JvmStatic

class MediaPickerFragment : BaseDialogFragment(),
    ImagePickerSheet.PickerListener,
    CopyFileProgressDialogFragment.CopyResultListener,
    AlertDialogFragment.OnButtonClickListener,
    BaseDialogFragment.DismissListener {

    private lateinit var viewModel: ImageViewModel
    /**
     * Target of the current camera capture. It is kept in saved state so the REQUEST_CODE_CAMERA
     * result can still be read after the fragment is recreated.
     */
    private var imageUri: Uri? = null

    /**
     * Receives the results. Every call goes through a safe call, so results are dropped while it
     * is null.
     */
    @HostScope private var listener: MediaPickerListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ImageViewModel::class.java)
        if (savedInstanceState != null) {
            // Restores the capture target before any activity result is delivered, so a camera
            // result after recreation does not fall into the null branch and dismiss.
            imageUri = savedInstanceState.getString(STATE_URI)?.toUri()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs only on first creation, so the user check and the picker are not repeated when the
        // fragment is recreated.
        if (savedInstanceState == null) {
            observeLifecycleHasUser { hasUser ->
                if (!hasUser) {
                    NavigationHelper.showCommunityDialogOn(this, tag = DIALOG_TAG)
                    return@observeLifecycleHasUser
                }
                // A missing argument counts as true, so a fragment created without arguments
                // always shows the sheet.
                val showOwnImages = arguments?.getBoolean(ARG_BOOLEAN, true) ?: true
                val hasCamera = context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == true
                // The sheet is shown when own images are offered or a camera exists. With
                // showOwnImages false and no camera, the gallery is the only source left, so it
                // opens directly.
                if (showOwnImages || hasCamera) {
                    showDialog(ImagePickerSheet.newInstance(showOwnImages), DIALOG_TAG)
                } else {
                    startGalleryIntent()
                }
            }
        }
        // These observers are registered on every call, including after recreation, so results
        // from loadImages still reach the listener and close the fragment.
        viewModel.images.observe(lifecycleOwner) { images ->
            images?.let {
                listener?.onImagesChosen(this, it)
                dismiss()
            }
        }
        viewModel.image.observe(lifecycleOwner) { image ->
            image?.let { dismiss() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        imageUri?.let { outState.putString(STATE_URI, it.toString()) }
    }

    /**
     * Button 0 starts the camera and button 1 opens the gallery. Other buttons, and dialogs with
     * other tags, are ignored.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        if (fragment.tag == DIALOG_TAG) {
            when (which) {
                0 -> {
                    startCameraIfPermitted()
                }
                1 -> {
                    startGalleryIntent()
                }
            }
        }
    }

    override fun onDismissed(dialog: BaseDialogFragment?) {
        // Closing one of these child dialogs also closes this fragment.
        if (dialog?.tag == DIALOG_TAG || dialog?.tag == "image_picker_dialog") {
            dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == REQUEST_CODE_GALLERY && resultCode == Activity.RESULT_OK -> {
                val uris = data?.clipData
                // More than one clip item means a multi-selection. Pairs whose target URI cannot
                // be created are dropped, so 3 picked images with one failure copy 2 files. A
                // single clip item takes the data.data branch instead.
                if (uris != null && uris.itemCount > 1) {
                    val filesMap = (0 until uris.itemCount).mapNotNull { index ->
                        val sourceUri = uris.getItemAt(index).uri
                        val targetUri = ImageFiles.createImageUri(this, extractFileName(sourceUri))
                        targetUri?.let { sourceUri to targetUri }
                    }.toMap()
                    showDialog(CopyFileProgressDialogFragment.newInstance(filesMap), "copy_file_dialog")
                } else {
                    // These early returns leave the fragment open without a copy dialog.
                    val sourceUri = data?.data ?: return
                    val targetUri = ImageFiles.createImageUri(this, extractFileName(sourceUri)) ?: return
                    showDialog(CopyFileProgressDialogFragment.newInstance(sourceUri, targetUri), "copy_file_dialog")
                }
            }
            requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK -> {
                val uri = imageUri
                if (uri != null) {
                    // A null listener yields false, so the photo is uploaded.
                    val uriProcessed = listener?.onUriChosen(this, uri, LocationProvider.getLastLocation(
                        requireContext())) == true
                    if (uriProcessed) {
                        dismiss()
                    } else {
                        viewModel.uploadImage(uri)
                    }
                } else {
                    dismiss()
                }
            }
            else -> dismiss()
        }
    }

    /**
     * Takes the last path segment, e.g. "/storage/pics/a.jpg" gives "a.jpg". It returns null when
     * the URI has no path.
     */
    private fun extractFileName(uri: Uri): String? {
        return uri.path?.substringAfterLast("/")
    }

    /**
     * A null result means the copy failed. The user sees a generic error and the fragment closes.
     */
    override fun onCopyResult(fragment: CopyFileProgressDialogFragment, result: Uri?) {
        if (result == null) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_LONG).show()
            dismiss()
        } else {
            // Copied gallery files are passed without a location, unlike camera photos.
            val uriProcessed = listener?.onUriChosen(this, result, null) == true
            if (uriProcessed) {
                dismiss()
            } else {
                viewModel.uploadImage(result)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {

        val granted = LocationProvider.handlePermissionResult(requireContext(),
                requestCode,
                permissions,
                grantResults,
                R.string.app_no_camera_permission_description)

        // Capture starts only when the result counts as granted and hasPermission also reports
        // true at that moment.
        if (granted && LocationProvider.hasPermission(this)) {
            startCameraCapture()
        }
    }

    private fun startCameraCapture() {
        // Each capture gets a new target, replacing any earlier imageUri.
        imageUri = ImageFiles.createImageUri(this)
        ImageFiles.launchCamera(this, imageUri, REQUEST_CODE_CAMERA)
    }

    override fun onTakePhoto(fragment: ImagePickerSheet) {
        startCameraIfPermitted()
    }

    override fun onChoosePhoto(fragment: ImagePickerSheet) {
        startGalleryIntent()
    }

    override fun onAddSelected(fragment: ImagePickerSheet, imageIds: List<String>) {
        viewModel.loadImages(imageIds)
    }

    private fun startCameraIfPermitted() {
        // Without permission this returns without starting anything.
        if (LocationProvider.hasPermission(this)) {
            startCameraCapture()
        }
    }

    private fun startGalleryIntent() {
        // Accepts any image MIME type. The result arrives in onActivityResult under
        // REQUEST_CODE_GALLERY.
        val intent = IntentFactory.createGetContentIntent("", "image/*")
        startActivityForResult(intent, REQUEST_CODE_GALLERY)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // No view, we're a dialog
        return null
    }

    interface MediaPickerListener {
        /**
         * Called when one or more user images have been chosen.
         *
         * @param fragment The MediaPickerFragment instance that called this method
         * @param images The chosen user image(s)
         */
        fun onImagesChosen(fragment: MediaPickerFragment, images: List<Image?>?)

        /**
         * @param fragment The MediaPickerFragment instance that called this method
         * @param uri The chosen image URI
         * @param targetLocation The last known location, or `null`
         * @return `true` when the URI has been processed, `false` to have
         * MediaPickerFragment start the upload instead
         */
        fun onUriChosen(fragment: MediaPickerFragment,
                        uri: Uri,
                        targetLocation: Location?): Boolean
    }

    companion object {

        /**
         * The request codes tell the camera result apart from the gallery result in
         * onActivityResult.
         */
        private const val STATE_URI = "image_uri"
        private const val DIALOG_TAG = "add_image_dialog"
        private const val ARG_BOOLEAN = "show_own_images"
        private const val REQUEST_CODE_CAMERA = 1
        private const val REQUEST_CODE_GALLERY = 2

        /**
         * @param canCreate Whether the picker offers the user's own images
         */
        @JvmStatic
        fun newInstance(canCreate: Boolean = true): MediaPickerFragment {
            val fragment = MediaPickerFragment()
            val arguments = Bundle()
            arguments.putBoolean(ARG_BOOLEAN, canCreate)
            fragment.arguments = arguments
            return fragment
        }
    }
}
