/*
 * Declares three groups of utilities: device id strings returned at once, combinators that build a
 * BaseRequest from other requests or from code, and requests that return a raw response as JSON or
 * a stream. The nested Block turns one request's result into the next. The second block overload
 * accepts com.zendelix.sdk.api.Block instead, which takes no input.
 */
package com.zendelix.sdk.modules;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import java.io.InputStream;
import java.util.List;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Utilities: persistent device ids, chaining of requests and raw JSON or stream requests.
 */
public interface UtilModule extends BaseModule {

    /**
     * Returns a String directly rather than a BaseRequest.
     */
    String uniqueDeviceId();

    String uniqueDeviceIdForAppVersion();

    <T, V> BaseRequest<V> after(@NonNull BaseRequest<T> request, @NonNull Block<T, V> block);

    <T, V> BaseRequest<V> afterOptional(@NonNull BaseRequest<T> request, @NonNull Block<T, V> block);

    <T> BaseRequest<T> before(@NonNull BaseRequest<T> request, @NonNull Runnable runnable);

    /**
     * Wraps a Runnable, so the request carries no result; the api.Block overload below gives one.
     */
    BaseRequest<Void> block(@NonNull Runnable runnable);

    <T> BaseRequest<T> block(@NonNull com.zendelix.sdk.api.Block<T> runnable);

    <T> BaseRequest<List<T>> iterativeResults(@NonNull List<BaseRequest<T>> requests);

    <T> BaseRequest<Void> iterative(@NonNull List<BaseRequest<T>> requests);

    /**
     * Returns the response as a Jackson ObjectNode rather than a typed object.
     */
    BaseRequest<ObjectNode> validatedJson(@NonNull Request request);

    BaseRequest<ObjectNode> validatedJson(@NonNull Request request, @Nullable CachingOptions cachingOptions);

    BaseRequest<ObjectNode> tileList(@NonNull HttpUrl tileListUrl);

    BaseRequest<ObjectNode> tileList(@NonNull HttpUrl tileListUrl, @Nullable CachingOptions cachingOptions);

    /**
     * Hands back the raw body stream of the given OkHttp request.
     */
    BaseRequest<InputStream> inputStream(@NonNull Request request);

    BaseRequest<InputStream> inputStream(@NonNull Request request, @Nullable CachingOptions cachingOptions);

    /**
     * Turns the result of one request into the result of the next, see {@link #after}.
     */
    interface Block<T, V> {

        /**
         * Receives the result of the request passed to after or afterOptional, and returns the
         * value of the new request.
         */
        V process(T t);
    }
}
