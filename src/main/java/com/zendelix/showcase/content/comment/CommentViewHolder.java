/*
 * Fills one comment row: the comment text, a rating view, a sentence built from author and rating
 * when there is a rating but no text, and a "done on" line from the experienced date. The shared
 * image strip, the click listeners and the date formatter `config` come from
 * `OoiDetailedViewHolder`. That base class's `load` must run before this `handle`, because
 * `config` is only assigned there and is read here without a null check.
 */
package com.zendelix.showcase.content.comment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.views.RatingView;
import com.zendelix.units.PlaceholderBuilder;

public class CommentViewHolder extends OoiDetailedViewHolder {

    private final RatingView ratingView;

    private final TextView textView;

    private final TextView doneAtView;

    /**
     * Looks up the three views this subclass owns, after the base constructor has already bound
     * the image strip from the same layout.
     */
    public CommentViewHolder(@NonNull ViewGroup itemView) {
        super(itemView);
        ratingView = itemView.findViewById(R.id.rating_view);
        textView = itemView.findViewById(com.zendelix.erzgebirge.R.id.text);
        doneAtView = itemView.findViewById(R.id.text_done_at);
    }

    @Override
    public void handle(@NonNull Comment it) {
        super.handle(it);

        // The long text wins when it is present; otherwise the teaser is used, and that may itself
        // be null.
        String commentText = null;

        if (it.getTexts() != null && it.getTexts().getLong() != null) {
            commentText = it.getTexts().getLong();
        } else {
            commentText = it.getTeaserText();
        }

        textView.setVisibility(View.VISIBLE);
        TextViewUtils.setTextOrHideDefault(textView, commentText);

        // Only a positive assessment shows the rating view; zero or a negative value hides it.
        if (it.getAssessment() > 0) {
            ratingView.setVisibility(View.VISIBLE);
            ratingView.setRating((float) it.getAssessment());

            // The sentence replaces the text only when both long text and teaser were null and an
            // author name exists; otherwise any text set above stays.
            if (commentText == null && it.getMeta() != null && it.getMeta().getAuthor() != null && it.getMeta().getAuthor().getName() != null) {
                // The assessment is rounded to pick a phrase, e.g. 3.5 becomes 4 and 2.4 becomes
                // 2; any result outside 1 to 5 takes the default branch and uses the five-point
                // phrase.
                int rating = (int) Math.round(it.getAssessment());

                int ratingTextRes;
                switch (rating) {
                    case 5:
                        ratingTextRes = R.string.comment_assessment_5;
                        break;
                    case 4:
                        ratingTextRes = R.string.comment_assessment_4;
                        break;
                    case 3:
                        ratingTextRes = R.string.comment_assessment_3;
                        break;
                    case 2:
                        ratingTextRes = R.string.comment_assessment_2;
                        break;
                    case 1:
                        ratingTextRes = R.string.comment_assessment_1;
                        break;
                    default:
                        ratingTextRes = R.string.comment_assessment_5;
                        break;
                }

                commentText = PlaceholderBuilder.ofResource(ratingView.getContext(), R.string.comment_give_assessment)
                        .putFirst(it.getMeta().getAuthor().getName())
                        .putSecond(ratingView.getContext().getString(ratingTextRes))
                        .getText();
                textView.setVisibility(View.VISIBLE);
                TextViewUtils.setTextOrHideDefault(textView, commentText);
            }
        } else {
            ratingView.setVisibility(View.GONE);
        }

        // The date is parsed and formatted by `config`, which is null until `load` has run. The
        // result is then inserted into the `done_on` template.
        if (it.getExperiencedAt() != null) {
            doneAtView.setVisibility(View.VISIBLE);
            String formattedDate = config.parseDate(it.getExperiencedAt()).formatDateTime(131092);
            doneAtView.setText(PlaceholderBuilder.ofResource(doneAtView.getContext(), R.string.done_on).putValue(formattedDate).getText());
        } else {
            doneAtView.setVisibility(View.GONE);
        }
    }
}
