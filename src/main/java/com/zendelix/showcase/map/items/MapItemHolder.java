/*
 * Binds the parts common to the list rows in this package: title, pro/access label, selection
 * border and help button; preview images are left to subclasses. bind sets the enabled state,
 * alpha and help button. bindSelected picks between a plain title and a title with a trailing icon
 * in the pro label, based on selection, access level and the pro flag. For any other access level
 * that has a pay feature, the pro label becomes a price button filled asynchronously from the
 * BillingManager. boundItem links the two phases, so an asynchronous price is written only if this
 * holder still shows the item it was requested for.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.method.TransformationMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.adapter.ItemBinder;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.extensions.LiveDataExtensionsKt;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.purchase.BillingManager;
import com.zendelix.showcase.purchase.Sku;

import org.jetbrains.annotations.NotNull;

abstract class MapItemHolder extends ItemBinder<MapItem> {

    /**
     * Fragment that hosts the list. It opens the help pages, and its lifecycle owner and context
     * scope the price observation.
     */
    private final BaseDialogFragment host;
    /**
     * Source of SKU price and availability for pay-feature rows.
     */
    private final BillingManager mapFeatures;

    private final TextView titleLabel = getView().findView(R.id.title);
    private final TextView proInfoLabel = getView().findView(R.id.pro_info_label);
    private final TextView helpInfoLabel = getView().findView(R.id.help_info_label);
    private final ImageView borderImage = getView().findView(R.id.border_imageview);
    /**
     * The pro label's original background, text size and transformation are captured once at
     * construction, so every bindSelected can undo the button styling applied by the pay-feature
     * branch.
     */
    private final Drawable proInfoBackground = proInfoLabel.getBackground();
    private final float proInfoTextSize = proInfoLabel.getTextSize();
    private final TransformationMethod proInfoTransformation = proInfoLabel.getTransformationMethod();
    /**
     * Last item passed to bindSelected, compared by identity in the price callbacks.
     */
    private MapItem boundItem;

    MapItemHolder(@LayoutRes int layoutId, Context context, GlideRequests glide, ViewGroup parent, BaseDialogFragment host, BillingManager mapFeatures) {
        super(layoutId, context, glide, parent);
        this.host = host;
        this.mapFeatures = mapFeatures;
    }

    @Override
    public void bindSelected(@NonNull MapItem item, boolean isSelected) {
        // Recorded first so any callback started for an earlier item sees the change and drops its
        // result.
        boundItem = item;
        // Resets the pro label before branching, because the pay-feature branch replaces its
        // background, size and all-caps transformation. Without the reset, a holder that once
        // showed a price button would keep that look.
        proInfoLabel.setBackground(proInfoBackground);
        // getTextSize reported pixels, so the size goes back with the pixel unit. At a scale
        // factor of 2, a 14sp label reads 28 px, and passing 28 with the default sp unit would
        // give 56 px.
        proInfoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, proInfoTextSize);
        proInfoLabel.setTransformationMethod(proInfoTransformation);

        // A title wins over a caption resource, and the title is hidden when neither exists. This
        // alpha depends only on the pro flag, while alphaFor in bind also requires the item to be
        // enabled.
        if (item.hasTitle()) {
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(item.getTitle());
            titleLabel.setAlpha(item.isProFeature() ? 1F : 0.3F);
        }
        else if (item.hasCaptionRes()) {
            titleLabel.setVisibility(View.VISIBLE);
            titleLabel.setText(item.getCaptionRes());
            titleLabel.setAlpha(item.isProFeature() ? 1F : 0.3F);
        }
        else {
            titleLabel.setVisibility(View.GONE);
        }

        // Selected styling applies only to enabled items. A disabled item that is selected is
        // drawn like an unselected one.
        if (item.isEnabled() && isSelected) {
            borderImage.setBackgroundResource(R.drawable.map_selection_border);

            titleLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));

            // Access level 0 moves the title into the pro label, which draws it with a trailing
            // user icon, and hides the plain title.
            if (item.getAccessLevel() == 0) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleLabel.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));

                // ImageSpan sizes itself from the drawable's bounds, so the icon is set to 16dp
                // square first, which is 32 px at a scale factor of 2.
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_user_blue);
                drawable.setBounds(0, 0,
                        DisplayUtils.dpToPixelSize(getContext(), 16f),
                        DisplayUtils.dpToPixelSize(getContext(), 16f));
                // the trailing space is drawn as the access level icon
                SpannableString spannableString = new SpannableString(item.getTitle() + " ");
                // For the title "Winter" the string is "Winter " with length 7, so the span covers
                // index 6 to 7, just the space.
                spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                        spannableString.length() - 1, spannableString.length(), 0);

                proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
            }
            else if (item.getAccessLevel() == 1) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleLabel.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));

                SpannableString spannableString = new SpannableString(item.getTitle() + " ");
                if (item.isProFeature()) {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_blue);
                    drawable.setBounds(0, 0,
                            DisplayUtils.dpToPixelSize(getContext(), 16f),
                            DisplayUtils.dpToPixelSize(getContext(), 16f));
                    spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                            spannableString.length() - 1, spannableString.length(), 0);

                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
                else {
                    // An item whose pro flag is false loses the blue border even while selected,
                    // and its label turns black.
                    borderImage.setBackgroundResource(0);
                    proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));

                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    drawable.setBounds(0, 0,
                            DisplayUtils.dpToPixelSize(getContext(), 16f),
                            DisplayUtils.dpToPixelSize(getContext(), 16f));
                    spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                            spannableString.length() - 1, spannableString.length(), 0);

                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
            }
            else if (item.getAccessLevel() == 2) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleLabel.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));

                SpannableString spannableString = new SpannableString(item.getTitle() + " ");
                if (item.isProFeature()) {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_blue);
                    drawable.setBounds(0, 0,
                            DisplayUtils.dpToPixelSize(getContext(), 16f),
                            DisplayUtils.dpToPixelSize(getContext(), 16f));
                    spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                            spannableString.length() - 1, spannableString.length(), 0);

                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
                else {
                    borderImage.setBackgroundResource(0);
                    proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));

                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    drawable.setBounds(0, 0,
                            DisplayUtils.dpToPixelSize(getContext(), 16f),
                            DisplayUtils.dpToPixelSize(getContext(), 16f));
                    spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                            spannableString.length() - 1, spannableString.length(), 0);

                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
            }
            else if (item.getPayFeature() != null) {
                // An unknown SKU name leaves the label hidden, with no button styling and no price
                // lookup.
                Sku sku = Sku.fromName(item.getPayFeature().getName());
                proInfoLabel.setVisibility(View.GONE);
                if (sku != null) {
                    // setAllCaps replaces the label's transformation method, which is why the
                    // original transformation is restored at the start of each bind.
                    proInfoLabel.setAllCaps(false);
                    proInfoLabel.setTextSize(14f);
                    proInfoLabel.setText("");

                    proInfoLabel.setTextColor(ContextCompat.getColor(proInfoLabel.getContext(), R.color.oa_white));
                    proInfoLabel.setBackgroundResource(R.drawable.blue_button);

                    // A price is looked up only when the pro flag is false; pro items keep the
                    // hidden, empty button.
                    if (!item.isProFeature()) {
                        LifecycleOwner owner = host.getLifecycleOwner();
                        Context context = host.getContext();
                        // Without a context the SKU cannot be resolved, so no observation is
                        // registered and the label stays hidden.
                        if (context != null) {
                            // The observation is tied to the host's lifecycle owner, and the
                            // callback may run after this holder has been rebound.
                            LiveDataExtensionsKt.observeOnce(
                                    mapFeatures.observeSku(
                                            sku.getStoreId(context),
                                            sku.getProductType(context)
                                    ), owner,
                                    data -> {
                                        // The identity check keeps a price from the previous item
                                        // off a row that now shows a different item.
                                        if (boundItem == item) {
                                            showProStatus(data);
                                        }
                                    }
                            );
                        }
                    }
                }
            }
            else {
                proInfoLabel.setVisibility(View.GONE);
            }
        }
        else {
            // Unselected or disabled rows drop the border and use black for the title and label.
            borderImage.setBackgroundResource(0);

            titleLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));

            // Level 0 uses the alternative user icon in place of the blue one used when selected.
            if (item.getAccessLevel() == 0) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleLabel.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));

                Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_user_alt);
                drawable.setBounds(0, 0,
                        DisplayUtils.dpToPixelSize(getContext(), 16f),
                        DisplayUtils.dpToPixelSize(getContext(), 16f));
                SpannableString spannableString = new SpannableString(item.getTitle() + " ");

                spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                        spannableString.length() - 1, spannableString.length(), 0);

                proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
            }
            else if (item.getAccessLevel() == 1) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleLabel.setVisibility(View.GONE);

                SpannableString spannableString = new SpannableString(item.getTitle() + " ");

                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));
                if (item.isProFeature()) {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_black);
                    drawable.setBounds(0, 0,
                            DisplayUtils.dpToPixelSize(getContext(), 16f),
                            DisplayUtils.dpToPixelSize(getContext(), 16f));
                    spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                            spannableString.length() - 1, spannableString.length(), 0);

                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
                else {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    drawable.setBounds(0, 0,
                            DisplayUtils.dpToPixelSize(getContext(), 16f),
                            DisplayUtils.dpToPixelSize(getContext(), 16f));
                    spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                            spannableString.length() - 1, spannableString.length(), 0);

                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
            }
            else if (item.getAccessLevel() == 2) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleLabel.setVisibility(View.GONE);

                SpannableString spannableString = new SpannableString(item.getTitle() + " ");

                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));
                if (item.isProFeature()) {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_black);
                    drawable.setBounds(0, 0,
                            DisplayUtils.dpToPixelSize(getContext(), 16f),
                            DisplayUtils.dpToPixelSize(getContext(), 16f));
                    spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                            spannableString.length() - 1, spannableString.length(), 0);

                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
                else {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_plus_black_24dp);
                    drawable.setBounds(0, 0,
                            DisplayUtils.dpToPixelSize(getContext(), 16f),
                            DisplayUtils.dpToPixelSize(getContext(), 16f));
                    spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE),
                            spannableString.length() - 1, spannableString.length(), 0);

                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
            }
            else if (item.getPayFeature() != null) {
                Sku sku = Sku.fromName(item.getPayFeature().getName());
                proInfoLabel.setVisibility(View.GONE);
                if (sku != null) {
                    proInfoLabel.setAllCaps(false);
                    proInfoLabel.setTextSize(14f);
                    proInfoLabel.setText("");

                    proInfoLabel.setTextColor(ContextCompat.getColor(proInfoLabel.getContext(), R.color.oa_white));
                    proInfoLabel.setBackgroundResource(R.drawable.blue_button);

                    if (!item.isProFeature()) {
                        LifecycleOwner owner = host.getLifecycleOwner();
                        Context context = host.getContext();
                        if (context != null) {
                            LiveDataExtensionsKt.observeOnce(
                                    mapFeatures.observeSku(
                                            sku.getStoreId(context),
                                            sku.getProductType(context)
                                    ), owner,
                                    data -> {
                                        if (boundItem == item) {
                                            showHelpStatus(data);
                                        }
                                    }
                            );
                        }
                    }
                }
            }
            else {
                proInfoLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the price only when data exists, carries a price and is AVAILABLE. In every other case
     * the label stays hidden, as set before the lookup.
     */
    private void showProStatus(BillingManager.SkuData mapFeatureData) {
        if (mapFeatureData != null && mapFeatureData.getPrice() != null
                && mapFeatureData.getAvailability() == BillingManager.Availability.AVAILABLE) {
            proInfoLabel.setVisibility(View.VISIBLE);
            proInfoLabel.setText(mapFeatureData.getPrice());
        }
    }

    private void showHelpStatus(BillingManager.SkuData mapFeatureData) {
        if (mapFeatureData != null && mapFeatureData.getPrice() != null
                && mapFeatureData.getAvailability() == BillingManager.Availability.AVAILABLE) {
            proInfoLabel.setVisibility(View.VISIBLE);
            proInfoLabel.setText(mapFeatureData.getPrice());
        }
    }

    /**
     * Full opacity needs both flags. An enabled non-pro item or a disabled pro item gets 0.3.
     */
    protected float alphaFor(@NonNull MapItem item) {
        return item.isEnabled() && item.isProFeature() ? 1F : 0.3F;
    }

    @Override
    public void bind(@NonNull MapItem item) {
        // Mirrors the item's enabled flag onto the row view.
        getView().getView().setEnabled(item.isEnabled());

        float alpha = alphaFor(item);
        // The pro label fades together with the title, so a locked item's icon and price dim as
        // well.
        titleLabel.setAlpha(alpha);
        proInfoLabel.setAlpha(alpha);

        if (item.getHelpKey() != null) {
            helpInfoLabel.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind and captures the current item, so a reused
            // holder opens the help page of the item it now shows.
            helpInfoLabel.setOnClickListener(view -> openInfo(item, view));
            // Built from the text the title label holds at this point, followed by a space and the
            // localized information string.
            helpInfoLabel.setContentDescription(titleLabel.getText() + " "
                    + getString(R.string.information));
        }
        else {
            // INVISIBLE rather than GONE keeps the button's space, so rows with and without help
            // keep the same layout.
            helpInfoLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the knowledge page for the item's help key on the host fragment. It is reached only
     * from the listener set in bind, so the help key is non-null when called.
     */
    private void openInfo(@NotNull MapItem item, @SuppressWarnings("UnusedParameters") View view) {
        NavigationHelper.showKnowledgePageOn(host, new KnowledgePageFragment.Config(item.getHelpKey()));
    }
}
