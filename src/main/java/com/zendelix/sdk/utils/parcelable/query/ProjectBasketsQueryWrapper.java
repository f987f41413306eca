/*
 * Moves a ProjectBasketsQuery through an Android Parcel as its removed parameter names, its
 * selection ordinal and its query string, written and read in that order. It also stores the
 * Selection, which readParcel sets on the builder before passing the query string to fillFrom.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * P[ar]celable ProjectBasketsQueryWrapper
 *
 * @hide
 */
public class ProjectBasketsQueryWrapper extends BaseParcelableWrapper<ProjectBasketsQuery> {

    public static final Parcelable.Creator<ProjectBasketsQueryWrapper> CREATOR = new Parcelable.Creator<ProjectBasketsQueryWrapper>() {
        public ProjectBasketsQueryWrapper createFromParcel(Parcel source) {
            return new ProjectBasketsQueryWrapper(source);
        }

        public ProjectBasketsQueryWrapper[] newArray(int size) {
            return new ProjectBasketsQueryWrapper[size];
        }
    };

    public ProjectBasketsQueryWrapper(ProjectBasketsQuery query) {
        super(query);
    }

    private ProjectBasketsQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ProjectBasketsQuery contentObject, Parcel dest, int flags) {
        dest.writeStringList(new ArrayList<>(contentObject.getRemovedParameters()));

        // A null selection is written as -1 rather than as an ordinal.
        dest.writeInt(contentObject.getSelection() != null ? contentObject.getSelection().ordinal() : -1);

        String queryString = contentObject.asQueryString();
        dest.writeString(queryString);
    }

    @Override
    protected ProjectBasketsQuery readParcel(Parcel in) {
        List<String> removedKeys = new ArrayList<>();
        in.readStringList(removedKeys);

        int selectionOrdinal = in.readInt();
        // A stored -1 comes back as RECOMMENDED, not null, so a query written with no selection is
        // rebuilt with RECOMMENDED. Any other value indexes Selection.values() and must fall
        // inside it.
        ProjectBasketsQuery.Selection selection = selectionOrdinal != -1 ? ProjectBasketsQuery.Selection.values()[selectionOrdinal] : ProjectBasketsQuery.Selection.RECOMMENDED;

        String queryString = in.readString();

        // removedKeys becomes a HashSet, which drops its order and any duplicate names.
        return ProjectBasketsQuery.builder()
                .selection(selection)
                .<ProjectBasketsQuery.Builder>fillFrom(queryString)
                .removedParameters(new HashSet<>(removedKeys))
                .build();
    }

}
