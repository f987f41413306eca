/*
 * Narrows the request-building methods of Glide's RequestManager so that they return GlideRequest,
 * and callers of OAGlide.with(...) can chain the SDK's request options without casting. Only
 * as(...) builds a request itself. The other overrides call the superclass and cast its result.
 */
package com.zendelix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

/**
 * The {@link RequestManager} of the {@link OAGlideModule}, in the form Glide's annotation
 * processor generates: its requests are {@link GlideRequest}s.
 */
@SuppressWarnings("unchecked")
public class GlideRequests extends RequestManager {

    /**
     * Takes the same arguments as RequestManager and passes them on unchanged; this class keeps no
     * state of its own.
     */
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @NonNull
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every typed request starts here, because RequestManager's asBitmap, asDrawable, load and
        // download build their requests through as(...); returning a GlideRequest here is what
        // makes the casts below hold.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    @NonNull
    public GlideRequest<Bitmap> asBitmap() {
        // The superclass calls as(Bitmap.class) and applies bitmap decoding, so the object it
        // returns is a GlideRequest.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    @NonNull
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @Override
    @NonNull
    public GlideRequest<File> download(@Nullable Object model) {
        // The superclass builds a download-only request through as(File.class) before loading the
        // model, so the result is a File request.
        return (GlideRequest<File>) super.download(model);
    }

    @Override
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        // Each load overload goes through asDrawable().load(...) in the superclass, so even a
        // Bitmap model yields a Drawable request.
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @Override
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @Override
    @NonNull
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @Override
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @Override
    @NonNull
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @Override
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Integer id) {
        // RequestManager treats the Integer as an Android resource id.
        return (GlideRequest<Drawable>) super.load(id);
    }

    @Override
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Object o) {
        // Models such as OAImage or StaticMapImage arrive here, and the registrations in
        // OAGlideModule decide which loader serves them.
        return (GlideRequest<Drawable>) super.load(o);
    }
}
