/*
 * An empty protocol buffer lite message with no declared fields: its shared immutable default
 * instance is the only value, and every library request for instances, builders, parsing or the
 * parser runs through dynamicMethod.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Message for the network details carried as field 23 of k. No field of it is read or set by its callers, so it declares none:
 * every field in the input is skipped, and nothing is written.
 */
public final class q extends GeneratedMessageLite<q, q.b_2> implements com.google.android.datatransport.cct.a.f {
    /**
     * Shared by b(), c(), the builders and parsing; frozen in the static block.
     */
    private static final q d = new q();
    /**
     * Created lazily under the class lock; volatile so a thread that skips the lock still sees a
     * fully built parser.
     */
    private static volatile Parser<q> e;

    private q() {
    }

    public static q b() {
        return d;
    }

    public static Parser<q> c() {
        return d.getParserForType();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new q();
            // A non-null answer means initialized; there are no required fields to check.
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
                // Stops at tag 0, the end of input, or when skipField returns false for an
                // end-group tag; all other fields are read past and dropped. Example: field 23 as
                // a length-delimited value arrives as tag 186 and is skipped.
                while (!done) {
                    try {
                        int tag = input.readTag();
                        if (tag == 0 || !input.skipField(tag)) {
                            done = true;
                        }
                    } catch (com.google.protobuf.InvalidProtocolBufferException ex) {
                        // Checked parse errors are wrapped in RuntimeException since dynamicMethod
                        // declares none; the partly read message travels with them.
                        throw new RuntimeException(ex.setUnfinishedMessage(this));
                    } catch (IOException ioException) {
                        throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(ioException.getMessage()).setUnfinishedMessage(this));
                    }
                }
                return d;
            case GET_DEFAULT_INSTANCE:
                return d;
            case GET_PARSER:
                if (e == null) {
                    synchronized (q.class) {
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

    public static final class b_2 extends GeneratedMessageLite.Builder<q, b_2> implements com.google.android.datatransport.cct.a.f {
        private b_2() {
            // Builders start from the shared default instance.
            super(q.d);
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
        d.makeImmutable();
    }
}
