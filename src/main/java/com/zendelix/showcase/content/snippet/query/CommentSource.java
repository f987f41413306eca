/*
 * Lists the answers to a single comment, as snippets or as detailed objects. Each fetch loads the
 * comment asynchronously and maps its answers to an id list trimmed to the requested count. It
 * then loads those objects, paged from the start index, and stores the comment in the pager's
 * context data under "ooi_id" before calling the listener. Only update and delete broadcasts for
 * comments are observed.
 */
package com.zendelix.showcase.content.snippet.query;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link OoiDataSource} that fetches a {@link Comment}'s answers
 */
public class CommentSource extends OoiDataSource {

  private final String commentId;

  public CommentSource(String commentId) {
    this.commentId = commentId;
  }

  protected CommentSource(Parcel in) {
    super(in);
    commentId = in.readString();
  }

  @Override
  public IntentFilter[] getIntentFilters() {
    return new IntentFilter[]{
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*")
    };
  }

  @Override
  protected void fetchSnippets(OAX oax, int start, int count, CachingOptions cachingOptions,
      ResultListener<Pager<OoiSnippet>> listener) {
    // The answer ids are known only once the comment has loaded, so the listener is called from
    // inside the async callback.
    oax.contents().loadComment(commentId, cachingOptions).async(comment -> {
      addSnippetsFromComment(oax, start, cachingOptions, count, listener, comment);
    });
  }

  /**
   * A null comment gives an empty id list, and the null is still put into the context data.
   */
  private void addSnippetsFromComment(OAX oax, int start, CachingOptions cachingOptions, int count, ResultListener<Pager<OoiSnippet>> listener, Comment comment) {
    Pager<OoiSnippet> oois = oax.contents().loadOoiSnippets(answerIds(comment, count), cachingOptions).pager(start);
    oois.getContextData().put("ooi_id", comment);
    listener.onResult(oois);
  }

  @Override
  protected void fetchDetails(OAX oax, int start, int count, CachingOptions cachingOptions,
      ResultListener<Pager<OoiDetailed>> listener) {
    oax.contents().loadComment(commentId, cachingOptions).async(comment -> {
      loadDetailsFromComment(oax, start, cachingOptions, count, listener, comment);
    });
  }

  /**
   * Follows the same steps as addSnippetsFromComment but loads detailed objects for the answer
   * ids.
   */
  private void loadDetailsFromComment(OAX oax, int start, CachingOptions cachingOptions, int count, ResultListener<Pager<OoiDetailed>> listener, Comment comment) {
    Pager<OoiDetailed> oois = oax.contents().loadOois(answerIds(comment, count), cachingOptions).pager(start);
    oois.getContextData().put("ooi_id", comment);
    listener.onResult(oois);
  }

  /**
   * Count -1 keeps every answer id. Otherwise the first min(count, size) ids stay: count 3 on 8
   * answers keeps the first 3, and count 3 on 1 answer keeps 1. A count below -1 makes subList
   * throw.
   */
  private List<String> answerIds(Comment comment, int count) {
    List<String> items;

    if (comment != null) {
      items = CollectionUtils.asIdList(comment.getAnswers());
    }
    else {
      items = new ArrayList<>();
    }

    if (count != -1) {
      items = items.subList(0, Math.min(count, items.size()));
    }

    return items;
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.COMMENT_ANSWERS;
  }

  // Parcelable stuff

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(commentId);
  }

  public static final Parcelable.Creator<CommentSource> CREATOR = new Parcelable.Creator<CommentSource>() {
    public CommentSource createFromParcel(Parcel in) {
      in.readInt();

      return new CommentSource(in);
    }

    public CommentSource[] newArray(int size) {
      return new CommentSource[size];
    }
  };
}
