/*
 * Static helpers for batching, null-stripping, wrapping and set algebra over Java collections,
 * plus conversions between Identifiable items and their string ids. splitBy, removeNulls and both
 * safe overloads change the collection they receive by deleting its null elements through its
 * iterator, so callers must pass a modifiable collection. The copy, wrap and set-algebra helpers
 * build and return new collections instead.
 */
package com.zendelix.sdk.utils;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {

    /**
     * Splits the elements, in iteration order, into consecutive lists of at most size elements:
     * element i goes to sublist i / size. For example, five items with size 2 give
     * [[a,b],[c,d],[e]]. Nulls are first removed from the input itself, and an empty input yields
     * an empty outer list.
     */
    public static <T> List<List<T>> splitBy(Collection<T> list, int size) {
        if (list == null) {
            throw new IllegalArgumentException("list must not be null");
        }

        removeNulls(list);
        if (size <= 0) {
            throw new IllegalArgumentException("size must be greater than 0");
        }

        List<List<T>> ret = new ArrayList<>();
        int i = 0;
        for (T t : list) {
            int key = i / size;
            List<T> sublist = null;
            if (ret.size() <= key) {
                sublist = new ArrayList<>();
                ret.add(sublist);
            } else {
                sublist = ret.get(key);
            }
            sublist.add(t);
            i++;
        }

        return ret;
    }

    /**
     * Returns the first item whose id equals the given id, or null when none matches. Every item
     * and its id must be non-null, since getId() is dereferenced.
     */
    public static <T extends Identifiable> T findFirst(Collection<T> list, String id) {
        for (T item : list) {
            if (item.getId().equals(id)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Keeps iteration order and skips null items and null ids. Duplicate ids are kept, unlike in
     * asIdSet.
     */
    public static <T extends Identifiable> List<String> asIdList(Collection<T> list) {
        List<String> ret = new ArrayList<>();
        for (T idObject: list) {
            if (idObject != null && idObject.getId() != null) {
                ret.add(idObject.getId());
            }
        }

        return ret;
    }

    public static List<IdObject> asIdObjectList(Collection<String> list) {
        List<IdObject> ret = new ArrayList<>();
        for (String id: list) {
            if (id != null) {
                ret.add(IdObject.builder().id(id).build());
            }
        }

        return ret;
    }

    public static <T extends Identifiable> Set<String> asIdSet(Collection<T> list) {
        Set<String> ret = new HashSet<>();
        for (T idObject: list) {
            if (idObject != null && idObject.getId() != null) {
                ret.add(idObject.getId());
            }
        }

        return ret;
    }

    /**
     * Removal goes through Iterator.remove, so the iterator must support it; an unmodifiable
     * collection throws UnsupportedOperationException here.
     */
    public static void removeNulls(Collection<?> list) {
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o == null) {
                it.remove();
            }
        }
    }

    /**
     * Returns the same list instance with its nulls removed, or a new empty ArrayList for null.
     * safeCopy leaves the argument untouched instead.
     */
    public static <T> List<T> safe(List<T> list) {
        if (list != null) {
            removeNulls(list);
            return list;
        } else {
            return new ArrayList<>();
        }
    }

    public static <T> List<T> safeCopy(List<T> list) {
        List<T> ret = new ArrayList<>();
        if (list != null) {
            ret.addAll(list);
            removeNulls(ret);
        }

        return ret;
    }

    public static <T> List<T> wrap(T obj) {
        List<T> ret = new ArrayList<>();
        ret.add(obj);
        return ret;
    }

    /**
     * Returns null for a null or empty list, so a list whose first element is null looks the same
     * as an empty one.
     */
    public static <T> T unwrap(List<T> list) {
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }

        return null;
    }

    public static <T> List<T> listPlus(List<T> list, T obj) {
        List<T> ret = new ArrayList<>(list);
        ret.add(obj);
        return ret;
    }

    public static <T> Set<T> safe(Set<T> set) {
        if (set != null) {
            removeNulls(set);
            return set;
        } else {
            return new HashSet<>();
        }
    }

    public static <T> Set<T> safeCopy(Set<T> set) {
        Set<T> ret = new HashSet<>();
        if (set != null) {
            ret.addAll(set);
            removeNulls(ret);
        }

        return ret;
    }

    public static <T> Set<T> wrapInSet(T obj) {
        Set<T> ret = new HashSet<>();
        ret.add(obj);
        return ret;
    }

    /**
     * Returns the first element in the set's own iteration order, which for a HashSet is not
     * insertion order.
     */
    public static <T> T unwrap(Set<T> set) {
        if (set != null && !set.isEmpty()) {
            for (T obj : set) {
                return obj;
            }
        }

        return null;
    }

    /**
     * Drains the iterator and stores repeated elements once. With preserveOrder, the result keeps
     * first-seen order.
     */
    public static <T> Set<T> setFromIterator(Iterator<T> iterator, boolean preserveOrder) {
        Set<T> ret = preserveOrder ? new LinkedHashSet<T>() : new HashSet<T>();
        while (iterator.hasNext()) {
            T t = iterator.next();
            ret.add(t);
        }

        return ret;
    }

    public static <T> Set<T> setFromIterator(Iterator<T> iterator) {
        return setFromIterator(iterator, false);
    }

    /**
     * Neither input is modified. With preserveOrder, a's elements come first, followed by elements
     * of b not already present.
     */
    public static <T> Set<T> union(Collection<T> a, Collection<T> b, boolean preserveOrder) {
        Set<T> ret = preserveOrder ? new LinkedHashSet<>(a) : new HashSet<>(a);
        ret.addAll(b);
        return ret;
    }

    public static <T> Set<T> union(Collection<T> a, Collection<T> b) {
        return union(a, b, false);
    }

    /**
     * Keeps the distinct elements of a that b also contains, in a's order when preserveOrder is
     * set.
     */
    public static <T> Set<T> intersection(Collection<T> a, Collection<T> b, boolean preserveOrder) {
        Set<T> ret = preserveOrder ? new LinkedHashSet<>(a) : new HashSet<>(a);;
        ret.retainAll(b);

        return ret;
    }

    public static <T> Set<T> intersection(Collection<T> a, Collection<T> b) {
        return intersection(a, b, false);
    }

    /**
     * Returns the distinct elements of a that are absent from b; for example, a = [1,2,2,3] and b
     * = [2] give {1,3}.
     */
    public static <T> Set<T> subtraction(Collection<T> a, Collection<T> b, boolean preserveOrder) {
        Set<T> ret = preserveOrder ? new LinkedHashSet<>(a) : new HashSet<>(a);;
        ret.removeAll(b);

        return ret;
    }

    public static <T> Set<T> subtraction(Collection<T> a, Collection<T> b) {
        return subtraction(a, b, false);
    }
}
