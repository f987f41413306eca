/*
 * Renders one comment or task row: a header with author name, avatar or task status circle, source
 * and creation time, then edit and answer buttons, and finally a body that a content holder chosen
 * by the item's type binds. load rebinds the header on every call and sets or clears visibility,
 * colors, scale and listeners in each branch, so a reused view keeps nothing from the item it
 * showed before. Clicks from the header, the buttons and the content holder are forwarded to
 * listeners registered through the setters, and each forward is skipped while its listener is
 * null. getSharedElements merges the content holder's transition views with the author image.
 */
package com.zendelix.showcase.content.comment;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.DateFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.showcase.content.OoiDetailedLoader;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.animation.ImageKeys;
import com.zendelix.showcase.framework.extensions.OoiExtensionsKt;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.units.PlaceholderBuilder;

import java.util.ArrayList;
import java.util.List;

public class CommentItemView extends ConstraintLayout implements OoiDetailedLoader, ImageKeys.SharedElementProvider {

  /**
   * Receives the author for clicks on the author name, on the author image, and for author clicks
   * that the content holder reports.
   */
  public interface AuthorClickListener {

    void onAuthorClick(Author author);
  }

  /**
   * Receives the image index exactly as the content holder reports it.
   */
  public interface ImageClickListener {

    void onImageClick(int index);
  }

  private ImageView authorImage;
  private TextView authorName;
  private ImageView authorProIcon;
  private ImageView sourceImage;
  private TextView sourceText;
  private TextView createdAtText;
  private TextView createdByText;
  private Button answerButton;
  private Button editButton;
  /**
   * Built once from the constructor's context and reused for every bound item's creation time.
   */
  private DateFormatter dateFormatter;

  /**
   * Stays null until inflateContent runs with COMMENT or TASK; load retries inflation with the
   * item's own type while it is still null.
   */
  private OoiDetailedViewHolder content;

  /**
   * When set, load prefixes the author line with the item id and the author id, e.g.
   * "[c1,no_author_id] Anna" when the author has no id.
   */
  private boolean showIds;
  /**
   * Only comments get the answer button, even when this is true; tasks always hide it.
   */
  private boolean showAnswers;

  private AuthorClickListener authorClickListener;
  private ImageClickListener imageClickListener;
  private OnClickListener editClickListener;
  private OnClickListener answerClickListener;
  private OnClickListener showAnswersClickListener;

  /**
   * ooiType may be null; the body layout is then inflated on the first load, using the type of the
   * item being bound.
   */
  public CommentItemView(Context context, OoiType ooiType) {
    super(context);
    initViews(context, ooiType);
  }

  private void initViews(Context context, OoiType ooiType) {
    inflate(context, R.layout.list_item_comment, this);

    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    authorImage = findViewById(R.id.image_author);
    TypedValue outValue = new TypedValue();
    // Resolves the theme's selectable background so the avatar shows touch feedback; API 23 and
    // later set it as the foreground, and older versions fall back to the background.
    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    int backgroundResId = outValue.resourceId;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      authorImage.setForeground(ContextCompat.getDrawable(context, backgroundResId));
    } else {
      authorImage.setBackgroundResource(backgroundResId);
    }

    authorName = findViewById(R.id.text_author);
    authorProIcon = findViewById(R.id.image_author_pro_icon);

    sourceImage = findViewById(R.id.image_source);
    sourceText = findViewById(R.id.text_source);
    createdAtText = findViewById(R.id.text_created_at);
    createdByText = findViewById(R.id.text_task_created_by);
    editButton = findViewById(R.id.button_edit);
    answerButton = findViewById(R.id.button_answer);

    dateFormatter = FormatterFactory.fromContext(context).createDateFormatter();

