/*
 * Plugs into Glide's request manager retriever so each manager it builds is a GlideRequests, made
 * from the same Glide instance, lifecycle, tree node and context the retriever passes in.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.zendelix.sdk.GlideRequests;

/**
 * What Glide's annotation processor generates for {@code com.zendelix.sdk.OAGlideModule}: makes
 * every request manager a {@link GlideRequests}.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {

    @Override
    @NonNull
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // A new instance per call; nothing is cached here.
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
