/*
 * Implements the utility module: random device identifiers kept through getValue and setValue,
 * helpers that wrap code blocks and sequence BaseRequest objects, and helpers that fetch raw HTTP
 * streams or JSON. Sequencing works by nesting ChainedOptionalRequest and TransformOptionalRequest
 * instances, so each request is reached only from the with callback of the one before it. tileList
 * builds on inputStream and block, feeding the downloaded stream into a block that repairs and
 * parses the JSON text. Overloads without CachingOptions pass null to the variant that takes them.
 */
package com.zendelix.sdk.api.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.UtilModule;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class UtilImpl extends BaseApiX implements UtilModule {

    // This key *must not* change to avoid generating new unique IDs for all
    // existing sessions.
    private static final String KEY_UNIQUE_DEVICE_ID = "unique_device_id";

    public UtilImpl(final OAX oax, final Configuration configuration) {
        super(oax, configuration);
    }

    /**
     * Reads the identifier stored under the fixed key. On the first call it creates a random UUID
     * and stores it, so later calls read back the same value.
     */
    @Override
    public String uniqueDeviceId() {
        String existingUniqueDeviceId = getValue(KEY_UNIQUE_DEVICE_ID);

        if (existingUniqueDeviceId == null) {
            existingUniqueDeviceId = UUID.randomUUID()
                                         .toString();
            setValue(KEY_UNIQUE_DEVICE_ID, existingUniqueDeviceId);
        }

        return existingUniqueDeviceId;
    }

    /**
     * Uses the same scheme as uniqueDeviceId, but the key is the fixed key plus an underscore and
     * the hard-coded version string. Each version string therefore gets its own identifier,
     * separate from the one uniqueDeviceId returns.
     */
    @Override
    public String uniqueDeviceIdForAppVersion() {
        String appVersion = "3.7.27";

        String existingUniqueDeviceId = getValue(KEY_UNIQUE_DEVICE_ID.concat("_").concat(appVersion));

        if (existingUniqueDeviceId == null) {
            existingUniqueDeviceId = UUID.randomUUID()
                                         .toString();
            setValue(KEY_UNIQUE_DEVICE_ID.concat("_").concat(appVersion), existingUniqueDeviceId);
        }

        return existingUniqueDeviceId;
    }

    /**
     * The block runs only after the given request has produced its value, receives that value, and
     * supplies the result of the returned request.
     */
    @NonNull
    @Override
    public <T, V> BaseRequest<V> after(@NonNull BaseRequest<T> request, @NonNull Block<T, V> block) {

        return new ChainedRequest<T, V>(request) {
            @Override
            public BaseRequest<V> with(T t) {
                return createBlockRequest(() -> block.process(t));
            }
        };
    }

    /**
     * Works like after, but uses ChainedOptionalRequest, whose with accepts null, so the block
     * must cope with being passed null.
     */
    @NonNull
    @Override
    public <T, V> BaseRequest<V> afterOptional(@NonNull BaseRequest<T> request, @NonNull Block<T, V> block) {

        return new ChainedOptionalRequest<T, V>(request) {
            @Override
            public BaseRequest<V> with(@Nullable T t) {
                return createBlockRequest(() -> block.process(t));
            }
        };
    }

    @NonNull
    @Override
    public <T> BaseRequest<T> before(@NonNull BaseRequest<T> request, @NonNull Runnable runnable) {

        // The runnable is wrapped as a block request that yields null. The chain ignores that null
        // and hands back the given request, so the request is only reached after the runnable has
        // run.
        return new ChainedOptionalRequest<Void, T>(createBlockRequest(() -> {
            runnable.run();
            return null;
        })) {
            @Override
            public BaseRequest<T> with(Void ignored) {
                return request;
            }
        };
    }

    @NonNull
    @Override
    public BaseRequest<Void> block(@NonNull Runnable runnable) {

        return createBlockRequest(() -> {
            runnable.run();
            return null;
        });
    }

    @NonNull
    @Override
    public <T> BaseRequest<T> block(@NonNull com.zendelix.sdk.api.Block<T> runnable) {

        return createBlockRequest(runnable);
    }

    /**
     * Runs the requests one after another and gathers their non-null results, in order, into one
     * list.
     */
    @NonNull
    @Override
    public <T> BaseRequest<List<T>> iterativeResults(@NonNull List<BaseRequest<T>> requests) {

        // Empty input finishes at once with an empty list. A single request is only transformed,
        // and that path leaves the caller's list unchanged.
        if (requests.isEmpty()) {
            return new ResultRequest<>(Collections.emptyList());
        }

        if (requests.size() == 1) {
            return new TransformOptionalRequest<T, List<T>>(requests.get(0)) {
                @NonNull
                @Override
                public List<T> to(@Nullable T item) {
                    return item != null ? CollectionUtils.wrap(item)
                                        : Collections.emptyList();
                }
            };
        }

        // From here on the caller's list is consumed: each pass removes its head, so the list is
        // empty when the method returns.
        BaseRequest<List<T>> overallRequest = null;

        do {
            // next is a fresh local on each pass, so every anonymous class below captures its own
            // request rather than the last one.
            BaseRequest<T> next = requests.remove(0);

            if (overallRequest == null) {

                // The first request seeds a new mutable list, and every later stage appends to
                // that same list in place.
                overallRequest = new TransformOptionalRequest<T, List<T>>(next) {
                    @NonNull
                    @Override
                    public List<T> to(T item) {
                        List<T> list = new ArrayList<>();
                        if (item != null) {
                            list.add(item);
                        }

                        return list;
                    }
                };

            } else {

                // Each later request wraps the chain built so far, so it starts from with only
                // after all earlier requests have delivered the shared list. For example, A, B and
                // C yielding a, null and c give [a], then [a] again, then [a, c].
                overallRequest = new ChainedOptionalRequest<List<T>, List<T>>(overallRequest) {
                    @Override
                    public BaseRequest<List<T>> with(List<T> list) {
                        return new TransformOptionalRequest<T, List<T>>(next) {
                            @NonNull
                            @Override
                            public List<T> to(T item) {
                                if (item != null) {
                                    list.add(item);
                                }

                                return list;
                            }
                        };
                    }
                };

            }
        } while (requests.size() > 0);

        return overallRequest;
    }

    /**
     * Uses the same sequencing as iterativeResults, but every result is discarded and the chain
     * ends with a null Void. With two or more requests it also empties the caller's list.
     */
    @NonNull
    @Override
    public <T> BaseRequest<Void> iterative(@NonNull List<BaseRequest<T>> requests) {

        if (requests.isEmpty()) {
            return new ResultRequest<>((Void)null);
        }

        if (requests.size() == 1) {
            return new TransformOptionalRequest<T, Void>(requests.get(0)) {
                @NonNull
                @Override
                public Void to(T item) {
                    return null;
                }
            };
        }

        BaseRequest<Void> overallRequest = null;

        do {
            BaseRequest<T> next = requests.remove(0);

            if (overallRequest == null) {

                overallRequest = new TransformOptionalRequest<T, Void>(next) {
                    @NonNull
                    @Override
                    public Void to(T item) {
                        return null;
                    }
                };

            } else {

                overallRequest = new ChainedOptionalRequest<Void, Void>(overallRequest) {
                    @Override
                    public BaseRequest<Void> with(Void list) {
                        return new TransformOptionalRequest<T, Void>(next) {
                            @NonNull
                            @Override
                            public Void to(T item) {
                                return null;
                            }
                        };
                    }
                };

            }
        } while (requests.size() > 0);

        return overallRequest;
    }

    @NonNull
    @Override
    public BaseRequest<ObjectNode> validatedJson(@NonNull Request request) {

        return validatedJson(request, null);
    }

    @NonNull
    @Override
    public BaseRequest<ObjectNode> validatedJson(@NonNull Request request, @Nullable CachingOptions cachingOptions) {

        // The response body is bound to PlainJsonResponse and then narrowed through
        // RequestFactory.createSingleResultRequest to a request for one ObjectNode.
        return RequestFactory.createSingleResultRequest(createBaseRequest(request,
                                                                          new TypeReference<PlainJsonResponse>() {},
                                                                          cachingOptions));
    }

    @NonNull
    @Override
    public BaseRequest<ObjectNode> tileList(@NonNull HttpUrl tileListUrl) {

        return tileList(tileListUrl, null);
    }

    @NonNull
    @Override
    public BaseRequest<ObjectNode> tileList(@NonNull HttpUrl tileListUrl, @Nullable CachingOptions cachingOptions) {

        // Fetches the tile list as a raw stream first, then parses it in a block chained after the
        // download.
        return new ChainedRequest<InputStream, ObjectNode>(inputStream(new Request.Builder().url(tileListUrl)
                                                                                            .build(),
                                                                       cachingOptions)) {
            @NonNull
            @Override
            public BaseRequest<ObjectNode> with(final InputStream inputStream) {
                return block(() -> {
                    if (inputStream != null) {
                        try {
                            // Lines are read as UTF-8 and joined again with the platform line
                            // separator, so the original line endings are not kept.
                            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                            StringBuilder out = new StringBuilder();
                            String newLine = System.getProperty("line.separator");
                            String line;
                            while ((line = in.readLine()) != null) {
                                out.append(line);
                                out.append(newLine);
                            }

                            // keys and references keys are numbers instead of strings, we need strings
                            String jsonString = out.toString();
                            if (!jsonString.isEmpty()) {
                                // Single quotes become double quotes, then any run of digits
                                // followed by a colon is quoted; for example {12:'a'} becomes
                                // {12:"a"} and then {"12":"a"}.
                                String correctedJson = jsonString.replace("'", "\"");
                                String replacedString = StringUtils.replacingPattern(correctedJson, "(\\d+):", "\"$1\":", false, false);

                                TreeNode jsonNode = ObjectMappers.getSharedMapper()
                                                                 .readTree(replacedString);
                                // Only a JSON object is returned; an array or scalar at the top
                                // level falls through to null.
                                if (jsonNode.isObject()) {
                                    return (ObjectNode)jsonNode;
                                }
                            }
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }

                    // Null is returned for a missing stream, empty text, a non-object result, or a
                    // read or parse failure, whose IOException is only printed.
                    return null;
                });
            }
        };
    }

    @NonNull
    @Override
    public BaseRequest<InputStream> inputStream(@NonNull Request request) {

        return inputStream(request, null);
    }

    @NonNull
    @Override
    public BaseRequest<InputStream> inputStream(@NonNull Request request, @Nullable CachingOptions cachingOptions) {

        return createHttpStreamRequest(request, cachingOptions);
    }

    /**
     * Builds a new options object on each call, using the background-update policy and a maxStale
     * of 86400.
     */
    @NonNull
    @Override
    public CachingOptions getDefaultCachingOptions() {
        return CachingOptions.builder()
                             .maxStale(86400)
                             .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                             .build();
    }

}
