/*
 * Protobuf-lite message whose only content is a repeated list of m messages in field 1. Callers
 * get a builder from a(), seeded from the frozen default instance, and call its a(m) once per
 * entry. Each such call copies on write and then appends through the private a(m). Parsing appends
 * one entry per field-1 record using the parser from m.b(), and writeTo emits the entries in list
 * order.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.Objects;

public final class g extends GeneratedMessageLite<g, g.b_2> implements com.google.android.datatransport.cct.a.h {
    private static final g d = new g();
    private static volatile Parser<g> e;
    /**
     * Entries of field 1; both places that append check isModifiable first, because the list may
     * be frozen.
     */
    private com.google.protobuf.Internal.ProtobufList<m> f = emptyProtobufList();

    private g() {
    }

    /**
     * New builder seeded from the empty default; chain a(m) calls on it, then build.
     */
    public static b_2 a() {
        return d.toBuilder();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        boolean done = false;
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new g();
            case IS_INITIALIZED:
                return d;
            case MAKE_IMMUTABLE:
                this.f.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new b_2();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                // For a merge, other's entries are placed after this list's.
                this.f = visitor.visitList(this.f, ((g) arg1).f);
                GeneratedMessageLite.MergeFromVisitor mergeVisitor = GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            case MERGE_FROM_STREAM:
                com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream) arg0;
                com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite) arg1;
                while (!done) {
                    try {
                        try {
                            int tag = input.readTag();
                            if (tag != 0) {
                                // Tag 10 is field 1 (1 << 3) with the length-delimited wire type
                                // 2.
                                if (tag == 10) {
                                    if (!this.f.isModifiable()) {
                                        this.f = GeneratedMessageLite.mutableCopy(this.f);
                                    }
                                    // Each record adds one entry, so repeated identical records
                                    // stay as separate entries.
                                    this.f.add(input.readMessage(m.b(), extensionRegistry));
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
                // Same double-checked creation of the parser as in the other messages.
                if (e == null) {
                    synchronized (g.class) {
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

    public static final class b_2 extends GeneratedMessageLite.Builder<g, b_2> implements com.google.android.datatransport.cct.a.h {
        private b_2() {
            super(g.d);
        }

        /**
         * copyOnWrite gives the builder its own instance before the append, so messages already
         * built from this builder do not change.
         */
        public b_2 a(m value) {
            copyOnWrite();
            ((g) this.instance).a(value);
            return this;
        }
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // An empty list writes nothing, giving a zero-length encoding.
        for (int i = 0; i < this.f.size(); i++) {
            output.writeMessage(1, this.f.get(i));
        }
    }

    @Override
    public int getSerializedSize() {
        int memoized = this.memoizedSerializedSize;
        if (memoized != -1) {
            return memoized;
        }
        int size = 0;
        for (int i = 0; i < this.f.size(); i++) {
            // Example: entries of 4 and 0 bytes cost (1+1+4) + (1+1+0) = 8.
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(1, this.f.get(i));
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    private void a(m value) {
        // A null entry fails here with NullPointerException before the list is touched.
        Objects.requireNonNull(value);
        // As in parsing, the list is swapped for GeneratedMessageLite.mutableCopy(f) when f.a() reports false, before add.
        if (!this.f.isModifiable()) {
            this.f = GeneratedMessageLite.mutableCopy(this.f);
        }
        this.f.add(value);
    }

    static {
        // Freezes the default instance and its empty list at class load.
        d.makeImmutable();
    }
}
