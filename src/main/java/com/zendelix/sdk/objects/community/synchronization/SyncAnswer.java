package com.zendelix.sdk.objects.community.synchronization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A simple wrapper for batch synchronization requests. Contains the created object
 * or the error.
 */
public class SyncAnswer<T> extends BaseAnswer<T> implements ApiResponse<SyncAnswer<T>> {

	/**
	 * Jackson calls this with the "contents" and "errors" arrays of one batch reply.
	 */
	@JsonCreator
	public SyncAnswer(
		@JsonProperty("contents") List<T> contents,
		@JsonProperty("errors") List<Error> errors
	) {
		super(contents, errors);
	}

	/**
	 * Always returns the current object in a list of size 1.
	 */
	@Override
	public List<SyncAnswer<T>> get() {
		// Lets a single answer be treated as a one-element response list.
		return CollectionUtils.wrap(this);
	}

	/**
	 * Uses the first object of the list of contents, if available.
	 */
	public T getObject() {
		// Returns null for empty contents. Only the first object is used; any further ones are
		// ignored.
		return getContents().isEmpty() ? null : getContents().get(0);
	}

}
