/*
 * Protobuf-lite message holding a repeated list of b_2 messages (field 1) and an int64 (field 2),
 * plus an int f that is touched only when merging. dynamicMethod answers the runtime's requests:
 * parsing appends one entry per field-1 record using b_2's parser, merging combines lists through
 * the visitor, and MAKE_IMMUTABLE freezes the list. writeTo and getSerializedSize walk the list in
 * index order, so entries keep the order in which they were parsed. The default instance d is
 * frozen at class load and backs the builder, a() and the parser from b().
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class d_2 extends GeneratedMessageLite<d_2, d_2.b_2> implements com.google.android.datatransport.cct.a.e {
    /**
     * Default instance whose list is empty and frozen; a() hands it out directly.
     */
    private static final d_2 d = new d_2();
    private static volatile Parser<d_2> e;
    /**
     * Bit field combined by OR during merges; writeTo, getSerializedSize and parsing never touch
     * it.
     */
    private int f;
    /**
     * Entries of field 1; may be frozen, so each append first checks isModifiable.
     */
    private com.google.protobuf.Internal.ProtobufList<com.google.android.datatransport.cct.a.b_2> g_3 = emptyProtobufList();
    /**
     * Field 2; 0 counts as absent.
     */
    private long h_3;

    private d_2() {
    }

    /**
     * Returns the shared frozen default, not a new message.
     */
    public static d_2 a() {
        return d;
    }

    public static Parser<d_2> b() {
        return d.getParserForType();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        boolean done = false;
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new d_2();
            case IS_INITIALIZED:
                return d;
            case MAKE_IMMUTABLE:
                // Freezing the list makes later appends go through mutableCopy; the scalar fields
                // need no freezing.
                this.g_3.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new b_2();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                d_2 other = (d_2) arg1;
                // Both lists go to the visitor; for a merge, other's entries are placed after the
                // existing ones.
                this.g_3 = visitor.visitList(this.g_3, other.g_3);
                boolean hasValue = this.h_3 != 0L;
                long value = this.h_3;
                boolean otherHasValue = other.h_3 != 0L;
                // Presence is non-zero, so merging from a message whose h_3 is 0 keeps this value.
                this.h_3 = visitor.visitLong(hasValue, value, otherHasValue, other.h_3);
                // The bits of f are OR-ed in only for the visitor GeneratedMessageLite.MergeFromVisitor.INSTANCE. Any other visitor leaves
                // f untouched.
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    this.f |= other.f;
                }
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                while (!done) {
                    try {
                        try {
                            int tag = input.readTag();
                            if (tag != 0) {
                                if (tag == 10) {
                                    // When g_3.a() reports false, the list is swapped for GeneratedMessageLite.mutableCopy(g_3)
                                    // before add is called.
                                    if (!this.g_3.isModifiable()) {
                                        this.g_3 = GeneratedMessageLite.mutableCopy(this.g_3);
                                    }
                                    // Each tag-10 record (field 1, length-delimited) adds one
                                    // entry, so three such records give a three-element list in
                                    // stream order.
                                    this.g_3.add(input.readMessage(com.google.android.datatransport.cct.a.b_2.a(), extensionRegistry));
                                } else if (tag == 16) {
                                    // Tag 16 is field 2 as a varint; a later record overwrites an
                                    // earlier one.
                                    this.h_3 = input.readInt64();
                                } else if (!input.skipField(tag)) {
                                    done = true;
                                }
                            } else {
                                // tag 0 marks the end of the input
                                done = true;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (IOException ioException) {
                            throw new RuntimeException(new com.google.protobuf.InvalidProtocolBufferException(ioException.getMessage()).setUnfinishedMessage(this));
                        }
                    } catch (Throwable throwable) {
                        throw throwable;
                    }
                }
            case GET_DEFAULT_INSTANCE:
                return d;
            case GET_PARSER:
                // Same double-checked creation of the parser as in b_2.
                if (e == null) {
                    synchronized (d_2.class) {
                        if (e == null) {
                            e = new GeneratedMessageLite.DefaultInstanceBasedParser(d);
                        }
                    }
                }
                return e;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class b_2 extends GeneratedMessageLite.Builder<d_2, b_2> implements com.google.android.datatransport.cct.a.e {
        private b_2() {
            super(d_2.d);
        }
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Each entry becomes its own field-1 record, so even entries that encode to no bytes are
        // written and the list length survives a round trip.
        for (int i = 0; i < this.g_3.size(); i++) {
            output.writeMessage(1, this.g_3.get(i));
        }
        long value = this.h_3;
        if (value != 0L) {
            output.writeInt64(2, value);
        }
    }

    @Override
    public int getSerializedSize() {
        int memoized = this.memoizedSerializedSize;
        if (memoized != -1) {
            return memoized;
        }
        int size = 0;
        for (int i = 0; i < this.g_3.size(); i++) {
            // Example: entries of 5 and 3 bytes cost (1+1+5) + (1+1+3) = 12, and h_3 = 1 adds 2,
            // giving 14.
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(1, this.g_3.get(i));
        }
        long value = this.h_3;
        if (value != 0L) {
            size += com.google.protobuf.CodedOutputStream.computeInt64Size(2, value);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    static {
        // Freezes the default instance and its list at class load.
        d.makeImmutable();
    }
}
