/*
 * Decides whether an OOI is ready to upload by visiting it: the caller hands an object to the
 * matching handle overload, which stores a verdict in one flag that isSyncable then returns. Every
 * handler starts from a shared base test of non-null, a local ID and isValid(). Tour and Track add
 * metric, path and summary checks, Comment and Task add a valid reference plus some content, and
 * User must match the default profile. Each call overwrites the flag, except that Comment and Task
 * return early on null and keep the previous value, so read isSyncable right after the handle call
 * it belongs to.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;

/**
 * A {@link OoiDetailedAction} that checks if the given {@link OoiDetailed} object is "syncable", i.e. has enough
 * content to be uploaded successfully.
 */
class OoiDetailedIsSyncableAction implements OoiDetailedAction {

    /**
     * Starts false, so an instance that has never handled an object reports not syncable; on a
     * reused instance the field holds whatever the last handle call left.
     */
    private boolean mIsSyncable = false;

    /**
     * @return {@code true} if the given {@link OoiDetailed} object is syncable, {@code false} else
     */
    public boolean isSyncable() {
        // Returns the verdict of the most recent handle call that set the flag, not a fresh check.
        return mIsSyncable;
    }

    @Override
    public void handle(Tour ooi) {
        // The && chain short-circuits, so each null test shields the getter after it, and a null
        // ooi fails in defaultIsSyncable before getMetrics is reached. A tour with a non-empty
        // path but metrics length 0 yields false, as does one whose path summary length is 0.
        mIsSyncable = defaultIsSyncable(ooi)
                // Metrics supervise
                && ooi.getMetrics() != null
                && ooi.getMetrics().getLength() > 0
                // Geotrace supervise
                && ooi.getPath() != null
                && !ooi.getPath().isEmpty()
                // Summary supervise
                && ooi.getPath().getMeta() != null
                && ooi.getPath().getMeta().getSummary() != null
                && ooi.getPath().getMeta().getSummary().getLength() > 0;
    }

    @Override
    public void handle(Track ooi) {
        // Applies the same metric, path and summary rules as the Tour handler.
        mIsSyncable = defaultIsSyncable(ooi)
                // Metrics supervise
                && ooi.getMetrics() != null
                && ooi.getMetrics().getLength() > 0
                // Geotrace supervise
                && ooi.getPath() != null
                && !ooi.getPath().isEmpty()
                // Summary supervise
                && ooi.getPath().getMeta() != null
                && ooi.getPath().getMeta().getSummary() != null
                && ooi.getPath().getMeta().getSummary().getLength() > 0;
    }

    @Override
    public void handle(Poi ooi) {
        // Only the base checks from defaultIsSyncable apply here and in the other single-line
        // handlers.
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Gastronomy ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Webcam ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Region ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(AvalancheReport ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(AccessibilityReport ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Comment ooi) {
        // Without this guard, getTexts() on the next line would throw on null before the base
        // check could reject it; returning leaves the flag as it was.
        if (ooi == null) {
            return;
        }

        // A missing texts object is treated like a missing long text.
        String longText = ooi.getTexts() != null ? ooi.getTexts().getLong() : null;

        // Besides the base checks and a valid reference, at least one content kind is needed. For
        // example, assessment 0 and long text "" with one image gives true, while assessment 0,
        // null text and no images gives false.
        mIsSyncable = defaultIsSyncable(ooi) // OOI Detailed
                && ooi.getFor().isValid() // for reference
                && (ooi.getAssessment() > 0 // assessment
                || longText != null && longText.length() > 0 // text
                || ooi.getImages().size() > 0); // images
    }

    @Override
    public void handle(Condition ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Event ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Lodging ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Offer ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Story ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(SkiResort ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Literature ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Basket ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Hut ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(User ooi) {
        // The base check has already ensured getLocalId is non-null before equals runs, so only
        // the user whose local ID equals the default profile ID passes.
        mIsSyncable = defaultIsSyncable(ooi) && SyncUtils.getLocalId(ooi).equals(UserProfileRepository.userProfileDefaultLocalId());
    }

    @Override
    public void handle(Guide ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(CustomPage ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(LandingPage ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(KnowledgePage ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Organization ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Facility ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Task ooi) {
        // Same null guard as for comments, so getTitle and getTexts are never called on null and
        // the flag keeps its prior value.
        if (ooi == null) {
            return;
        }

        String name = ooi.getTitle();
        String longText = ooi.getTexts() != null ? ooi.getTexts().getLong() : null;

        // Any one of four content kinds is enough: a non-empty title, non-empty long text, at
        // least one image, or a non-empty inspection date.
        boolean hasContent = (name != null && name.length() > 0)                   // name
                || (longText != null && longText.length() > 0)                   // text
                || !ooi.getImages().isEmpty()                                    // images
                || (ooi.getDateOfInspection() != null && !ooi.getDateOfInspection().isEmpty()); // validation

        // Only the first entry of the for-content list is consulted; a null or empty list leaves
        // no reference, which makes the task unsyncable.
        RelatedOoi forOoi = ooi.getForContentList() != null && !ooi.getForContentList().isEmpty() ? ooi.getForContentList().get(0) : null;
        // The negated expression equals forOoi != null && forOoi.isValid(). A task with a valid
        // first reference and a title "A" yields true if the base checks pass, while a null
        // reference yields false regardless of content.
        mIsSyncable = defaultIsSyncable(ooi)                                         // OOI detailed
                && !(forOoi == null || !forOoi.isValid()) // for reference
                && hasContent;                                                   // content
    }

    @Override
    public void handle(Image ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Document ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(Challenge ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    @Override
    public void handle(SocialGroup ooi) {
        mIsSyncable = defaultIsSyncable(ooi);
    }

    /**
     * The order matters: the null test comes first, so getLocalId and isValid are never called on
     * null. A null local ID means the object has no local ID and fails before validity is checked.
     */
    private boolean defaultIsSyncable(OoiDetailed ooi) {
        return ooi != null            // Not null
                && SyncUtils.getLocalId(ooi) != null // Has a local ID (i.e. is already in the local storage)
                && ooi.isValid();         // Valid object
    }

}
