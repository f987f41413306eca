/*
 * Drives the shared part of a detail row: it finds the image strip in the item layout, fills up to
 * three image slots and an overflow counter, and gives each shown image a transition name for
 * shared-element animations. `load` is the entry point. It stores the date formatter and image
 * loader, builds the strip, then passes this holder to the object's `apply`, through which the
 * type-specific `handle` overloads (all empty here) can be reached. Taps on the three slots are
 * forwarded as indexes 0 to 2 to an optional image click listener. `getSharedElements` reads back
 * the names that `load` set.
 */
package com.zendelix.showcase.content.comment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.DateFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.showcase.content.OoiDetailedLoader;
import com.zendelix.showcase.content.image.ImageRequests;
import com.zendelix.showcase.framework.animation.ImageKeys;
import com.zendelix.units.PlaceholderBuilder;
import com.zendelix.units.ValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract class OoiDetailedViewHolder implements OoiDetailedAction, OoiDetailedLoader, ImageKeys.SharedElementProvider {

    /**
     * Receives the slot index 0, 1 or 2 of a tapped preview, which is also the position of that
     * image in the object's image list.
     */
    @Nullable
    private CommentItemView.ImageClickListener imageClickListener;

    /**
     * Package-visible so subclasses can reach it. This class only stores it, and it may stay null.
     */
    @Nullable
    CommentItemView.AuthorClickListener listener;

    /**
     * Created anew on each `load` call and null before the first one. Subclass handlers that
     * format dates rely on it being set.
     */
    @Nullable
    DateFormatter config;

    /**
     * Stored by `load` for subclasses; within this class, image requests use the argument passed
     * to `load` instead.
     */
    @Nullable
    GlideRequests glideRequests;

    private final ViewGroup imagesLayout;

    private final ImageView imageOne;

    private final ImageView imageTwo;

    private final ImageView imageThree;

    private final TextView imageCountView;

    /**
     * The three image views must exist in the layout, because click listeners are attached to them
     * here without a null check. Each view is wired to its fixed slot index.
     */
    public OoiDetailedViewHolder(@NonNull ViewGroup itemView) {
        imagesLayout = itemView.findViewById(R.id.layout_images);
        imageOne = itemView.findViewById(R.id.image_one);
        imageTwo = itemView.findViewById(R.id.image_two);
        imageThree = itemView.findViewById(R.id.image_three);
        imageCountView = itemView.findViewById(R.id.text_image_count);

        imageOne.setOnClickListener(this::onImageOneClick);
        imageTwo.setOnClickListener(this::onImageTwoClick);
        imageThree.setOnClickListener(this::onImageThreeClick);
    }

    /**
     * A tap is dropped silently while no image click listener is set; the same holds for the other
     * two slots.
     */
    private void onImageOneClick(View v) {
        if (imageClickListener != null) {
            imageClickListener.onImageClick(0);
        }
    }

    private void onImageTwoClick(View v) {
        if (imageClickListener != null) {
            imageClickListener.onImageClick(1);
        }
    }

    private void onImageThreeClick(View v) {
        if (imageClickListener != null) {
            imageClickListener.onImageClick(2);
        }
    }

    public void setImageClickListener(@Nullable CommentItemView.ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    public void setListener(@Nullable CommentItemView.AuthorClickListener listener) {
        this.listener = listener;
    }

    /**
     * Assigns `config` before anything else, so that a handler reached through `apply` at the end
     * can already format dates.
     */
    @Override
    public void load(OAX oax, GlideRequests glideRequests, FormatterFactory formatterFactory, @NonNull OoiDetailed ooiDetailed) {
        this.config = formatterFactory.createDateFormatter();
        this.glideRequests = glideRequests;

        // The strip is only touched when every strip view was found. Otherwise its views keep
        // whatever state they already had.
        if (imagesLayout != null && imageOne != null && imageTwo != null && imageThree != null && imageCountView != null) {
            // With no images the whole strip is hidden, and so are its slots.
            if (ooiDetailed.getImages().isEmpty()) {
                imagesLayout.setVisibility(View.GONE);
                imageOne.setVisibility(View.GONE);
                imageTwo.setVisibility(View.GONE);
                imageThree.setVisibility(View.GONE);
            } else {
                imagesLayout.setVisibility(View.VISIBLE);
                imageOne.setVisibility(View.VISIBLE);

                // Each shown slot gets a transition name derived from its image, which
                // `getSharedElements` reads back later. One placeholder drawable covers both
                // loading and failure, and the loaded picture cross-fades in.
                Image image = ooiDetailed.getImages().get(0);
                ViewCompat.setTransitionName(imageOne, ImageKeys.imageKey(null, image));

                ImageRequests.createImageRequest(imageOne.getContext(), glideRequests, null, null, image)
                        .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                        .error(R.drawable.ic_image_snippet_fg_48dp)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageOne);

                // Slots two and three follow the same pattern and are hidden when the list is too
                // short. For example, two images show slots one and two and hide slot three.
                if (ooiDetailed.getImages().size() > 1) {
                    imageTwo.setVisibility(View.VISIBLE);

                    Image image1 = ooiDetailed.getImages().get(1);
                    ViewCompat.setTransitionName(imageTwo, ImageKeys.imageKey(null, image1));

                    ImageRequests.createImageRequest(imageTwo.getContext(), glideRequests, null, null, image1)
                            .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                            .error(R.drawable.ic_image_snippet_fg_48dp)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageTwo);
                } else {
                    imageTwo.setVisibility(View.GONE);
                }

                if (ooiDetailed.getImages().size() > 2) {
                    imageThree.setVisibility(View.VISIBLE);

                    Image image2 = ooiDetailed.getImages().get(2);
                    ViewCompat.setTransitionName(imageThree, ImageKeys.imageKey(null, image2));

                    ImageRequests.createImageRequest(imageThree.getContext(), glideRequests, null, null, image2)
                            .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                            .error(R.drawable.ic_image_snippet_fg_48dp)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageThree);
                } else {
                    imageThree.setVisibility(View.GONE);
                }

                // The counter appears only with more than three images and shows the size minus
                // two. For five images it is given 3, formatted as an integer for the default
                // locale and inserted into the `count_plus` template.
                if (ooiDetailed.getImages().size() > 3) {
                    imageCountView.setVisibility(View.VISIBLE);
                    imageCountView.setText(PlaceholderBuilder.ofResource(imageCountView.getContext(), R.string.count_plus)
                            .putValue(ValueFormatter.integer().format(Locale.getDefault(), ooiDetailed.getImages().size() - 2))
                            .getText());
                } else {
                    imageCountView.setVisibility(View.GONE);
                }
            }
        }

        // Runs after the strip is built and the formatter is stored, so whatever `apply` leads to
        // sees both in place.
        ooiDetailed.apply(this);
    }

    /**
     * Pairs each slot view with its transition name, in slot order, keeping only views that are
     * visible and have a name. The arguments are ignored. After a `load` with no images all slots
     * are hidden, so the list is empty.
     */
    @NonNull
    @Override
    public List<Pair<View, String>> getSharedElements(Object... argument) {
        List<Pair<View, String>> sharedElements = new ArrayList<>();

        String transitionImageOne = imageOne != null && imageOne.getVisibility() == View.VISIBLE ? ViewCompat.getTransitionName(imageOne) : null;
        if (transitionImageOne != null) {
            sharedElements.add(new Pair<>(imageOne, transitionImageOne));
        }

        String transitionImageTwo = imageTwo != null && imageTwo.getVisibility() == View.VISIBLE ? ViewCompat.getTransitionName(imageTwo) : null;
        if (transitionImageTwo != null) {
            sharedElements.add(new Pair<>(imageTwo, transitionImageTwo));
        }

        String transitionImageThree = imageThree != null && imageThree.getVisibility() == View.VISIBLE ? ViewCompat.getTransitionName(imageThree) : null;
        if (transitionImageThree != null) {
            sharedElements.add(new Pair<>(imageThree, transitionImageThree));
        }

        return sharedElements;
    }

    /**
     * All `handle` overloads in this class are empty. An object type that a subclass does not
     * override leaves the row with only the image strip that `load` filled.
     */
    @Override
    public void handle(@NonNull AccessibilityReport ooi) {

    }

    @Override
    public void handle(@NonNull AvalancheReport ooi) {

    }

    @Override
    public void handle(@NonNull Basket ooi) {
    }

    @Override
    public void handle(@NonNull Challenge ooi) {

    }

    /**
     * `CommentViewHolder` overrides this variant and calls it first; being empty, that call has no
     * effect.
     */
    @Override
    public void handle(@NonNull Comment ooi) {

    }

    @Override
    public void handle(@NonNull Condition ooi) {

    }

    @Override
    public void handle(@NonNull CustomPage ooi) {

    }

    @Override
    public void handle(@NonNull Document ooi) {

    }

    @Override
    public void handle(@NonNull Event ooi) {

    }

    @Override
    public void handle(@NonNull Facility ooi) {

    }

    @Override
    public void handle(@NonNull Gastronomy ooi) {

    }

    @Override
    public void handle(@NonNull Guide ooi) {

    }

    @Override
    public void handle(@NonNull Hut ooi) {

    }

    /**
     * Empty like the rest; images attached to an object are shown by `load` through the strip, not
     * through this overload.
     */
    @Override
    public void handle(@NonNull Image ooi) {

    }

    @Override
    public void handle(@NonNull KnowledgePage ooi) {

    }

    @Override
    public void handle(@NonNull LandingPage ooi) {

    }

    @Override
    public void handle(@NonNull Literature ooi) {

    }

    @Override
    public void handle(@NonNull Lodging ooi) {

    }

    @Override
    public void handle(@NonNull Offer ooi) {

    }

    @Override
    public void handle(@NonNull Organization ooi) {

    }

    @Override
    public void handle(@NonNull Poi ooi) {

    }

    @Override
    public void handle(@NonNull Region ooi) {

    }

    @Override
    public void handle(@NonNull SkiResort ooi) {

    }

    @Override
    public void handle(@NonNull SocialGroup ooi) {

    }

    @Override
    public void handle(@NonNull Story ooi) {

    }

    @Override
    public void handle(@NonNull Task ooi) {

    }

    @Override
    public void handle(@NonNull Tour ooi) {

    }

    @Override
    public void handle(@NonNull Track ooi) {

    }

    @Override
    public void handle(@NonNull User ooi) {

    }

    /**
     * The last of the empty defaults. The Comment variant is the only one `CommentViewHolder`
     * overrides.
     */
    @Override
    public void handle(@NonNull Webcam ooi) {

    }
}
