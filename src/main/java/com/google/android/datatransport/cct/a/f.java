package com.google.android.datatransport.cct.a;

/**
 * Declares no members beyond those inherited from com.google.protobuf.MessageLiteOrBuilder.
 */
public interface f extends com.google.protobuf.MessageLiteOrBuilder {
}
