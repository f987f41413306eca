/*
 * Shows a header with title, subtitle and an optional show-all button, a nested
 * SnippetListFragment, and an optional large button below the list. All settings travel as
 * argument keys that the builder's toBundle writes and onCreateView reads back. Both buttons
 * report to the host's gallery listener. List events first update the gallery's own visibility and
 * are then forwarded to host-scoped listeners. setSnippets pushes items to the nested list, capped
 * by max_visible_count; with auto-hide on, an empty list hides the whole view instead.
 */
package com.zendelix.showcase.content.snippet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.overlay.PagedResult;

import java.util.List;

public class SnippetGalleryFragment extends BaseFragment implements SnippetListFragment.ItemsLoadedListener, SnippetListFragment.ItemClickListener, SnippetListFragment.VisibleItemListener
{

	/**
	 * Each forwarded event checks its listener for null, so any of these may stay unset.
	 */
	@BaseFragment.HostScope
	private SnippetListFragment.ItemsLoadedListener listListener;

	@BaseFragment.HostScope
	private SnippetListFragment.ItemClickListener clickListener;

	@BaseFragment.HostScope
	private SnippetListFragment.VisibleItemListener longClickListener;

	@BaseFragment.HostScope
	private SnippetGalleryListener galleryListener;

	/**
	 * Found or created in onCreateView; null before that, so earlier setSnippets calls are
	 * dropped.
	 */
	private SnippetListFragment snippetsFragment;

	/**
	 * Read from the arguments in onCreateView; false until then.
	 */
	private boolean autoHideIfEmpty;

	public interface SnippetGalleryListener
	{
		void onGalleryClick(SnippetGalleryFragment snippetGalleryFragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_ooi_snippets_gallery, inflater, container);

		final ViewGroup header = (ViewGroup) holder.findView(R.id.header_layout);
		final TextView headerTitle = holder.findView(R.id.header_text_title);
		final TextView headerSubtitle = holder.findView(R.id.header_text_subtitle);
		final TextView headerButton = holder.findView(R.id.header_button);

		final View largeSeeAllButtonContainer = holder.findView(R.id.large_see_all_button_container);
		final StandardButton largeSeeAllButton = holder.findView(R.id.large_see_all_button);

		// These defaults apply only when there are no arguments at all; the builder writes every
		// key, so its own defaults win, such as no header button.
		String title = null;
		String subtitle = null;
		boolean showButton = true;
		int showAllButtonTextResId = -1;
		boolean useLargeHeaderPadding = true;
		int colorResId = -1;
		int largeButtonTextResId;
		String largeButtonText = null;

		if (getArguments() != null) {
			title = getArguments().getString("header_title");
			subtitle = getArguments().getString("header_subtitle");
			showButton = getArguments().getBoolean("header_show_button", true);
			showAllButtonTextResId = getArguments().getInt("show_all_button_text_res_id", -1);
			autoHideIfEmpty = getArguments().getBoolean("auto_hide_if_empty", false);
			useLargeHeaderPadding = getArguments().getBoolean("use_large_header_padding", false);
			colorResId = getArguments().getInt("background_color_res_id", -1);

			// optional button to see more elements in list view
			largeButtonTextResId = getArguments().getInt("large_button_text_res_id", -1);
			// A text resource wins over literal text: with both set, the resource string is shown.
			largeButtonText = (largeButtonTextResId != -1) ? getString(largeButtonTextResId) : getArguments().getString("large_button_text", null);
		}

		TextViewUtils.setTextOrHide(headerTitle, title);
		TextViewUtils.setTextOrHideDefault(headerSubtitle, subtitle);

		if (useLargeHeaderPadding) {
			// 16dp in pixels is added above the title and below the subtitle, keeping their other
			// padding.
			int paddingSize = DisplayUtils.dpToPixelSize(requireContext(), 16);

			headerTitle.setPadding(headerTitle.getPaddingLeft(), paddingSize, headerTitle.getPaddingRight(), headerTitle.getPaddingBottom());
			headerSubtitle.setPadding(headerSubtitle.getPaddingLeft(), headerSubtitle.getPaddingTop(), headerSubtitle.getPaddingRight(), paddingSize);
		}

