/*
 * Shows a bottom sheet that offers a PRO and a PRO+ subscription as two selectable tabs, each with
 * its own benefits list, price and buy button. Views are looked up once in onCreateView. The user
 * is loaded once in onActivityCreated, which then opens the tab chosen by the creation arguments.
 * Each tab switch restyles both tabs, rebuilds the benefits rows and observes that tab's SKU,
 * whose availability and price decide the buy button state. A buy click goes to a login prompt, a
 * new purchase or, for existing PRO members, an upgrade path that depends on where their current
 * subscription was bought.
 */
package com.zendelix.showcase.community

import android.content.DialogInterface
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.viewmodel.UserViewModel3 as UserViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.extensions.UserUtils
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.extensions.safeViewLifecycleOwner
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.PurchaseModuleFragment
import com.zendelix.showcase.modules.WebViewFragment
import com.zendelix.showcase.purchase.BillingManager
import com.zendelix.showcase.purchase.BillingManager.Availability
import com.zendelix.showcase.purchase.Sku
import com.zendelix.showcase.purchase.SubscriptionLevel
import com.zendelix.units.PlaceholderBuilder
import java.util.Locale

/**
 * Bottom sheet that encourages the user to buy a PRO or PRO+ subscription.
 */
class ProLandingBottomSheet : BottomSheetFragment(), AlertDialogFragment.OnButtonClickListener {

    /**
     * Fetched in onCreate from the activity-scoped ViewModelProvider, so fragments of the same
     * activity share one instance; both tab methods and the purchase methods need it set first.
     */
    private lateinit var billingViewModel: BillingManager
    /**
     * Tab, benefits and button views cached in onCreateView; they are nullable and every use goes
     * through ?., so a missing view is skipped instead of throwing.
     */
    private var proLayout: LinearLayout? = null
    private var proPlusLayout: LinearLayout? = null
    private var proPlusImage: ImageView? = null
    private var proPlusText: TextView? = null
    private var proPlusPriceText: TextView? = null
    private var proPlusYear: TextView? = null
    private var proImage: ImageView? = null
    private var proText: TextView? = null
    private var proPriceText: TextView? = null
    private var proYear: TextView? = null
    private var benefitsList: LinearLayout? = null
    private var buyButton: StandardButton? = null
    private var trialText: TextView? = null
    private var rootView: View? = null

    /**
     * Set by the one-shot observer in onActivityCreated and null before that; click lambdas read
     * this field when they run, not when they are created.
     */
    private var user: User? = null

    /**
     * Marked as a fragment dependency; it stays null unless set, and each call site uses ?. so a
     * missing listener is silently skipped.
     */
    @BaseFragment.FragmentDependency
    private var listener: PurchaseListener? = null

    interface PurchaseListener {

        /**
         * Invoked right after launchPurchase or launchPurchaseWithToken returns in this class.
         */
        fun onPurchaseComplete()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before either tab method is called, because both call observeSku on this
        // lateinit property.
        billingViewModel = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the sheet host adds the returned view itself; all later
        // lookups go through rootView.
        rootView = inflater.inflate(R.layout.fragment_pro_and_pro_plus_landing_bottom_sheet, container, false)

        // Background image
        rootView?.findViewById<ImageView>(R.id.image_background)?.let { imageView ->
            OAGlide.with(this@ProLandingBottomSheet)
                    .load(R.drawable.pro_banner_image_background)
                    .into(imageView)
        }

        proLayout = rootView?.findViewById(R.id.pro_layout)
        proImage = rootView?.findViewById(R.id.pro_imageview)
        proText = rootView?.findViewById(R.id.pro_text)
        proPriceText = rootView?.findViewById(R.id.pro_price_text)
        proYear = rootView?.findViewById(R.id.pro_year)

        proPlusLayout = rootView?.findViewById(R.id.pro_plus_layout)
        proPlusImage = rootView?.findViewById(R.id.pro_plus_image)
        proPlusText = rootView?.findViewById(R.id.pro_plus_text)
        proPlusPriceText = rootView?.findViewById(R.id.pro_plus_price_text)
        proPlusYear = rootView?.findViewById(R.id.pro_plus_year)

