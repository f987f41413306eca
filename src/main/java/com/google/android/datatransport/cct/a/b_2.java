/*
 * Protobuf-lite message holding one string (field 1), one enum kept as a raw int (field 2, numbers
 * from the nested a_2) and one int32 (field 3). The protobuf runtime calls dynamicMethod with a
 * MethodToInvoke selector to create instances and builders, merge, parse and fetch the parser.
 * writeTo and getSerializedSize encode only the fields that differ from their defaults. One
 * default instance d, frozen in the static block, is the prototype for builders and for the parser
 * that d_2 uses to read its list entries.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Implements the top-level interface c_2, while its nested builder is also named c_2; inside this
 * class the nested name hides the interface, so the interface and this class are written with
 * fully qualified names.
 */
public final class b_2 extends GeneratedMessageLite<b_2, b_2.c_2> implements com.google.android.datatransport.cct.a.c_2 {
    /**
     * Shared default instance, frozen by the static block; GET_DEFAULT_INSTANCE returns it and
     * every builder and the parser start from it.
     */
    private static final com.google.android.datatransport.cct.a.b_2 d = new com.google.android.datatransport.cct.a.b_2();
    /**
     * Created on the first GET_PARSER request; volatile so that the double-checked lock hands
     * other threads a fully built parser.
     */
    private static volatile Parser<com.google.android.datatransport.cct.a.b_2> e = null;
    /**
     * Raw number of field 2; kept as int, so a number not listed in a_2 is stored by readEnum and
     * written again by writeTo unchanged.
     */
    private int g_3;
    /**
     * Field 3; 0 counts as absent and is not written.
     */
    private int h_3;
    /**
     * Field 1; empty counts as absent and is not written.
     */
    private String f = "";

    /**
     * Numbers that field 2 may carry; writeTo compares against DEFAULT's number 0 to decide
     * absence.
     */
    public enum a_2 implements com.google.protobuf.Internal.EnumLite {
        DEFAULT(0),
        UNMETERED_ONLY(1),
        UNMETERED_OR_DAILY(2),
        FAST_IF_RADIO_AWAKE(3),
        NEVER(4),
        UNRECOGNIZED(-1);

        private final int zzg;

        static {
            new Object() {};
        }

        a_2(int value) {
            this.zzg = value;
        }

        public final int getNumber() {
            return this.zzg;
        }
    }

    private b_2() {
    }

    /**
     * Parser for all b_2 messages, obtained through GET_PARSER on the default instance; d_2 passes
     * it to readMessage for each list entry.
     */
    public static Parser<com.google.android.datatransport.cct.a.b_2> a() {
        return d.getParserForType();
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        boolean done = false;
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new com.google.android.datatransport.cct.a.b_2();
            case IS_INITIALIZED:
                return d;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new c_2();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                com.google.android.datatransport.cct.a.b_2 other = (com.google.android.datatransport.cct.a.b_2) arg1;
                // Presence for the string is non-emptiness, so a merge takes other.f only when it
                // is non-empty; the two int fields below likewise keep this value when other's is
                // 0.
                this.f = visitor.visitString(!this.f.isEmpty(), this.f, !other.f.isEmpty(), other.f);
                this.g_3 = visitor.visitInt(this.g_3 != 0, this.g_3, other.g_3 != 0, other.g_3);
                this.h_3 = visitor.visitInt(this.h_3 != 0, this.h_3, other.h_3 != 0, other.h_3);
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
                                // A tag is (field << 3) | wire type: 10 is field 1
                                // length-delimited, 16 is field 2 varint, 24 is field 3 varint.
                                if (tag == 10) {
                                    this.f = input.readStringRequireUtf8();
                                } else if (tag == 16) {
                                    this.g_3 = input.readEnum();
                                } else if (tag == 24) {
                                    this.h_3 = input.readInt32();
                                } else if (!input.skipField(tag)) {
                                    done = true;
                                }
                            } else {
                                // tag 0 marks the end of the input
                                done = true;
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            // Parse errors leave dynamicMethod as a RuntimeException that carries
                            // the partly filled message.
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
                // The unlocked check spares the lock once the parser exists; the second check
                // inside the lock stops two threads from each creating one.
                if (e == null) {
                    synchronized (com.google.android.datatransport.cct.a.b_2.class) {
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

    public static final class c_2 extends GeneratedMessageLite.Builder<com.google.android.datatransport.cct.a.b_2, c_2> implements com.google.android.datatransport.cct.a.c_2 {
        private c_2() {
            super(com.google.android.datatransport.cct.a.b_2.d);
        }
    }

    @Override
    public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Skipping defaults loses nothing, because a missing field parses back as that same
        // default.
        if (!this.f.isEmpty()) {
            output.writeString(1, this.f);
        }
        if (this.g_3 != a_2.DEFAULT.getNumber()) {
            output.writeEnum(2, this.g_3);
        }
        int value = this.h_3;
        if (value != 0) {
            output.writeInt32(3, value);
        }
    }

    @Override
    public int getSerializedSize() {
        // A value of -1 means not yet computed; after the first call the size is cached in
        // memoizedSerializedSize and returned directly.
        int memoized = this.memoizedSerializedSize;
        if (memoized != -1) {
            return memoized;
        }
        int size = 0;
        if (!this.f.isEmpty()) {
            // Example: f = "abc" costs 1 tag byte + 1 length byte + 3 = 5; h_3 = 300 adds 1 + 2 =
            // 3; a negative h_3 uses a 10-byte varint, so -1 adds 11.
            size = 0 + com.google.protobuf.CodedOutputStream.computeStringSize(1, this.f);
        }
        if (this.g_3 != a_2.DEFAULT.getNumber()) {
            size += com.google.protobuf.CodedOutputStream.computeEnumSize(2, this.g_3);
        }
        int value = this.h_3;
        if (value != 0) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(3, value);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    static {
        // Freezes the default instance before any builder or parser derives from it.
        d.makeImmutable();
    }
}
