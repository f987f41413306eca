/*
 * Saves a bitmap as a JPEG to shared storage, prepares a file Uri for a new photo, and passes that
 * Uri to a camera app. saveImage uses MediaStore on Android 10 and later and the app's external
 * media directory below that. Both of these save paths report failure as false instead of
 * throwing. createImageUri names a file by timestamp inside the folder from getMediaFolder, which
 * follows a stored preference and can fall back to a cache directory. launchCamera turns such a
 * file Uri into a FileProvider content Uri for the camera.
 */
package com.zendelix.showcase.content.image

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OA
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object ImageFiles {

    /**
     * Saves the bitmap to an external storage location.
     *
     * Android >= 10: in the Pictures directory using MediaStore API
     * Android < 10: in the app's external media directory, announced by a media scanner broadcast
     */
    @SuppressLint("SimpleDateFormat")
    @JvmStatic
    fun saveImage(
        context: Context,
        image: Bitmap,
        filename: String = "image_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())}.jpg"
    ): Boolean =
        when (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The default filename is rebuilt at each call from the current time down to
            // milliseconds. Below API 29 the media-directory path is used, because the
            // RELATIVE_PATH and IS_PENDING columns need API 29.
            true -> saveToMediaDir(context, image, filename)
            else -> saveToMediaStore(context, image, filename)
        }

    /**
     * Inserts a pending row, writes the JPEG into its stream, then clears the pending flag. If any
     * step throws, the row is deleted.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveToMediaStore(
        context: Context,
        image: Bitmap,
        filename: String,
    ): Boolean {
        val contentResolver = context.contentResolver

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // COLUMN_RELATIVE_PATH is only available on >= API 29
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + context.getString(R.string.app__display_name))
            // IS_PENDING set to 1 keeps the entry hidden from other apps while the bytes are still
            // being written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        // A null insert result means no row was created, so there is nothing to clean up.
        val imageUri = contentResolver
            .insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: return false

        return try {
            // A null stream is turned into an exception so that it reaches the same cleanup in the
            // catch block as a write error.
            contentResolver.openOutputStream(imageUri)?.use {
                image.compress(Bitmap.CompressFormat.JPEG, 100, it)
            } ?: throw IOException("ContentResolver returned null stream")

            // The same ContentValues object is reused for the update, so it is cleared first.
            // Otherwise name, type and path would be sent again.
            values.clear()

            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(imageUri, values, /*where*/null, /*selectionArgs*/null)

            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            OA.sharedConfiguration?.logger?.e("javaClass", "Exception when writing image to MediaStore", ex)
            // Removes the pending placeholder left by the failed write.
            contentResolver.delete(imageUri, /*where*/null, /*selectionArgs*/null)
            false
        }
    }

    private fun saveToMediaDir(
        context: Context,
        image: Bitmap,
        filename: String,
    ): Boolean {
        // Only the first media directory is used. If there is none, the save returns false.
        val mediaDir = context.externalMediaDirs?.firstOrNull()
            ?: return false

        if (!mediaDir.exists() && !mediaDir.mkdirs()) {
            return false
        }

        val targetFile = File(mediaDir, filename)

        return try {
            FileOutputStream(targetFile).use { stream ->
                image.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            }

            // Asks the media scanner to index the new file, since this path creates no MediaStore
            // row of its own.
            context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile)))
            true
        } catch (ex: Exception) {
            OA.sharedConfiguration?.logger?.e("javaClass", "Exception when saving image in mediaDir", ex)
            ex.printStackTrace()
            false
        }
    }

    /**
     * Starts the camera app so that it writes its photo to the file behind imageUri. The result
     * returns to the fragment under requestCode.
     */
    @SuppressLint("QueryPermissionsNeeded")
    fun launchCamera(fragment: BaseDialogFragment, imageUri: Uri?, requestCode: Int) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Returns silently when no installed app handles the capture intent.
        intent.resolveActivity(
            fragment.requireActivity().packageManager
        ) ?: return

        // Tracking runs before the Uri check, so it is recorded even when a null imageUri stops
        // the launch.
        AnalyticsFacade.trackRegistration()
        // Only the path of imageUri is used and it is rewrapped as a File, so a file Uri such as
        // one from createImageUri is expected.
        val filePath = imageUri?.path ?: return
        // FileProvider throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        val fileUri = FileProvider.getUriForFile(
            fragment.requireContext(),
            "com.zendelix.erzgebirge.files",
            File(filePath)
        )
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
        fragment.startActivityForResult(intent, requestCode)
    }

    /**
     * @return [Uri] for a new image file in the media folder, or null if no media folder is available
     */
    fun createImageUri(fragment: Fragment): Uri? {
        // Same as the two-argument version with no suffix.
        return createImageUri(fragment, null)
    }

    /**
     * @return [Uri] for a new image file in the media folder, or null if no media folder is available
     */
    @SuppressLint("MissingPermission")
    @Suppress("MemberVisibilityCanBePrivate")
    fun createImageUri(fragment: Fragment, postFix: String?): Uri? {
        // The timestamp has one-second resolution, so two calls in the same second with the same
        // suffix produce the same name.
        @Suppress("SpellCheckingInspection")
        var imageName = SimpleDateFormat("yyyy-MM-dd'_'HHmmss", Locale.getDefault()).format(
            Date(System.currentTimeMillis())
        )
        // A name that already contains a dot keeps it as its extension: the suffix "_x.png" gives
        // stamp_x.png. A name without a dot, as with a null suffix, gets .jpg appended.
        if (postFix != null) {
            imageName += postFix
        }
        if (imageName.indexOf(".") != -1) {
            if (imageName.indexOf(".") == 0) {
                imageName += ".jpg"
            }
        } else {
            imageName += ".jpg"
        }

        // A null folder shows a generic error toast and returns null.
        val mediaDir = getMediaFolder(fragment)
        if (mediaDir == null) {
            Toast.makeText(
                fragment.requireContext(),
                fragment.requireContext().getString(R.string.error_unknown),
                Toast.LENGTH_LONG
            ).show()
            return null
        }
        // Only the Uri is built here; no file is created on disk.
        return Uri.fromFile(File(mediaDir, imageName))
    }

    /**
     * Returns the folder for images, falling back to a cache directory if requested.
     */
    @JvmStatic
    fun getMediaFolder(fragment: Fragment, createCacheDir: Boolean = true): File? {
        // Without a context no folder can be resolved, so null is returned.
        with(fragment.context ?: return null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // The preference defaults to true, so images go to the persistent folder unless the
            // user turned this off.
            val saveImageToDevice = prefs.getBoolean(
                getString(R.string.preference_key_app_general_save_images_to_storage), true
            )
            var mediaFolder = if (saveImageToDevice) {
                getPersistentMediaFolder(fragment)
            } else {
                null
            }

            // The cache fallback is returned even if mkdirs fails. That failure is only logged, so
            // callers may receive a folder that does not exist.
            if (mediaFolder == null && createCacheDir) {
                mediaFolder = File(cacheDir, "images")

                if (!mediaFolder.exists() && !mediaFolder.mkdirs()) {
                    OA.sharedConfiguration?.logger?.e("ImageIntent::getMediaFolder", "Could not create cache directory.")
                }
            }

            return mediaFolder
        }
    }

    /**
     * @return persistent media folder, or null
     */
    private fun getPersistentMediaFolder(fragment: Fragment): File? {
        with(fragment.context ?: return null) {
            // getOrNull(0) yields null for an empty array, and an entry can itself be null when
            // external storage is unavailable.
            var mediaFolder: File? = getExternalFilesDirs(Environment.DIRECTORY_PICTURES)?.getOrNull(0)

            // check if directory has been created / exists otherwise use cache dir
            mediaFolder?.let {
                // A folder that can't be created is dropped to null, which lets getMediaFolder
                // fall back to the cache directory when createCacheDir allows it.
                if (!it.exists() && !it.mkdirs()) {
                    OA.sharedConfiguration?.logger?.e("ImageIntent::getMediaFolder", "Could not create persistent media directory.")
                    mediaFolder = null
                }
            }

            return mediaFolder
        }
    }
}
