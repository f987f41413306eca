/*
 * Holds a two-field protobuf-lite message: an int64 in field 1, read back through b(), and a
 * nested d_2 message in field 3. Instances come from parsing, either of a whole stream through
 * a(InputStream) or by the MERGE_FROM_STREAM loop in dynamicMethod; the b_2 builder adds nothing
 * beyond the library Builder. writeTo and getSerializedSize both skip a zero f and a null g_3.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

public final class o extends com.google.protobuf.GeneratedMessageLite<o, o.b_2> implements p {
   private static final o d;
   private static volatile Parser<o> e;
   /**
    * Field 1; zero counts as absent and is not written.
    */
   private long f;
   /**
    * Field 3; null when absent, and a second occurrence on the wire is merged into the first.
    */
   private com.google.android.datatransport.cct.a.d_2 g_3;

   static {
      o instance = new o();
      d = instance;
      instance.makeImmutable();
   }

   private o() {
   }

   /**
    * Parses one whole message from the stream. Malformed data throws com.google.protobuf.InvalidProtocolBufferException.
    */
   public static o a(InputStream stream) throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(d, stream);
   }

   @Override
   protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
      boolean done = false;
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new o();
      case IS_INITIALIZED:
         return d;
      case MAKE_IMMUTABLE:
         return null;
      case NEW_BUILDER:
         return new o.b_2();
      case VISIT:
         com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor)arg0;
         o other = (o)arg1;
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

         // With the merge visitor, other's f replaces this one only when other's is non-zero.
         this.f = visitor.visitLong(hasOwnF, ownF, hasOtherF, other.f);
         this.g_3 = visitor.visitMessage(this.g_3, other.g_3);
         com.google.protobuf.GeneratedMessageLite.MergeFromVisitor mergeVisitor = com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE;
         return this;
      case MERGE_FROM_STREAM:
         com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream)arg0;
         com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite)arg1;

         // Tag 8 is field 1 as a varint and tag 26 is field 3 length-delimited; any other field is
         // skipped and discarded.
         while(!done) {
            try {
               int tag = input.readTag();
               if (tag == 0) {
                  done = true;
               } else if (tag == 8) {
                  this.f = input.readInt64();
               } else if (tag == 26) {
                  com.google.protobuf.GeneratedMessageLite.Builder builder;
                  if (this.g_3 != null) {
                     builder = (com.google.android.datatransport.cct.a.d_2.b_2)this.g_3.toBuilder();
                  } else {
                     builder = null;
                  }

                  this.g_3 = input.readMessage(com.google.android.datatransport.cct.a.d_2.b(), extensionRegistry);
                  if (builder != null) {
                     builder.mergeFrom(this.g_3);
                     this.g_3 = (com.google.android.datatransport.cct.a.d_2)builder.buildPartial();
                  }
               } else if (!input.skipField(tag)) {
                  done = true;
               }
            } catch (com.google.protobuf.InvalidProtocolBufferException protocolException) {
               // Errors surface as a RuntimeException wrapping an InvalidProtocolBufferException
               // that carries the partly read message.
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
         if (e == null) {
            synchronized(o.class) {
               if (e == null) {
                  e = new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<>(d);
               }
            }
         }

         return e;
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

      com.google.android.datatransport.cct.a.d_2 nested = this.g_3;
      if (nested != null) {
         com.google.android.datatransport.cct.a.d_2 value = nested;
         if (nested == null) {
            value = com.google.android.datatransport.cct.a.d_2.a();
         }

         output.writeMessage(3, value);
      }

   }

   /**
    * Returns 0 both when field 1 was sent as 0 and when it was missing, since the two cannot be
    * told apart.
    */
   public long b() {
      return this.f;
   }

   @Override
   public int getSerializedSize() {
      // Cached after the first call; for example, f = 1 with no g_3 gives 1 tag byte plus 1 value
      // byte, a total of 2.
      int memoized = this.memoizedSerializedSize;
      if (memoized != -1) {
         return memoized;
      } else {
         long valueF = this.f;
         int size = 0;
         if (valueF != 0L) {
            size = 0 + com.google.protobuf.CodedOutputStream.computeInt64Size(1, valueF);
         }

         com.google.android.datatransport.cct.a.d_2 nested = this.g_3;
         int total = size;
         if (nested != null) {
            com.google.android.datatransport.cct.a.d_2 value = nested;
            if (nested == null) {
               value = com.google.android.datatransport.cct.a.d_2.a();
            }

            total = size + com.google.protobuf.CodedOutputStream.computeMessageSize(3, value);
         }

         this.memoizedSerializedSize = total;
         return total;
      }
   }

   /**
    * The builder has no setters of its own and starts from the default instance d.
    */
   public static final class b_2 extends com.google.protobuf.GeneratedMessageLite.Builder<o, o.b_2> implements p {
      private b_2() {
         super(o.d);
      }
   }
}
