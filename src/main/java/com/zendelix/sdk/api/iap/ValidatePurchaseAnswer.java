/*
 * Jackson builds this answer from the reply's contents, held as raw JSON nodes, and its errors,
 * through the annotated constructor. get() wraps the answer itself with CollectionUtils.wrap, so
 * it serves as its own ApiResponse payload.
 */
package com.zendelix.sdk.api.iap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class ValidatePurchaseAnswer extends BaseAnswer<ObjectNode> implements ApiResponse<ValidatePurchaseAnswer> {

    public ValidatePurchaseAnswer(@JsonProperty("contents") List<ObjectNode> contents,
                                  @JsonProperty("errors") List<Error> errors) {
        super(contents, errors);
    }

    @Override
    public List<ValidatePurchaseAnswer> get() {
        return CollectionUtils.wrap(this);
    }

}
