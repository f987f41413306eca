/*
 * Checks that Pager keeps every page full when a page spans the end of one id block. The id source
 * returns slices of a 600-id list. The loader turns each page's ids into Identifiable lambdas that
 * return their id.
 */
package com.zendelix.sdk.paging;

import static org.junit.Assert.assertEquals;

import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.objects.Identifiable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PagerTest {

    @Test
    public void everyPageIsFullWhereAnIdBlockEndsInsideIt() {
        List<String> ids = new ArrayList<>();
        // 600 ids make sure a second block exists beyond the first 500.
        for (int i = 0; i < 600; i++) {
            ids.add("id" + i);
        }
        // The default id block of 500 with pages of 30: page 16 holds ids 480 to 509.
        Pager<Identifiable> pager = new Pager<>(30, 0,
                pageIds -> {
                    List<Identifiable> objects = new ArrayList<>();
                    for (String id : pageIds) {
                        objects.add(() -> id);
                    }
                    return new ResultRequest<>(objects);
                },
                (count, startIndex) -> new ResultRequest<>(new IdListResponse.Simple(
                        ids.subList(startIndex, Math.min(startIndex + count, ids.size())), startIndex, count, ids.size())));

        List<Identifiable> page = null;
        // Seventeen next() calls, so the page kept is page 16.
        for (int i = 0; i <= 16; i++) {
            page = pager.next().sync();
        }
        // A size of 30, not 20, shows that the page took its last ten ids from the next block.
        assertEquals(30, page.size());
        assertEquals("id480", page.get(0).getId());
        assertEquals("id509", page.get(29).getId());
    }
}
