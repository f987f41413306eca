/*
 * Static helper that returns a detailed ooi's own copy builder, typed as a raw OoiSnippetBuilder.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder;

public final class OoiDetailedBuilders {
  public static OoiSnippetBuilder newBuilder(OoiDetailed ooi) {
    return ooi.newBuilder();
  }
}