        benefitsList = rootView?.findViewById(R.id.benefits_list)

        buyButton = rootView?.findViewById(R.id.button_buy)
        trialText = rootView?.findViewById(R.id.text_trial)

        // The span covers the whole string, 0 to its length, so all of the "maybe later" text is
        // underlined; a click only dismisses the sheet.
        rootView?.findViewById<TextView>(R.id.button_maybe_later)?.let {
            val underlineText = getString(R.string.button_maybe_later)
            val cs = SpannableString(underlineText)
            cs.setSpan(UnderlineSpan(), 0, underlineText.length, 0)

            it.text = cs
            it.setOnClickListener { dismiss() }
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // observeOnce delivers a single user value. The tab click listeners are attached inside
        // the callback, so switching tabs only becomes possible after that value has arrived.
        UserViewModel.forFragment(this).observeOnce(safeViewLifecycleOwner) {
            user = it
            // The == true comparison makes a missing arguments bundle or a missing key fall back
            // to the PRO tab.
            if (arguments?.getBoolean(KEY_PROPLUS_BUTTON_HIGHLIGHTED) == true) {
                showProPlusLayout()
            } else {
                showProLayout()
            }

            proLayout?.setOnClickListener { showProLayout() }
            proPlusLayout?.setOnClickListener { showProPlusLayout() }
        }
    }

