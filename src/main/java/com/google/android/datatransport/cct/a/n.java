/*
 * Marker interface implemented by m and its builder b_2; it declares nothing itself.
 */
package com.google.android.datatransport.cct.a;

public interface n extends com.google.protobuf.MessageLiteOrBuilder {
}
