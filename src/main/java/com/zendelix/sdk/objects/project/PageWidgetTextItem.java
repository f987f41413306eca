/*
 * Defines a text page widget with no fields of its own: its builder fixes the type to TEXT, and
 * apply passes the item to the text overload of PageWidgetItemAction.handle.
 */
package com.zendelix.sdk.objects.project;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A text widget to present text content that isn't contained in other widgets
 */
@JsonDeserialize(builder = PageWidgetTextItem.Builder.class)
public class PageWidgetTextItem extends PageWidgetItem {

    // ----- action handler -----

    @Override
    public void apply(PageWidgetItemAction action) {
        // The static type of this picks handle(PageWidgetTextItem), so each widget subclass needs
        // its own apply override.
        action.handle(this);
    }

    // ----- builder, copy constructor and builder method -----

    private PageWidgetTextItem(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }


    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetTextItem> {

        public Builder() {
            // Set in the no-argument constructor, so every fresh builder, including one Jackson
            // creates while deserializing, carries the TEXT type unasked.
            type(Type.TEXT);
        }

        public Builder(@NonNull PageWidgetTextItem textItem) {
            super(textItem);
        }

        @Override
        public PageWidgetTextItem build() {
            return new PageWidgetTextItem(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
