/*
 * Makes a paged id-data answer usable as an ApiResponse whose single result is the answer itself,
 * so numFound, startIndex and context data travel with the contents.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A generic structured answer that returns a contents list,
 * which holds one or more elements.
 */
public class ContentsIdDataListAnswer<T extends Identifiable>
        extends BaseIdDataListAnswer<T>
        implements ApiResponse<ContentsIdDataListAnswer<T>> {

    @JsonCreator
    public ContentsIdDataListAnswer(@JsonProperty("contents") List<T> contents,
                                    @JsonProperty("errors") List<Error> errors,
                                    @JsonProperty("numFound") Integer numFound,
                                    @JsonProperty("startIndex") Integer startIndex) {
        super(contents, errors, numFound, startIndex);
    }

    @Override
    public List<ContentsIdDataListAnswer<T>> get() {
        // The whole answer is wrapped via CollectionUtils.wrap instead of returning getContents,
        // which would drop the paging fields.
        return CollectionUtils.wrap(this);
    }

}
