/*
 * Shows who wrote an object and where it comes from, as an author row and a source row, each with
 * an optional image. load skips some object types and local baskets entirely. For the rest, it
 * shows the view only when the metadata has an author or a source, and hides each row that has no
 * name along with that row's divider. Row taps are wired only when the matching action is
 * available, and they are reported to the handler set through setActionHandler. load gives the
 * image views transition names, which getSharedElements later returns for shared-element
 * animations.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.verbose.DetailedCallback;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.animation.ImageKeys;

import java.util.ArrayList;
import java.util.List;

public class MetaView extends LinearLayout
		implements ActionHandlerAware, ImageKeys.SharedElementProvider {

	private ViewGroup authorLayout;
	private ImageView authorImage;
	private TextView authorText;
	private ViewGroup sourceLayout;
	private ImageView sourceImage;
	private TextView sourceText;
	private View topDivider;
	private View bottomDivider;
	/**
	 * May be null, in which case row taps are ignored.
	 */
	private DetailedCallback actionListener;

	public MetaView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.ooi_details_module_meta, this);
		setOrientation(VERTICAL);

		authorLayout = findViewById(R.id.layout_author);
		authorImage = findViewById(R.id.image_author);
		authorText = findViewById(R.id.text_author);

		sourceLayout = findViewById(R.id.layout_source);
		sourceImage = findViewById(R.id.image_source);
		sourceText = findViewById(R.id.text_source);

		topDivider = findViewById(R.id.divider_top);
		bottomDivider = findViewById(R.id.divider_bottom);

		// Hide until content is loaded, except in the layout editor
		if (!this.isInEditMode()) {
			// Stays GONE until load finds an author or a source; the early returns in load leave
			// the visibility as it is.
			setVisibility(GONE);
		}
	}

	@Override
	public void setActionHandler(DetailedCallback listener) {
		actionListener = listener;
	}

	/**
	 * Binds data and command callbacks to the controls. If the used Snippet doesn't support the requested field the
	 * visibility is set to {@code View.GONE}.
	 *
	 * @param ooi The details to bind.
	 */
	@Override
	public void load(OAX oax, GlideRequests glide, FormatterFactory formatter, OoiDetailed ooi) {
		// Returns with no change for organizations, knowledge pages, accessibility reports and
		// challenges. It also returns for baskets whose id is among the local basket ids.
		if (ooi.getType() == OoiType.ORGANIZATION || ooi.getType() == OoiType.KNOWLEDGE_PAGE || ooi.getType() == OoiType.ACCESSIBILITY_REPORT || ooi.getType() == OoiType.CHALLENGE) {
			// No meta data for these types
			return;
		} else if (ooi.getType() == OoiType.BASKET && BasketsRepository.BasketId.allLocalIds().contains(ooi.getId())) {
			// Local baskets show no meta data on the details screen
			return;
		}

		final Author author = (ooi.getMeta() != null) ? ooi.getMeta().getAuthor() : null;
		final Source source = (ooi.getMeta() != null) ? ooi.getMeta().getSource() : null;

		// Without meta, both author and source are null, so the else branch hides the whole view.
		if ((source != null || author != null)) {
			setVisibility(VISIBLE);
			// Listeners are only ever attached here, so a row whose action is unavailable has no
			// click handler at all.
			if (OoiAction.OPEN_AUTHOR.isActionAvailable(getContext(), ooi)) {
				authorLayout.setOnClickListener(this::onAuthorClick);
			}
			if (OoiAction.OPEN_SOURCE.isActionAvailable(getContext(), ooi)) {
				sourceLayout.setOnClickListener(this::onSourceClick);
			}
			// The author row is also hidden for custom and landing pages even when an author
			// exists. Hiding it also hides the top divider.
			if (author == null || author.getName() == null
					|| ooi.getType() == OoiType.CUSTOM_PAGE
					|| ooi.getType() == OoiType.LANDING_PAGE) {
				authorLayout.setVisibility(GONE);
				topDivider.setVisibility(GONE);
			} else {
				TextViewUtils.setTextOrHide(authorText, author.getName());
				authorImage.setVisibility(VISIBLE);

				int width = getContext().getResources().getDimensionPixelSize(R.dimen.user_image_preview_size);
				// The key uses the profile image id, or the fixed "user_default" when there is
				// none, so an author without a picture still gets a shared-element name.
				ViewCompat.setTransitionName(authorImage, ImageKeys.imageKey(null, author.getProfileImageId() != null ? author.getProfileImageId() : "user_default"));

				// Loads at the preview width and circle-crops the result. The default profile
				// picture is shown while loading and when the load fails.
				glide.load(OAImage.builder(author.getProfileImageId())
						.maintainAspectWidth(width).build())
						.priority(Priority.LOW)
						.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
						.placeholder(R.drawable.user_profile_image_default)
						.error(R.drawable.user_profile_image_default)
						.transition(DrawableTransitionOptions.withCrossFade())
						.circleCrop()
						.into(authorImage);
			}
			// A missing source, or a source without a name, hides the source row and the bottom
			// divider.
			if (source == null || source.getName() == null) {
				sourceLayout.setVisibility(GONE);
				bottomDivider.setVisibility(GONE);
			} else {
				TextViewUtils.setTextOrHide(sourceText, source.getName());

				// The logo is optional; without a logo id the source image is hidden and gets no
				// transition name in this call.
				final String imageId = (source.getLogo() != null) ? source.getLogo().getId() : null;
				if (imageId != null) {
					sourceImage.setVisibility(VISIBLE);

					int width = getContext().getResources().getDimensionPixelSize(R.dimen.user_image_preview_size);
					ViewCompat.setTransitionName(sourceImage, ImageKeys.imageKey(null, imageId));

					// Requested with alpha and decoded as ARGB_8888, so transparent areas of the
					// logo are kept. Unlike the author image, it has no placeholder and no crop.
					glide.load(OAImage.builder(imageId).alpha(true).maintainAspectWidth(width).build())
							.priority(Priority.LOW)
							.format(DecodeFormat.PREFER_ARGB_8888)
							.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
							.transition(DrawableTransitionOptions.withCrossFade())
							.into(sourceImage);
				} else {
					sourceImage.setVisibility(GONE);
				}

			}
		} else {
			setVisibility(GONE);
		}
	}

	private void onAuthorClick(View view) {
		if (actionListener != null) {
			actionListener.handleResult(OoiAction.OPEN_AUTHOR);
		}
	}

	private void onSourceClick(View view) {
		if (actionListener != null) {
			actionListener.handleResult(OoiAction.OPEN_SOURCE);
		}
	}

	// Implementation of ImageKeys.SharedElementProvider

	@Override
	public List<Pair<View, String>> getSharedElements(Object... data) {
		// Returns one pair per image that has a transition name, author first; images without one
		// are left out. The data arguments are not read.
		String authorKey = ViewCompat.getTransitionName(authorImage);
		String sourceKey = ViewCompat.getTransitionName(sourceImage);
		List<Pair<View, String>> sharedImages = new ArrayList<>();
		if (authorKey != null) {
			sharedImages.add(new Pair<View, String>(authorImage, authorKey));
		}
		if (sourceKey != null) {
			sharedImages.add(new Pair<View, String>(sourceImage, sourceKey));
		}
		return sharedImages;
	}

}
