/*
 * Checks how ToursRepositoryQuery's builder treats a label that is both required and forbidden.
 */
package com.zendelix.sdk.api.sync.query;

import static org.junit.Assert.assertEquals;

import com.zendelix.sdk.objects.ooi.Label;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class ToursRepositoryQueryTest {

    @Test
    public void aForbiddenLabelLeavesTheRequiredOnesAndTheCallersSetsAlone() {
        ToursRepositoryQuery query = ToursRepositoryQuery.builder()
                .requiredLabels(Set.of(Label.PLAN, Label.TOP))
                .forbiddenLabels(Set.of(Label.TOP))
                .build();
        assertEquals(Set.of(Label.PLAN), query.getRequiredLabels());

        Set<Label> required = new HashSet<>(Set.of(Label.PLAN, Label.TOP));
        // After notHavingLabel, the caller's own set must still hold TOP, so the builder leaves
        // the set it was given unmodified.
        ToursRepositoryQuery.builder().requiredLabels(required).notHavingLabel(Label.TOP).build();
        assertEquals(Set.of(Label.PLAN, Label.TOP), required);
    }
}
