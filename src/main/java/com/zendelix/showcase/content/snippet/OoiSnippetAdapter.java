/*
 * Shows OOI snippets in a RecyclerView, with one view type per snippet type, built on
 * SelectionAdapter's selection mode. Each bind rewires the holder's click and long-click listeners
 * from the current flags, filter and selection state, so setter changes take effect on the next
 * bind. A plain click goes to the item click listener outside selection mode. A long-click toggles
 * the item's selection. Action mode events are forwarded to an optional SelectionCallback, and
 * every bound item records a teaser reach event.
 */
package com.zendelix.showcase.content.snippet;

import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.ContentReachRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.content.ContentBinder;
import com.zendelix.showcase.content.OoiSnippetUtils;
import com.zendelix.showcase.content.SelectionAdapter;
import com.zendelix.showcase.content.snippet.views.OoiSnippetView;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState;

public class OoiSnippetAdapter extends SelectionAdapter<OoiSnippet>
{
	/**
	 * Receives plain clicks made outside selection mode.
	 */
	public interface ItemClickListener
	{
		void onItemClick(OoiSnippet snippet);
	}

	/**
	 * Optional hooks around the selection action mode; without one, action item clicks are
	 * reported as not handled.
	 */
	public interface SelectionCallback
	{
		void onActionModeCreated(ActionMode actionMode);

		boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem);

