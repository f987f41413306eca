package com.google.android.datatransport.cct.a;

import com.google.c.s;

import java.io.IOException;
import java.util.Objects;

/**
 * Message with a nested field k_3 (field 1), a repeated list l of k (field 3), a repeated bytes
 * list m_3 (field 5), longs i_3 and j, n stored as a raw number, and a oneof whose case is in g_3
 * and whose value is in h_3.
 */
public final class m extends com.google.c.k<m, m.b_2> implements n {
   private static final m d;
   private static volatile s<m> e;
   private com.google.android.datatransport.cct.a.i k_3;
   /**
    * Oneof case: 0 means unset. 2 means h_3 holds an Integer for field 2, and 6 means h_3 holds a
    * String for field 6. Setting one case drops the other's value.
    */
   private int g_3 = 0;
   private Object h_3;
   private com.google.c.l.b_2<k> l;
   private int n;
   private long i_3;
   private long j;
   private com.google.c.l.b_2<com.google.c.e> m_3;
   private int f;

   static {
      m instance = new m();
      d = instance;
      instance.k();
   }

   /**
    * Both lists start as com.google.c.k.n(). Before any add, a list is replaced by a mutable copy
    * whenever a() reports it unmodifiable.
    */
   private m() {
      this.l = com.google.c.k.n();
      this.m_3 = com.google.c.k.n();
   }

   public static s<m> b() {
      return d.h();
   }

   public static m.b_2 a() {
      return d.m();
   }

   /**
    * The tier is stored by its number. A null tier throws NullPointerException.
    */
   private void a(com.google.android.datatransport.cct.a.b_2.a_2 tier) {
      this.n = Objects.requireNonNull(tier).a();
   }

