/*
 * Holds a variant string and an ordered list of PageWidgetItem entries as an immutable value built
 * by Jackson through the Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.project.PageWidgetItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = PageContent.Builder.class)
public class PageContent {

  /**
   * Kept as a free string; this class does not check it against any set of allowed variants.
   */
  private final String mVariant;
  private final List<PageWidgetItem> mItems;

  public String getVariant() {
    return mVariant;
  }

  public List<PageWidgetItem> getItems() {
    return mItems;
  }

  private PageContent(Builder builder) {
    mVariant = builder.mVariant;
    // Items pass through CollectionUtils.safeCopy here and again in the copy constructor, so
    // build() and newBuilder() treat the list the same way.
    mItems = CollectionUtils.safeCopy(builder.mItems);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  public static final class Builder {
    private String mVariant;
    private List<PageWidgetItem> mItems;

    public Builder() {
    }

    public Builder(PageContent pageContent) {
      mVariant = pageContent.mVariant;
      mItems = CollectionUtils.safeCopy(pageContent.mItems);
    }

    @JsonProperty("variant")
    public Builder variant(String val) {
      this.mVariant = val;
      return this;
    }

    @JsonProperty("items")
    public Builder items(List<PageWidgetItem> val) {
      this.mItems = val;
      return this;
    }

    public PageContent build() {
      return new PageContent(this);
    }
  }
}
