/*
 * A RequestDelegate that is also handed the OAX instance.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.coroutine.RequestDelegate;

public interface OARequestDelegate extends RequestDelegate {

    void setOA(OAX oax);

}