		if (!showButton) {
			headerButton.setVisibility(View.GONE);
		}
		else {
			if (showAllButtonTextResId != -1) {
				headerButton.setText(showAllButtonTextResId);
			}

			headerButton.setOnClickListener(this::onHeaderButtonClick);

			if (headerTitle.getVisibility() == View.GONE) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerSubtitle.getLayoutParams();

				params.addRule(RelativeLayout.BELOW, R.id.header_button); // Place the subtitle below the (right-aligned) button

				headerSubtitle.setLayoutParams(params);
			}
		}

		if (largeButtonText != null) {
			largeSeeAllButtonContainer.setVisibility(View.VISIBLE);
			largeSeeAllButton.setOnClickListener(this::onSeeAllClick);
			largeSeeAllButton.setText(largeButtonText);
		}
		else {
			largeSeeAllButtonContainer.setVisibility(View.GONE);
		}

		// The header row is dropped only when all three of its parts are hidden.
		if (headerTitle.getVisibility() == View.GONE && headerSubtitle.getVisibility() == View.GONE && headerButton.getVisibility() == View.GONE) {
			header.setVisibility(View.GONE);
		}

		if (colorResId != -1) {
			holder.getView().setBackgroundColor(ContextCompat.getColor(requireContext(), colorResId));
		}

		// Reuses the child kept by the fragment manager after recreation, so a second list is not
		// added.
		snippetsFragment = (SnippetListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);

