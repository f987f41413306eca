/*
 * Gives null-safe access to builders for SDK tour and point objects. Each orNewBuilder either
 * starts from the existing object through its newBuilder or, when the receiver is null, returns an
 * empty builder. Callers can therefore edit optional nested parts, such as metrics, texts, contact
 * or routing, without null checks and then build the result. Season is the one case whose fresh
 * builder is pre-filled, with every month set to NO. safeBuilder on Meta returns the same as
 * Meta's orNewBuilder.
 */
package com.zendelix.showcase.framework.extensions

import com.zendelix.sdk.objects.geojson.edit.OriginalPath
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Pole
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SignpostInfo
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WebProfile

/*
 * Utility methods to create builder objects from existing read-only objects,
 * or new builders if there is no object
 */

fun TourPath?.orNewBuilder(): TourPath.Builder {
    return this?.newBuilder() ?: TourPath.builder()
}

/**
 * Targets the meta type nested in TourPath, which is distinct from the ooi Meta handled further
 * down.
 */
fun TourPath.Meta?.orNewBuilder(): TourPath.Meta.Builder {
    return this?.newBuilder() ?: TourPath.Meta.builder()
}

fun OriginalPath?.orNewBuilder(): OriginalPath.Builder {
    return this?.newBuilder() ?: OriginalPath.builder()
}

fun Routing?.orNewBuilder(): Routing.Builder {
    return this?.newBuilder() ?: Routing.builder()
}

/**
 * Covers the meta type nested in Segment, which is a separate type from both TourPath.Meta and ooi
 * Meta.
 */
fun Segment.Meta?.orNewBuilder(): Segment.Meta.Builder {
    return this?.newBuilder() ?: Segment.Meta.builder()
}

fun Metrics?.orNewBuilder(): Metrics.Builder {
    return this?.newBuilder() ?: Metrics.builder()
}

fun Texts?.orNewBuilder(): Texts.Builder {
    return this?.newBuilder() ?: Texts.builder()
}

fun RatingInfo?.orNewBuilder(): RatingInfo.Builder {
    return this?.newBuilder() ?: RatingInfo.builder()
}

fun SignpostInfo?.orNewBuilder(): SignpostInfo.Builder {
    return this?.newBuilder() ?: SignpostInfo.builder()
}

fun Pole?.orNewBuilder(): Pole.Builder {
    return this?.newBuilder() ?: Pole.builder()
}

fun Contact?.orNewBuilder(): Contact.Builder {
    return this?.newBuilder() ?: Contact.builder()
}

fun Address?.orNewBuilder(): Address.Builder {
    return this?.newBuilder() ?: Address.builder()
}

fun WebProfile?.orNewBuilder(): WebProfile.Builder {
    return this?.newBuilder() ?: WebProfile.builder()
}

fun Season?.orNewBuilder(): Season.Builder {
    // The month setters chain onto Season.builder() only, so an existing season keeps its own
    // month states. Only a null receiver gets a builder with all twelve months set to NO.
    return this?.newBuilder() ?: Season.builder()
        .january(Season.State.NO)
        .february(Season.State.NO)
        .march(Season.State.NO)
        .april(Season.State.NO)
        .may(Season.State.NO)
        .june(Season.State.NO)
        .july(Season.State.NO)
        .august(Season.State.NO)
        .september(Season.State.NO)
        .october(Season.State.NO)
        .november(Season.State.NO)
        .december(Season.State.NO)
}

/**
 * Applies to the ooi Meta type, not the path or segment meta types.
 */
fun Meta?.orNewBuilder(): Meta.Builder {
    return this?.newBuilder() ?: Meta.builder()
}

fun TourClientEdit?.orNewBuilder(): TourClientEdit.Builder {
    return this?.newBuilder() ?: TourClientEdit.builder()
}

/**
 * Produces the same builder as Meta?.orNewBuilder().
 */
fun Meta?.safeBuilder(): Meta.Builder {
    return this?.newBuilder() ?: Meta.builder()
}