		void onActionModeDestroyed(ActionMode actionMode);
	}

	/**
	 * canClick is checked only at bind time, while canLongClick is checked at bind and again
	 * whenever a click is turned into a long-click.
	 */
	public interface ClickFilter
	{
		boolean canClick(OoiSnippet snippet);

		boolean canLongClick(OoiSnippet snippet);
	}

	/**
	 * Wraps a single OoiSnippetView and forwards every call to it.
	 */
	private static class SnippetViewHolder extends RecyclerView.ViewHolder implements ContentBinder
	{
		private final OoiSnippetView snippetView;

		public SnippetViewHolder(OoiSnippetView snippetView)
		{
			super(snippetView);
			this.snippetView = snippetView;
		}

		public void setDebugShowIds(boolean debug)
		{
			snippetView.setDebugShowIds(debug);
		}

		@Override
		public void bind(OAX backend,
			GlideRequests requestManager,
			FormatterFactory formatters,
			OoiSnippet snippet)
		{
			snippetView.bind(backend, requestManager, formatters, snippet);
		}

		public void setDecorator(OnSnippetClickListener clickListener)
		{
			snippetView.setSnippetEventListener(clickListener);
		}

		public void setClickListener(View.OnClickListener listener)
		{
			snippetView.setOnClickListener(listener);
		}

		public void setLongClickListener(View.OnLongClickListener listener)
		{
			snippetView.setOnLongClickListener(listener);
		}
	}

	/**
	 * Handed to each new snippet view and used for its layout params.
	 */
	private int itemSize;

	private final GlideRequests glideRequests;

	/**
	 * Resource id of the theme's selectableItemBackground, resolved once in the constructor.
	 */
	private final int selectableBackgroundRes;

	private final boolean showSubtitle;

	private final boolean showIcon;

	private final boolean showDistance;

	/**
	 * Four values applied as start, top, end and bottom padding; null keeps the view's own
	 * padding.
	 */
	private int[] paddings;

	private boolean clickEnabled = true;

	private boolean longClickEnabled = true;

	private ClickFilter clickFilter;

	private ItemClickListener clickListener;

	private SelectionCallback selectionCallback;

	/**
	 * Set on each bound snippet view as its snippet event listener.
	 */
	private OnSnippetClickListener decorator;

	public OoiSnippetAdapter(BaseFragment fragment, int itemSize, boolean showSubtitle, boolean showIcon, int[] paddings, int[] selectableTabIds, boolean showDistance)
	{
		super(fragment, selectableTabIds);

		glideRequests = OAGlide.with(fragment);
		this.itemSize = itemSize;
		this.paddings = paddings;

		final TypedValue outValue = new TypedValue();
		// Passing true resolves references, so resourceId names the drawable itself.
		fragment.requireContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
			outValue, true);
		selectableBackgroundRes = outValue.resourceId;
		this.showSubtitle = showSubtitle;
		this.showIcon = showIcon;
		this.showDistance = showDistance;

		setLoadingState(LoadingState.IDLE);
	}

	@Override
	public int getViewType(OoiSnippet item)
	{
		// The snippet type's ordinal, turned back into a type in createItemViewHolder.
		return item.getType().ordinal();
	}

	@Override
	public void bindItemViewHolder(final OoiSnippet item, RecyclerView.ViewHolder viewHolder)
	{
		// Only snippet view holders are bound here.
		if (viewHolder instanceof SnippetViewHolder) {
			final SnippetViewHolder snippetViewHolder = (SnippetViewHolder) viewHolder;

			// Debug ids are shown exactly while selection mode is on.
			snippetViewHolder.setDebugShowIds(isSelectionEnabled());
			snippetViewHolder.bind(getOax(), glideRequests, getHelper(), item);
			snippetViewHolder.setDecorator(decorator);

			// Respect preferences for sending UI-events, ie. long-click and click.
			if (clickEnabled && (clickFilter == null || clickFilter.canClick(item))) {
				snippetViewHolder.setClickListener(v -> onItemClicked(item, v));
			}
			else {
				// Holders are reused, so a listener from an earlier item must be cleared.
				snippetViewHolder.setClickListener(null);
			}

			if (longClickEnabled && (clickFilter == null || clickFilter.canLongClick(item))) {
				snippetViewHolder.setLongClickListener(v -> onItemLongClicked(item, v));
				// Example: clicks disabled and long-clicks allowed; in selection mode a tap
				// toggles the item through triggerLongClick, and outside it a tap does nothing.
				if (!clickEnabled) {
					// With clicks disabled, a click in selection mode still acts as a long-click.
					if (isSelectionEnabled()) {
						snippetViewHolder.setClickListener(v -> triggerLongClick(item, v));
					}
					else {
						snippetViewHolder.setClickListener(null);
					}
				}
			}
			else {
				snippetViewHolder.setLongClickListener(null);
			}

			// Runs on every bind, so scrolling an item back into view records it again.
			RepositoryManager.instance(viewHolder.itemView.getContext()).getContentReach()
				.track(ContentReachRepository.InternalAspect.TEASER, item.getType(), item.getId());
		}
	}

	private void onItemClicked(OoiSnippet snippet, View triggerView)
	{
		if (isSelectionEnabled()) {
			// Fake long-click when selection is enabled to add this item to the set.
			if (longClickEnabled && (clickFilter == null || clickFilter.canLongClick(snippet))) {
				triggerView.performLongClick();
			}
		}
		else {
			// Checked again at click time, since clickEnabled may have changed after the bind.
			if (clickEnabled && clickListener != null) {
				clickListener.onItemClick(snippet);
			}
		}
	}

	/**
	 * Returns setItemSelected's result, which tells the view whether the long-click was consumed.
	 */
	private boolean onItemLongClicked(OoiSnippet snippet, View triggerView)
	{
		// Toggle the selection of this item.
		return setItemSelected(snippet, !isSelected(snippet));
	}

	private void triggerLongClick(OoiSnippet snippet, View triggerView)
	{
		if (clickFilter == null || clickFilter.canLongClick(snippet)) {
			triggerView.performLongClick();
		}
	}

	@Override
	public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType)
	{
		// Reverses the ordinal from getViewType; the two must stay in step.
		final OoiType type = OoiType.values()[viewType];

		final OoiSnippetView snippetView = new OoiSnippetView(parent.getContext(),
			type, itemSize, showIcon, showSubtitle, showDistance);
		snippetView.setLayoutParams(OoiSnippetUtils.createLayoutParams(parent.getContext(),
			itemSize));

		// On API 23 and above the ripple goes in the foreground; older versions replace the view's
		// background instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			snippetView.setForeground(ContextCompat.getDrawable(parent.getContext(), selectableBackgroundRes));
		}
		else {
			snippetView.setBackgroundResource(selectableBackgroundRes);
		}

		if (this.paddings != null) {
			// The array needs at least four elements.
			snippetView.setPaddingRelative(this.paddings[0], this.paddings[1], this.paddings[2], this.paddings[3]);
		}

		return new SnippetViewHolder(snippetView);
	}

	public void setClickEnabled(boolean clickEnabled)
	{
		this.clickEnabled = clickEnabled;
	}

	public void setLongClickEnabled(boolean longClickEnabled)
	{
		this.longClickEnabled = longClickEnabled;
	}

	public void setClickFilter(ClickFilter filter)
	{
		this.clickFilter = filter;
	}

	public void setItemClickListener(ItemClickListener listener)
	{
		clickListener = listener;
	}

	public void setSelectionCallback(SelectionCallback cb)
	{
		this.selectionCallback = cb;
	}

	public void setDecorator(OnSnippetClickListener decorator)
	{
		this.decorator = decorator;
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode,
		Menu menu)
	{
		final boolean handledEvent = super.onCreateActionMode(actionMode, menu);

		// The callback hears of the action mode only if the superclass accepted it.
		if (handledEvent && selectionCallback != null) {
			selectionCallback.onActionModeCreated(actionMode);
		}

		return handledEvent;
	}

	@Override
	public void onDestroyActionMode(ActionMode actionMode)
	{
		// Notified before the superclass tears down the selection.
		if (selectionCallback != null) {
			selectionCallback.onActionModeDestroyed(actionMode);
		}

		super.onDestroyActionMode(actionMode);
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem item)
	{
		return selectionCallback != null && selectionCallback.onActionItemClicked(actionMode, item);
	}
}
