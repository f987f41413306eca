/*
 * Marker interface implemented by o and its builder b_2; it declares nothing itself.
 */
package com.google.android.datatransport.cct.a;

public interface p extends com.google.protobuf.MessageLiteOrBuilder {
}
