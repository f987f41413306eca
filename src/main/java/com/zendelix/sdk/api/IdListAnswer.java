/*
 * Jackson-built answer holding id objects, errors, a found count and a start index, exposed
 * through the ApiResponse get() contract.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class IdListAnswer extends BaseIdListAnswer
	implements ApiResponse<IdListAnswer> {

	public IdListAnswer(@JsonProperty("contents") List<IdObject> contents,
			@JsonProperty("errors") List<BaseAnswer.Error> errors,
			@JsonProperty("numFound") Integer numFound,
			@JsonProperty("startIndex") Integer startIndex) {
		super(contents, errors, numFound, startIndex);
	}

	@Override
	public List<IdListAnswer> get() {
		return CollectionUtils.wrap(this);
	}

}
