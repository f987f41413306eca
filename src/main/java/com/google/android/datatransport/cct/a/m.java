/*
 * Holds a protobuf-lite message with a repeated list of k messages, a nested i message, two int64
 * values, a repeated list of raw bytes, an enum kept as its number, and a oneof whose member is
 * either an int32 (field 2) or a string (field 6). g_3 records which oneof member h_3 holds, and
 * writeTo and getSerializedSize both check g_3 before casting h_3. Builders from a() fill fields
 * through b_2, and each list is swapped for a mutable copy before its first add. b() parses, and
 * writeTo and getSerializedSize must list the same fields in the same order.
 */
package com.google.android.datatransport.cct.a;

import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.Objects;

public final class m extends com.google.protobuf.GeneratedMessageLite<m, m.b_2> implements n {
   private static final m d;
   private static volatile Parser<m> e;
   /**
    * Field 1; null means absent, and repeated occurrences on the wire are merged.
    */
   private com.google.android.datatransport.cct.a.i k_3;
   /**
    * Oneof case: 0 when unset, 2 when h_3 holds an Integer for field 2, and 6 when it holds a
    * String for field 6; these are the numbers of c_2.
    */
   private int g_3 = 0;
   /**
    * Oneof value, typed by g_3; every setter and parse branch updates g_3 and h_3 together.
    */
   private Object h_3;
   /**
    * Field 3, one k per occurrence, kept in wire order.
    */
   private com.google.protobuf.Internal.ProtobufList<k> l;
   /**
    * Field 9, stored as the enum's number, so a number read from the wire is kept and written back
    * even if b_2.a_2 has no constant for it.
    */
   private int n;
   private long i_3;
   private long j;
   /**
    * Field 5; each element is written as its own tag-42 record.
    */
   private com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString> m_3;
   /**
    * Combined by bitwise OR when VISIT runs with the merge visitor.
    */
   private int f;

   static {
      m instance = new m();
      d = instance;
      instance.makeImmutable();
   }

   /**
    * Both lists start as com.google.protobuf.GeneratedMessageLite.emptyProtobufList(). Before any add, a list is replaced by a mutable copy
    * whenever a() reports it unmodifiable.
    */
   private m() {
      this.l = com.google.protobuf.GeneratedMessageLite.emptyProtobufList();
      this.m_3 = com.google.protobuf.GeneratedMessageLite.emptyProtobufList();
   }

   public static Parser<m> b() {
      return d.getParserForType();
   }

   public static m.b_2 a() {
      return d.toBuilder();
   }

   /**
    * Stores only the enum's number; a null tier throws NullPointerException before the field is
    * touched.
    */
   private void a(com.google.android.datatransport.cct.a.b_2.a_2 tier) {
      this.n = Objects.requireNonNull(tier).getNumber();
   }

