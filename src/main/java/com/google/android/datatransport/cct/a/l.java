/*
 * Marker interface implemented by k and its builder b_2; it declares nothing itself.
 */
package com.google.android.datatransport.cct.a;

public interface l extends com.google.protobuf.MessageLiteOrBuilder {
}