   @Override
   protected final Object a(com.google.c.k.i method, Object arg0, Object arg1) {
      boolean done = false;
      switch(method) {
      case NEW_MUTABLE_INSTANCE:
         return new m();
      case IS_INITIALIZED:
         return d;
      case MAKE_IMMUTABLE:
         // Freezes both repeated lists so the finished message cannot grow.
         this.l.b();
         this.m_3.b();
         return null;
      case NEW_BUILDER:
         return new m.b_2();
      case VISIT:
         com.google.c.k.j visitor = (com.google.c.k.j)arg0;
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

         this.i_3 = visitor.a(hasOwnI, ownI, hasOtherI, other.i_3);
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

         this.j = visitor.a(hasOwnJ, ownJ, hasOtherJ, other.j);
         // The nested message and both lists are combined by the visitor, not by the zero checks
         // used for scalars.
         this.k_3 = visitor.a(this.k_3, other.k_3);
         this.l = visitor.a(this.l, other.l);
         this.m_3 = visitor.a(this.m_3, other.m_3);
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

         this.n = visitor.a(hasOwnN, ownN, hasOtherN, other.n);
         // Ordinals follow declaration order: 0 is LOG_SOURCE, 1 is LOG_SOURCE_NAME and 2 is
         // SOURCE_NOT_SET. g_3 only takes 0, 2 or 6 in this class, so the lookup does not return
         // null here.
         switch(m.c_2.a(other.g_3).ordinal()) {
         case 0:
            int ownCase = this.g_3;
            boolean ownIsSource;
            if (ownCase == 2) {
               ownIsSource = true;
            } else {
               ownIsSource = false;
            }

            this.h_3 = visitor.a(ownIsSource, this.h_3, other.h_3);
            break;
         case 1:
            int ownCaseForName = this.g_3;
            boolean ownIsSourceName;
            if (ownCaseForName == 6) {
               ownIsSourceName = true;
            } else {
               ownIsSourceName = false;
            }

            this.h_3 = visitor.b(ownIsSourceName, this.h_3, other.h_3);
            break;
         case 2:
            int ownCaseForUnset = this.g_3;
            boolean ownHasSource;
            if (ownCaseForUnset != 0) {
               ownHasSource = true;
            } else {
               ownHasSource = false;
            }

            visitor.a(ownHasSource);
         }

         // Only for the merge visitor: other's oneof case wins when set, and the f bits are ORed
         // together.
         if (visitor == com.google.c.k.h.a) {
            int otherCase = other.g_3;
            if (otherCase != 0) {
               this.g_3 = otherCase;
            }

            this.f = this.f | other.f;
         }

         return this;
      case MERGE_FROM_STREAM:
         com.google.c.f input = (com.google.c.f)arg0;
         com.google.c.i extensionRegistry = (com.google.c.i)arg1;

         while(!done) {
            try {
               int tag = input.a();
               if (tag == 0) {
                  done = true;
               } else if (tag == 10) {
                  com.google.c.k.a_2 builder;
                  if (this.k_3 != null) {
                     builder = (com.google.android.datatransport.cct.a.i.b_2)this.k_3.m();
                  } else {
                     builder = null;
                  }

                  this.k_3 = input.a(com.google.android.datatransport.cct.a.i.c(), extensionRegistry);
                  if (builder != null) {
                     builder.b(this.k_3);
                     this.k_3 = (com.google.android.datatransport.cct.a.i)builder.d();
                  }
               } else if (tag == 16) {
                  this.g_3 = 2;
                  this.h_3 = input.d();
               } else if (tag == 26) {
                  // Field 3 repeats, and each occurrence appends one parsed k.
                  if (!this.l.a()) {
                     this.l = com.google.c.k.a(this.l);
                  }

                  this.l.add(input.a(k.b(), extensionRegistry));
               } else if (tag == 32) {
                  this.i_3 = input.c();
               } else if (tag == 42) {
                  if (!this.m_3.a()) {
                     this.m_3 = com.google.c.k.a(this.m_3);
                  }

                  this.m_3.add(input.f());
               } else if (tag == 50) {
                  // The name is read before the case changes, so a failed read leaves the oneof as
                  // it was.
                  String sourceName = input.e();
                  this.g_3 = 6;
                  this.h_3 = sourceName;
               } else if (tag == 64) {
                  this.j = input.c();
               } else if (tag == 72) {
                  // n keeps whatever number arrives, including ones tier does not name.
                  this.n = input.g();
               } else if (!input.b(tag)) {
                  done = true;
               }
            } catch (com.google.c.m protocolException) {
               throw new RuntimeException(protocolException.a(this));
            } catch (IOException ioException) {
               throw new RuntimeException((new com.google.c.m(ioException.getMessage())).a(this));
            }
         }

         return d;
      case GET_DEFAULT_INSTANCE:
         return d;
      case GET_PARSER:
         if (e == null) {
            synchronized(m.class) {
               if (e == null) {
                  e = new com.google.c.k.b_2<>(d);
               }
            }
         }

         return e;
      default:
         throw new UnsupportedOperationException();
      }
   }

   @Override
   public void a(com.google.c.g output) throws IOException {
      com.google.android.datatransport.cct.a.i info = this.k_3;
      if (info != null) {
         com.google.android.datatransport.cct.a.i value = info;
         if (info == null) {
            value = com.google.android.datatransport.cct.a.i.b();
         }

         output.a(1, value);
      }

      // The cast relies on case 2 always pairing with an Integer in h_3.
      if (this.g_3 == 2) {
         int source = (Integer)this.h_3;
         output.a(2, source);
      }

      int extensionIndex = 0;

      for(int eventIndex = 0; eventIndex < this.l.size(); ++eventIndex) {
         output.a(3, this.l.get(eventIndex));
      }

      long valueI = this.i_3;
      if (valueI != 0L) {
         output.a(4, valueI);
      }

      while(extensionIndex < this.m_3.size()) {
         output.a(5, this.m_3.get(extensionIndex));
         ++extensionIndex;
      }

      if (this.g_3 == 6) {
         String sourceName;
         if (this.g_3 == 6) {
            sourceName = (String)this.h_3;
         } else {
            sourceName = "";
         }

         output.a(6, sourceName);
      }

      long valueJ = this.j;
      if (valueJ != 0L) {
         output.a(8, valueJ);
      }

      // Field 9 is left out when n equals DEFAULT's number.
      if (this.n != com.google.android.datatransport.cct.a.b_2.a_2.DEFAULT.a()) {
         output.b(9, this.n);
      }

   }

