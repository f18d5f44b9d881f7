package com.google.firebase.q;

import com.google.firebase.components.q;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i {

    private final String a;

    private final d_2 b;

    c_2(Set<f> set, d_2 libraryRegistry) {
        // Built once from the fixed set; the registry's set is read again on each call to a().
        this.a = d(set);
        this.b = libraryRegistry;
    }

    public static com.google.firebase.components.d_2<i> b() {
        com.google.firebase.components.d_2.b_2 builder = com.google.firebase.components.d_2.a(i.class);
        builder.b(q.j(f.class));
        builder.e(container -> new c_2(container.c(f.class), d_2.a()));
        return builder.d();
    }

    /**
     * Joins entries as b()/c() separated by single spaces, with no trailing space; an empty set
     * yields an empty string.
     */
    private static String d(Set<f> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<f> it = set.iterator();
        while (it.hasNext()) {
            f libraryInfo = it.next();
            sb.append(libraryInfo.b());
            sb.append('/');
            sb.append(libraryInfo.c());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String a() {
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + " " + d(this.b.b());
    }
}
