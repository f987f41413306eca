/*
 * Shows a premium purchase panel for a loaded object. The panel stays hidden unless in-app
 * purchases are enabled and the object is a Tour, or a Literature labelled PREMIUM, whose premium
 * meta denies the user access. The host must hand over a fragment and a BillingManager through
 * onPurchaseRequested before load. load then stores the object and rebuilds the bullet points and
 * visibility, and two switches flip amountMode and rebuild them again. The purchase button goes
 * either to the shop action (print mode) or to a SKU observed from the BillingManager. Each SKU
 * update and each click is handled by static helpers that receive the view explicitly.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.purchase.BillingManager
import com.zendelix.showcase.purchase.BillingManager.Availability
import com.zendelix.showcase.purchase.BillingManager.ProductType
import com.zendelix.showcase.purchase.BillingManager.SkuData
import com.zendelix.showcase.purchase.PurchaseHandler
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.purchase.Sku
import com.zendelix.units.PlaceholderBuilder

/**
 * Acts as a PurchaseHandler, so the billing objects arrive through onPurchaseRequested, and as
 * ActionHandlerAware, so shop clicks reach the DetailedCallback.
 */
class PremiumView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    PurchaseHandler, ActionHandlerAware {

    /**
     * Both stay null until onPurchaseRequested runs; load and refreshViews throw
     * IllegalStateException while either is null.
     */
    private var fragment: BaseFragment? = null
    private var viewModel: BillingManager? = null
    private var switchLayout: ConstraintLayout? = null
    private var purchaseButton: Button? = null

    private var tourText: TextView? = null

    private var switch1: LinearLayout? = null

    private var switch2: LinearLayout? = null

    private var checkmark1: ImageView? = null
    private var checkmark2: ImageView? = null

    private var bulletPoint0: TextView? = null
    private var bulletPoint1: TextView? = null
    private var bulletPoint2: TextView? = null
    private var bulletPoint3: TextView? = null
    private var bulletPoint4: TextView? = null
    private var printText: TextView? = null
    private var unlockedText: TextView? = null

    private var listener: DetailedCallback? = null
    /**
     * True selects the online (amount) version and false the print version. For Literature it
     * drives both the bullets and the button branch; a Tour always takes the online button path.
     */
    private var amountMode = true
    /**
     * The last object passed to load; while it is null, refreshViews leaves the panel hidden.
     */
    private var detailed: OoiDetailed? = null

