/*
 * Holds one protobuf-lite message with eight fields on top of GeneratedMessageLite: int64, int32,
 * sint64, bytes and string values plus a nested q message. New values go through the b_2 builder,
 * which starts from the frozen shared instance d and copies it before each change. Parsing runs
 * through the parser from b(), which fills a fresh instance in the MERGE_FROM_STREAM branch of
 * dynamicMethod. writeTo and getSerializedSize walk the same fields in the same order with the
 * same skip rules, so a change to one must be mirrored in the other.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.Objects;

/**
 * Scalar, string and bytes fields count as unset when zero or empty and are then left off the
 * wire; m counts as unset only when null.
 */
public final class k extends com.google.protobuf.GeneratedMessageLite<k, k.b_2> implements l {
   /**
    * Shared empty instance, frozen in the static block; builders and the parser start from it, and
    * GET_DEFAULT_INSTANCE returns it.
    */
   private static final k d;
   /**
    * Built lazily in GET_PARSER; volatile so that the double-checked lock there hands other
    * threads a fully built parser.
    */
   private static volatile Parser<k> e_3;
   /**
    * Field 23; null means absent, and a second occurrence on the wire is merged into the first
    * rather than replacing it.
    */
   private q m;
   private int g_3;
   /**
    * Field 13, and j is field 8: both are strings that must be valid UTF-8 when parsed, and an
    * empty string is treated as absent.
    */
   private String k_3;
   /**
    * Field 1, written as plain int64, so a negative value costs ten bytes on the wire.
    */
   private long f;
   /**
    * Field 6; it never holds null, because it starts as ByteString.EMPTY and the builder setter
    * rejects null.
    */
   private com.google.protobuf.ByteString i_3;
   private String j;
   /**
    * Field 15, zigzag-encoded sint64: -1 is written as 1 and takes one byte, where int64 would
    * take ten.
    */
   private long l;
   /**
    * Field 17; its tag, 17 << 3 = 136, is above 127 and so takes two varint bytes, unlike the tags
    * of the lower fields.
    */
   private long h_3;

   static {
      k instance = new k();
      d = instance;
      instance.makeImmutable();
   }

   /**
    * Gives the object-typed fields non-null empty values, because writeTo and getSerializedSize
    * call isEmpty on them without a null check; m alone starts as null.
    */
   private k() {
      this.i_3 = com.google.protobuf.ByteString.EMPTY;
      this.j = "";
      this.k_3 = "";
   }

   /**
    * The builder is seeded from the default instance, so any field not set through it stays zero
    * or empty.
    */
   public static k.b_2 a() {
      return d.toBuilder();
   }

   /**
    * Shared parser; m also uses it to read each element of its repeated field 3.
    */
   public static Parser<k> b() {
      return d.getParserForType();
   }

   /**
    * Builds the given builder right away, so later changes to that builder do not reach this
    * message.
    */
   private void a(q.b_2 builder) {
      this.m = (q)builder.build();
   }

