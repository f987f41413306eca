/*
 * Declares no members; d_2 and its builder d_2.b_2 both implement it.
 */
package com.google.android.datatransport.cct.a;

public interface e extends com.google.protobuf.MessageLiteOrBuilder {
}
