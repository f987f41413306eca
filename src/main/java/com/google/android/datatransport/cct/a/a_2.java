/*
 * A protocol buffer lite message with no fields: one frozen default instance stands for every
 * value, and dynamicMethod answers the library's requests for new instances, builders, parsing and
 * the parser.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Message for the client details carried as field 2 of i. No field of it is read or set by its callers, so it declares none:
 * every field in the input is skipped, and nothing is written.
 */
public final class a_2 extends GeneratedMessageLite<a_2, a_2.b_2> {
    /**
     * Frozen by the static block below; returned by b(), by GET_DEFAULT_INSTANCE and as the merge
     * result.
     */
    private static final a_2 d = new a_2();
    /**
     * Built on the first GET_PARSER request; volatile so the double-checked lock below publishes
     * it whole to other threads.
     */
    private static volatile Parser<a_2> e;

    private a_2() {
    }

    public static a_2 b() {
        return d;
    }

    public static Parser<a_2> c() {
        return d.getParserForType();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new a_2();
            case IS_INITIALIZED:
                return d;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new b_2();
            case VISIT:
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                boolean done = false;
                // Reads tags until end of input (tag 0) or an end-group tag, which skipField
                // declines; every other field is skipped. Example: field 1 as a varint gives tag
                // 8, which is skipped, then tag 0 stops the loop.
                while (!done) {
                    try {
                        int tag = input.readTag();
                        if (tag == 0 || !input.skipField(tag)) {
                            done = true;
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException ex) {
                        // dynamicMethod cannot throw checked exceptions, so parse errors leave
                        // wrapped in RuntimeException, with this message set as the unfinished
                        // one.
                        throw new RuntimeException(ex.setUnfinishedMessage(this));
                    } catch (IOException ioException) {
                        // Other I/O failures become InvalidProtocolBufferException first, so both
                        // paths wrap the same type.
                        throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(ioException.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return d;
            case GET_DEFAULT_INSTANCE:
                return d;
            case GET_PARSER:
                if (e == null) {
                    synchronized (a_2.class) {
                        if (e == null) {
                            e = new GeneratedMessageLite.DefaultInstanceBasedParser<>(d);
                        }
                    }
                }
                return e;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class b_2 extends GeneratedMessageLite.Builder<a_2, b_2> {
        private b_2() {
            super(a_2.d);
        }
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
    }

    @Override
    public int getSerializedSize() {
        return 0;
    }

    static {
        // Runs at class load, before b() or any parser can hand the instance out.
        d.makeImmutable();
    }
}
