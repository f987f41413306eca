package com.zendelix.sdk.api;

import java.util.List;

/**
 * An interface that marks every Api response from OA,
 * which can contain data or errors.
 */
public interface ApiResponse<T> {

    /**
     * A list of the requested element of the type param of this interface.
     *
     * @return a list of the type T
     */
    List<T> get();

}
