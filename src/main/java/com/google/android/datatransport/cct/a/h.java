/*
 * Declares no members; g and its builder g.b_2 both implement it.
 */
package com.google.android.datatransport.cct.a;

public interface h extends com.google.protobuf.MessageLiteOrBuilder {
}