   @Override
   protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
      boolean done = false;
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new k();
      case IS_INITIALIZED:
         return d;
      case MAKE_IMMUTABLE:
         // The message has no lists or maps, so freezing needs no extra work.
         return null;
      case NEW_BUILDER:
         return new k.b_2();
      case VISIT:
         // Each field is passed together with presence flags for this and other; with the merge
         // visitor, a field set in other overwrites this one, so merging f=5 into f=3 leaves 5,
         // while merging f=0 keeps 3.
         com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor)arg0;
         k other = (k)arg1;
         boolean hasOwnF;
         if (this.f != 0L) {
            hasOwnF = true;
         } else {
            hasOwnF = false;
         }

         long ownF = this.f;
         boolean hasOtherF;
         if (other.f != 0L) {
            hasOtherF = true;
         } else {
            hasOtherF = false;
         }

         this.f = visitor.visitLong(hasOwnF, ownF, hasOtherF, other.f);
         boolean hasOwnG;
         if (this.g_3 != 0) {
            hasOwnG = true;
         } else {
            hasOwnG = false;
         }

         int ownG = this.g_3;
         boolean hasOtherG;
         if (other.g_3 != 0) {
            hasOtherG = true;
         } else {
            hasOtherG = false;
         }

         this.g_3 = visitor.visitInt(hasOwnG, ownG, hasOtherG, other.g_3);
         boolean hasOwnH;
         if (this.h_3 != 0L) {
            hasOwnH = true;
         } else {
            hasOwnH = false;
         }

         long ownH = this.h_3;
         boolean hasOtherH;
         if (other.h_3 != 0L) {
            hasOtherH = true;
         } else {
            hasOtherH = false;
         }

         this.h_3 = visitor.visitLong(hasOwnH, ownH, hasOtherH, other.h_3);
         // Presence of i_3 here is reference identity with com.google.protobuf.ByteString.EMPTY, not the c() test used
         // when writing and sizing.
         com.google.protobuf.ByteString ownI = this.i_3;
         com.google.protobuf.ByteString emptyBytes = com.google.protobuf.ByteString.EMPTY;
         boolean hasOwnI;
         if (ownI != emptyBytes) {
            hasOwnI = true;
         } else {
            hasOwnI = false;
         }

         com.google.protobuf.ByteString ownIValue = this.i_3;
         boolean hasOtherI;
         if (other.i_3 != emptyBytes) {
            hasOtherI = true;
         } else {
            hasOtherI = false;
         }

         this.i_3 = visitor.visitByteString(hasOwnI, ownIValue, hasOtherI, other.i_3);
         boolean hasOwnJ;
         if (!this.j.isEmpty()) {
            hasOwnJ = true;
         } else {
            hasOwnJ = false;
         }

         String ownJ = this.j;
         boolean hasOtherJ;
         if (!other.j.isEmpty()) {
            hasOtherJ = true;
         } else {
            hasOtherJ = false;
         }

         this.j = visitor.visitString(hasOwnJ, ownJ, hasOtherJ, other.j);
         boolean hasOwnK;
         if (!this.k_3.isEmpty()) {
            hasOwnK = true;
         } else {
            hasOwnK = false;
         }

         String ownK = this.k_3;
         boolean hasOtherK;
         if (!other.k_3.isEmpty()) {
            hasOtherK = true;
         } else {
            hasOtherK = false;
         }

         this.k_3 = visitor.visitString(hasOwnK, ownK, hasOtherK, other.k_3);
         boolean hasOwnL;
         if (this.l != 0L) {
            hasOwnL = true;
         } else {
            hasOwnL = false;
         }

         long ownL = this.l;
         boolean hasOtherL;
         if (other.l != 0L) {
            hasOtherL = true;
         } else {
            hasOtherL = false;
         }

         this.l = visitor.visitLong(hasOwnL, ownL, hasOtherL, other.l);
         // For the nested message, when only one side is non-null the merge visitor keeps that
         // side; when both are set they are merged.
         this.m = visitor.visitMessage(this.m, other.m);
         com.google.protobuf.GeneratedMessageLite.MergeFromVisitor mergeVisitor = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
         return this;
      case MERGE_FROM_STREAM:
         com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream)arg0;
         com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite)arg1;

         // Reads until tag 0 or an end-group tag that skipField refuses. Each tag is the field
         // number << 3 combined with the wire type, so 8 is field 1 varint, 50 is field 6
         // length-delimited and 186 is field 23 length-delimited.
         while(!done) {
            try {
               int tag = input.readTag();
               if (tag == 0) {
                  done = true;
               } else if (tag == 8) {
                  this.f = input.readInt64();
               } else if (tag == 50) {
                  this.i_3 = input.readBytes();
               } else if (tag == 66) {
                  this.j = input.readStringRequireUtf8();
               } else if (tag == 88) {
                  this.g_3 = input.readInt32();
               } else if (tag == 106) {
                  this.k_3 = input.readStringRequireUtf8();
               } else if (tag == 120) {
                  this.l = input.readSInt64();
               } else if (tag == 136) {
                  this.h_3 = input.readInt64();
               } else if (tag == 186) {
                  // When field 23 appears again, the earlier value is copied into a builder and
                  // the new one is merged over it, so repeated occurrences combine field by field.
                  com.google.protobuf.GeneratedMessageLite.Builder builder;
                  if (this.m != null) {
                     builder = (q.b_2)this.m.toBuilder();
                  } else {
                     builder = null;
                  }

                  this.m = input.readMessage(q.c(), extensionRegistry);
                  if (builder != null) {
                     builder.mergeFrom(this.m);
                     this.m = (q)builder.buildPartial();
                  }
               } else if (!input.skipField(tag)) {
                  done = true;
               }
            } catch (com.google.protobuf.InvalidProtocolBufferException protocolException) {
               throw new RuntimeException(protocolException.setUnfinishedMessage(this));
            } catch (IOException ioException) {
               throw new RuntimeException((new com.google.protobuf.InvalidProtocolBufferException(ioException.getMessage())).setUnfinishedMessage(this));
            }
         }

         return d;
      case GET_DEFAULT_INSTANCE:
         return d;
      case GET_PARSER:
         // The second null test inside the lock stops two racing threads from each building a
         // parser.
         if (e_3 == null) {
            synchronized(k.class) {
               if (e_3 == null) {
                  e_3 = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(d);
               }
            }
         }

         return e_3;
      default:
         throw new UnsupportedOperationException();
      }
   }

   @Override
   public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
      long valueF = this.f;
      if (valueF != 0L) {
         output.writeInt64(1, valueF);
      }

      if (!this.i_3.isEmpty()) {
         output.writeBytes(6, this.i_3);
      }

      if (!this.j.isEmpty()) {
         output.writeString(8, this.j);
      }

      int valueG = this.g_3;
      if (valueG != 0) {
         output.writeInt32(11, valueG);
      }

      if (!this.k_3.isEmpty()) {
         output.writeString(13, this.k_3);
      }

      long valueL = this.l;
      if (valueL != 0L) {
         output.writeSInt64(15, valueL);
      }

      long valueH = this.h_3;
      if (valueH != 0L) {
         output.writeInt64(17, valueH);
      }

      // m is written whenever it is non-null, even if empty: an empty q still costs 3 bytes,
      // namely 2 tag bytes and a 0 length.
      q info = this.m;
      if (info != null) {
         q value = info;
         if (info == null) {
            value = q.b();
         }

         output.writeMessage(23, value);
      }

   }

   @Override
   public int getSerializedSize() {
      int memoized = this.memoizedSerializedSize;
      if (memoized != -1) {
         return memoized;
      } else {
         long valueF = this.f;
         int size = 0;
         if (valueF != 0L) {
            // Example: f = 300 costs 1 tag byte plus 2 varint bytes, 3 in total.
            size = 0 + com.google.protobuf.CodedOutputStream.computeInt64Size(1, valueF);
         }

         if (!this.i_3.isEmpty()) {
            size += com.google.protobuf.CodedOutputStream.computeBytesSize(6, this.i_3);
         }

         if (!this.j.isEmpty()) {
            size += com.google.protobuf.CodedOutputStream.computeStringSize(8, this.j);
         }

         int valueG = this.g_3;
         if (valueG != 0) {
            size += com.google.protobuf.CodedOutputStream.computeInt32Size(11, valueG);
         }

         if (!this.k_3.isEmpty()) {
            size += com.google.protobuf.CodedOutputStream.computeStringSize(13, this.k_3);
         }

         long valueL = this.l;
         if (valueL != 0L) {
            size += com.google.protobuf.CodedOutputStream.computeSInt64Size(15, valueL);
         }

         long valueH = this.h_3;
         if (valueH != 0L) {
            size += com.google.protobuf.CodedOutputStream.computeInt64Size(17, valueH);
         }

         q info = this.m;
         if (info != null) {
            q value = info;
            if (info == null) {
               value = q.b();
            }

            size += com.google.protobuf.CodedOutputStream.computeMessageSize(23, value);
         }

         this.memoizedSerializedSize = size;
         return size;
      }
   }

   /**
    * Each setter calls copyOnWrite first, so a message already returned by build() is copied
    * instead of changed in place.
    */
   public static final class b_2 extends com.google.protobuf.GeneratedMessageLite.Builder<k, k.b_2> implements l {
      private b_2() {
         super(k.d);
      }

      /**
       * Replaces any earlier field 23 value with the result of building the given builder.
       */
      public k.b_2 a(q.b_2 builder) {
         copyOnWrite();
         ((k)this.instance).a(builder);
         return this;
      }

      public k.b_2 a(int value) {
         copyOnWrite();
         ((k)this.instance).g_3 = value;
         return this;
      }

      /**
       * a(long) sets f (field 1), c(long) sets l (field 15) and b(long) sets h_3 (field 17); each
       * of the three uses a different encoding when written.
       */
      public k.b_2 a(long value) {
         copyOnWrite();
         ((k)this.instance).f = value;
         return this;
      }

      /**
       * Null throws NullPointerException; passing ByteString.EMPTY clears field 6.
       */
      public k.b_2 a(com.google.protobuf.ByteString bytes) {
         copyOnWrite();
         ((k)this.instance).i_3 = Objects.requireNonNull(bytes);
         return this;
      }

      public k.b_2 c(long value) {
         copyOnWrite();
         ((k)this.instance).l = value;
         return this;
      }

      public k.b_2 b(long value) {
         copyOnWrite();
         ((k)this.instance).h_3 = value;
         return this;
      }
   }
}