    override fun setActionHandler(newListener: DetailedCallback) {
        listener = newListener
    }

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_premium, this)
        // The panel starts hidden and only refreshViews or updateSkuData makes it visible.
        visibility = GONE
        switchLayout = findViewById(R.id.premium_switch_layout)
        purchaseButton = findViewById(R.id.description_button_purchase)
        tourText = findViewById(R.id.premium_tour_text)
        bulletPoint0 = findViewById(R.id.premium_bulletpoint_0)
        bulletPoint1 = findViewById(R.id.premium_bulletpoint_1)
        bulletPoint2 = findViewById(R.id.premium_bulletpoint_2)
        bulletPoint3 = findViewById(R.id.premium_bulletpoint_3)
        bulletPoint4 = findViewById(R.id.premium_bulletpoint_4)
        unlockedText = findViewById(R.id.premium_unlocked)
        printText = findViewById(R.id.premium_print_text)
        checkmark1 = findViewById(R.id.checkmark1)
        checkmark2 = findViewById(R.id.checkmark2)

        // Add background to checkmarks
        val mybackgroundDrawable = ShapeDrawable(OvalShape())
        // The drawable takes its intrinsic size from checkmark1's max height and width. The same
        // drawable instance then becomes the background of both checkmarks, so they share its size
        // and colour.
        checkmark1?.let { mybackgroundDrawable.intrinsicHeight = it.maxHeight }
        checkmark1?.let { mybackgroundDrawable.intrinsicWidth = it.maxWidth }

        mybackgroundDrawable.paint.color = ContextCompat.getColor(context, R.color.customer_colors__group_b)
        checkmark1?.background = mybackgroundDrawable
        checkmark2?.background = mybackgroundDrawable

        // Tints the checkmark icons with the text colour of the same group, so they contrast with
        // the oval background.
        checkmark1?.setColorFilter(ContextCompat.getColor(context, R.color.customer_colors__group_b_text))
        checkmark2?.setColorFilter(ContextCompat.getColor(context, R.color.customer_colors__group_b_text))

        switch1 = findViewById(R.id.premium_switch_1)
        switch1?.setOnClickListener { this.onSwitch1Clicked(it) }
        switch2 = findViewById(R.id.premium_switch_2)
        switch2?.setOnClickListener { this.onSwitch2Clicked(it) }
    }

    /**
     * Must run before load, because load and refreshViews check that both values are set.
     */
    override fun onPurchaseRequested(fragment: BaseFragment, viewModel: BillingManager) {
        this.fragment = fragment
        this.viewModel = viewModel
    }

    override fun load(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // Fails fast with IllegalStateException if onPurchaseRequested was not called before load.
        checkNotNull(viewModel) { "BillingView#provide() not called. Should be called directly after the view is created" }
        checkNotNull(fragment) { "BillingView#provide() not called. Should be called directly after the view is created" }
        this.detailed = detailed
        refreshViews()
    }

    /**
     * Rebuilds the panel from detailed and amountMode, and is called again on every switch click.
     */
    private fun refreshViews() {
        checkNotNull(viewModel) { "BillingView#provide() not called. Should be called directly after the view is created" }
        checkNotNull(fragment) { "BillingView#provide() not called. Should be called directly after the view is created" }

        // Hiding first means any early return, or an object that needs no purchase, leaves the
        // panel gone.
        visibility = GONE
        val detailedObj = detailed ?: return
        if (!resources.getBoolean(R.bool.in_app_purchases__enabled)) return
        // Tours show neither the online/print switch nor bullets 0 and 4, and they reach
        // updatePurchaseButton only when premium meta exists and the user lacks access.
        if (detailedObj is Tour) {
            val premium = detailedObj.meta?.premium
            if (premium != null && !premium.isUserAccess) {
                visibility = VISIBLE
                switchLayout?.visibility = GONE
                bulletPoint0?.visibility = GONE
                bulletPoint4?.visibility = GONE
                updatePurchaseButton(detailedObj)
            }
        }

        // Literature needs both the PREMIUM label and premium meta without user access before the
        // panel appears.
        if (detailedObj is Literature && detailedObj.hasLabel(Label.PREMIUM)) {
            val premium = detailedObj.meta?.premium
            if (premium != null && !premium.isUserAccess) {
                visibility = VISIBLE
                tourText?.visibility = GONE

                if (amountMode) {
                    // Online version
                    bulletPoint0?.text = PlaceholderBuilder.ofResource(context, R.string.purchase_online_tourAmount)
                        .putValue(detailedObj.oois.size.toString())
                        .text
                    bulletPoint0?.visibility = VISIBLE
                    bulletPoint1?.visibility = VISIBLE
                    bulletPoint2?.visibility = VISIBLE
                    bulletPoint3?.visibility = VISIBLE
                    // Show savings
                    val price = detailedObj.meta?.premium?.price
                    val detailedPrice = detailedObj.priceInfo?.price
                    if (price != null && detailedPrice != null) {
                        // Savings in percent: a premium price of 15 against an object price of 20
                        // gives (1 - 0.75) * 100 = 25. toInt truncates, so 33.3 becomes 33.
                        val factor = (1 - price.toDouble() / detailedPrice) * 100
                        bulletPoint4?.text = PlaceholderBuilder.ofResource(context, R.string.purchase_online_saving)
                            .putValue(factor.toInt().toString())
                            .text
                        bulletPoint4?.visibility = VISIBLE
                    } else {
                        bulletPoint4?.visibility = GONE
                    }
                    checkmark1?.visibility = VISIBLE
                    // INVISIBLE rather than GONE keeps the hidden checkmark's space, so the switch
                    // layout does not shift when the mode changes.
                    checkmark2?.visibility = INVISIBLE
                    printText?.visibility = GONE
                } else {
                    // Print Version
                    bulletPoint0?.visibility = GONE
                    bulletPoint1?.visibility = GONE
                    bulletPoint2?.visibility = GONE
                    bulletPoint3?.visibility = GONE
                    bulletPoint4?.visibility = GONE
                    checkmark1?.visibility = INVISIBLE
                    checkmark2?.visibility = VISIBLE
                    // The ISBN line is shown only when the Literature has an ISBN.
                    val isbn = detailedObj.isbn
                    if (isbn != null) {
                        printText?.text = PlaceholderBuilder.ofResource(context, R.string.isbn_label)
                            .putValue(isbn)
                            .text
                        printText?.visibility = VISIBLE
                    }
                }

                updatePurchaseButton(detailedObj)
            }
        }
    }

    private fun onSwitch1Clicked(view: View) {
        selectAmountMode()
    }

    private fun onSwitch2Clicked(view: View) {
        selectIsbnMode()
    }

    private fun selectIsbnMode() {
        amountMode = false
        refreshViews()
    }

    private fun selectAmountMode() {
        amountMode = true
        refreshViews()
    }

    /**
     * The button starts disabled with the error text, so it becomes clickable only when a branch
     * below, or a later SKU update, enables it.
     */
    private fun updatePurchaseButton(detailed: OoiDetailed) {
        // Start with the error price text and a disabled button
        purchaseButton?.text = context.getString(R.string.error_price)
        purchaseButton?.isEnabled = false

        // Both the OoiType and the Kotlin type must match; the type check also makes the cast to
        // Literature below hold.
        val isPrintedBook = detailed.type === OoiType.LITERATURE && detailed is Literature

        // The print branch sells through the shop action and never touches billing.
        if (isPrintedBook && !amountMode) {
            // Print Version
            val formattedPrice = (detailed as Literature).priceInfo?.priceText
            // The button is enabled only when a price text exists and the OPEN_SHOP_URL action is
            // available for this object.
            purchaseButton?.isEnabled = (
                formattedPrice != null &&
                    OoiAction.OPEN_SHOP_URL.isActionAvailable(context, detailed)
                )

            purchaseButton?.text = if (formattedPrice != null) PlaceholderBuilder
                .ofResource(context, R.string.printed_book_price)
                .putValue(formattedPrice)
                .text else context.getString(R.string.error_price)
            // This replaces any earlier click listener, so the button follows the current mode.
            purchaseButton?.setOnClickListener { openShopOnClick(it) }

            return
        }

        // Online version
        val premiumPriceInfo = detailed.meta?.premium
        // When no Sku can be derived from the premium price info, the button stays disabled with
        // the error text.
        val productSku = Sku.fromPriceInfo(premiumPriceInfo) ?: return

        // Store id and product type of the SKU
        val googleSku = productSku.getStoreId(context)
        val productType = productSku.getProductType(context)

        // Throws IllegalStateException when the fragment supplies no lifecycle owner.
        val viewLifecycleOwner = fragment?.lifecycleOwner
            ?: error("apply(OoiDetailed) called although Fragment viewLifecycle is null")

        // Each SkuData that is emitted goes to updateSkuData, which can override the disabled
        // default set above. isPrintedBook is true here for any Literature in amount mode.
        viewModel?.observeSku(googleSku, productType)?.observe(viewLifecycleOwner) { skuData ->
            updateSkuData(this, detailed, productSku, isPrintedBook, skuData)
        }

        // The click captures this call's SKU, store id and product type, and passes them to
        // onPurchaseClicked.
        purchaseButton?.setOnClickListener { view ->
            onPurchaseClicked(
                this,
                productSku,
                googleSku,
                productType,
                detailed,
                view,
            )
        }
    }

    private fun openShopOnClick(view: View) {
        // Nothing happens when no action handler has been set.
        listener?.handleResult(OoiAction.OPEN_SHOP_URL)
    }

    companion object {
        /**
         * Applies one SKU update to the view's visibility, button text and enabled state.
         */
        private fun updateSkuData(
            view: PremiumView,
            detailed: OoiDetailed,
            sku: Sku,
            printEdition: Boolean,
            skuData: SkuData?,
        ) {
            val context = view.context
            // This settings check can hide the panel even after refreshViews has shown it.
            if (!PurchaseSettings.isPurchasesEnabled(context)) {
                view.visibility = GONE
                return
            }
            view.visibility = VISIBLE
            var availability = skuData?.availability
            // A missing SkuData or availability counts as currently not available, which disables
            // the button.
            if (availability == null) {
                availability = Availability.CURRENTLY_NOT_AVAILABLE
            }

            // Prefer the price from the store, fall back to the price of the backend object
            val formattedPrice = skuData?.price
            // The store price comes first. For example, with no SkuData the premium priceText of
            // the object is used, and if both are null the text falls back to unknown.
            val fallbackPrice: String? = formattedPrice ?: detailed.meta?.premium?.priceText

            // Determine new text of the button
            val newText: String = if (sku == Sku.SUBSCRIPTION_PRO) {
                context.getString(if (printEdition) R.string.buyLiterature_pro else R.string.buyTour_pro)
            } else if (sku == Sku.SUBSCRIPTION_PRO_PLUS) {
                context.getString(if (printEdition) R.string.buyLiterature_proPlus else R.string.buyTour_proPlus)
            } else if (fallbackPrice == null) {
                PlaceholderBuilder.ofResource(context, com.zendelix.skyline.R.string.unknown).text
            } else if (printEdition) {
                PlaceholderBuilder.ofResource(context, R.string.unlock_all_tours_price)
                    .putValue(fallbackPrice)
                    .text
            } else {
                PlaceholderBuilder.ofResource(context, R.string.unlock_tour_price)
                    .putValue(fallbackPrice)
                    .text
            }

            // Update button state
            when (availability) {
                Availability.AVAILABLE -> {
                    view.purchaseButton?.isEnabled = true
                    view.purchaseButton?.text = newText
                }
                Availability.CURRENTLY_NOT_AVAILABLE -> {
                    view.purchaseButton?.text = context.getString(R.string.error_price)
                    view.purchaseButton?.isEnabled = false
                }
                Availability.NOT_SUPPORTED -> {
                    view.purchaseButton?.text = context.getString(R.string.not_available)
                    view.purchaseButton?.isEnabled = false
                }
                // A logged-out user can still press the button, so the click can lead to the
                // community dialog instead of a purchase.
                Availability.USER_NOT_LOGGED_IN -> {
                    view.purchaseButton?.isEnabled = true
                    view.purchaseButton?.text = newText
                }
                else -> {}
            }
        }

        private fun onPurchaseClicked(
            premiumView: PremiumView,
            sku: Sku,
            skuId: String,
            skuType: ProductType,
            detailed: OoiDetailed,
            view: View,
        ) {
            // The click is ignored when the fragment is gone or no longer attached to an activity.
            val fragment = premiumView.fragment ?: return

            val activity: FragmentActivity = fragment.activity ?: return

            // The purchase decision runs in the callback with the current user state, not at the
            // time of the click.
            MembershipGate.observeHasUser(fragment) { hasUser ->
                if (hasUser) {
                    // Both subscription SKUs open help instead of starting a billing flow.
                    when (sku) {
                        Sku.SUBSCRIPTION_PRO -> {
                            NavigationHelper.showHelp(fragment)
                        }
                        Sku.SUBSCRIPTION_PRO_PLUS -> {
                            NavigationHelper.showHelp(fragment)
                        }
                        else -> {
                            // Without a BillingManager, the callback returns without launching
                            // anything.
                            val viewModel = premiumView.viewModel ?: return@observeHasUser
                            // The object's id is passed along with the store id and product type,
                            // so the purchase is tied to this object.
                            viewModel.launchPurchase(activity, skuId, skuType, detailed.id)
                        }
                    }
                } else {
                    // Without a user, the community dialog opens instead of the purchase.
                    NavigationHelper.showCommunityDialog(fragment, true)
                }
            }
        }
    }
}
