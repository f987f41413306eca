package com.zendelix.sdk.api;

/**
 * A piece of work that gives a result, run by a request (see
 * {@link RequestFactory#createLazyResultRequest(Block)}). A null result means the work failed.
 *
 * @param <T> the type of the result
 */
public interface Block<T> {

    T get();

}
