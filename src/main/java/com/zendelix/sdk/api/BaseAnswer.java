/*
 * Holds the two parts Jackson reads from an API answer, the contents list and the errors list, and
 * is the base that the paged and contents answers extend. Both lists pass through
 * CollectionUtils.safe before they are stored and logged. Each error is also written to standard
 * error when OABase.LOG_API_ERRORS is set.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Base class for json answers
 */
public class BaseAnswer<T> {
    private final List<T> mContents;

    private final List<Error> mErrors;

    @JsonCreator
    public BaseAnswer(@JsonProperty("contents") final List<T> contents,
                      @JsonProperty("errors") final List<Error> errors) {
        this.mContents = CollectionUtils.safe(contents);
        this.mErrors = CollectionUtils.safe(errors);
        System.out.println("Created generic contents answer with " + mContents.size() + " elements and " + mErrors.size() + " errors");
        if (OABase.LOG_API_ERRORS) {
            for (final Error e : this.mErrors) {
                System.err.println("Api-Error: " + e.toString());
            }
        }
    }

    public List<T> getContents() {
        return mContents;
    }

    public List<Error> getErrors() {
        return mErrors;
    }

    /**
     * An error entry of an answer
     */
    public static class Error {
        private final String mType;
        private final String mMsg;

        /**
         * Built by Jackson from the type and msg properties of one entry of the errors array;
         * either field stays null if the entry lacks it.
         */
        @JsonCreator
        public Error(@JsonProperty("type") final String type, @JsonProperty("msg") final String msg) {
            this.mType = type;
            this.mMsg = msg;
        }

        public String getType() {
            return mType;
        }

        public String getMsg() {
            return mMsg;
        }

        @Override
        public String toString() {
            return "Error{" +
                    "type='" + mType + '\'' +
                    ", msg='" + mMsg + '\'' +
                    '}';
        }
    }
}
