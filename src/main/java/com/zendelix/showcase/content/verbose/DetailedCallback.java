package com.zendelix.showcase.content.verbose;

/**
 * Callback that receives a result.
 */

public interface DetailedCallback {

    /**
     * Called with the result.
     *
     * @param result The result
     */
    void handleResult(OoiAction result);

}
