/*
 * Declares no members; b_2 and its builder b_2.c_2 both implement it.
 */
package com.google.android.datatransport.cct.a;

public interface c_2 extends com.google.protobuf.MessageLiteOrBuilder {
}
