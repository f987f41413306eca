/*
 * Binds the body of a task row: its title, its long text or teaser, and a details block with three
 * modes, namely an inspection date, closing details for closed tasks, or assignees for open tasks,
 * plus a due date outside inspection mode. Date parsing, image loading and author clicks go
 * through the inherited config, glideRequests and listener. Views are reused across tasks, so
 * branches reset the colors, typefaces, listeners and visibility they do not show.
 */
package com.zendelix.showcase.content.comment;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.Ooi;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.showcase.framework.extensions.OoiExtensionsKt;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.units.PlaceholderBuilder;

import java.util.List;

public class TaskCommentItemView extends OoiDetailedViewHolder {

  private final TextView titleText;
  private final TextView teaserText;

  private final TextView closedByLabel;
  private final TextView closedByValue;
  private final TextView closedAtText;

  private final ViewGroup closedBySourceLayout;
  private final ImageView closedBySourceImage;
  private final TextView closedBySourceText;

  private final TextView dueAtLabel;
  private final TextView dueAtValue;

  /**
   * Looks up every view inside contentView, which must hold the task body layout that the comment
   * row inflates for TASK.
   */
  public TaskCommentItemView(ViewGroup contentView) {
    super(contentView);

    this.titleText = contentView.findViewById(R.id.text_title);
    this.teaserText = contentView.findViewById(com.zendelix.erzgebirge.R.id.text);

    this.closedByLabel = contentView.findViewById(R.id.text_task_closed_by_label);
    this.closedByValue = contentView.findViewById(R.id.text_task_closed_by_value);
    this.closedAtText = contentView.findViewById(R.id.text_task_closed_by_date);

    this.closedBySourceLayout = contentView.findViewById(R.id.layout_closed_by_source);
    this.closedBySourceImage = contentView.findViewById(R.id.closed_by_image_source);
    this.closedBySourceText = contentView.findViewById(R.id.closed_by_text_source);

    this.dueAtLabel = contentView.findViewById(R.id.text_task_due_at_label);
    this.dueAtValue = contentView.findViewById(R.id.text_task_due_at_value);
  }

