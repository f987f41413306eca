/*
 * Protobuf-lite message holding an enum kept as a raw int (field 1, numbers from the nested c_2)
 * and an optional sub-message of type a_2 (field 2). The builder from a() sets either field
 * through setters that reject null; b() returns the shared default and c() the parser. When
 * parsing, repeated field-2 records are merged into one sub-message rather than the last one
 * winning. writeTo writes the enum only when non-zero and the sub-message only when non-null. The
 * default instance d, frozen in the static block, backs the builder and the lazily created parser.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class i extends GeneratedMessageLite<i, i.b_2> implements com.google.android.datatransport.cct.a.j {
    private static final com.google.android.datatransport.cct.a.i d = new com.google.android.datatransport.cct.a.i();
    private static volatile Parser<com.google.android.datatransport.cct.a.i> e;
    /**
     * Field 2; null means absent, so unlike field 1 a sub-message that was set is written even
     * when it holds only defaults.
     */
    private com.google.android.datatransport.cct.a.a_2 g_3;
    /**
     * Field 1 as a raw number; 0 (UNKNOWN) counts as absent.
     */
    private int f;

    /**
     * ANDROID is numbered 4, not 1, so getNumber, never ordinal, gives the value stored in f.
     */
    public enum c_2 implements com.google.protobuf.Internal.EnumLite {
        UNKNOWN(0),
        ANDROID(4),
        UNRECOGNIZED(-1);

        private final int zzd;

        static {
            new Object() {};
        }

        c_2(int value) {
            this.zzd = value;
        }

        public final int getNumber() {
            return this.zzd;
        }
    }

    private i() {
    }

    /**
     * New builder seeded from the default, with both fields unset.
     */
    public static b_2 a() {
        return d.toBuilder();
    }

    /**
     * Returns the shared frozen default, not a new message.
     */
    public static com.google.android.datatransport.cct.a.i b() {
        return d;
    }

    /**
     * Parser obtained through GET_PARSER on the default instance.
     */
    public static Parser<com.google.android.datatransport.cct.a.i> c() {
        return d.getParserForType();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        boolean done = false;
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new com.google.android.datatransport.cct.a.i();
            case IS_INITIALIZED:
                return d;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new b_2();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                com.google.android.datatransport.cct.a.i other = (com.google.android.datatransport.cct.a.i) arg1;
                boolean hasValue = this.f != 0;
                int value = this.f;
                boolean otherHasValue = other.f != 0;
                // For a merge, a non-zero other.f replaces this.f, and a zero one leaves it alone.
                this.f = visitor.visitInt(hasValue, value, otherHasValue, other.f);
                // When both sub-messages are present, a merge combines them rather than keeping
                // just one.
                this.g_3 = visitor.visitMessage(this.g_3, other.g_3);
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
                                // Tag 8 is field 1 (1 << 3) as a varint; tag 18 is field 2 (2 << 3
                                // | 2), length-delimited.
                                if (tag == 8) {
                                    this.f = input.readEnum();
                                } else if (tag == 18) {
                                    // merge into an already present sub-message instead of replacing it
                                    com.google.android.datatransport.cct.a.a_2.b_2 builder = null;
                                    if (this.g_3 != null) {
                                        builder = (com.google.android.datatransport.cct.a.a_2.b_2) this.g_3.toBuilder();
                                    }
                                    com.google.android.datatransport.cct.a.a_2 parsed = input.readMessage(com.google.android.datatransport.cct.a.a_2.c(), extensionRegistry);
                                    this.g_3 = parsed;
                                    // The new record is parsed on its own first; if one was
                                    // already present, its builder merges the new one in, so
                                    // fields set only by the earlier record are kept.
                                    if (builder != null) {
                                        builder.mergeFrom(parsed);
                                        this.g_3 = (com.google.android.datatransport.cct.a.a_2) builder.buildPartial();
                                    }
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
                if (e == null) {
                    // Same double-checked creation of the parser as in the other messages.
                    synchronized (com.google.android.datatransport.cct.a.i.class) {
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

    public static final class b_2 extends GeneratedMessageLite.Builder<com.google.android.datatransport.cct.a.i, b_2> implements com.google.android.datatransport.cct.a.j {
        private b_2() {
            super(com.google.android.datatransport.cct.a.i.d);
        }

        /**
         * Stores the constant's number; a null value ends in NullPointerException from the private
         * setter.
         */
        public b_2 a(c_2 value) {
            copyOnWrite();
            ((com.google.android.datatransport.cct.a.i) this.instance).a(value);
            return this;
        }

        /**
         * Replaces the whole sub-message; unlike parsing, it does not merge into one already
         * present.
         */
        public b_2 a(com.google.android.datatransport.cct.a.a_2 value) {
            copyOnWrite();
            ((com.google.android.datatransport.cct.a.i) this.instance).a(value);
            return this;
        }
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Example: f = ANDROID writes tag byte 8 and then varint 4, 2 bytes in all.
        if (this.f != c_2.UNKNOWN.getNumber()) {
            output.writeEnum(1, this.f);
        }
        // Presence is non-null, so a sub-message that encodes to no bytes still costs a tag and a
        // zero length.
        if (this.g_3 != null) {
            output.writeMessage(2, this.g_3 == null ? com.google.android.datatransport.cct.a.a_2.b() : this.g_3);
        }
    }

    @Override
    public int getSerializedSize() {
        int memoized = this.memoizedSerializedSize;
        if (memoized != -1) {
            return memoized;
        }
        int size = 0;
        if (this.f != c_2.UNKNOWN.getNumber()) {
            size = 0 + com.google.protobuf.CodedOutputStream.computeEnumSize(1, this.f);
        }
        if (this.g_3 != null) {
            // Example: a sub-message encoding to 6 bytes costs 1 tag + 1 length + 6 = 8; with f =
            // ANDROID the total is 10.
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(2, this.g_3 == null ? com.google.android.datatransport.cct.a.a_2.b() : this.g_3);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    /**
     * Called by the builder after copyOnWrite; only the number is kept, so the constant itself is
     * not stored.
     */
    private void a(c_2 value) {
        if (value != null) {
            this.f = value.getNumber();
            return;
        }
        throw new NullPointerException();
    }

    /**
     * Stores the reference as given; a null value fails with NullPointerException and leaves g_3
     * unchanged.
     */
    private void a(com.google.android.datatransport.cct.a.a_2 value) {
        if (value != null) {
            this.g_3 = value;
            return;
        }
        throw new NullPointerException();
    }

    static {
        // Freezes the default instance at class load.
        d.makeImmutable();
    }
}
