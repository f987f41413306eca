package com.google.android.datatransport.cct.a;

import com.google.c.s;

import java.io.IOException;
import java.io.InputStream;

/**
 * Message with long f (field 1) and nested g_3 (field 3). A zero f and a null g_3 are left out
 * when writing and sizing.
 */
public final class o extends com.google.c.k<o, o.b_2> implements p {
   private static final o d;
   private static volatile s<o> e;
   private long f;
   private com.google.android.datatransport.cct.a.d_2 g_3;

   static {
      o instance = new o();
      d = instance;
      instance.k();
   }

   private o() {
   }

   /**
    * Parses one whole message from the stream. Malformed data throws com.google.c.m.
    */
   public static o a(InputStream stream) throws com.google.c.m {
      return com.google.c.k.a(d, stream);
   }

   @Override
   protected final Object a(com.google.c.k.i method, Object arg0, Object arg1) {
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
         com.google.c.k.j visitor = (com.google.c.k.j)arg0;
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

         this.f = visitor.a(hasOwnF, ownF, hasOtherF, other.f);
         // g_3 is merged as a nested message, not replaced.
         this.g_3 = visitor.a(this.g_3, other.g_3);
         com.google.c.k.h mergeVisitor = com.google.c.k.h.a;
         return this;
      case MERGE_FROM_STREAM:
         com.google.c.f input = (com.google.c.f)arg0;
         com.google.c.i extensionRegistry = (com.google.c.i)arg1;

         while(!done) {
            try {
               int tag = input.a();
               if (tag == 0) {
                  done = true;
               } else if (tag == 8) {
                  this.f = input.c();
               } else if (tag == 26) {
                  com.google.c.k.a_2 builder;
                  if (this.g_3 != null) {
                     builder = (com.google.android.datatransport.cct.a.d_2.b_2)this.g_3.m();
                  } else {
                     builder = null;
                  }

                  this.g_3 = input.a(com.google.android.datatransport.cct.a.d_2.b(), extensionRegistry);
                  if (builder != null) {
                     builder.b(this.g_3);
                     this.g_3 = (com.google.android.datatransport.cct.a.d_2)builder.d();
                  }
               } else if (!input.b(tag)) {
                  done = true;
               }
            } catch (com.google.c.m protocolException) {
               throw new RuntimeException(protocolException.a(this));
            } catch (IOException ioException) {
               throw new RuntimeException((new com.google.c.m(ioException.getMessage())).a(this));
            }
         }

         // Parsed values stay in this instance, while the shared default d is returned.
         return d;
      case GET_DEFAULT_INSTANCE:
         return d;
      case GET_PARSER:
         if (e == null) {
            synchronized(o.class) {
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
      long valueF = this.f;
      if (valueF != 0L) {
         output.a(1, valueF);
      }

      com.google.android.datatransport.cct.a.d_2 nested = this.g_3;
      if (nested != null) {
         com.google.android.datatransport.cct.a.d_2 value = nested;
         if (nested == null) {
            value = com.google.android.datatransport.cct.a.d_2.a();
         }

         output.a(3, value);
      }

   }

   /**
    * Returns 0 when field 1 was absent.
    */
   public long b() {
      return this.f;
   }

   @Override
   public int d() {
      int memoized = this.c;
      if (memoized != -1) {
         return memoized;
      } else {
         long valueF = this.f;
         int size = 0;
         if (valueF != 0L) {
            size = 0 + com.google.c.g.d(1, valueF);
         }

         com.google.android.datatransport.cct.a.d_2 nested = this.g_3;
         int total = size;
         if (nested != null) {
            com.google.android.datatransport.cct.a.d_2 value = nested;
            if (nested == null) {
               value = com.google.android.datatransport.cct.a.d_2.a();
            }

            total = size + com.google.c.g.b(3, value);
         }

         this.c = total;
         return total;
      }
   }

   public static final class b_2 extends com.google.c.k.a_2<o, o.b_2> implements p {
      private b_2() {
         super(o.d);
      }
   }
}