   @Override
   protected final Object dynamicMethod(com.google.protobuf.GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
      boolean done = false;
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new m();
      case IS_INITIALIZED:
         return d;
      case MAKE_IMMUTABLE:
         // Both lists are frozen when the message is built, which is why every add path first
         // checks isModifiable.
         this.l.makeImmutable();
         this.m_3.makeImmutable();
         return null;
      case NEW_BUILDER:
         return new m.b_2();
      case VISIT:
         com.google.protobuf.GeneratedMessageLite.Visitor visitor = (com.google.protobuf.GeneratedMessageLite.Visitor)arg0;
         m other = (m)arg1;
         boolean hasOwnI;
         if (this.i_3 != 0L) {
            hasOwnI = true;
         } else {
            hasOwnI = false;
         }

         long ownI = this.i_3;
         boolean hasOtherI;
         if (other.i_3 != 0L) {
            hasOtherI = true;
         } else {
            hasOtherI = false;
         }

         this.i_3 = visitor.visitLong(hasOwnI, ownI, hasOtherI, other.i_3);
         boolean hasOwnJ;
         if (this.j != 0L) {
            hasOwnJ = true;
         } else {
            hasOwnJ = false;
         }

         long ownJ = this.j;
         boolean hasOtherJ;
         if (other.j != 0L) {
            hasOtherJ = true;
         } else {
            hasOtherJ = false;
         }

         this.j = visitor.visitLong(hasOwnJ, ownJ, hasOtherJ, other.j);
         this.k_3 = visitor.visitMessage(this.k_3, other.k_3);
         // With the merge visitor, lists are appended rather than replaced, so merging [a] with
         // [b] gives [a, b].
         this.l = visitor.visitList(this.l, other.l);
         this.m_3 = visitor.visitList(this.m_3, other.m_3);
         boolean hasOwnN;
         if (this.n != 0) {
            hasOwnN = true;
         } else {
            hasOwnN = false;
         }

         int ownN = this.n;
         boolean hasOtherN;
         if (other.n != 0) {
            hasOtherN = true;
         } else {
            hasOtherN = false;
         }

         this.n = visitor.visitInt(hasOwnN, ownN, hasOtherN, other.n);
         // The switch runs on other's oneof case via the c_2 ordinal, which follows declaration
         // order (0 LOG_SOURCE, 1 LOG_SOURCE_NAME, 2 SOURCE_NOT_SET), so reordering those
         // constants changes which branch runs.
         switch(m.c_2.a(other.g_3).ordinal()) {
         case 0:
            int ownCase = this.g_3;
            boolean ownIsSource;
            if (ownCase == 2) {
               ownIsSource = true;
            } else {
               ownIsSource = false;
            }

            // With the merge visitor, other's value replaces whatever this message held in h_3.
            this.h_3 = visitor.visitOneofInt(ownIsSource, this.h_3, other.h_3);
            break;
         case 1:
            int ownCaseForName = this.g_3;
            boolean ownIsSourceName;
            if (ownCaseForName == 6) {
               ownIsSourceName = true;
            } else {
               ownIsSourceName = false;
            }

            this.h_3 = visitor.visitOneofString(ownIsSourceName, this.h_3, other.h_3);
            break;
         case 2:
            int ownCaseForUnset = this.g_3;
            boolean ownHasSource;
            if (ownCaseForUnset != 0) {
               ownHasSource = true;
            } else {
               ownHasSource = false;
            }

            visitor.visitOneofNotSet(ownHasSource);
         }

         // The case number is copied only when merging, and only when other has a member, so
         // merging a message with an unset oneof keeps this one's member.
         if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
            int otherCase = other.g_3;
            if (otherCase != 0) {
               this.g_3 = otherCase;
            }

            this.f = this.f | other.f;
         }

         return this;
      case MERGE_FROM_STREAM:
         com.google.protobuf.CodedInputStream input = (com.google.protobuf.CodedInputStream)arg0;
         com.google.protobuf.ExtensionRegistryLite extensionRegistry = (com.google.protobuf.ExtensionRegistryLite)arg1;

