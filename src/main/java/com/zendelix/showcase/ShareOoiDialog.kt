/*
 * Bottom sheet that previews the social share images of an OOI and sends the chosen one to
 * Instagram, to Facebook, to a generic share dialog or to the photo gallery. onCreate reads the
 * snippet and images from the arguments that newInstance writes and fixes a square image size.
 * onCreateView builds a pager whose page 0 is the snippet's own image and whose later pages each
 * show one image id, and it shows the app buttons only for installed targets. Clicks read the
 * pager's current page and ask the view model to render that image. The result comes back through
 * shareState into handleShareResult, which logs analytics and starts the share intent or shows a
 * toast.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenSize
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.socialshareimage.SocialShareImage
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.viewmodel.ShareViewModel as ShareOoiViewModel
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.views.HeightWrapViewPager
import com.zendelix.showcase.framework.views.LoadingStateView

import java.util.Locale

class ShareOoiDialog : BottomSheetFragment() {

    /**
     * rawValue holds the Android package name for the two app targets and a plain marker for
     * saving to the device.
     */
    enum class ShareableAppType(val rawValue: String) {
        INSTAGRAM("com.instagram.android"),
        FACEBOOK("com.facebook.katana"),
        SAVEPHOTOS("save")
    }

    /**
     * Set in onCreate; the click handlers in the companion reach it through the dialog instance.
     */
    private lateinit var viewModel: ShareOoiViewModel

    private lateinit var snippet: OoiSnippet
    private var images: List<Image> = ArrayList()
    /**
     * The smaller screen side times three quarters, computed once in onCreate. The pager previews
     * and the share and save requests all use it, so the shared file matches the preview size; for
     * example a 1080x1920 screen gives 1080 * 3 / 4 = 810.
     */
    private var imageSize: Int = 0

    /**
     * currentItem picks the page to share; when the pager is null the handlers fall back to page
     * 0, the snippet image.
     */
    private var pager: HeightWrapViewPager? = null

    private var instagramButton: Button? = null
    private var facebookButton: Button? = null
    private var othersButton: Button? = null
    private var saveButton: Button? = null
    private var buttonsView: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ShareOoiViewModel::class.java)
        // requireArguments throws if no arguments were set at all, and a missing key throws here,
        // so the dialog must be built through newInstance or create.
        val imgs = BundleUtils.getImages(requireArguments(), "images")
            ?: throw IllegalArgumentException("Must not be started without images argument")
        images = imgs
        val snip = BundleUtils.getOoiSnippet(requireArguments(), "ooi_snippet")
            ?: throw IllegalArgumentException("Must not be started without snippet argument")
        snippet = snip
        // Multiplying before the integer division keeps precision; dividing first would round the
        // side down before scaling.
        imageSize =
            Math.min(ScreenSize.fromContext(requireContext()).width, ScreenSize.fromContext(
                requireContext()).height) * 3 / 4
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so
        // handleShareResult never runs against a torn-down view.
        viewModel.shareState.observe(viewLifecycleOwner, { state ->
            handleShareResult(this, state)
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_share_ooi_stories_dialog, inflater, container)

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
        toolbar.setNavigationContentDescription(R.string.back)
        toolbar.setTitle(R.string.share)
        toolbar.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__app_bar_text))
        toolbar.setNavigationOnClickListener { dismiss() }

        val padding: Int
        val pagerMargin: Int
        // Landscape without split screen hides the toolbar and uses a fixed 40dp side padding with
        // half of it as page margin. Otherwise the padding is a tenth of the width and the margin
        // an eighth of that; for example 1080px gives 108px padding and a 13px margin after
        // integer division.
        if (LayoutBuilder.isLandscape(requireContext()) && !LayoutBuilder.isSplitScreen(requireActivity())) {
            toolbar.visibility = View.GONE
            padding = DisplayUtils.dpToPixelSize(requireContext(), 40f)
            pagerMargin = padding / 2
        } else {
            toolbar.visibility = View.VISIBLE
            padding = ScreenSize.fromContext(requireContext()).width * 1 / 10
            pagerMargin = padding / 8
        }

        buttonsView = holder.findView<LinearLayout>(R.id.buttons_view)

        // Position 0 holds the snippet id and position n holds the id of image n-1, so the pager
        // has one page more than there are images.
        val ids = mutableListOf(snippet.id)
        ids.addAll(images.map { img -> img.id })

        pager = holder.findView(R.id.view_pager)
        // Keeping two pages alive on each side, together with the side padding and clipToPadding
        // off, lets the neighbouring pages show at the edges.
        pager?.offscreenPageLimit = 2
        pager?.clipToPadding = false
        pager?.setPadding(padding, 0, padding, 0)
        pager?.pageMargin = pagerMargin
        pager?.adapter = ImagePagerAdapter(this, ids)

        // Instagram and Facebook buttons are hidden when their app is not available; the others
        // and save buttons are always shown.
        var available = IntentFactory.isShareTargetAvailable(context, ShareableAppType.INSTAGRAM)
        instagramButton = holder.findView(R.id.instagram)
        if (available) {
            instagramButton?.visibility = View.VISIBLE
            instagramButton?.setOnClickListener { onInstagramClick(this, ids, it) }
        } else {
            instagramButton?.visibility = View.GONE
        }
        available = IntentFactory.isShareTargetAvailable(context, ShareableAppType.FACEBOOK)
        facebookButton = holder.findView(R.id.facebook)
        if (available) {
            facebookButton?.visibility = View.VISIBLE
            facebookButton?.setOnClickListener { onFacebookClick(this, ids, it) }
        } else {
            facebookButton?.visibility = View.GONE
        }
        othersButton = holder.findView(R.id.others)
        othersButton?.setOnClickListener { onOthersClick(this, it) }
        saveButton = holder.findView(R.id.save)
        saveButton?.setOnClickListener { onSaveClick(this, ids, it) }

        return holder.view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(true)
        // A tap outside the sheet dismisses it as well as back navigation.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    private fun shareToApp(appType: ShareableAppType, ids: List<String>) {
        // Index 0 is the snippet itself, so no image id is passed:
        val index = pager?.currentItem ?: 0
        // For example, with pager on page 2 the request carries ids[2], the second image's id; the
        // rendered file arrives later through shareState.
        viewModel.shareImage(requireContext(), snippet.id, if (index == 0) null else ids[index], imageSize, appType)
    }

    inner class ImagePagerAdapter(fragment: BaseDialogFragment, private val ids: List<String>) : PagerAdapter() {

        private val requests = OAGlide.with(fragment)

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The page is inflated without attaching, added to the container by hand below, and
            // returned as its own key, which isViewFromObject compares by equality.
            val view = (LayoutInflater.from(context)
                ?.inflate(R.layout.list_item_social_sharing_image, container, false) as ViewGroup)

            val loadingView: LoadingStateView = view.findViewById(R.id.loading_state)
            loadingView.setState(LoadingStateView.LoadingState.BUSY)

            val pageImage = view.findViewById<ImageView>(R.id.page_image)

            val id = ids[position]

            // The snippet image is requested at imageSize with its aspect kept, and SIZE_ORIGINAL
            // stops Glide from scaling it again to the ImageView's size. Page 0 sends no image id,
            // matching the share and save handlers.
            requests.asDrawable()
                .load(SocialShareImage.builder(snippet.id)
                    .imageId(if (position == 0) null else id)
                    .maintainAspect(imageSize, imageSize)
                    .build())
                .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                .error(R.drawable.ic_image_snippet_fg_48dp)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(ImageLoadListener(loadingView, this))
                .into(pageImage)

            container.addView(view)

            return view
        }

        override fun getCount(): Int {
            return ids.size
        }

        override fun isViewFromObject(view: View, item: Any): Boolean {
            return view == item
        }

        override fun destroyItem(container: ViewGroup, position: Int, someObject: Any) {
            container.removeView(someObject as View)
        }

        override fun getItemPosition(item: Any): Int {
            return PagerAdapter.POSITION_NONE
        }

        inner class ImageLoadListener(private val view: LoadingStateView, private val adapter: ImagePagerAdapter) : RequestListener<Drawable> {

            /**
             * Returning false lets Glide still put the error drawable into the view while the
             * loading view switches to its reload control.
             */
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                view.setState(LoadingStateView.LoadingState.ERRONEOUS)
                view.setOnReloadClickListener { v -> retryLoad(adapter, v) }
                return false
            }

            /**
             * Returning false lets Glide set the drawable on the target as usual.
             */
            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                view.setState(LoadingStateView.LoadingState.IDLE)
                return false
            }

            /**
             * notifyDataSetChanged only rebinds pages when getItemPosition reports a change. This
             * adapter reports every page as changed, so the pages are rebuilt and their images
             * loaded again.
             */
            private fun retryLoad(adapter: ImagePagerAdapter, view: View) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The companion holds the construction and all click and result handling; factory returns the
     * companion object itself.
     */
    companion object ShareOoiDialogFactory {
        /** The factory under the name the navigation reaches it by. */
        val factory: ShareOoiDialogFactory
            get() = this

        fun create(ooiSnippet: OoiSnippet, images: List<Image>): ShareOoiDialog = newInstance(ooiSnippet, images)

        @JvmStatic
        fun newInstance(ooiSnippet: OoiSnippet, images: List<Image>): ShareOoiDialog {
            val args = Bundle()
            BundleUtils.put(args, "images", images)
            BundleUtils.put(args, "ooi_snippet", ooiSnippet)
            args.putBoolean("start_expanded", true)

            val fragment = ShareOoiDialog()
            fragment.arguments = args
            return fragment
        }

        /**
         * ERROR shows a short toast. SUCCESS with both a file and an app type logs the event and
         * starts the share intent, if one could be built. SUCCESS without them shows the saved
         * toast only for SAVEPHOTOS. Every other state is ignored. A save result that carries a
         * file takes the first branch, like a share.
         */
        private fun handleShareResult(dialog: ShareOoiDialog, result: ShareOoiViewModel.ShareState) {
            when (result.state) {
                ShareOoiViewModel.ShareState.State.ERROR -> {
                    Toast.makeText(dialog.requireContext(),
                        dialog.getString(R.string.error_unknown),
                        Toast.LENGTH_SHORT).show()
                }
                ShareOoiViewModel.ShareState.State.SUCCESS -> {
                    if (result.file != null && result.appType != null) {
                        // Locale.ENGLISH keeps the lowercased name stable on any device, so
                        // INSTAGRAM always becomes "instagram" even under locales with different
                        // casing rules such as Turkish.
                        AnalyticsFacade
                            .trackCustomEvent(dialog.snippet.getId(),
                                dialog.snippet.getTitle(),
                                dialog.snippet.getType().mRawValue,
                                dialog.snippet.getCategory()?.id,
                                result.appType.name.lowercase(Locale.ENGLISH))
                        val intent = IntentFactory.createShareStoryIntent(dialog.requireContext(),
                            result.appType,
                            result.file)
                        if (intent != null) {
                            dialog.startActivity(intent)
                        }
                    } else if (result.appType == ShareableAppType.SAVEPHOTOS) {
                        Toast.makeText(dialog.requireContext(),
                            dialog.getString(R.string.skyline_screenshot_saved_to_photos),
                            Toast.LENGTH_LONG).show()
                    }
                }
                else -> {
                }
            }
        }

        private fun onInstagramClick(dialog: ShareOoiDialog, ids: List<String>, view: View) {
            dialog.shareToApp(ShareableAppType.INSTAGRAM, ids)
        }

        private fun onFacebookClick(dialog: ShareOoiDialog, ids: List<String>, view: View) {
            dialog.shareToApp(ShareableAppType.FACEBOOK, ids)
        }

        /**
         * Opens the generic share dialog for the snippet id and title, tagged with that dialog's
         * class name; it shares no pager page.
         */
        private fun onOthersClick(dialog: ShareOoiDialog, view: View) {
            dialog.showDialog(ShareDialogs.newInstance(dialog.snippet.id, dialog.snippet.title),
                ShareDialogs::class.java.name)
        }

        /**
         * Uses saveImage instead of shareImage but applies the same page-to-id rule, and its
         * result also arrives through shareState.
         */
        private fun onSaveClick(dialog: ShareOoiDialog, ids: List<String>, view: View) {
            // Index 0 is the snippet itself, so no image id is passed:
            val i = dialog.pager?.currentItem ?: 0
            dialog.viewModel.saveImage(dialog.requireContext(),
                dialog.snippet.id,
                if (i == 0) null else ids[i],
                dialog.imageSize,
                ShareableAppType.SAVEPHOTOS)
        }
    }
}
