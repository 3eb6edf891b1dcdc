// Stand-in for a hidden platform interface that ACRA 4.9.2 (IOUtils) was built against and that
// newer Android platforms no longer have: only the member ACRA calls.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
