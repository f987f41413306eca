/*
 * Builds a minimal BaseModule holding a Configuration and passes it through BaseModuleKt.mutate
 * with one extra header and one extra query parameter. It then runs the request delegate of the
 * resulting configuration on a request that already carries the same header and parameter names.
 * The lambda given to the delegate captures the request it is handed, so the test reads the merged
 * header and URL without a network call.
 */
package com.zendelix.sdk;

import static org.junit.Assert.assertEquals;

import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.coroutine.RequestDelegate;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;

/**
 * A module mutated with headers and parameters sends them with every GET request it builds.
 */
public class ModuleRequestMutationTest {

    private static final class Module implements BaseModule {
        private Configuration configuration = Configuration.builder().projectId("p").apiKey("k").build();

        @Override
        public Configuration getConfiguration() {
            return configuration;
        }

        @Override
        public void setConfiguration(Configuration configuration) {
            this.configuration = configuration;
        }

        @Override
        public CachingOptions getDefaultCachingOptions() {
            return CachingOptions.builder().build();
        }
    }

    @Test
    public void mergesHeadersAndAppendsParameters() {
        final Module module = BaseModuleKt.mutate(new Module(),
            Collections.singletonMap("X-Tag", "b"), Collections.singletonMap("q", "2"), null, false);
        final RequestDelegate delegate = module.getConfiguration().getRequestDelegate();

        final AtomicReference<Request> sent = new AtomicReference<>();
        final Request request = new Request.Builder().url("https://127.0.0.1/api?q=1").header("X-Tag", "a").build();
        delegate.request((r, options) -> {
            sent.set(r);
            return null;
        }, request, CachingOptions.builder().build());

        // The existing value a comes first and the added b follows, joined by a comma. The
        // parameter q=2 is appended after q=1 rather than replacing it.
        assertEquals("a,b", sent.get().header("X-Tag"));
        assertEquals("https://127.0.0.1/api?q=1&q=2", sent.get().url().toString());
    }
}
