/*
 * Fills a basket snippet card. It colours the image background, forces the overlay visible, shows
 * the entry count and hides the category image. The last-updated, author and starred-count rows
 * are each set to VISIBLE or GONE on every bind, depending on whether the snippet carries that
 * data, so a view bound again for another basket does not keep an earlier row. It also reports no
 * community rating to the base class.
 */
package com.zendelix.showcase.content.snippet.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.units.PlaceholderBuilder;

public class BasketSnippetView extends BaseSnippetView {

	private final ImageView imageView;
	private final ImageView imageOverlayView;

	private final ImageView categoryImageView;

	private final TextView entriesView;

	private final TextView lastUpdatedView;
	private final TextView authorView;

	private final TextView starredCountView;

	BasketSnippetView(ConstraintLayout rootView) {
		super(rootView);

		// The image, overlay and category views are found from getRootView(), not from the snippet
		// layout itself. The category view can therefore be null, which handle checks before
		// hiding it.
		imageView = rootView.getRootView().findViewById(R.id.image);
		imageOverlayView = rootView.getRootView().findViewById(com.zendelix.erzgebirge.R.id.image_overlay);

		categoryImageView = rootView.getRootView().findViewById(com.zendelix.erzgebirge.R.id.image_category);

		entriesView = rootView.findViewById(com.zendelix.erzgebirge.R.id.text_entries);
		lastUpdatedView = rootView.findViewById(com.zendelix.erzgebirge.R.id.text_last_updated);

		authorView = rootView.findViewById(com.zendelix.erzgebirge.R.id.text_author);

		starredCountView = rootView.findViewById(com.zendelix.erzgebirge.R.id.text_starred_count);
	}

	@Override
	public void handle(BasketSnippet snippet) {
		super.handle(snippet);

		// The parsed colour int is applied as is. A result of 0 is a fully transparent colour.
		int parsedBackgroundColor = ColorUtils.parseColorOrZero(snippet.getBackgroundColor());
		imageView.setBackgroundColor(parsedBackgroundColor);

		imageOverlayView.setVisibility(View.VISIBLE);

		// The size of the items list selects the plural form of entry_quantity, so 0, 1 and 5
		// entries can each read differently.
		entriesView.setText(PlaceholderBuilder.ofQuantity(context, com.zendelix.erzgebirge.R.plurals.entry_quantity, snippet.getItems().size()).getText());

		if (categoryImageView != null) {
			categoryImageView.setVisibility(View.GONE);
		}

		// This walks meta and then timestamp without failing on null and uses the last-modified
		// value. If either link is missing, the row is hidden below.
		final String lastUpdated = snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null
				? snippet.getMeta().getTimestamp().getLastModifiedAt() : null;

		if (lastUpdated != null) {
			lastUpdatedView.setVisibility(View.VISIBLE);
			lastUpdatedView.setText(
					PlaceholderBuilder.ofResource(context, com.zendelix.erzgebirge.R.string.snippet_updated)
							.putValue(dateFormatter.parseDate(lastUpdated)
									.formatDateTime(131092))
							.getText()
			);
		} else {
			lastUpdatedView.setVisibility(View.GONE);
		}

		if (snippet.getMeta() != null && snippet.getMeta().getAuthor() != null) {
			authorView.setVisibility(View.VISIBLE);
			authorView.setText(
					PlaceholderBuilder.ofResource(context, com.zendelix.erzgebirge.R.string.snippet_author)
							.putValue(snippet.getMeta().getAuthor().getName()).getText()
			);
		} else {
			authorView.setVisibility(View.GONE);
		}

		// Snippets whose id converts to a BasketsRepository.BasketId hide the starred count. All
		// others show it, and the count is 0 when community info is missing.
		if (BasketsRepository.BasketId.asBasketId(snippet.getId()) != null) {
			starredCountView.setVisibility(View.GONE);
		} else {
			starredCountView.setVisibility(View.VISIBLE);

			final int starredCount = snippet.getCommunityInfo() != null ? snippet.getCommunityInfo().getStarredCount() : 0;
			starredCountView.setText(formatInt(starredCount));
			// For screen readers, the same formatted number is wrapped in the count_follower
			// string.
			starredCountView.setContentDescription(
					PlaceholderBuilder.ofResource(context, com.zendelix.erzgebirge.R.string.count_follower)
							.putValue(formatInt(starredCount)).getText()
			);
		}

		// Older platforms need the drawable tinted by hand
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// getCompoundDrawablesRelative returns start, top, end and bottom in that order, so
			// index 0 is the start drawable. It is tinted with the group-B text colour using
			// SRC_ATOP.
			final Drawable[] drawables = starredCountView.getCompoundDrawablesRelative();

			if (drawables[0] != null) {
				drawables[0].setColorFilter(
						ContextCompat.getColor(starredCountView.getContext(), com.zendelix.erzgebirge.R.color.customer_colors__group_b_text),
						PorterDuff.Mode.SRC_ATOP
				);
			}
		}
	}

	@Override
	protected boolean hasCommunityRating(OoiSnippet snippet) {
		return false;
	}

}
