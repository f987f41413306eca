/*
 * Describes a purchasable feature that Jackson builds from JSON through the annotated constructor,
 * holding identity and display text, purchase and subscription flags, and a link, all final and
 * exposed through getters.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Validatable;

public class PayFeature implements Validatable {

    private final String mId;
    private final String mName;
    private final String mTitle;
    private final String mSubtitle;
    /**
     * Primitive flags cannot be null; under Jackson's default settings a missing purchased or
     * subscription key arrives as false.
     */
    private final boolean mPurchased;
    private final boolean mSubscription;
    private final String mLink;

    @JsonCreator
    public PayFeature(@JsonProperty("id")
    String id, @JsonProperty("name")
    String name, @JsonProperty("title")
    String title, @JsonProperty("subtitle")
    String subtitle, @JsonProperty("purchased")
    boolean purchased, @JsonProperty("subscription")
    boolean subscription, @JsonProperty("link")
    String link) {
        this.mId = id;
        this.mName = name;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mPurchased = purchased;
        this.mSubscription = subscription;
        this.mLink = link;
    }

    public String getId() {
        return mId;
    }

    @Override
    public boolean isValid() {
        // Subtitle and link may be null without failing validation; only id, name and title are
        // required.
        return mId != null && mName != null && mTitle != null;
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    public boolean isSubscription() {
        return mSubscription;
    }

    public String getLink() {
        return mLink;
    }
}
