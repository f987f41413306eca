/*
 * Tag that also carries a nested list of tags, built through its own Builder. That Builder
 * inherits the name, title and iconUrl setters from Tag.TagBaseBuilder and adds tags. isValid is
 * inherited from Tag, so only name and title are checked and the nested list never is.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Tag Group
 * <p>
 * A tag that holds a list of tags.
 */
@JsonDeserialize(builder = TagGroup.Builder.class)
public class TagGroup extends Tag implements Validatable {

	private final List<Tag> mTags;

	/**
	 * List of all the tags in this group
	 */
	public List<Tag> getTags() {
		return mTags;
	}

	private TagGroup(TagGroup.Builder builder) {
		super(builder);
		// Tag's constructor sets the shared fields through super(builder) before the list is taken
		// here.
		this.mTags = CollectionUtils.safeCopy(builder.mTags);
	}

	public static TagGroup.Builder builder() {
		return new TagGroup.Builder();
	}

	@Override
	public TagGroup.Builder newBuilder() {
		return new TagGroup.Builder(this);
	}

	public static final class Builder extends TagBaseBuilder<Builder, TagGroup> {

		private List<Tag> mTags;

		public Builder() {
		}

		public Builder(TagGroup instance) {
			super(instance);
			this.mTags = CollectionUtils.safeCopy(instance.mTags);
		}

		@JsonProperty("tags")
		public Builder tags(List<Tag> tags) {
			this.mTags = tags;
			return this;
		}

		@Override
		public TagGroup build() {
			return new TagGroup(this);
		}

		@Override
		protected Builder self() {
			return this;
		}

	}

}