    inflateContent(context, ooiType);
  }

  /**
   * Adds the type-specific layout into the content container and creates the matching holder; any
   * other type leaves content unchanged.
   */
  private void inflateContent(Context context, @Nullable OoiType ooiType) {
    if (ooiType == null) {
      return;
    }

    final ViewGroup contentView = findViewById(com.zendelix.erzgebirge.R.id.content);

    switch (ooiType) {
      case COMMENT:
        inflate(context, R.layout.list_item_comment_content_comment, contentView);
        content = new CommentViewHolder(contentView);
        break;

      case TASK:
        inflate(context, R.layout.list_item_comment_content_task, contentView);
        content = new TaskCommentItemView(contentView);
        break;
    }
  }

  /**
   * Both setters only store a flag, so the change is seen on the next load call.
   */
  public void setDebugShowIds(boolean value) {
    this.showIds = value;
  }

  public void setShowAnswers(boolean showAnswers) {
    this.showAnswers = showAnswers;
  }

  @Override
  public void load(OAX oa, GlideRequests requests, FormatterFactory formatterFactory, OoiDetailed ooiDetailed) {
    // Only a COMMENT can be a question; the type check runs first, so the cast never meets a task.
    boolean isQuestion = (ooiDetailed.getType() == OoiType.COMMENT && ((Comment) ooiDetailed).hasLabel(Label.QUESTION));

    Meta meta = ooiDetailed.getMeta();
    if (meta != null) {
      Author author = meta.getAuthor();
      if (author != null && author.getName() != null) {
        authorProIcon.setVisibility(author.hasLabel(Label.PRO) ? VISIBLE : GONE);

        if (isQuestion) {
          // Questions wrap the author name in a localized "question of" text instead of showing
          // the bare name.
          authorName.setText(PlaceholderBuilder.ofResource(getContext(), R.string.contribution_questionOf).putFirst(author.getName()).getText());
        } else {
          authorName.setText(author.getName());
        }

        // Only authors with an id are shown as links and made clickable.
        if (author.getId() != null) {
          authorProIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.customer_colors__link));

          if (isQuestion) {
            // Colors the last name-length characters of the shown text; e.g. a shown text of
            // length 16 and a name of length 4 gives the range 12 to 16.
            int end = authorName.getText().length();
            int start = end - author.getName().length();
            authorName.setText(
                    TextViewUtils.highlightRange(authorName.getText(), start, end, ContextCompat.getColor(oa.getContext(), R.color.customer_colors__link)),
                    TextView.BufferType.SPANNABLE);

          } else {
            authorName.setTextColor(ContextCompat.getColor(oa.getContext(), R.color.customer_colors__link));
          }

          authorName.setOnClickListener(v -> onAuthorNameClick(author, v));

        } else {
          // An author without an id gets plain black text, and any click listener or tint from a
          // recycled row is removed.
          authorName.setTextColor(ContextCompat.getColor(oa.getContext(), R.color.oa_black));
          authorName.setOnClickListener(null);
          authorProIcon.setColorFilter(null);
        }

      } else {
        // A missing or nameless author shows the "unknown" text with no link and no pro icon.
        authorName.setText(R.string.authorUnknown);
        authorName.setTextColor(ContextCompat.getColor(oa.getContext(), R.color.oa_black));
        authorName.setOnClickListener(null);
        authorProIcon.setVisibility(GONE);
      }
      if (showIds) {
        String prefix = "[" + ooiDetailed.getId() + "," + ((author != null && author.getId() != null) ? author.getId() : "no_author_id") + "] ";
        // The prefix is added after the name text is built, so it also comes before the question
        // wording.
        authorName.setText(prefix + authorName.getText().toString());
      }

      // OOI avatar image
      if (ooiDetailed.getType() == OoiType.TASK) {
        // Tasks show a red circle while open and a green one otherwise, in place of an avatar.
        final Task task = (Task) ooiDetailed;

        createdByText.setVisibility(VISIBLE);
        if (OoiExtensionsKt.getHasInspectionDate((TaskSnippet) task)) {
          // INVISIBLE hides the circle for inspection tasks but keeps its space in the layout.
          authorImage.setVisibility(INVISIBLE);
          createdByText.setText(R.string.inspection_created_by);
        } else {
          authorImage.setVisibility(VISIBLE);
        }
        // The circle is drawn at 0.54 scale; the comment branch and the no-meta branch reset it to
        // 1 because views are reused.
        authorImage.setScaleX(0.54f);
        authorImage.setScaleY(0.54f);

        int redOrGreenCircle = task.isOpen() ? R.drawable.ic_circle_red : R.drawable.ic_circle_green;
        // Cancels any avatar load still pending for this view so it cannot replace the status
        // circle once it finishes.
        requests.clear(authorImage);
        authorImage.setImageDrawable(getContext().getDrawable(redOrGreenCircle));
        authorImage.setOnClickListener(null);

      } else {
        createdByText.setVisibility(GONE);
        authorImage.setVisibility(VISIBLE);
        authorImage.setScaleX(1f);
        authorImage.setScaleY(1f);

        String profileImageId = (author != null) ? author.getProfileImageId() : null;
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.user_image_preview_size);
        // The transition name joins the profile image id, or "user_default" when there is none,
        // with the item id, so rows sharing one avatar still get distinct names.
        ViewCompat.setTransitionName(authorImage, ImageKeys.imageKey(profileImageId != null ? profileImageId : "user_default", ooiDetailed.getId()));

        // The default profile image serves as both placeholder and error image; SIZE_ORIGINAL
        // stops Glide from resizing to the view, and the result is circle-cropped.
        requests.load(OAImage.builder(profileImageId).maintainAspectWidth(size).build())
            .priority(Priority.LOW)
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            .placeholder(R.drawable.user_profile_image_default)
            .error(R.drawable.user_profile_image_default)
            .transition(DrawableTransitionOptions.withCrossFade())
            .circleCrop()
            .into(authorImage);

        // No listener is set when there is no author id. A listener left from a recycled row is
        // cleared in that case.
        if (author != null && author.getId() != null) {
          authorImage.setOnClickListener(v -> onAuthorImageClick(author, v));
        } else {
          authorImage.setOnClickListener(null);
        }
      }

      // Source
      if (meta.getSource() != null) {
        sourceText.setVisibility(VISIBLE);
        Source source = meta.getSource();

        sourceText.setText(source.getName());

        String faviconId;
        if (source.getFavicon() != null) {
          faviconId = source.getFavicon().getId();
        } else {
          faviconId = null;
        }

        // A source without a favicon hides only the icon, while a missing source leaves both views
        // INVISIBLE so the row keeps its height.
        if (faviconId != null) {
          sourceImage.setVisibility(VISIBLE);
          requests.load(OAImage.builder(faviconId).build())
              .priority(Priority.LOW)
              .into(sourceImage);
        } else {
          sourceImage.setVisibility(GONE);
        }

      } else {
        sourceText.setVisibility(INVISIBLE);
        sourceImage.setVisibility(INVISIBLE);
      }

      // Created at
      if (meta.getTimestamp() != null && meta.getTimestamp().getCreatedAt() != null) {
        createdAtText.setVisibility(VISIBLE);
        // The format flag constant is passed through unchanged; the task holder uses the same
        // value for a task's closing time.
        String date = dateFormatter.parseDate(meta.getTimestamp().getCreatedAt()).formatDateTime(131093);
        createdAtText.setText(date);

      } else {
        createdAtText.setVisibility(INVISIBLE);
      }

    } else {
      // Without meta, every view the meta branch may have changed is reset to its default state,
      // including avatar scale and listeners.
      authorName.setText(R.string.authorUnknown);
      authorImage.setImageResource(R.drawable.user_profile_image_default);
      authorImage.setVisibility(VISIBLE);
      authorImage.setScaleX(1f);
      authorImage.setScaleY(1f);
      authorImage.setOnClickListener(null);
      createdByText.setVisibility(GONE);
      sourceImage.setVisibility(INVISIBLE);
      authorProIcon.setVisibility(GONE);
      authorName.setTextColor(ContextCompat.getColor(oa.getContext(), R.color.oa_black));
      authorName.setOnClickListener(null);

      sourceText.setVisibility(INVISIBLE);
      createdAtText.setVisibility(INVISIBLE);
    }

    // Edit button
    if (RepositoryManager.instance(getContext()).utils().isOwnedContent(ooiDetailed) ||
        (getContext().getResources().getBoolean(R.bool.dms__enabled) &&
            ooiDetailed.getMeta() != null &&
            ooiDetailed.getMeta().getPermissions().contains(Permission.UPDATE))) {

      editButton.setVisibility(VISIBLE);
      editButton.setOnClickListener(this::onEditClick);
    } else {
      editButton.setVisibility(GONE);
    }

    // Answers
    if (showAnswers && ooiDetailed.getType() == OoiType.COMMENT) {
      Comment comment = ((Comment) ooiDetailed);
      answerButton.setVisibility(VISIBLE);

      // With no answers the button invites a first answer or comment; otherwise it shows a plural
      // count, e.g. "3 answers", and opens the existing answers.
      if (comment.getAnswers().isEmpty()) {
        answerButton.setText(isQuestion ? R.string.answerOn : R.string.commentOn);
        answerButton.setOnClickListener(this::onAnswerClick);
      } else {
        answerButton.setText(PlaceholderBuilder.ofQuantity(
                getContext(),
                isQuestion ? R.plurals.answer_quantity : R.plurals.comment_quantity,
                comment.getAnswers().size())
                .getText());
        answerButton.setOnClickListener(this::onShowAnswersClick);
      }

    } else {
      answerButton.setVisibility(GONE);
    }

    // Covers views constructed with a null type, which inflate the body on the first load from the
    // item's own type.
    if (content == null) {
      inflateContent(getContext(), ooiDetailed.getType());
    }
    if (content != null) {
      content.load(oa, requests, formatterFactory, ooiDetailed);
      // These lambdas call this view's notify methods, which read the listener fields at click
      // time, so listeners set after load still receive clicks.
      content.setImageClickListener(imageIndex -> notifyImageClick(imageIndex));
      content.setListener(author -> notifyAuthorClick(author));
    }
  }

  /**
   * Author name and image clicks both go to the same author listener; a null listener drops the
   * click.
   */
  private void onAuthorNameClick(Author author, View view) {
    if (authorClickListener != null) {
      authorClickListener.onAuthorClick(author);
    }
  }

  private void onAuthorImageClick(Author author, View view) {
    if (authorClickListener != null) {
      authorClickListener.onAuthorClick(author);
    }
  }

  private void onEditClick(View view) {
    if (editClickListener != null) {
      editClickListener.onClick(view);
    }
  }

  private void onAnswerClick(View view) {
    if (answerClickListener != null) {
      answerClickListener.onClick(view);
    }
  }

  private void onShowAnswersClick(View view) {
    if (showAnswersClickListener != null) {
      showAnswersClickListener.onClick(view);
    }
  }

  private void notifyImageClick(int index) {
    if (imageClickListener != null) {
      imageClickListener.onImageClick(index);
    }
  }

  private void notifyAuthorClick(Author author) {
    if (authorClickListener != null) {
      authorClickListener.onAuthorClick(author);
    }
  }

  @Override
  public List<Pair<View, String>> getSharedElements(Object... arguments) {
    List<Pair<View, String>> sharedElements = new ArrayList<>();

    if (content != null) {
      sharedElements.addAll(content.getSharedElements(arguments));
    }

    if (authorImage != null) {
      sharedElements.add(new Pair<>(authorImage, ViewCompat.getTransitionName(authorImage)));
    }

    return sharedElements;
  }

  /**
   * Click handlers read these fields when a click happens, so setters may be called before or
   * after load.
   */
  public void setOnAuthorClickListener(AuthorClickListener authorClickListener) {
    this.authorClickListener = authorClickListener;
  }

  public void setOnImageClickListener(ImageClickListener imageClickListener) {
    this.imageClickListener = imageClickListener;
  }

  public void setOnEditClickListener(OnClickListener editClickListener) {
    this.editClickListener = editClickListener;
  }

  public void setOnAnswerClickListener(OnClickListener answerClickListener) {
    this.answerClickListener = answerClickListener;
  }

  public void setOnShowAnswersClickListener(OnClickListener showAnswersClickListener) {
    this.showAnswersClickListener = showAnswersClickListener;
  }
}