  @Override
  public void handle(Task task) {
    super.handle(task);

    final String title = task.getTitle();
    if (title != null && !title.isEmpty()) {
      titleText.setVisibility(View.VISIBLE);
      titleText.setText(title);
    } else {
      titleText.setVisibility(View.GONE);
    }

    // The long text wins whenever it is non-null, even when it is empty; only a missing texts
    // object or a null long text falls back to the teaser.
    final String teaser;
    if (task.getTexts() != null && task.getTexts().getLong() != null) {
      teaser = task.getTexts().getLong();
    } else {
      teaser = task.getTeaserText();
    }

    // Reset to visible on every bind before the helper is applied, so the state left by a previous
    // task does not carry over.
    teaserText.setVisibility(View.VISIBLE);
    TextViewUtils.setTextOrHideDefault(teaserText, teaser);

    // Inspection tasks hide the closing and due views and reuse the value view, in plain style,
    // for the inspection date.
    if (OoiExtensionsKt.getHasInspectionDate(task)) {
      closedByLabel.setVisibility(View.GONE);
      closedAtText.setVisibility(View.GONE);
      closedBySourceLayout.setVisibility(View.GONE);
      closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
      closedByValue.setTypeface(null, Typeface.NORMAL);
      closedByValue.setOnClickListener(null);
      dueAtLabel.setVisibility(View.GONE);
      dueAtValue.setVisibility(View.GONE);

      if (task.getDateOfInspection() != null) {
        closedByValue.setVisibility(View.VISIBLE);
        // This date uses a different format flag constant than the closing time does.
        String date = config.parseDate(task.getDateOfInspection()).formatDateTime(131092);
        closedByValue.setText(PlaceholderBuilder.ofResource(closedByValue.getContext(), R.string.inspection_at).putValue(date).getText());
      } else {
        closedByValue.setVisibility(View.GONE);
      }

    } else {
      if (!task.isOpen()) {
        // Closed tasks show who closed them as a bold, link-colored value that forwards clicks as
        // an author.
        final UserSnippet closedBy = task.getClosedBy();
        if (closedBy != null) {
          closedByLabel.setVisibility(View.VISIBLE);
          closedByValue.setVisibility(View.VISIBLE);
          closedByLabel.setText(R.string.task_closedBY);
          closedByValue.setText(closedBy.getTitle());
          closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.customer_colors__link));
          closedByValue.setTypeface(null, Typeface.BOLD);
          closedByValue.setOnClickListener(view -> onClosedByClick(closedBy, view));

          // The closer's source row appears only when the closer has meta, a source and a source
          // name; the favicon is optional within it.
          final Source source = closedBy.getMeta() != null ? closedBy.getMeta().getSource() : null;
          if (source != null && source.getName() != null) {
            closedBySourceLayout.setVisibility(View.VISIBLE);
            closedBySourceText.setText(source.getName());

            String faviconId = (source.getFavicon() != null) ? source.getFavicon().getId() : null;
            if (faviconId != null) {
              closedBySourceImage.setVisibility(View.VISIBLE);
              glideRequests.load(OAImage.builder(faviconId).build())
                      .priority(Priority.LOW)
                      .into(closedBySourceImage);
            } else {
              closedBySourceImage.setVisibility(View.GONE);
            }
          } else {
            closedBySourceLayout.setVisibility(View.GONE);
          }

        } else {
          closedByLabel.setVisibility(View.GONE);
          closedByValue.setVisibility(View.GONE);
          closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
          closedByValue.setTypeface(null, Typeface.NORMAL);
          closedByValue.setOnClickListener(null);
          closedBySourceLayout.setVisibility(View.GONE);
        }

        // The closing time is shown independently of whether a closer is known.
        if (task.getClosedAt() != null) {
          closedAtText.setVisibility(View.VISIBLE);
          closedAtText.setText(config.parseDate(task.getClosedAt()).formatDateTime(131093));
        } else {
          closedAtText.setVisibility(View.GONE);
        }
      } else {
        // Open tasks reuse the closed-by views in plain style to list assignees, so the closer's
        // link color, bold type and click are cleared first.
        closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
        closedByValue.setTypeface(null, Typeface.NORMAL);
        closedByValue.setOnClickListener(null);
        closedAtText.setVisibility(View.GONE);
        closedBySourceLayout.setVisibility(View.GONE);

        final List<? extends Ooi> assignees = task.getAssignees();
        if (assignees != null && !assignees.isEmpty()) {
          closedByLabel.setVisibility(View.VISIBLE);
          closedByValue.setVisibility(View.VISIBLE);
          closedByLabel.setText(R.string.assigned_persons);

          // Joins assignee titles with ", ", e.g. two assignees titled Anna and Ben give "Anna,
          // Ben".
          final String fullName = UriBuilder.joinTokens(", ", assignees, Ooi::getTitle);
          closedByValue.setText(fullName);
        } else {
          closedByLabel.setVisibility(View.GONE);
          closedByValue.setVisibility(View.GONE);
          closedByValue.setTextColor(ContextCompat.getColor(closedByValue.getContext(), R.color.oa_black));
          closedByValue.setOnClickListener(null);
        }
      }

      // Due dates apply to both open and closed tasks, but not to inspection tasks.
      if (task.getDueAt() != null) {
        dueAtLabel.setVisibility(View.VISIBLE);
        dueAtValue.setVisibility(View.VISIBLE);
        dueAtValue.setText(config.parseDate(task.getDueAt()).formatDateTime(131092));
      } else {
        dueAtLabel.setVisibility(View.GONE);
        dueAtValue.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Converts the closer into an Author, so the row's author listener handles both closer clicks
   * and author clicks; a null listener drops the click.
   */
  private void onClosedByClick(UserSnippet closedBy, View view) {
    if (listener != null) {
      listener.onAuthorClick(OoiExtensionsKt.toAuthor(closedBy));
    }
  }
}
