/*
 * Shows a horizontal, page-snapping row of images under a header with a title and subtitle. A
 * click on an image either starts a YouTube intent or opens a fullscreen fragment. newInstance
 * stores every input in the arguments bundle. onCreateView reads them back, sets up the header,
 * and then either builds the adapter at once or, for a collapsible header, leaves it to
 * toggleCollapsed, which flips the collapsed field on each title tap. That field is saved with the
 * instance state, restored in onCreate and replayed in onCreateView. getSharedElements finds the
 * on-screen image view for an id, so openImage can hand it to a shared element transition.
 */
package com.zendelix.showcase.content.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.animation.ImageKeys;

import java.util.ArrayList;
import java.util.List;

public class ImageSliderFragment extends BaseFragment implements ImageKeys.SharedElementProvider {

    /**
     * The height adjustment runs once per holder, when it is created, rather than on each bind.
     */
    private static class ImageViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final ImageView videoIconView;

        ImageViewHolder(@NonNull FrameLayout itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            LayoutBuilder.setImageHeightToScreen(imageView);
            videoIconView = itemView.findViewById(R.id.video_icon);
        }

    }

    public interface ImageClickListener {
        void onImageClicked(ImageSliderFragment imageSliderFragment, List<Image> images, Image image);
    }

    /**
     * A non-static inner class, so clicks can reach the fragment's clickListener; it holds the
     * list returned by CollectionUtils.safeCopy.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

        private final GlideRequests glideRequests;
        private final List<Image> images;
        private final boolean keepPortraitImages;

        ImageAdapter(@NonNull GlideRequests glideRequests, @Nullable List<Image> images, boolean keepPortraitImages) {
            this.glideRequests = glideRequests;
            this.images = CollectionUtils.safeCopy(images);
            this.keepPortraitImages = keepPortraitImages;
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout view = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment_image_slider_item,
                    parent,
                    false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final @NonNull ImageViewHolder holder, int position) {
            ImageView imageView = holder.imageView;
            final Image image = images.get(position);
            // getSharedElements reads this name back from the view, so it has to be set on bind
            // for a shared element to be found.
            ViewCompat.setTransitionName(imageView, ImageKeys.imageKey(null, image));
            ImageRequests.createImageRequestWithFlag(imageView.getContext(), glideRequests, null, null, image, keepPortraitImages).into(imageView);
            holder.itemView.setOnClickListener(view -> {
                onItemClicked(image, view);
            });

            // Both branches set the icon's visibility because holders are recycled. Setting it
            // only in one case would let an image without a YouTube id keep the icon from an
            // earlier video item.
            String youtubeId = (image.getVideoInfo() != null) ? image.getVideoInfo().getYoutubeId() : null;
            if (youtubeId != null) {
                holder.videoIconView.setVisibility(View.VISIBLE);
            }
            else {
                holder.videoIconView.setVisibility(View.GONE);
            }
        }

        /**
         * Passes the adapter's whole list along with the clicked image. Nothing happens when no
         * listener is set.
         */
        private void onItemClicked(Image image, View view) {
            if (clickListener != null) {
                clickListener.onImageClicked(ImageSliderFragment.this, images, image);
            }
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        /**
         * Linear search by id. For example, ids [a, b, c] and "b" give 1, and an id not in the
         * list gives -1.
         */
        private int indexOfId(String imageId) {
            for (int i = 0; i < images.size(); i++) {
                Image image = images.get(i);
                if (image.getId().equals(imageId)) {
                    return i;
                }
            }
            return -1;
        }

    }

    /**
     * These overloads pass -1 as the alignment. That matches none of the View constants
     * onCreateView accepts, so the layout's own alignment stays.
     */
    public static ImageSliderFragment newInstance(boolean keepPortraitImages, String headerText,
            String headerSubtext, List<Image> images) {
        return newInstance(keepPortraitImages, headerText, headerSubtext, images, -1, false);
    }

    public static ImageSliderFragment newInstance(
            boolean keepPortraitImages,
            String headerText,
            String headerSubtext,
            List<Image> images,
            boolean isCollapsible) {

        return newInstance(keepPortraitImages, headerText, headerSubtext, images, -1, isCollapsible);
    }

    public static ImageSliderFragment newInstance(
            boolean keepPortraitImages,
            String headerText,
            String headerSubtext,
            List<Image> images,
            int textAlignment,
            boolean isCollapsible) {

        Bundle arguments = new Bundle();
        arguments.putBoolean("keep_portrait_images", keepPortraitImages);
        arguments.putString("header_title", headerText);
        arguments.putString("header_subtitle", headerSubtext);
        arguments.putInt("text_alignment", textAlignment);
        arguments.putBoolean("is_collapsible", isCollapsible);
        // Null and an empty list are stored the same way, as an absent key.
        if (images != null && !images.isEmpty()) {
            BundleUtils.put(arguments, "images", images);
        }
        ImageSliderFragment fragment = new ImageSliderFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @BaseFragment.FragmentDependency
    private ImageClickListener clickListener;

    private RecyclerView recyclerView;
    private ImageAdapter adapter;

    /**
     * Becomes true when toggleCollapsed shows the subtitle and images, and false when it hides
     * them. The flag starts false while the collapsible content is not shown yet.
     */
    private boolean collapsed = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored only from saved state; a new instance always starts at false.
        collapsed = savedInstanceState != null && savedInstanceState.getBoolean("is_collapsed");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(
                R.layout.fragment_image_slider,
                inflater,
                container);

        ViewGroup headerLayout = holder.findView(R.id.header_layout);
        TextView titleView = holder.findView(R.id.header_text_title);
        TextView subtitleView = holder.findView(R.id.header_text_subtitle);
        LinearLayout titleLayout = holder.findView(R.id.header_text_title_layout);
        ImageView collapseArrowView = holder.findView(R.id.collapse_image_arrow);
        View dividerView = holder.findView(R.id.divider_view);

        recyclerView = holder.findView(R.id.recycler_view);
        View headerButton = holder.findView(R.id.header_button);

        boolean keepPortraitImages = false;
        String title = null;
        String subtitle = null;
        int textAlignment = -1;
        List<Image> images = null;
        boolean isCollapsible = false;

        // The header button is hidden in every mode.
        headerButton.setVisibility(View.GONE);

        // Without arguments the defaults above apply: no texts, no images, not collapsible, and
        // alignment -1.
        if (getArguments() != null) {
            keepPortraitImages = getArguments().getBoolean("keep_portrait_images", false);
            textAlignment = getArguments().getInt("text_alignment", -1);
            title = getArguments().getString("header_title");
            subtitle = getArguments().getString("header_subtitle");
            images = BundleUtils.getImages(getArguments(), "images");
            isCollapsible = getArguments().getBoolean("is_collapsible", false);
        }

        TextViewUtils.setTextOrHide(titleView, title);
        TextViewUtils.setTextOrHideDefault(subtitleView, subtitle);
        // Only these five View alignment constants are applied to both texts; any other value,
        // including -1, leaves the layout's alignment.
        if (textAlignment == View.TEXT_ALIGNMENT_CENTER ||
            textAlignment == View.TEXT_ALIGNMENT_TEXT_START ||
            textAlignment == View.TEXT_ALIGNMENT_TEXT_END ||
            textAlignment == View.TEXT_ALIGNMENT_VIEW_START ||
            textAlignment == View.TEXT_ALIGNMENT_VIEW_END) {
            titleView.setTextAlignment(textAlignment);
            subtitleView.setTextAlignment(textAlignment);
        }

        collapseArrowView.setVisibility(isCollapsible ? View.VISIBLE : View.GONE);
        // A collapsible header starts without its subtitle; only toggleCollapsed shows it.
        if (isCollapsible) subtitleView.setVisibility(View.GONE);
        // If a non-collapsible header ends up with both texts hidden, the whole header is hidden
        // instead of leaving an empty row.
        if (!isCollapsible && titleView.getVisibility() == View.GONE && subtitleView.getVisibility() == View.GONE) {
            headerLayout.setVisibility(View.GONE);
        }

        if (isCollapsible) {
            // keepPortraitImages, subtitle and images are assigned twice, so they are not
            // effectively final and the lambda cannot capture them directly; these final copies
            // are captured instead.
            boolean finalIsCollapsible = isCollapsible;
            String finalSubtitle = subtitle;
            List<Image> finalImages = images;
            boolean finalKeepPortraitImages = keepPortraitImages;
            titleLayout.setOnClickListener(view -> toggleCollapsed(collapseArrowView, dividerView, finalIsCollapsible, finalSubtitle, subtitleView, finalImages, finalKeepPortraitImages, view));
            // To replay a restored true state, the flag is reset to false so the toggle takes its
            // showing branch, rebuilds the adapter and ends at true again. The arrow also rotates
            // 180 degrees to match.
            if (collapsed) {
                collapsed = false;
                toggleCollapsed(collapseArrowView, dividerView, finalIsCollapsible, finalSubtitle, subtitleView, finalImages, finalKeepPortraitImages, titleLayout);
            }
        } else {
            // Without a collapsible header the row is built at once, and it stays hidden when
            // there are no images.
            if (images != null && !images.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                adapter = new ImageAdapter(OAGlide.with(this), images, keepPortraitImages);
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }

        // The snap helper is attached in both modes, even when no adapter exists yet in the
        // collapsible case.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        return holder.getView();
    }

    /**
     * Each call rotates the arrow by 180 degrees over 500 ms, so two taps bring it back to where
     * it started. The divider shows whenever the header is collapsible and the subtitle is
     * non-null, whichever way the toggle goes.
     */
    private void toggleCollapsed(ImageView collapseArrowView, View dividerView, boolean isCollapsible, String subtitle, TextView subtitleView, List<Image> images, boolean keepPortraitImages, View view) {

        collapseArrowView.animate()
                .rotationBy(180)
                .setDuration(500L)
                .setInterpolator(new LinearInterpolator())
                .start();

        dividerView.setVisibility(isCollapsible && subtitle != null ? View.VISIBLE : View.GONE);

        // Tracing from false: the first tap shows the subtitle and builds a new adapter, then the
        // flag becomes true; the second tap hides both, then the flag becomes false. The adapter
        // field always holds the latest adapter, the one getSharedElements searches.
        if (collapsed) {
            subtitleView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            // The subtitle is made visible first, but setTextOrHideDefault may hide it again
            // depending on the text.
            TextViewUtils.setTextOrHideDefault(subtitleView, subtitle);

            if (images != null && !images.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                adapter = new ImageAdapter(OAGlide.with(this), images, keepPortraitImages);
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }
        collapsed = !collapsed;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the flag that onCreate restores and onCreateView replays.
        outState.putBoolean("is_collapsed", collapsed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the shared element (image view and its transition name) for the image whose id is
     * passed as the single argument.
     */
    @Override
    public List<Pair<View, String>> getSharedElements(Object... args) {
        List<Pair<View, String>> answer = new ArrayList<>();

        // Returns an empty list unless exactly one String argument is given and an adapter exists.
        // In collapsible mode the adapter only exists after the first expand.
        if (recyclerView != null && adapter != null && args != null && args.length == 1 && args[0] instanceof String) {
            String imageId = (String) args[0];
            int index = adapter.indexOfId(imageId);
            if (index != -1) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // findViewByPosition gives null for an item that is not laid out, such as one
                    // scrolled off screen, and the result then stays empty.
                    View itemView = layoutManager.findViewByPosition(index);
                    if (itemView != null) {
                        View imageView = itemView.findViewById(R.id.image);
                        if (imageView != null) {
                            String transitionName = ViewCompat.getTransitionName(imageView);
                            if (transitionName != null) {
                                answer.add(Pair.create(imageView, transitionName));
                            }
                        }
                    }
                }
            }
        }

        return answer;
    }

    public static void openImage(BaseFragment fragment, ImageSliderFragment imageSliderFragment,
                                 List<Image> images, Image clickedImage) {
        // Images with a YouTube id open as a YouTube intent; all others open in the fullscreen
        // fragment.
        String youtubeId = (clickedImage.getVideoInfo() != null) ? clickedImage.getVideoInfo().getYoutubeId() : null;
        if (youtubeId != null) {
            fragment.startActivity(IntentFactory.createYoutubeIntent(youtubeId));
        } else {
            // indexOf relies on equals and gives -1 when the clicked image is not in the list.
            ImageFullscreenFragment newFragment = ImageFullscreenFragment.newInstance(images, images.indexOf(clickedImage));

            // The clicked image's id is passed as the single String argument that
            // getSharedElements requires.
            fragment.getHostCallbacks().startActivityWithElements(newFragment, imageSliderFragment.getSharedElements(clickedImage.getId()));
        }
    }

}