   @Override
   public int d() {
      int memoized = this.c;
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

            size = 0 + com.google.c.g.b(1, value);
         }

         int withSource = size;
         if (this.g_3 == 2) {
            int source = (Integer)this.h_3;
            withSource = size + com.google.c.g.c(2, source);
         }

         int eventIndex = 0;

         int withEvents;
         for(withEvents = withSource; eventIndex < this.l.size(); ++eventIndex) {
            withEvents += com.google.c.g.b(3, this.l.get(eventIndex));
         }

         long valueI = this.i_3;
         if (valueI != 0L) {
            withEvents += com.google.c.g.d(4, valueI);
         }

         int extensionIndex = 0;
         int withExtensions = withEvents;
         while(extensionIndex < this.m_3.size()) {
            withExtensions += com.google.c.g.a(this.m_3.get(extensionIndex));
            ++extensionIndex;
         }

         // Field 5's tag, 42, fits in one byte. Each bytes entry therefore adds one tag byte on
         // top of its length-prefixed size; three entries add 3.
         int total = withExtensions + 1 * this.m_3.size();
         if (this.g_3 == 6) {
            String sourceName;
            if (this.g_3 == 6) {
               sourceName = (String)this.h_3;
            } else {
               sourceName = "";
            }

            total += com.google.c.g.b(6, sourceName);
         }

         long valueJ = this.j;
         if (valueJ != 0L) {
            total += com.google.c.g.d(8, valueJ);
         }

         if (this.n != com.google.android.datatransport.cct.a.b_2.a_2.DEFAULT.a()) {
            total += com.google.c.g.d(9, this.n);
         }

         this.c = total;
         return total;
      }
   }

   /**
    * Oneof case enum. zze holds the case number stored in g_3.
    */
   public static enum c_2 implements com.google.c.l.a_2 {
      LOG_SOURCE(2),
      LOG_SOURCE_NAME(6),
      SOURCE_NOT_SET(0);

      private final int zze;

      private c_2(int value) {
         this.zze = value;
      }

      /**
       * Returns a fresh array, so callers cannot alter the one held by the enum.
       */
      public static m.c_2[] a() {
         return (m.c_2[])values().clone();
      }

      /**
       * Maps a case number to its constant. Any number other than 0, 2 or 6 gives null.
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

   public static final class b_2 extends com.google.c.k.a_2<m, m.b_2> implements n {
      private b_2() {
         super(m.d);
      }

      /**
       * Builds event and appends it, copying the list first if it is unmodifiable.
       */
      public m.b_2 a(k.b_2 event) {
         this.b();
         m instance = (m)this.a;
         if (!instance.l.a()) {
            instance.l = com.google.c.k.a(instance.l);
         }

         instance.l.add((k)event.e());
         return this;
      }

      public m.b_2 a(com.google.android.datatransport.cct.a.i info) {
         this.b();
         m instance = (m)this.a;
         instance.k_3 = Objects.requireNonNull(info);
         return this;
      }

      /**
       * Switches the oneof to case 2, dropping any name set before.
       */
      public m.b_2 a(int source) {
         this.b();
         m instance = (m)this.a;
         instance.g_3 = 2;
         instance.h_3 = source;
         return this;
      }

      public m.b_2 a(String sourceName) {
         this.b();
         m instance = (m)this.a;
         // Checked before the case changes, so a null name leaves the oneof untouched.
         Objects.requireNonNull(sourceName);
         instance.g_3 = 6;
         instance.h_3 = sourceName;
         return this;
      }

      public m.b_2 a(com.google.android.datatransport.cct.a.b_2.a_2 tier) {
         this.b();
         ((m)this.a).a(tier);
         return this;
      }

      public m.b_2 a(long value) {
         this.b();
         ((m)this.a).i_3 = value;
         return this;
      }

      public m.b_2 b(long value) {
         this.b();
         ((m)this.a).j = value;
         return this;
      }
   }
}
