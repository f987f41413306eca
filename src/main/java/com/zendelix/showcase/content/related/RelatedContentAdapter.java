/*
 * Shows a list of OoiDetailed items, ordered by timestamp, with one CommentItemView row per item
 * built for that item's OoiType. The view type is the type's ordinal, which createItemViewHolder
 * maps back to an OoiType. On each bind the row is loaded and given click callbacks that capture
 * the bound item. Those callbacks pass the item, and any author or image index, on to the single
 * Listener.
 */
package com.zendelix.showcase.content.related;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.OoiDetailedLoader;
import com.zendelix.showcase.content.SelectionAdapter;
import com.zendelix.showcase.content.comment.CommentItemView;
import com.zendelix.showcase.framework.BaseFragment;

public class RelatedContentAdapter extends SelectionAdapter<OoiDetailed>
{

    /**
     * Created once from the owning fragment and shared by the rows on every bind.
     */
    private final GlideRequests glide;
    /**
     * Fixed at construction and applied to each row when it is bound.
     */
    private final boolean showAnswerButtons;
    /**
     * Receives every row click; set through setListener2.
     */
    private Listener listener;

    public interface Listener
    {

        void onEdit(OoiDetailed comment);

        void onImageClick(OoiDetailed comment, int imageIndex);

        void onAuthorClick(OoiDetailed comment, Author author);

        void onAnswer(OoiDetailed comment);

        void onShowAnswers(OoiDetailed comment);

    }

    public RelatedContentAdapter(BaseFragment fragment,
                                 boolean showAnswerButtons)
    {
        super(fragment, null);
        this.showAnswerButtons = showAnswerButtons;
        this.glide = OAGlide.with(fragment);

        // Orders items with the timestamp comparator that SelectionAdapter provides.
        setComparator(new SelectionAdapter.TimestampComparator());
    }

    public void setListener2(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getViewType(OoiDetailed item)
    {
        // Works with createItemViewHolder, which turns this ordinal back into a type: an item
        // whose type has ordinal 2 gets a row built with OoiType.values()[2].
        return item.getType().ordinal();
    }

    @Override
    public void bindItemViewHolder(OoiDetailed detailed, RecyclerView.ViewHolder holder)
    {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Debug ids are shown only while selection mode is on.
            viewHolder.setDebugShowIds(isSelectionEnabled());
            viewHolder.setShowAnswers(showAnswerButtons);
            viewHolder.load(getOax(), glide, getHelper(), detailed);

            // Holders are recycled, so the listeners are replaced on every bind. Each lambda
            // captures this bind's item, so a click reports the item now shown rather than one
            // bound earlier.
            viewHolder.setAuthorClickListener(author -> onAuthorClicked(detailed, author));
            viewHolder.setImageClickListener(imageIndex -> onImageClicked(detailed, imageIndex));
            viewHolder.setEditClickListener(view -> onEditClicked(detailed, view));
            viewHolder.setAnswerClickListener(view -> onAnswerClicked(detailed, view));
            viewHolder.setShowAnswersClickListener(view -> onShowAnswersClicked(detailed, view));
        }
    }

    private void onAuthorClicked(OoiDetailed comment, Author author)
    {
        listener.onAuthorClick(comment, author);
    }

    private void onImageClicked(OoiDetailed comment, int imageIndex)
    {
        listener.onImageClick(comment, imageIndex);
    }

    private void onEditClicked(OoiDetailed comment, View it)
    {
        listener.onEdit(comment);
    }

    private void onAnswerClicked(OoiDetailed comment, View it)
    {
        listener.onAnswer(comment);
    }

    private void onShowAnswersClicked(OoiDetailed comment, View it)
    {
        listener.onShowAnswers(comment);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        // Inverse of getViewType; viewType is always an ordinal produced there.
        OoiType type = OoiType.values()[viewType];
        return new ViewHolder(new CommentItemView(parent.getContext(), type));
    }

    /**
     * Holds the row view under its concrete type and hands every call to it, so binding code needs
     * no casts.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder implements OoiDetailedLoader
    {

        private final CommentItemView itemView;

        public ViewHolder(CommentItemView itemView)
        {
            super(itemView);
            this.itemView = itemView;
        }

        public void setDebugShowIds(boolean enabled)
        {
            itemView.setDebugShowIds(enabled);
        }

        @Override
        public void load(OAX oax, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiDetailed detailed)
        {
            itemView.load(oax, glideRequests, formatterFactory, detailed);
        }

        public void setShowAnswers(boolean showAnswerButtons)
        {
            itemView.setShowAnswers(showAnswerButtons);
        }

        public void setAuthorClickListener(CommentItemView.AuthorClickListener listener)
        {
            itemView.setOnAuthorClickListener(listener);
        }

        public void setImageClickListener(CommentItemView.ImageClickListener listener)
        {
            itemView.setOnImageClickListener(listener);
        }

        public void setEditClickListener(View.OnClickListener listener)
        {
            itemView.setOnEditClickListener(listener);
        }

        public void setAnswerClickListener(View.OnClickListener listener)
        {
            itemView.setOnAnswerClickListener(listener);
        }

        public void setShowAnswersClickListener(View.OnClickListener listener)
        {
            itemView.setOnShowAnswersClickListener(listener);
        }

    }

}
