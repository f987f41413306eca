/*
 * Lays out an optional top divider, a header, a short description, a long description and a bottom
 * spacer as one vertical block. Outside the layout editor every part starts GONE, and the setters
 * or the XML attributes read in init reveal parts as text arrives. Each description setter also
 * shows the header if it already holds text. Each one also rechecks the divider, which appears
 * only when it is enabled and there is a description or the caller marks the view clickable.
 * setInfoAction turns the header into a button that opens a help page.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.ResourceIds;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.navigation.NavigationHelper.HelpPage;

public class HeaderDescriptionView extends LinearLayout
{

	private View dividerView;
	private TextView headerText;
	private TextView shortDescriptionText;
	private TextView descriptionText;
	private View bottomMarginView;

	/**
	 * This flag alone never shows the divider; updateTopSeparatorVisibility also needs a
	 * description or a clickable state.
	 */
	private boolean showTopSeparator = false;

	public HeaderDescriptionView(final Context context) {
		super(context);
		init(context, null);
	}

	public HeaderDescriptionView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Both constructors run this, so the cached child fields are set before any public setter can
	 * be called.
	 */
	private void init(final Context context, final AttributeSet attrs) {
		inflate(context, R.layout.view_header_description, this);
		setOrientation(VERTICAL);
		dividerView = findViewById(R.id.divider_view);
		headerText = findViewById(R.id.text_description_header);
		shortDescriptionText = findViewById(R.id.text_description_short);
		descriptionText = findViewById(R.id.text_description_long);
		bottomMarginView = findViewById(R.id.bottom_margin_view);

		// Hide views until content is set, except in the layout editor
		if (!this.isInEditMode()) {
			dividerView.setVisibility(GONE);
			headerText.setVisibility(GONE);
			shortDescriptionText.setVisibility(GONE);
			descriptionText.setVisibility(GONE);
			bottomMarginView.setVisibility(GONE);
		}

		// Parse Attributes
		if (attrs != null) {
			// Attribute values are read by index: 1 is the header, 0 the long description and 2
			// the short description. A missing attribute gives null and is skipped. The XML header
			// is passed as clickable, so it shows on its own if it is non-empty.
			final TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.styleable.HeaderDescriptionView);
			final String headerResId = ta.getString(1);
			final String descriptionResId = ta.getString(0);
			final String shortDecriptionResId = ta.getString(2);
			if (headerResId != null) setHeaderText(headerResId, true);
			if (descriptionResId != null) setDescription(descriptionResId);
			if (shortDecriptionResId != null) setShortDescription(shortDecriptionResId);
			ta.recycle();
		}
	}

	/**
	 * The same listener is also set on both description texts, so tapping them acts like tapping
	 * the container; the header is not included.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		descriptionText.setOnClickListener(l);
		shortDescriptionText.setOnClickListener(l);
	}

	public boolean hasDescription() {
		return TextViewUtils.hasText(descriptionText) || TextViewUtils.hasText(shortDescriptionText);
	}

	public void enableTopSeparator(boolean enabled) {
		setTopSeparatorEnabled(enabled, false);
	}

	/**
	 * isClickable lets the divider show without any description. With enabled true and clickable
	 * true but no text it shows; with enabled true and clickable false and no text it is GONE.
	 */
	public void setTopSeparatorEnabled(boolean enabled, boolean isClickable)
	{
		showTopSeparator = enabled;
		updateTopSeparatorVisibility(isClickable);
	}

	public void setHeader(String header) {
		setHeaderText(header, false);
	}

	/**
	 * Always replaces the text, but shows the header right away only when clickable is true and
	 * the string is non-empty. Otherwise the header keeps its current visibility until a
	 * description setter finds text in it. This method never hides the header.
	 */
	public void setHeaderText(String header, boolean clickable) {
		headerText.setText(header);
		if (clickable) {
			if (header != null && !header.isEmpty()) {
				headerText.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Resource id 0 clears the text. The visibility rule is the same as in setHeaderText, checked
	 * against the text actually loaded from the resource.
	 */
	public void setHeaderResId(int headerResId, boolean clickable) {
		if (headerResId != 0) {
			headerText.setText(headerResId);
		} else {
			headerText.setText(null);
		}
		if (clickable) {
			if (headerText.getText() != null && headerText.getText().length() > 0) {
				headerText.setVisibility(VISIBLE);
			}
		}
	}

	public void setHeader(int headerResId) {
		setHeaderResId(headerResId, false);
	}

	public void setShortDescription(String shortDescription) {
		// Acts only when setTextWithLinksDefault returns true. It then links the text, reveals the
		// short text and the bottom spacer, rechecks the divider, and shows the header if the
		// header has text. Otherwise nothing changes.
		if (TextViewUtils.setTextWithLinksDefault(shortDescriptionText, shortDescription)) {
			TextViewUtils.linkifyText(shortDescriptionText);
			shortDescriptionText.setVisibility(VISIBLE);
			bottomMarginView.setVisibility(VISIBLE);
			updateTopSeparatorVisibility(false);
			if(TextViewUtils.hasText(headerText)) {
				headerText.setVisibility(VISIBLE);
			}
		}
	}

	public void setDescription(String description) {
		// Same steps as setShortDescription, applied to the long description text.
		if (TextViewUtils.setTextWithLinksDefault(descriptionText, description)) {
			TextViewUtils.linkifyText(descriptionText);
			descriptionText.setVisibility(VISIBLE);
			bottomMarginView.setVisibility(VISIBLE);
			updateTopSeparatorVisibility(false);
			if(TextViewUtils.hasText(headerText)) {
				headerText.setVisibility(VISIBLE);
			}
		}
	}

	public void setTopSeparatorVisibility(int visibility) {
		if (dividerView != null) {
			dividerView.setVisibility(visibility);
		}
	}

	/**
	 * With a null fragment nothing changes. Otherwise the header gets an info icon on its right
	 * side and a click listener that opens the help page; the header's visibility is not touched.
	 */
	public void setInfoAction(BaseFragment fragment, HelpPage helpPage) {
		if (fragment != null && headerText != null) {
			headerText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_info_blue_gray_24dp), null);
			headerText.setOnClickListener(view -> openInfo(fragment, helpPage, view));
		}
	}

	private static void openInfo(BaseFragment fragment, HelpPage helpPage, View view) {
		NavigationHelper.showKnowledgePage(fragment, new KnowledgePageFragment.Config(helpPage));
	}

	private void updateTopSeparatorVisibility(boolean isClickable) {
		if (showTopSeparator && (hasDescription() || isClickable)) {
			setTopSeparatorVisibility(VISIBLE);
		} else {
			setTopSeparatorVisibility(GONE);
		}
	}

}
