package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.concurrent.TimeUnit;

/**
 * Holds the current impressions for the given aspect.
 */
public class ContentReachAspect implements Validatable {

	private final String mName;
	private final int mCount;
	private final OoiType mType;
	private final String mId;
	private final String mTimestamp;

	public ContentReachAspect(
		Aspect aspect,
		int count,
		OoiType type,
		String id,
		String timestamp
	) {
		// The enum's raw value becomes the serialized "name", e.g. "teaser".
		this(aspect.mRawValue, count, type, id, timestamp);
	}

	protected ContentReachAspect(
		String name,
		int count,
		OoiType type,
		String id,
		String timestamp
	) {
		mName = name;
		mCount = count;
		mType = type;
		mId = id;
		mTimestamp = timestamp;
	}

	/**
	 * For example "teaser" or "page"
	 */
	@JsonProperty("name")
	public String getName() {
		return mName;
	}

	/**
	 * The number of impressions for this aspect.
	 */
	@JsonProperty("count")
	public int getCount() {
		return mCount;
	}

	/**
	 * The object type of the requested object, or null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("type")
	public OoiType getType() {
		return mType;
	}

	/**
	 * The object id of the requested object, or null.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("id")
	public String getId() {
		return mId;
	}

	/**
	 * The ISO 8601 timestamp of the count.
	 */
	@JsonIgnore
	public String getTimestamp() {
		return mTimestamp;
	}

	/**
	 * The seconds from the timestamp to now.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonProperty("secondsAgo")
	public Integer getSecondsAgo() {
		if (mTimestamp == null) {
			return null;
		}

		// Make sure it's positive
		long millisAgo = Math.max(0, System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(mTimestamp));

		// Rounding to nearest second
		return (int) TimeUnit.MILLISECONDS.toSeconds(millisAgo + 500);
	}

	/**
	 * A zero or negative count makes the aspect invalid, as does a missing name.
	 */
	@Override
	public boolean isValid() {
		return (mName != null && mCount > 0);
	}

}
