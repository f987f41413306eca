/*
 * Declares no members; i and its builder i.b_2 both implement it.
 */
package com.google.android.datatransport.cct.a;

public interface j extends com.google.protobuf.MessageLiteOrBuilder {
}
