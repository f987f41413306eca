package com.google.android.datatransport.cct.a;

import com.google.c.k;
import com.google.c.s;

import java.io.IOException;
import java.util.Objects;

/**
 * Message holding only a repeated m as field 1; an empty list serialises to zero bytes.
 */
public final class g extends k<g, g.b_2> implements com.google.android.datatransport.cct.a.h {
    private static final g d = new g();
    private static volatile s<g> e;
    private com.google.c.l.b_2<m> f = n();

    private g() {
    }

    /**
     * The constructor is private, so new values must be assembled through this builder.
     */
    public static b_2 a() {
        return d.m();
    }

    @Override // com.google.c.k
    protected final Object a(k.i methodToInvoke, Object arg0, Object arg1) {
        boolean done = false;
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new g();
            case IS_INITIALIZED:
                return d;
            case MAKE_IMMUTABLE:
                this.f.b();
                return null;
            case NEW_BUILDER:
                return new b_2();
            case VISIT:
                k.j visitor = (k.j) arg0;
                this.f = visitor.a(this.f, ((g) arg1).f);
                k.h mergeVisitor = k.h.a;
                return this;
            case MERGE_FROM_STREAM:
                com.google.c.f input = (com.google.c.f) arg0;
                com.google.c.i extensionRegistry = (com.google.c.i) arg1;
                while (!done) {
                    try {
                        try {
                            int tag = input.a();
                            if (tag != 0) {
                                // 10 = 1×8+2, one length-delimited m per record, appended in the
                                // order read.
                                if (tag == 10) {
                                    if (!this.f.a()) {
                                        this.f = k.a(this.f);
                                    }
                                    this.f.add(input.a(m.b(), extensionRegistry));
                                } else if (!input.b(tag)) {
                                    done = true;
                                }
                            } else {
                                // tag 0 marks the end of the input
                                done = true;
                            }
                        } catch (com.google.c.m e) {
                            throw new RuntimeException(e.a(this));
                        } catch (IOException ioException) {
                            throw new RuntimeException(new com.google.c.m(ioException.getMessage()).a(this));
                        }
                    } catch (Throwable throwable) {
                        throw throwable;
                    }
                }
            case GET_DEFAULT_INSTANCE:
                return d;
            case GET_PARSER:
                if (e == null) {
                    synchronized (g.class) {
                        if (e == null) {
                            e = new k.b_2(d);
                        }
                    }
                }
                return e;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class b_2 extends k.a_2<g, b_2> implements com.google.android.datatransport.cct.a.h {
        private b_2() {
            super(g.d);
        }

        /**
         * b() is called before the wrapped message is changed; keep that order.
         */
        public b_2 a(m value) {
            b();
            ((g) this.a).a(value);
            return this;
        }
    }

    @Override
    public void a(com.google.c.g output) throws IOException {
        for (int i = 0; i < this.f.size(); i++) {
            output.a(1, this.f.get(i));
        }
    }

    @Override
    public int d() {
        int memoized = this.c;
        if (memoized != -1) {
            return memoized;
        }
        int size = 0;
        for (int i = 0; i < this.f.size(); i++) {
            size += com.google.c.g.b(1, this.f.get(i));
        }
        this.c = size;
        return size;
    }

    /**
     * A null value throws NullPointerException before the list is touched.
     */
    private void a(m value) {
        Objects.requireNonNull(value);
        // As in parsing, the list is swapped for k.a(f) when f.a() reports false, before add.
        if (!this.f.a()) {
            this.f = k.a(this.f);
        }
        this.f.add(value);
    }

    static {
        d.k();
    }
}
