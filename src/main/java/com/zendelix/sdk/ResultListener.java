package com.zendelix.sdk;

/**
 * Receives the result of an asynchronous request, see {@link BaseRequest#async}.
 *
 * @param <T> the type of the result
 */
public interface ResultListener<T> {

    /**
     * Called once with the result of the request; null when the request failed or had no result.
     */
    void onResult(T result);
}
