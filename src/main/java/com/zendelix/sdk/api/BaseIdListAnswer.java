/*
 * Has the same paged answer shape as BaseIdListAnswer's data variant, but is fixed to IdObject
 * contents and exposed as an IdListResponse, offering ids and paging data without a getData
 * accessor. Unknown JSON properties are kept in a context map that the any-setter fills and the
 * any-getter writes back flat.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for json answers
 */
public class BaseIdListAnswer
        extends BaseAnswer<IdObject>
        implements IdListResponse, Validatable {

    private final Integer mNumFound;
    private final Integer mStartIndex;

    private final Map<String, Object> mAdditionalFields;

    @JsonCreator
    public BaseIdListAnswer(@JsonProperty("contents") final List<IdObject> contents,
                            @JsonProperty("errors") final List<Error> errors,
                            @JsonProperty("numFound") final Integer numFound,
                            @JsonProperty("startIndex") final Integer startIndex) {
        super(contents, errors);
        this.mNumFound = numFound;
        this.mStartIndex = startIndex;
        this.mAdditionalFields = new HashMap<>();
        System.out.println("Created BaseIdListAnswer with " + getIds().size() + " ids (numFound=" + numFound + ")");
    }

    /**
     * Unboxes mStartIndex, so it is only usable when isValid is true; the same holds for
     * getTotalCount.
     */
    @Override
    public int getStartIndex() {
        return mStartIndex;
    }

    @Override
    public int getTotalCount() {
        return mNumFound;
    }

    @JsonAnyGetter
    @Override
    public Map<String, Object> getContextData() {
        return mAdditionalFields;
    }

    @Override
    public List<String> getIds() {
        // Each call maps the current contents to their ids.
        return CollectionUtils.asIdList(getContents());
    }

    @JsonAnySetter
    public void set(final String name, final Object value) {
        mAdditionalFields.put(name, value);
    }

    @Override
    public boolean isValid() {
        // True only when the answer carried both numFound and startIndex, whatever the contents or
        // errors.
        return mNumFound != null && mStartIndex != null;
    }

}
