/*
 * Builder contract for detailed oois, adding image, text, coordinate and winter setters to the
 * snippet builder. T is the concrete builder returned for chaining, and V is the type it builds.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder;

import java.util.List;

public interface OoiDetailedBuilder<T extends OoiDetailedBuilder<T, V>, V extends OoiDetailed> extends OoiSnippetBuilder<T, V> {

    T addImage(Image image);

    /**
     * In the shown builders, the append flag is passed straight through to OoiUtils.addImage.
     */
    T addImage(Image image, boolean append);

    T removeImage(Image image);

    T images(List<Image> images);

    T texts(Texts texts);

    T coordinates(List<CoordinatesItem> coordinates);

    T isWinter(boolean isWinter);

}
