/*
 * Loop-based list helpers: findFirst, filter and map walk the list in order and don't change it
 * themselves, while sortInPlace reorders the caller's own list.
 */
package app.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Returns null when nothing matches.
     */
    public static <T> T findFirst(List<T> list, Predicate<T> predicate) {
        for (T item : list) {
            if (predicate.test(item)) {
                // Only the first match is returned; a matching null item also yields null, the
                // same as no match.
                return item;
            }
        }
        return null;
    }

    /**
     * Returns a new list that the caller may change.
     */
    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public static <T, R> List<R> map(List<T> list, Function<T, R> mapper) {
        List<R> result = new ArrayList<>();
        for (T item : list) {
            // One output per input, in input order, so the result has the list's size.
            result.add(mapper.apply(item));
        }
        return result;
    }

    public static <T> void sortInPlace(List<T> list, Comparator<? super T> comparator) {
        // Uses List.sort, so an unmodifiable list throws and a null comparator sorts by natural
        // order.
        list.sort(comparator);
    }
}
