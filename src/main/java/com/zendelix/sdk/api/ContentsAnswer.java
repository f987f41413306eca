/*
 * The plain ApiResponse for unpaged answers: get hands back the parsed contents list unchanged,
 * and errors stay reachable through getErrors.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A generic structured answer holding a contents list.
 */
public class ContentsAnswer<T>
        extends BaseAnswer<T>
        implements ApiResponse<T> {

    @JsonCreator
    public ContentsAnswer(@JsonProperty("contents") List<T> contents,
                          @JsonProperty("errors") List<Error> errors) {
        super(contents, errors);
    }

    @Override
    public List<T> get() {
        return getContents();
    }

}
