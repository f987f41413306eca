/*
 * Gives each of sixteen builder types an orNewBuilder overload that takes the object, possibly
 * null, as an argument, then repeats the same sixteen on the OoiBuilderUtils object. Every
 * overload only passes its argument to the receiver-form orNewBuilder extension for that type and
 * returns that builder, so both forms behave exactly as that extension does. With the file's
 * JvmName, the top-level overloads are static methods of OoiBuilderForms when called from Java.
 */
@file:JvmName("OoiBuilderForms")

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
 * The builder helpers of OoiBuilderUtils.kt in the two other forms the callers use: with the
 * object as argument, and through the OoiBuilderUtils object.
 */

fun orNewBuilder(value: TourPath?): TourPath.Builder = value.orNewBuilder()

/**
 * Overloads are chosen by the argument's static type, so a bare null literal matches all of them
 * and does not compile; callers pass a typed variable or a cast value.
 */
fun orNewBuilder(value: TourPath.Meta?): TourPath.Meta.Builder = value.orNewBuilder()

fun orNewBuilder(value: OriginalPath?): OriginalPath.Builder = value.orNewBuilder()

fun orNewBuilder(value: Routing?): Routing.Builder = value.orNewBuilder()

/**
 * Segment.Meta and TourPath.Meta are nested types, distinct from each other and from the imported
 * ooi Meta further down, so each needs its own overload.
 */
fun orNewBuilder(value: Segment.Meta?): Segment.Meta.Builder = value.orNewBuilder()

fun orNewBuilder(value: Metrics?): Metrics.Builder = value.orNewBuilder()

fun orNewBuilder(value: Texts?): Texts.Builder = value.orNewBuilder()

fun orNewBuilder(value: RatingInfo?): RatingInfo.Builder = value.orNewBuilder()

fun orNewBuilder(value: SignpostInfo?): SignpostInfo.Builder = value.orNewBuilder()

fun orNewBuilder(value: Pole?): Pole.Builder = value.orNewBuilder()

fun orNewBuilder(value: Contact?): Contact.Builder = value.orNewBuilder()

fun orNewBuilder(value: Address?): Address.Builder = value.orNewBuilder()

fun orNewBuilder(value: WebProfile?): WebProfile.Builder = value.orNewBuilder()

fun orNewBuilder(value: Season?): Season.Builder = value.orNewBuilder()

/**
 * This Meta is the one imported from the ooi package, not either of the nested Meta types above.
 */
fun orNewBuilder(value: Meta?): Meta.Builder = value.orNewBuilder()

fun orNewBuilder(value: TourClientEdit?): TourClientEdit.Builder = value.orNewBuilder()

/**
 * The object repeats the overloads so they can be called as OoiBuilderUtils.orNewBuilder, the form
 * ConditionEditFragment uses for condition texts.
 */
object OoiBuilderUtils {

    // Inside the object, the call with a receiver resolves to the extension and not to this
    // member, which takes its value as a parameter, so the call does not recurse.
    @JvmStatic
    fun orNewBuilder(value: TourPath?): TourPath.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: TourPath.Meta?): TourPath.Meta.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: OriginalPath?): OriginalPath.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: Routing?): Routing.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: Segment.Meta?): Segment.Meta.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: Metrics?): Metrics.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: Texts?): Texts.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: RatingInfo?): RatingInfo.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: SignpostInfo?): SignpostInfo.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: Pole?): Pole.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: Contact?): Contact.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: Address?): Address.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: WebProfile?): WebProfile.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: Season?): Season.Builder = value.orNewBuilder()

    @JvmStatic
    fun orNewBuilder(value: Meta?): Meta.Builder = value.orNewBuilder()

    // A builder type added at top level and not here, or the reverse, leaves the two call forms
    // with different overloads.
    @JvmStatic
    fun orNewBuilder(value: TourClientEdit?): TourClientEdit.Builder = value.orNewBuilder()
}