    /**
     * Makes PRO the selected tab: the selected tab gets banner_background, black text and larger
     * sizes (14, 16 and 12 sp for name, price and period). The other tab gets banner_border, white
     * text and sizes one step smaller (12, 14 and 11 sp). showProPlusLayout applies the mirror
     * image.
     */
    private fun showProLayout() {
        showProLogo()
        setLegalLinkListeners()
        proPlusLayout?.setBackgroundResource(R.drawable.banner_border)
        proPlusImage?.setImageResource(R.drawable.ic_pro_plus_white_24dp)
        proPlusText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
        }
        proPlusPriceText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
        }
        proPlusYear?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11F)
        }
        proLayout?.setBackgroundResource(R.drawable.banner_background)
        proImage?.setImageResource(R.drawable.ic_pro)
        proText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
        }
        proPriceText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        }
        proYear?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
        }

        rootView?.findViewById<TextView>(R.id.benefits_title)?.text = getString(R.string.community_pro_headline)
        // Rows are cleared before repopulating, otherwise each tab switch would append a second
        // set of benefits.
        benefitsList?.removeAllViews()
        populateBenefits(benefitsList, false)
        val sku = Sku.SUBSCRIPTION_PRO
        val skuLiveData = billingViewModel.observeSku(
            sku.getStoreId(requireContext()),
            sku.getProductType(requireContext())
        )
        // Each SKU emission refreshes the benefits link, the price and the buy button, so the
        // sheet follows price or availability changes while the view lifecycle is active.
        skuLiveData.observe(safeViewLifecycleOwner) { skuData ->
            setBenefitsClickListener(user, skuData?.availability)
            proPriceText?.text = skuData?.price
            // The PRO tab checks only isProUser, whereas the PRO+ tab checks
            // UserUtils.hasElevatedLevel.
            if (user?.membership?.isProUser == true) {
                // User already has PRO.
                buyButton?.text = getString(R.string.landingpage_pro_button_yourMembership)
                buyButton?.isEnabled = false
                trialText?.visibility = View.GONE
            } else if (skuData?.availability ?: Availability.CURRENTLY_NOT_AVAILABLE
                            == Availability.AVAILABLE || skuData?.availability ?: Availability.CURRENTLY_NOT_AVAILABLE
                            == Availability.USER_NOT_LOGGED_IN) {
                // SKU is available / user is not logged in yet
                buyButton?.text = getString(R.string.purchase_proMember_none)
                buyButton?.isEnabled = true
                // A user who is not logged in still gets an enabled button;
                // showSubscriptionOptions then shows the login prompt because user is null.
                buyButton?.setOnClickListener { showSubscriptionOptions(user = user) }
                trialText?.visibility = View.VISIBLE
                trialText?.text = getString(R.string.button_label_1monthtrial)
            } else if (skuData?.availability ?: Availability.CURRENTLY_NOT_AVAILABLE == Availability.CURRENTLY_NOT_AVAILABLE || skuData?.availability ?: Availability.CURRENTLY_NOT_AVAILABLE == Availability.NOT_SUPPORTED) {
                // SKU is not available
                buyButton?.text = getString(R.string.error_price)
                // The click listener is cleared as well as disabling the button, so an old
                // purchase lambda cannot fire if the button is re-enabled elsewhere.
                buyButton?.setOnClickListener(null)
                buyButton?.isEnabled = false
                trialText?.visibility = View.GONE
            }
        }
    }

    /**
     * Mirror of showProLayout for the PRO+ SKU: PRO+ gets the filled background, black text and
     * larger sizes, while PRO gets the border and white, smaller text.
     */
    private fun showProPlusLayout() {
        showProPlusLogo()
        setLegalLinkListeners()
        proPlusLayout?.setBackgroundResource(R.drawable.banner_background)
        proLayout?.setBackgroundResource(R.drawable.banner_border)
        proPlusImage?.setImageResource(R.drawable.ic_proplus)
        proPlusText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
        }
        proPlusPriceText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        }
        proPlusYear?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
        }
        proImage?.setImageResource(R.drawable.ic_pro_white_24dp)
        proText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
        }
        proPriceText?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F)
        }
        proYear?.apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11F)
        }

        rootView?.findViewById<TextView>(R.id.benefits_title)?.text = getString(R.string.community_pro_plus_headline)
        benefitsList?.removeAllViews()
        populateBenefits(benefitsList, true)
        val sku = Sku.SUBSCRIPTION_PRO_PLUS
        val skuLiveData = billingViewModel.observeSku(
            sku.getStoreId(requireContext()),
            sku.getProductType(requireContext())
        )
        skuLiveData.observe(safeViewLifecycleOwner) { skuData ->
            setBenefitsClickListener(user, skuData?.availability)
            proPlusPriceText?.text = skuData?.price
            // membership is passed to UserUtils.hasElevatedLevel only when it is non-null; a null
            // user or membership counts as not elevated.
            if (user?.membership?.let { UserUtils.hasElevatedLevel(it) } == true) {
                // User already has an elevated membership.
                buyButton?.text = getString(R.string.landingpage_pro_button_yourMembership)
                buyButton?.isEnabled = false
                trialText?.visibility = View.GONE
            } else if (skuData?.availability ?: Availability.CURRENTLY_NOT_AVAILABLE
                            == Availability.AVAILABLE || skuData?.availability ?: Availability.CURRENTLY_NOT_AVAILABLE
                            == Availability.USER_NOT_LOGGED_IN) {
                // SKU is available / user is not logged in yet
                buyButton?.text = getString(R.string.purchase_proMemberPlus_none)
                buyButton?.isEnabled = true
                // proPlus = true makes showSubscriptionOptions pick the PRO+ login text and buy
                // the PRO+ SKU.
                buyButton?.setOnClickListener { showSubscriptionOptions(user = user, proPlus = true) }
                trialText?.visibility = View.VISIBLE
                trialText?.text = getString(R.string.button_label_1monthtrial_plus)
            } else if (skuData?.availability ?: Availability.CURRENTLY_NOT_AVAILABLE
                            == Availability.CURRENTLY_NOT_AVAILABLE || skuData?.availability
                            ?: Availability.CURRENTLY_NOT_AVAILABLE == Availability.NOT_SUPPORTED) {
                // SKU is not available
                buyButton?.text = getString(R.string.error_price)
                buyButton?.setOnClickListener(null)
                buyButton?.isEnabled = false
                trialText?.visibility = View.GONE
            }
        }
    }

    // Largest benefits list height seen so far, keeps the sheet from jumping when switching
    private var benefitsHeight = 0

    /**
     * Adds one row per benefit string to benefitsList. PRO+ always has four fixed messages. PRO
     * takes its list from getBenefitMessageIds, which depends on the device country. The first PRO
     * row may also carry a country flag.
     */
    private fun populateBenefits(benefitsList: LinearLayout?, proplus: Boolean) {
        var benefitsArray: ArrayList<Int> = arrayListOf()
        if (proplus) {
            benefitsArray.add(R.string.community_pro_plus_message_one)
            benefitsArray.add(R.string.community_pro_plus_message_two)
            benefitsArray.add(R.string.community_pro_plus_message_three)
            benefitsArray.add(R.string.community_pro_plus_message_four)
        } else {
            benefitsArray.addAll(getBenefitMessageIds())
        }

        // One drawable instance, tinted white, is set into every checkmark ImageView.
        // BlendModeColorFilter needs API 29, so older devices use the PorterDuff overload of
        // setColorFilter with the same SRC_ATOP white tint.
        val benefitCheckMark =
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_checkmark_24dp)?.apply {
                if (Build.VERSION.SDK_INT >= 29) {
                    colorFilter = BlendModeColorFilter(
                        android.graphics.Color.WHITE,
                        BlendMode.SRC_ATOP
                    )
                } else {
                    setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP)
                }
            }

        // Each row is a horizontal LinearLayout, vertically centred, with horizontal margins from
        // activity_horizontal_margin and an 8 dp top gap. It holds a 20 dp checkmark with 4 dp
        // right padding, followed by the text.
        benefitsArray.forEachIndexed { index, value ->
            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.marginStart = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            params.topMargin = DisplayUtils.dpToPixelSize(requireContext(), 8f)
            params.marginEnd = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)

            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = params
                gravity = Gravity.CENTER_VERTICAL
            }

            val checkmarkSize = DisplayUtils.dpToPixelSize(requireContext(), 20f)
            val checkMarksView = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(checkmarkSize, checkmarkSize)
                setImageDrawable(benefitCheckMark)
                setPadding(0, 0, DisplayUtils.dpToPixelSize(requireContext(), 4f), 0)
            }
            layout.addView(checkMarksView)

            val benefitsTextView = TextView(context).apply {
                text = resources.getString(value)
                compoundDrawablePadding = DisplayUtils.dpToPixelSize(requireContext(), 6f)
                // The single-argument setTextSize interprets 14 as sp.
                setTextSize(14F)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
                // The one-pixel black shadow with no offset outlines the white text.
                setShadowLayer(1F, 0F, 0F, ContextCompat.getColor(requireContext(), R.color.oa_black))
            }

            // Only the first PRO row gets the flag, as a start compound drawable with 6 dp
            // padding. When getCountryIconDrawable returns null, passing null leaves the row
            // without a drawable.
            if (index == 0 && !proplus) {
                val flag = getCountryIconDrawable()
                benefitsTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(flag, null, null, null)
            }

            layout.addView(benefitsTextView)
            benefitsList?.addView(layout)
        }
        // height is the value from the list's last layout pass, which addView does not update
        // synchronously, so it reflects the previously shown set. Keeping the maximum and pinning
        // layoutParams.height means that switching from a five-row list to a four-row list keeps
        // the taller height. While height is still 0, the list keeps its original layout height.
        benefitsHeight = Math.max(this.benefitsHeight, benefitsList?.height ?: 0)
        if (benefitsHeight > 0) {
            benefitsList?.layoutParams?.height = benefitsHeight
        }
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on locale-specific case rules; for
     * example, a device locale of de_AT yields "at".
     */
    private fun getCountryCode(): String {
        val currentlocale = Locale.getDefault()
        return currentlocale.country.lowercase(Locale.ROOT)
    }

    /**
     * de, at and ch share one variant, and gb, fr and us each have their own. These four groups
     * get five strings: three country-specific ones plus messages four and five. Any other
     * country, including a locale without a country, gets the four generic messages. For example,
     * "it" gives 4 rows and "ch" gives 5.
     */
    private fun getBenefitMessageIds(): ArrayList<Int> {
        val countryCode = getCountryCode()

        val benefitResourceArray = arrayListOf<Int>()
        if (arrayOf("de", "at", "ch").contains(countryCode)) {
            benefitResourceArray.add(R.string.community_pro_message_one_dach)
            benefitResourceArray.add(R.string.community_pro_message_two_dach)
            benefitResourceArray.add(R.string.community_pro_message_three_dach)
            benefitResourceArray.add(R.string.community_pro_message_four)
            benefitResourceArray.add(R.string.community_pro_message_five)
        } else if (countryCode == "gb") {
            benefitResourceArray.add(R.string.community_pro_message_one_gb)
            benefitResourceArray.add(R.string.community_pro_message_two_gb)
            benefitResourceArray.add(R.string.community_pro_message_three_gb)
            benefitResourceArray.add(R.string.community_pro_message_four)
            benefitResourceArray.add(R.string.community_pro_message_five)
        } else if (countryCode == "fr") {
            benefitResourceArray.add(R.string.community_pro_message_one_fr)
            benefitResourceArray.add(R.string.community_pro_message_two_fr)
            benefitResourceArray.add(R.string.community_pro_message_three_fr)
            benefitResourceArray.add(R.string.community_pro_message_four)
            benefitResourceArray.add(R.string.community_pro_message_five)
        } else if (countryCode == "us") {
            benefitResourceArray.add(R.string.community_pro_message_one_us)
            benefitResourceArray.add(R.string.community_pro_message_two_us)
            benefitResourceArray.add(R.string.community_pro_message_three_us)
            benefitResourceArray.add(R.string.community_pro_message_four)
            benefitResourceArray.add(R.string.community_pro_message_five)
        } else {
            benefitResourceArray.add(R.string.community_pro_message_one)
            benefitResourceArray.add(R.string.community_pro_message_two)
            benefitResourceArray.add(R.string.community_pro_message_three)
            benefitResourceArray.add(R.string.community_pro_message_four)
        }
        return benefitResourceArray
    }

    /**
     * Only gb, us and fr map to a drawable; the de/at/ch group and every other country return
     * null, so no flag is shown.
     */
    private fun getCountryIconDrawable(): Drawable? {
        val countryCode = getCountryCode()

        val flagRes: Int? = when (countryCode) {
            "gb" -> R.drawable.community_pro_message_two_gb
            "us" -> R.drawable.community_pro_message_two_us
            "fr" -> R.drawable.community_pro_message_two_fr
            else -> null
        }
        return flagRes?.let {
            ContextCompat.getDrawable(requireContext(), it)
        }
    }

    /**
     * Returns without doing anything when the SKU has no subscription level or the fragment is no
     * longer attached to an activity. Otherwise it hands the store id, product type and level id
     * to the billing view model.
     */
    fun startPurchase(product: Sku) {
        val subscriptionLevel = product.getSubscriptionLevel() ?: return
        val context = activity ?: return

        billingViewModel.launchPurchase(
                context,
                product.getStoreId(context),
                product.getProductType(context),
                subscriptionLevel.id
        )

        listener?.onPurchaseComplete()
    }

    /**
     * A null user always gets the login dialog. A user without PRO starts a fresh purchase of the
     * chosen SKU. A PRO user goes through handleExistingSubscription, with the other SKU passed as
     * the one being replaced (for example PRO+ replaces PRO).
     */
    private fun showSubscriptionOptions(
        user: User?,
        proPlus: Boolean = false
    ) {
        if (user == null) {
            showLoginRequired(proPlus)
            return
        }
        if (proPlus) {
            if (user.membership?.isProUser == true) {
                handleExistingSubscription(user, Sku.SUBSCRIPTION_PRO_PLUS, Sku.SUBSCRIPTION_PRO)
            } else {
                startPurchase(Sku.SUBSCRIPTION_PRO_PLUS)
            }
        } else {
            if (user.membership?.isProUser == true) {
                handleExistingSubscription(user, Sku.SUBSCRIPTION_PRO, Sku.SUBSCRIPTION_PRO_PLUS)
            } else {
                startPurchase(Sku.SUBSCRIPTION_PRO)
            }
        }
    }

    /**
     * Looks up the user's first subscription at PRO or PRO+ level whose status is ACTIVE or
     * CANCELLED. If none exists, nothing happens and no dialog is shown.
     */
    private fun handleExistingSubscription(
            user: User,
            product: Sku,
            oldSku: Sku
    ) {
        val subscription = user.membership?.subscriptions?.firstOrNull {
            (it.payedContentId == SubscriptionLevel.PRO_PLUS.id || it.payedContentId == SubscriptionLevel.PRO.id) && (it.status == Subscription.Status.ACTIVE || it.status == Subscription.Status.CANCELLED)
        } ?: return

        // Branch order matters: both of the first two branches match GOOGLE_PLAY_BILLING, so the
        // same-app check must come first. A subscription bought through Google Play in this app is
        // switched in place with launchPurchaseWithToken. Google Play purchases made elsewhere,
        // Apple store purchases and every other platform only get an information dialog naming
        // buyPlaceDisplayName.
        when {
            // buyPlace is compared with this app's project id string to tell whether the
            // subscription was bought from this app.
            subscription.platform == Subscription.Platform.GOOGLE_PLAY_BILLING && subscription.buyPlace == resources.getString(R.string.app__project_id) -> {
                val subscriptionLevel = product.getSubscriptionLevel() ?: return
                val context = activity ?: return
                billingViewModel.launchPurchaseWithToken(
                        context,
                        product.getStoreId(context),
                        oldSku.getStoreId(context),
                        product.getProductType(context),
                        subscriptionLevel.id
                )

                listener?.onPurchaseComplete()
            }
            subscription.platform == Subscription.Platform.GOOGLE_PLAY_BILLING -> {
                val message = PlaceholderBuilder
                        .ofResource(requireContext(), R.string.alert_upgrade_sub_text_android)
                        .putValue(subscription.buyPlaceDisplayName)
                        .text

                val dialogFragment = AlertDialogFragment.builder()
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok))
                        .create()
                // These dialogs are tagged with the class name rather than ASK_TO_LOGIN, so
                // onButtonClick ignores their OK button.
                showDialog(
                        dialogFragment,
                        AlertDialogFragment::class.java.name
                )
            }
            subscription.platform == Subscription.Platform.APPLE_STORE -> {
                val message = PlaceholderBuilder
                        .ofResource(requireContext(), R.string.alert_upgrade_sub_text_ios)
                        .putValue(subscription.buyPlaceDisplayName)
                        .text

                val dialogFragment = AlertDialogFragment.builder()
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok))
                        .create()
                showDialog(
                        dialogFragment,
                        AlertDialogFragment::class.java.name
                )
            }
            else -> {
                val message = PlaceholderBuilder
                        .ofResource(requireContext(), R.string.alert_upgrade_sub_text_web)
                        .putValue(subscription.buyPlaceDisplayName)
                        .text

                val dialogFragment = AlertDialogFragment.builder()
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok))
                        .create()
                showDialog(
                        dialogFragment,
                        AlertDialogFragment::class.java.name
                )
            }
        }
    }

    /**
     * Both logo methods load a 70 dp vector through AppCompatResources, so the drawable also
     * resolves on older API levels. They then tint it white with SRC_ATOP on the shared
     * subscription_logo view.
     */
    private fun showProLogo() {
        val icon = AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.ic_pro_70dp
        )
        rootView?.findViewById<ImageView>(R.id.subscription_logo)
                ?.apply {
                    setImageDrawable(icon)
                    setColorFilter(
                            Color.WHITE,
                            android.graphics.PorterDuff.Mode.SRC_ATOP
                    )
                }
    }

    private fun showProPlusLogo() {
        val icon = AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.ic_pro_plus_70dp
        )
        rootView?.findViewById<ImageView>(R.id.subscription_logo)
                ?.apply {
                    setImageDrawable(icon)
                    setColorFilter(
                            Color.WHITE,
                            android.graphics.PorterDuff.Mode.SRC_ATOP
                    )
                }
    }

    /**
     * Called on every tab switch; setting the listener again simply replaces the previous one. The
     * URLs are resolved when the link is clicked, not when the listener is attached.
     */
    private fun setLegalLinkListeners() {
        val privacyVN = rootView?.findViewById<TextView>(R.id.first_link)
        privacyVN?.setOnClickListener {
            val privacyLink = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY)
            hostCallbacks?.startActivityWithElements(
                    WebViewFragment.newInstance(privacyLink),
                    null
            )
        }
        val termsVN = rootView?.findViewById<TextView>(R.id.second_link)
        termsVN?.setOnClickListener {
            val termsLink = OAX(requireContext()).projectX()
                    .portalPageUrl(ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS)
            hostCallbacks?.startActivityWithElements(
                    WebViewFragment.newInstance(termsLink),
                    null
            )
        }
    }

    /**
     * Reattached on every SKU emission, so the captured availability is always the latest one.
     * When availability is null, CURRENTLY_NOT_AVAILABLE or NOT_SUPPORTED, the PRO portal page
     * opens in a plain web view. Otherwise it opens in the purchase module with a userLevel query
     * parameter. For example, membership level 2 gives "...?userLevel=2", and a missing level
     * gives "0".
     */
    private fun setBenefitsClickListener(user: User?, availability: Availability?) {
        val seeAllBenefits = rootView?.findViewById<TextView>(R.id.see_all_benefits)
        seeAllBenefits?.setOnClickListener {
            val benefitsLink = OAX(requireContext()).projectX()
                    .portalPageUrl(ProjectModuleX.PortalPage.PRO)

            if (availability == null || availability == Availability.CURRENTLY_NOT_AVAILABLE
                    || availability == Availability.NOT_SUPPORTED) {
                hostCallbacks?.startActivityWithElements(
                        WebViewFragment.newInstance(benefitsLink),
                        null
                )
            } else {
                val userLevel = user?.membership?.level?.toString() ?: "0"
                val uriString = Uri.parse(benefitsLink)
                        .buildUpon()
                        .appendQueryParameter("userLevel", userLevel)
                        .build()
                        .toString()
                hostCallbacks?.startActivityWithElements(
                        PurchaseModuleFragment.createInstance(uriString),
                        null
                )
            }
        }
    }

    /**
     * Both variants use the ASK_TO_LOGIN tag, which is what routes their buttons back to
     * onButtonClick. Only the title and message differ between PRO and PRO+.
     */
    private fun showLoginRequired(proPlus : Boolean) {
        if(proPlus) {
            val dialogFragment = AlertDialogFragment.builder()
                    .setTitle(getString(R.string.purchase_proMemberPlus_none))
                    .setMessage(getString(R.string.alert_login_pro_plus_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .create()
            showDialog(
                    dialogFragment,
                    ASK_TO_LOGIN
            )
        } else {
            val dialogFragment = AlertDialogFragment.builder()
                    .setTitle(getString(R.string.purchase_proMember_none))
                    .setMessage(getString(R.string.alert_login_pro_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .create()
            showDialog(
                    dialogFragment,
                    ASK_TO_LOGIN
            )
        }
    }

    /**
     * Handles only dialogs tagged ASK_TO_LOGIN and dismisses them for any button. Only the
     * positive button opens the community dialog; other dialogs are left to their own handling.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        if (ASK_TO_LOGIN == fragment.tag) {
            fragment.dismiss()

            if (which == DialogInterface.BUTTON_POSITIVE) {
                NavigationHelper.showCommunityDialogOn(this)
            }
        }
    }

    companion object {

        private const val ASK_TO_LOGIN = "ask_to_login_dialog"
        private const val KEY_PROPLUS_BUTTON_HIGHLIGHTED = "pro_plus_button_highlighted"

        /**
         * Same as newInstance(false): the sheet opens with the PRO tab selected.
         */
        @JvmStatic
        fun getInstance(): ProLandingBottomSheet = newInstance()

        @JvmStatic
        fun newInstance(proPlusButtonHighlighted: Boolean = false): ProLandingBottomSheet {
            return ProLandingBottomSheet().apply {
                arguments = Bundle().apply {
                    val KEY_START_EXPANDED = "start_expanded"
                    putBoolean(KEY_START_EXPANDED, true)
                    putBoolean(KEY_PROPLUS_BUTTON_HIGHLIGHTED, proPlusButtonHighlighted)
                }
            }
        }
    }
}