		if (snippetsFragment == null && FragmentExtensionsKt.isFragmentSafe(this)) {
			// Gets the gallery's own arguments, which is why the builder starts from the list
			// builder's bundle.
			snippetsFragment = SnippetListFragment.newInstance(getArguments()).createFragment();

			getChildFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, snippetsFragment).commit();
		}

		return holder.getView();
	}

	private void onHeaderButtonClick(View view)
	{
		if (galleryListener != null) {
			galleryListener.onGalleryClick(this);
		}
	}

	private void onSeeAllClick(View view)
	{
		if (galleryListener != null) {
			galleryListener.onGalleryClick(this);
		}
	}

	public void setSnippets(List<OoiSnippet> snippets)
	{
		if (snippetsFragment == null) {
			// Can happen if the call is made before the list fragment is created.
			return;
		}

		// With auto-hide on, an empty list hides the view and leaves the nested list's old items
		// in place.
		if (updateVisibility(snippets)) {
			return;
		}

		// A null list changes nothing, and under auto-hide it makes the view visible.
		if (snippets == null) {
			return;
		}

		int maxVisibleCount = -1;
		if (getArguments() != null) {
			maxVisibleCount = getArguments().getInt("max_visible_count", -1);
		}

		if (maxVisibleCount != -1) {
			// Example: a cap of 3 with 5 snippets passes the first 3, and with 2 snippets passes
			// both. subList is a view of the caller's list, not a copy.
			snippetsFragment.setItems(snippets.subList(0,
				Math.min(maxVisibleCount, snippets.size())));
		}
		else {
			snippetsFragment.setItems(snippets);
		}
	}

	private boolean updateVisibility(List<OoiSnippet> snippets)
	{
		if (!autoHideIfEmpty) {
			// No need to update visibility if this option is turned off.
			return false;
		}

		final View view = getView();
		if (view == null) {
			return false;
		}

		// Only an empty list hides; null or non-empty lists make the view visible.
		if (snippets != null && snippets.isEmpty()) {
			view.setVisibility(View.GONE);
			return true;
		}

		view.setVisibility(View.VISIBLE);

		return false;
	}

	@Override
	public void onItemsLoaded(SnippetListFragment fragment, PagedResult<OoiSnippet> result)
	{
		// The gallery hides itself before the host hears of the result.
		updateVisibility(result.getAllElements());

		// Propagate event.
		if (listListener != null) {
			listListener.onItemsLoaded(fragment, result);
		}
	}

	@Override
	public void onItemClick(SnippetListFragment fragment, OoiSnippet snippet)
	{
		// Propagate event.
		if (clickListener != null) {
			clickListener.onItemClick(fragment, snippet);
		}
	}

	@Override
	public void onVisibleItemChanged(SnippetListFragment fragment, OoiSnippet snippet, int position)
	{
		// Propagate event.
		if (longClickListener != null) {
			// Forwards visible item changes, despite the field's name.
			longClickListener.onVisibleItemChanged(fragment, snippet, position);
		}

	}

	public static SnippetGalleryFragmentBuilder builder()
	{
		return new SnippetGalleryFragmentBuilder();
	}

	/**
	 * Concrete builder that turns the shared settings into a SnippetGalleryFragment with its
	 * arguments set.
	 */
	public static class SnippetGalleryFragmentBuilder extends SnippetGalleryBuilderBase<SnippetGalleryFragmentBuilder, SnippetGalleryFragment>
	{

		@Override
		protected SnippetGalleryFragmentBuilder self()
		{
			return castSelf();
		}

		public SnippetGalleryFragment build()
		{
			final SnippetGalleryFragment fragment = new SnippetGalleryFragment();
			fragment.setArguments(toBundle());
			return fragment;
		}

		protected SnippetGalleryFragmentBuilder castSelf()
		{
			return this;
		}
	}

	/**
	 * Self-typed so that setters inherited by subclasses return the subclass type for chaining.
	 */
	public abstract static class SnippetGalleryBuilderBase<T extends SnippetGalleryBuilderBase<T, V>, V extends BaseFragment>
	{

		private String headerTitle;

		private String headerSubtitle;

		private boolean showButton = false;

		private int showAllButtonTextResId = -1;

		private boolean autoHideIfEmpty = false;

		private boolean useLargeHeaderPadding = false;

		/**
		 * -1 means no cap on the number of shown snippets.
		 */
		private int maxVisibleCount = -1;

		private int backgroundColorResId = -1;

		private int largeButtonTextResId = -1;

		private String largeButtonText = null;

		/**
		 * Supplies the base bundle with the list's own settings; the gallery keys are added on top
		 * of it.
		 */
		private SnippetListFragment.SnippetListBuilder bundleFactory;

		protected abstract T self();

		protected SnippetGalleryBuilderBase()
		{
			// default configuration
			bundleFactory = SnippetListFragment.builder();
		}

		public T setHeaderTitle(String headerTitle)
		{
			this.headerTitle = headerTitle;
			return self();
		}

		public T setHeaderSubtitle(String headerSubtitle)
		{
			this.headerSubtitle = headerSubtitle;
			return self();
		}

		public T setShowButton(boolean showButton)
		{
			this.showButton = showButton;
			return self();
		}

		public T setAutoHideIfEmpty(boolean autoHideIfEmpty)
		{
			this.autoHideIfEmpty = autoHideIfEmpty;
			return self();
		}

		public T setShowAllButtonTextResId(int showAllButtonTextResId)
		{
			this.showAllButtonTextResId = showAllButtonTextResId;
			return self();
		}

		public T setMaxVisibleCount(int maxVisibleCount)
		{
			this.maxVisibleCount = maxVisibleCount;
			return self();
		}

		/**
		 * Request that the header has more padding on top and bottom for a larger look.
		 */
		public T setUseLargeHeaderPadding(boolean useLargeHeaderPadding)
		{
			this.useLargeHeaderPadding = useLargeHeaderPadding;
			return self();
		}

		public T setBackgroundColorResId(int backgroundColorResId)
		{
			this.backgroundColorResId = backgroundColorResId;
			return self();
		}

		/**
		 * Sets the text resource for the large button below the list.
		 */
		public T setLargeButtonTextResId(int largeButtonTextResId)
		{
			this.largeButtonTextResId = largeButtonTextResId;
			return self();
		}

		/**
		 * Sets the text for the large button below the list.
		 */
		public T setLargeButtonText(String largeButtonText)
		{
			this.largeButtonText = largeButtonText;
			return self();
		}

		public T setBundleFactory(SnippetListFragment.SnippetListBuilder bundleFactory)
		{
			this.bundleFactory = bundleFactory;
			return self();
		}

		public Bundle toBundle()
		{
			// The gallery keys are written after the list's, so they overwrite any list key with
			// the same name.
			final Bundle args = bundleFactory.build();

			args.putString("header_title", headerTitle);
			args.putString("header_subtitle", headerSubtitle);
			args.putBoolean("header_show_button", showButton);
			args.putInt("show_all_button_text_res_id", showAllButtonTextResId);
			args.putInt("max_visible_count", maxVisibleCount);
			args.putBoolean("auto_hide_if_empty", autoHideIfEmpty);
			args.putInt("background_color_res_id", backgroundColorResId);
			args.putInt("large_button_text_res_id", largeButtonTextResId);
			args.putString("large_button_text", largeButtonText);
			args.putBoolean("use_large_header_padding", useLargeHeaderPadding);

			return args;
		}
	}
}
