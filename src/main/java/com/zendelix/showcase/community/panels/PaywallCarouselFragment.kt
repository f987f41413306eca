/*
 * Shows a subscription paywall as a swipeable carousel of panels, with a draggable bottom sheet
 * that holds the purchase buttons, terms text and footer links. Carousel data arrives through
 * CarouselViewModel's LiveData. Once it is non-null, bindCarousel fills the pager adapter,
 * toolbar, buttons and footer, then starts stepping through the pages automatically. Page
 * scrolling drives three linked effects: the sheet's peek height is blended between per-page
 * heights, the dot indicator is kept just above the sheet, and the dots fade in while moving and
 * fade out after settling. A chosen button starts a purchase through BillingManager if a user
 * exists; otherwise a community dialog is shown.
 */
package com.zendelix.showcase.community.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.objects.Carousel
import com.zendelix.sdk.objects.CarouselButton
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.viewmodel.CarouselViewModel
import com.zendelix.showcase.purchase.BillingManager
import com.zendelix.showcase.purchase.SubscriptionLevel
import com.zendelix.units.PlaceholderBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PaywallCarouselFragment : ModuleFragment(), ViewPager.OnPageChangeListener {
    
    companion object {
        @JvmStatic
        fun create(): PaywallCarouselFragment {
            return PaywallCarouselFragment()
        }
    }
    
    private lateinit var viewModel: CarouselViewModel
    private lateinit var billingViewModel: BillingManager

    private var viewPager: ViewPager? = null
    private var pagerAdapter: PaywallCarouselAdapter? = null
    private var tabLayout: TabLayout? = null
    private var highlightedButton: StandardButton? = null
    private var secondaryButton: StandardButton? = null
    private var compareLink: TextView? = null
    private var footerTitle: TextView? = null
    private var footerDesc: TextView? = null
    private var footerLinksContainer: LinearLayout? = null
    private var toolbar: Toolbar? = null
    private var waitingState: LinearLayout? = null
    private var bottomSheetView: LinearLayout? = null
    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    private var touchInterceptView: View? = null

    /**
     * Coroutine that advances the pages automatically. It is cancelled on destroy, when auto-slide
     * restarts, and on the first touch over touchInterceptView.
     */
    private var animationJob: Job? = null
    /**
     * Current fade animation of the dots, kept so that a newer fade can cancel it.
     */
    private var tabAnimator: Animator? = null
    /**
     * Last requested fade direction: 0 before any scroll, 1 when the dots are shown or fading in,
     * -1 when they are hidden or fading out. A repeated request in the same direction is ignored.
     */
    private var tabAlphaState = 0
    /**
     * Measured height of the highlighted button, added twice to every peek height. It stays -1
     * until a laid-out button is measured, so early heights come out 2 px short.
     */
    private var verticalPadding = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        viewModel = ViewModelProvider(this).get(CarouselViewModel::class.java)
        // Scoped to the activity rather than this fragment, then cast to BillingManager so that
        // launchPurchase is reachable.
        billingViewModel = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java) as BillingManager
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        // Only non-null carousels are bound, so the waiting state stays visible until real data
        // arrives.
        viewModel.getCarousel().observe(lifecycleOwner) {
            if (it != null) {
                bindCarousel(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.fragment_paywall_carousel, container, false)

        val toolbarView = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar = toolbarView
        bindToolbar(toolbarView)
        bottomSheetView = view.findViewById(R.id.bottomSheetView)
        bottomSheetView?.let { bottomSheetBehavior = BottomSheetBehavior.from(it) }

        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // Keeps the dots 40dp above the sheet while the user drags it.
            override fun onSlide(view: View, slideOffset: Float) { positionPageIndicator() }
            override fun onStateChanged(view: View, newState: Int) { }
        })

        touchInterceptView = view.findViewById(R.id.touchintercept)

        highlightedButton = view.findViewById(R.id.highlightedButton)
        secondaryButton = view.findViewById(R.id.secondaryButton)
        footerTitle = view.findViewById(R.id.footerTitle)
        footerDesc = view.findViewById(R.id.footerDesc)
        footerLinksContainer = view.findViewById(R.id.footerLinksContainer)

        waitingState = view.findViewById(R.id.waiting_state)

        compareLink = view.findViewById(R.id.compareLink)
        val compareSpannable = SpannableString(getString(R.string.paywall_compare_products))
        // Underlines the whole label so it reads as a link.
        compareSpannable.setSpan(UnderlineSpan(), 0, compareSpannable.length, 0)
        compareLink?.text = compareSpannable

        compareLink?.setOnClickListener {
            pagerAdapter?.let {
                // Jumps to the last page. isNotLastPage then hides this link once the page is
                // rebound.
                val lastPageNo = it.count - 1
                viewPager?.setCurrentItem(lastPageNo, true)
            }
        }

        viewPager = view.findViewById(R.id.viewpager)
        // Keeps up to five pages on each side of the current one alive, so panels are not rebuilt
        // while auto-sliding.
        viewPager?.offscreenPageLimit = 5

        pagerAdapter = PaywallCarouselAdapter(requireContext())
        viewPager?.addOnPageChangeListener(this)

        tabLayout = view.findViewById(R.id.tabDots)
        // With autoRefresh set to true, the dots follow later adapter changes, such as the panels
        // set in bindCarousel.
        tabLayout?.setupWithViewPager(viewPager, true)
        viewPager?.addOnPageChangeListener(this)

        // The sheet has no content yet, so this only places the dots against its initial position
        // while the waiting state is shown.
        positionPageIndicator()
        setWaitingVisible(true)

        markInsetsApplied(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Heights need measured views. If the button has not been laid out yet, the work is
        // deferred to its first layout pass.
        measureSheetHeights()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops auto-slide so the coroutine does not keep driving a destroyed pager.
        animationJob?.cancel()
    }

    override fun onResume() {
        super.onResume()

        activity?.let {
            // Lock to portrait unless running in split screen
            if (!LayoutBuilder.isSplitScreen(it)) {
                it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }
    }

    override fun onPause() {
        super.onPause()

        activity?.let {
            if (!LayoutBuilder.isSplitScreen(it)) {
                // Undoes the portrait lock from onResume so that the activity can rotate freely
                // once this fragment is no longer in front.
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    private fun bindCarousel(carousel: Carousel) {
        setWaitingVisible(false)

        // The panels are set before the adapter is attached, so the pager's first layout already
        // sees every page.
        pagerAdapter?.setPanels(carousel.panels)

        viewPager?.adapter = pagerAdapter
        pagerAdapter?.highlightPage(0)

        toolbar?.title = carousel.title

        bottomSheetView?.visibility = View.VISIBLE

        // Buttons and footer must be bound before auto-slide starts, because each page change
        // rebinds them and re-measures the sheet.
        bindButtonsAndFooter(carousel)

        startAutoSlide()
    }

    private fun bindButtonsAndFooter(carousel: Carousel) {
        val buttons = carousel.buttons

        // With no buttons, the footer is left untouched as well.
        if (buttons.isNullOrEmpty()) {
            return
        }

        // Each button fills the highlighted or secondary slot according to its flag. If several
        // buttons share a flag, the last one wins.
        buttons.forEach { button ->
            if (button.isHighlighted) {
                val trialLength = PlaceholderBuilder.ofResource(
                    requireContext(),
                    R.string.paywall_proplus_trial_message
                ).putValue(getString(R.string.paywall_button_trial_length_text)).text

                val text = button.subscription.title + " " + button.buttonText
                // The leading space shifts the text by one, so index text.length + 1 is the
                // newline. The smaller, normal-weight style therefore covers the newline and the
                // trial line.
                val textSpan = SpannableString(" " + text + "\n" + trialLength)
                textSpan.setSpan(RelativeSizeSpan(.9f), text.length + 1, textSpan.length, 0)
                textSpan.setSpan(StyleSpan(android.graphics.Typeface.NORMAL), text.length + 1, textSpan.length, 0)

                highlightedButton?.text = textSpan
                highlightedButton?.setOnClickListener {
                    onBuddySelected(button.subscription.id)
                }
            } else {
                // Here the span starts at title.length, which is the newline, so only the button
                // text below the title is shrunk.
                val text = button.subscription.title + "\n" + button.buttonText
                val textSpan = SpannableString(text)
                textSpan.setSpan(RelativeSizeSpan(.9f), button.subscription.title.length, textSpan.length, 0)
                textSpan.setSpan(StyleSpan(android.graphics.Typeface.NORMAL), button.subscription.title.length, textSpan.length, 0)

                secondaryButton?.text = textSpan
                secondaryButton?.setOnClickListener {
                    onBuddySelected(button.subscription.id)
                }
            }

            styleButton(button, button.isHighlighted)
        }

        // On the last page the link would point to the page already shown, so it is hidden there.
        viewPager?.let { compareLink?.visibility = if (isNotLastPage(it.currentItem)) { View.VISIBLE } else { View.GONE } }

        val footer = carousel.footer
        footerTitle?.text = footer.subscriptionTermsTitle
        footerDesc?.text = footer.subscriptionTermsText

        // Links are rebuilt from scratch on every rebind, which happens on each page selection, so
        // they never pile up.
        footerLinksContainer?.removeAllViews()

        footer.footerLinks.forEach { link ->
            val button = AppCompatButton(requireContext(), null, android.R.style.Widget_Button_Small)

            val outValue = TypedValue()
            // Resolves the theme's selectable background so that each link shows the standard
            // touch feedback.
            requireContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            button.setBackgroundResource(outValue.resourceId)

            button.setTextColor(ContextCompat.getColor(requireContext(), com.zendelix.skyline.R.color.accentBlue))
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.resources.getDimension(R.dimen.text_small))
            button.setPaintFlags(button.paintFlags or Paint.UNDERLINE_TEXT_FLAG)

            val buttonParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL
            button.layoutParams = buttonParams

            button.isAllCaps = false
            // Drops the small button style's minimum height so that the links sit tightly, with
            // only the 4dp padding.
            button.minHeight = 0

            button.setTypeface(null, Typeface.NORMAL)
            val padding = DisplayUtils.dpToPixelSize(requireContext(), 4f)
            button.setPadding(padding, padding, padding, padding)

            button.text = link.linkText
            button.setOnClickListener {
                // If no intent can be built for the URL, the tap does nothing.
                val intent = IntentFactory.createViewUrlIntent(button.context, link.link)
                if (intent != null) {
                    startActivity(intent)
                }
            }

            footerLinksContainer?.addView(button)
        }

        // The footer's contents may have changed height, so the per-page sheet heights are
        // recomputed.
        measureSheetHeights()
    }

    private fun styleButton(carouselButton: CarouselButton, highlighted: Boolean) {
        // The icon is picked by subscription id; any other level gets no icon.
        val drawable = when {
            carouselButton.subscription.id == SubscriptionLevel.PRO_PLUS.id -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_plus_black_24dp)
            carouselButton.subscription.id == SubscriptionLevel.PRO.id -> ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_white_24dp)
            else -> null
        }

        if (highlighted) {
            highlightedButton?.apply {
                setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                setPadding(DisplayUtils.dpToPixelSize(requireContext(), 20f), 0, DisplayUtils.dpToPixelSize(requireContext(), 20f), 0)
                gravity = Gravity.CENTER
            }
        }
        else {
            secondaryButton?.apply {
                setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                // The secondary button gets 30dp of right padding against 20dp on the highlighted
                // one.
                setPadding(DisplayUtils.dpToPixelSize(requireContext(), 20f), 0, DisplayUtils.dpToPixelSize(requireContext(), 30f), 0)
                gravity = Gravity.CENTER
            }
        }
    }

    private fun setWaitingVisible(visible: Boolean) {
        waitingState?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun onBuddySelected(productId: String) {
        // Without an attached activity there is nothing to launch the purchase from, so the tap is
        // dropped.
        val activity = activity ?: return

        MembershipGate.observeHasUser(this) { hasUser ->
            if (hasUser) {
                // An id that SubscriptionLevel does not recognise ends the callback without a
                // purchase and without closing.
                val level = SubscriptionLevel.fromId(productId) ?: return@observeHasUser

                billingViewModel.launchPurchase(activity, level.getStoreId(activity), level.getProductType(activity), productId)

                // Closes the paywall right after handing off to billing.
                close()
            } else {
                NavigationHelper.showCommunityDialog(this)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Screen size changes the measured views and the DisplayUtils size thresholds, so the
        // heights are recomputed.
        measureSheetHeights()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // The peek height follows every scroll frame, not only settled pages.
        applyPageScrollHeight(position, positionOffset)

        //also transition alpha for tab menu
        if (LayoutBuilder.isSplitScreen(requireActivity())) return // If split screen, don't hide the page indicator

        val tab = tabLayout ?: return
        val animator = tabAnimator
        val alphaState = tabAlphaState
        // The dots are shown while a page is moving or while settled on the first page. They are
        // hidden once settled on any later page.
        if (positionOffset != 0f || position <= 0) {

            if (alphaState == 1) {
                return
            }
            tabAlphaState = 1

            // The dots are already fully visible, so any pending fade-out is cancelled and nothing
            // new starts.
            if (tab.alpha == 1f) {
                animator?.cancel()
                return
            }

            tabAnimator = ObjectAnimator.ofFloat(tab, "alpha", tab.alpha,  1f)
            tabAnimator?.duration = 300
        }
        else {
            // Already hidden or fading out.
            if (alphaState == -1) {
                return
            }
            tabAlphaState = -1

            if (tab.alpha == 0f) {
                return
            }

            // The fade-out waits 800 ms after settling, so the dots stay readable briefly.
            tabAnimator = AnimatorSet()
            val out = ObjectAnimator.ofFloat(tab, "alpha", 1f, 0f)
            out.duration = 300
            out.startDelay = 800

            if (tab.alpha != 1f && alphaState == 1)
            {
                //instantly show menu if not already visible or to be
                val appear = ObjectAnimator.ofFloat(tab, "alpha", tab.alpha, 1f)
                // The fade-in is shortened in proportion to the distance left. For example, alpha
                // 0.4 gives 300 × 0.6 = 180 ms.
                appear.duration = (300 * (1 - tab.alpha)).toLong()

                (tabAnimator as AnimatorSet).playSequentially(appear, out)
            }
            else {
                (tabAnimator as AnimatorSet).playSequentially(out)
            }
        }

        // The previous animator was captured before tabAnimator was replaced, so the old fade is
        // stopped before the new one runs.
        animator?.cancel()
        tabAnimator?.start()
    }

    override fun onPageScrollStateChanged(state: Int) { }

    override fun onPageSelected(position: Int) {
        // Rebinding updates the compare link's visibility and footer for the new page and
        // remeasures the sheet.
        viewModel.getCarousel().value?.let {
            bindButtonsAndFooter(it)
        }

        pagerAdapter?.highlightPage(position)
    }

    /**
     * Blends linearly between the heights of this page and the next. For example, heights of 600
     * and 500 at offset 0.25 give 600 × 0.75 + 500 × 0.25 = 575.
     */
    private fun applyPageScrollHeight(position: Int, positionOffset: Float): Int {
        val baseHeight = computeSheetPeekHeight(position)
        val height = if (positionOffset == 0f) {
            baseHeight
        } else {
            computeSheetPeekHeight(position + 1)
        }
        val finalHeight = (baseHeight * (1f - positionOffset) + height * positionOffset).toInt()

        bottomSheetBehavior?.peekHeight = finalHeight
        positionPageIndicator()
        // Positions the dots again 30 ms later, so they follow the sheet once the new peek height
        // has moved it.
        handler.postDelayed({ positionPageIndicator() }, 30)

        return finalHeight
    }

    /**
     * Builds a page's peek height from measured views. For example, at 3x density: footer title 60
     * px on a non-last page gives 180, compare link 50 gives 230, verticalPadding 150 adds 300 for
     * 530, and 32dp (96) gives 626. On a screen whose larger side is under 500dp, it drops back to
     * 530.
     */
    private fun computeSheetPeekHeight(position: Int): Int {
        if (bottomSheetView == null) {
            return 0
        }

        var sheetHeight = DisplayUtils.dpToPixelSize(requireContext(), 32F)
        footerTitle?.let {
            // A measured height of 5 px or less counts as not laid out yet. On the last page the
            // title's contribution is skipped, so the 32dp base is kept instead of being replaced
            // by three title heights.
            if (it.measuredHeight > 5 && isNotLastPage(position))
            {
                sheetHeight = it.measuredHeight * 3
            }
        }

        compareLink?.let {
            if (it.measuredHeight > 5)
            {
                sheetHeight += it.measuredHeight
            }
        }

        sheetHeight += 2 * verticalPadding
        sheetHeight += DisplayUtils.dpToPixelSize(requireContext(), 32F)
        // Small screens get a shorter sheet: 32dp less under 500dp, and 8dp less from 500 up to
        // 540dp.
        if (DisplayUtils.getMaxDpDimension(requireActivity()) < 500)
        {
            sheetHeight -= DisplayUtils.dpToPixelSize(requireContext(), 32F)
        }
        else if (DisplayUtils.getMaxDpDimension(requireActivity()) < 540)
        {
            sheetHeight -= DisplayUtils.dpToPixelSize(requireContext(), 8F)
        }

        return sheetHeight
    }

    private fun positionPageIndicator() {
        if (context == null) return

        bottomSheetView?.let {
            // Places the dots 40dp above the sheet's current top edge.
            val fabY = it.y - DisplayUtils.dpToPx(requireContext(), 40f)
            tabLayout?.y = fabY
        }
    }

    private fun isNotLastPage(position: Int): Boolean {
        val adapter = pagerAdapter
        // With no adapter, every position counts as the last page.
        return adapter != null && adapter.count - 1 != position
    }

    private fun measureSheetHeights() {
        if (bottomSheetView == null) {
            return
        }

        // Only a laid-out button with no pending layout request has a measured height that can be
        // trusted.
        highlightedButton?.let { button ->
            if (ViewCompat.isLaidOut(button) && !button.isLayoutRequested) {
                verticalPadding = button.measuredHeight

                viewPager?.let { applyPageScrollHeight(it.currentItem, 0f) }
                updatePageHeights()
            }
            else {
                button.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeftValue: Int, oldTopValue: Int, oldRightValue: Int, oldBottomValue: Int) {
                        // One-shot listener: it removes itself so later layouts do not keep
                        // recomputing.
                        v.removeOnLayoutChangeListener(this)

                        verticalPadding = v.measuredHeight

                        viewPager?.let { applyPageScrollHeight(it.currentItem, 0f) }
                        updatePageHeights()
                    }
                })
            }
        }
    }

    private fun updatePageHeights() {
        pagerAdapter?.let {
            // Each page gets the height its sheet would have, passed to the adapter by page index.
            for (i in 0 until it.count) {
                val height = computeSheetPeekHeight(i)
                pagerAdapter?.setPlaceholderHeight(i, height)
            }
        }
    }

    private fun startAutoSlide() {
        animationJob?.cancel()
        // Shows each page in turn for 6 s on the main thread, then stops after the last one.
        animationJob = CoroutineScope(Dispatchers.Main).launch {
            for (i in 0 until (pagerAdapter?.count ?: 0)) {
                if (activity == null || activity?.isFinishing == true || isDetached) { // Close coroutine when myself or parent is gone
                    cancel()
                }

                // Page 0 is set first, so the carousel starts at the beginning.
                viewPager?.setCurrentItem(i, true)
                delay(6000)
            }
        }

        animationJob?.start()

        touchInterceptView?.setOnTouchListener { _, _ ->
            if (animationJob?.isActive == true) {
                animationJob?.cancel()
            }
            false
        }
    }
}
