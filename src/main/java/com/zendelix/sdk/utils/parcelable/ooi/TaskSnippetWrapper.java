/*
 * Flattens a TaskSnippet into an Android Parcel and rebuilds it, passing nested objects to the
 * matching wrappers in this package. writeParcel writes the identifiers, then the wrapped image,
 * meta and i18n objects, then the related-content and assignee lists as typed arrays, then the
 * task's text, state and date fields and the closing user. readParcel reads the same sequence in
 * the same order, so a field added or moved on one side must be mirrored on the other.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class TaskSnippetWrapper extends BaseParcelableWrapper<TaskSnippet> {

    public static final Parcelable.Creator<TaskSnippetWrapper> CREATOR = new Parcelable.Creator<TaskSnippetWrapper>() {
        @Override
        public TaskSnippetWrapper createFromParcel(Parcel in) {
            return new TaskSnippetWrapper(in);
        }

        @Override
        public TaskSnippetWrapper[] newArray(int size) {
            return new TaskSnippetWrapper[size];
        }
    };

    TaskSnippetWrapper(TaskSnippet value) {
        super(value);
    }

    private TaskSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(TaskSnippet value, Parcel dest, int flags) {
        // id and localId come from the snippet's generic key lookup and are cast to String, so a
        // non-String value under either key raises ClassCastException.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);

        // Each nested object goes through its own wrapper so it can be written as a Parcelable and
        // later restored with the matching class loader.
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);

        // Lists are copied into wrapper arrays so writeTypedArray can write the length followed by
        // each element. Both lists must be non-null, and an empty list is written as a zero-length
        // array.
        RelatedOoiWrapper[] relatedOoiWrappers = new RelatedOoiWrapper[value.getForContentList().size()];
        for (int i = 0; i < relatedOoiWrappers.length; i++) {
            relatedOoiWrappers[i] = new RelatedOoiWrapper(value.getForContentList().get(i));
        }
        dest.writeTypedArray(relatedOoiWrappers, flags);

        UserSnippetWrapper[] userSnippetWrappers = new UserSnippetWrapper[value.getAssignees().size()];
        for (int i = 0; i < userSnippetWrappers.length; i++) {
            userSnippetWrappers[i] = new UserSnippetWrapper(value.getAssignees().get(i));
        }
        dest.writeTypedArray(userSnippetWrappers, flags);

        dest.writeString(value.getTeaserText());
        // The open flag is stored as one byte, 1 for true and 0 for false; readParcel treats any
        // non-zero byte as true.
        dest.writeByte((byte) (value.isOpen() ? 1 : 0));
        dest.writeString(value.getDateOfInspection());
        dest.writeString(value.getDueAt());
        dest.writeString(value.getClosedAt());
        dest.writeParcelable(new UserSnippetWrapper(value.getClosedBy()), flags);
    }

    @Override
    protected TaskSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();

        IdObjectWrapper primaryImageWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());

        List<RelatedOoi> forContentList = ParcelableUtils.asList(in.createTypedArray(RelatedOoiWrapper.CREATOR));
        List<UserSnippet> assignees = ParcelableUtils.asList(in.createTypedArray(UserSnippetWrapper.CREATOR));

        String teaserText = in.readString();
        boolean isOpen = in.readByte() != 0;
        String dateOfInspection = in.readString();
        String dueAt = in.readString();
        String closedAt = in.readString();
        UserSnippetWrapper closedByWrapper = in.readParcelable(UserSnippetWrapper.class.getClassLoader());

        // localId is put back through the generic set call under the same key it was read from,
        // mirroring how writeParcel obtained it.
        return TaskSnippet.builder()
                .id(id)
                .set("localId", localId)
                .primaryImage(primaryImageWrapper.value())
                .meta(metaWrapper.value())
                .i18n(i18nWrapper.value())
                .forContentList(forContentList)
                .assignees(assignees)
                .teaserText(teaserText)
                .isOpen(isOpen)
                .dateOfInspection(dateOfInspection)
                .dueAt(dueAt)
                .closedAt(closedAt)
                .closedBy(closedByWrapper.value())
                .build();
    }
}
