/*
 * A paged answer whose contents are identifiable objects. It adds numFound and startIndex to the
 * base contents and errors and serves as an IdDataListResponse for the paging code. Any JSON
 * property without its own creator parameter lands in a context map, which is written back out
 * flat when serialised.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.paging.IdDataProvider;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for json answers.
 */
public class BaseIdDataListAnswer<T extends Identifiable>
        extends BaseAnswer<T>
        implements Validatable, IdDataProvider.IdDataListResponse<T> {

    private final Integer mNumFound;
    private final Integer mStartIndex;

    private final Map<String, Object> mAdditionalFields;

    @JsonCreator
    public BaseIdDataListAnswer(@JsonProperty("contents") final List<T> contents,
                                @JsonProperty("errors") final List<Error> errors,
                                @JsonProperty("numFound") final Integer numFound,
                                @JsonProperty("startIndex") final Integer startIndex) {
        super(contents, errors);
        this.mNumFound = numFound;
        this.mStartIndex = startIndex;
        // The map must exist before Jackson starts calling set, which Jackson does for leftover
        // properties only after this creator returns.
        this.mAdditionalFields = new HashMap<>();
        System.out.println("Created BaseIdListDataAnswer with " + getIds().size() + " ids (numFound=" + numFound + ")");
    }

    /**
     * Both paging getters unbox their Integer, so callers need isValid to be true first; a missing
     * property would throw NullPointerException here.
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
        // Ids are derived from the contents on every call rather than stored.
        return CollectionUtils.asIdList(getContents());
    }

    @JsonAnySetter
    public void set(final String name, final Object value) {
        mAdditionalFields.put(name, value);
    }

    @Override
    public boolean isValid() {
        return mNumFound != null && mStartIndex != null;
    }

    @Override
    public List<T> getData() {
        return getContents();
    }

}