         // Tags: 10 is field 1 message, 16 field 2 varint, 26 field 3 message, 32 field 4, 42
         // field 5 bytes, 50 field 6 string, 64 field 8 and 72 field 9 enum.
         while(!done) {
            try {
               int tag = input.readTag();
               if (tag == 0) {
                  done = true;
               } else if (tag == 10) {
                  com.google.protobuf.GeneratedMessageLite.Builder builder;
                  if (this.k_3 != null) {
                     builder = (com.google.android.datatransport.cct.a.i.b_2)this.k_3.toBuilder();
                  } else {
                     builder = null;
                  }

                  this.k_3 = input.readMessage(com.google.android.datatransport.cct.a.i.c(), extensionRegistry);
                  if (builder != null) {
                     builder.mergeFrom(this.k_3);
                     this.k_3 = (com.google.android.datatransport.cct.a.i)builder.buildPartial();
                  }
               } else if (tag == 16) {
                  // Setting the case to 2 replaces any string left by an earlier tag 50, so the
                  // last oneof member on the wire wins.
                  this.g_3 = 2;
                  this.h_3 = input.readInt32();
               } else if (tag == 26) {
                  // The list may still be the frozen empty list from the constructor or a built
                  // message, so it is copied before adding.
                  if (!this.l.isModifiable()) {
                     this.l = com.google.protobuf.GeneratedMessageLite.mutableCopy(this.l);
                  }

                  // Each tag 26 appends one more parsed k; field 3 keeps every occurrence instead
                  // of merging them.
                  this.l.add(input.readMessage(k.b(), extensionRegistry));
               } else if (tag == 32) {
                  this.i_3 = input.readInt64();
               } else if (tag == 42) {
                  if (!this.m_3.isModifiable()) {
                     this.m_3 = com.google.protobuf.GeneratedMessageLite.mutableCopy(this.m_3);
                  }

                  this.m_3.add(input.readBytes());
               } else if (tag == 50) {
                  // The string is read before the case changes, so a failed UTF-8 check leaves the
                  // oneof as it was.
                  String sourceName = input.readStringRequireUtf8();
                  this.g_3 = 6;
                  this.h_3 = sourceName;
               } else if (tag == 64) {
                  this.j = input.readInt64();
               } else if (tag == 72) {
                  // Stored without checking the number against known enum values.
                  this.n = input.readEnum();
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
         if (e == null) {
            synchronized(m.class) {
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
      // Fields go out in ascending number; each list element and the chosen oneof member are
      // written as separate records.
      com.google.android.datatransport.cct.a.i info = this.k_3;
      if (info != null) {
         com.google.android.datatransport.cct.a.i value = info;
         if (info == null) {
            value = com.google.android.datatransport.cct.a.i.b();
         }

         output.writeMessage(1, value);
      }

      // Only the member named by g_3 is written, so at most one of fields 2 and 6 appears.
      if (this.g_3 == 2) {
         int source = (Integer)this.h_3;
         output.writeInt32(2, source);
      }

      int extensionIndex = 0;

      for(int eventIndex = 0; eventIndex < this.l.size(); ++eventIndex) {
         output.writeMessage(3, this.l.get(eventIndex));
      }

      long valueI = this.i_3;
      if (valueI != 0L) {
         output.writeInt64(4, valueI);
      }

      // Unlike the scalar fields, list elements get no empty check, so an empty byte string in the
      // list is still written.
      while(extensionIndex < this.m_3.size()) {
         output.writeBytes(5, this.m_3.get(extensionIndex));
         ++extensionIndex;
      }

      if (this.g_3 == 6) {
         String sourceName;
         if (this.g_3 == 6) {
            sourceName = (String)this.h_3;
         } else {
            sourceName = "";
         }

         output.writeString(6, sourceName);
      }

      long valueJ = this.j;
      if (valueJ != 0L) {
         output.writeInt64(8, valueJ);
      }

      // The enum is skipped when it equals DEFAULT's number, so setting DEFAULT explicitly writes
      // nothing.
      if (this.n != com.google.android.datatransport.cct.a.b_2.a_2.DEFAULT.getNumber()) {
         output.writeEnum(9, this.n);
      }

   }

   @Override
   public int getSerializedSize() {
      // Uses the same field order and conditions as writeTo; the total is cached in
      // memoizedSerializedSize, with -1 meaning not yet computed.
      int memoized = this.memoizedSerializedSize;
      if (memoized != -1) {
         return memoized;
      } else {
         com.google.android.datatransport.cct.a.i info = this.k_3;
         int size = 0;
         if (info != null) {
            com.google.android.datatransport.cct.a.i value = info;
            if (info == null) {
               value = com.google.android.datatransport.cct.a.i.b();
            }

            size = 0 + com.google.protobuf.CodedOutputStream.computeMessageSize(1, value);
         }

         int withSource = size;
         if (this.g_3 == 2) {
            int source = (Integer)this.h_3;
            withSource = size + com.google.protobuf.CodedOutputStream.computeInt32Size(2, source);
         }

         int eventIndex = 0;

         int withEvents;
         for(withEvents = withSource; eventIndex < this.l.size(); ++eventIndex) {
            withEvents += com.google.protobuf.CodedOutputStream.computeMessageSize(3, this.l.get(eventIndex));
         }

         long valueI = this.i_3;
         if (valueI != 0L) {
            withEvents += com.google.protobuf.CodedOutputStream.computeInt64Size(4, valueI);
         }

         int extensionIndex = 0;
         int withExtensions = withEvents;
         while(extensionIndex < this.m_3.size()) {
            // Each element is sized without its tag; the tag bytes are added in a single step
            // below.
            withExtensions += com.google.protobuf.CodedOutputStream.computeBytesSizeNoTag(this.m_3.get(extensionIndex));
            ++extensionIndex;
         }

         // Tag 42 (field 5, length-delimited) fits in one byte, so each element adds exactly 1;
         // two 3-byte entries give (1 + 3) × 2 + 2 = 10.
         int total = withExtensions + 1 * this.m_3.size();
         if (this.g_3 == 6) {
            String sourceName;
            if (this.g_3 == 6) {
               sourceName = (String)this.h_3;
            } else {
               sourceName = "";
            }

            total += com.google.protobuf.CodedOutputStream.computeStringSize(6, sourceName);
         }

         long valueJ = this.j;
         if (valueJ != 0L) {
            total += com.google.protobuf.CodedOutputStream.computeInt64Size(8, valueJ);
         }

         if (this.n != com.google.android.datatransport.cct.a.b_2.a_2.DEFAULT.getNumber()) {
            total += com.google.protobuf.CodedOutputStream.computeEnumSize(9, this.n);
         }

         this.memoizedSerializedSize = total;
         return total;
      }
   }

   /**
    * Names the oneof's current member; getNumber gives the value stored in g_3.
    */
   public static enum c_2 implements com.google.protobuf.Internal.EnumLite {
      LOG_SOURCE(2),
      LOG_SOURCE_NAME(6),
      SOURCE_NOT_SET(0);

      private final int zze;

      private c_2(int value) {
         this.zze = value;
      }

      public int getNumber() {
         return this.zze;
      }

      public static m.c_2[] a() {
         return (m.c_2[])values().clone();
      }

      /**
       * Maps a stored case number to its constant; any number other than 0, 2 or 6 gives null.
       */
      public static m.c_2 a(int number) {
         if (number != 0) {
            if (number != 2) {
               if (number != 6) {
                  return null;
               } else {
                  return LOG_SOURCE_NAME;
               }
            } else {
               return LOG_SOURCE;
            }
         } else {
            return SOURCE_NOT_SET;
         }
      }
   }

   /**
    * Setters copy the instance first through copyOnWrite, so messages already built from this
    * builder stay unchanged.
    */
   public static final class b_2 extends com.google.protobuf.GeneratedMessageLite.Builder<m, m.b_2> implements n {
      private b_2() {
         super(m.d);
      }

      /**
       * Builds the k builder at call time and appends the result, so later changes to that builder
       * are not seen here.
       */
      public m.b_2 a(k.b_2 event) {
         copyOnWrite();
         m instance = (m)this.instance;
         if (!instance.l.isModifiable()) {
            instance.l = com.google.protobuf.GeneratedMessageLite.mutableCopy(instance.l);
         }

         instance.l.add((k)event.build());
         return this;
      }

      public m.b_2 a(com.google.android.datatransport.cct.a.i info) {
         copyOnWrite();
         m instance = (m)this.instance;
         instance.k_3 = Objects.requireNonNull(info);
         return this;
      }

      /**
       * a(int) and a(String) each pick the oneof member, so calling one after the other keeps only
       * the last.
       */
      public m.b_2 a(int source) {
         copyOnWrite();
         m instance = (m)this.instance;
         instance.g_3 = 2;
         instance.h_3 = source;
         return this;
      }

      public m.b_2 a(String sourceName) {
         copyOnWrite();
         m instance = (m)this.instance;
         Objects.requireNonNull(sourceName);
         instance.g_3 = 6;
         instance.h_3 = sourceName;
         return this;
      }

      public m.b_2 a(com.google.android.datatransport.cct.a.b_2.a_2 tier) {
         copyOnWrite();
         ((m)this.instance).a(tier);
         return this;
      }

      /**
       * a(long) sets i_3 (field 4), and b(long) sets j (field 8).
       */
      public m.b_2 a(long value) {
         copyOnWrite();
         ((m)this.instance).i_3 = value;
         return this;
      }

      public m.b_2 b(long value) {
         copyOnWrite();
         ((m)this.instance).j = value;
         return this;
      }
   }
}
