/*
 * Reads only the errors of an answer and reports success as a single Boolean.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * An answer without contents; it succeeds when no errors were returned.
 */
public class EmptyAnswer
        extends BaseAnswer<Void>
        implements ApiResponse<Boolean> {

    @JsonCreator
    public EmptyAnswer(@JsonProperty("errors") List<Error> errors) {
        super(null, errors);
    }

    @Override
    public java.util.List<Boolean> get() {
        // An empty errors list yields true, and any error yields false.
        return CollectionUtils.wrap(getErrors().isEmpty());
    }

}
