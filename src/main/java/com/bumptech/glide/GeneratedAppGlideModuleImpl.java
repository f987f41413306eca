/*
 * Forwards Glide's option setup, component registration and manifest-parsing choice to one
 * OAGlideModule made at construction, excludes no modules, and gives Glide a factory for the app's
 * own request managers.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zendelix.sdk.OAGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for {@link OAGlideModule}; Glide loads it by this
 * name when it initializes.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final OAGlideModule appGlideModule;

    /**
     * The context is not used; the wrapped module is built without it.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new OAGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    Set<Class<?>> getExcludedModuleClasses() {
        // Empty, so no other module is left out.
        return Collections.emptySet();
    }

    @Override
    @NonNull
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // A new factory per call; it has no fields, so any instance behaves alike.
        return new GeneratedRequestManagerFactory();
    }
}
