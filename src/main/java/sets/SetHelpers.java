/*
 * Builds ordered sets from arrays.
 */
package sets;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetHelpers {
    private SetHelpers() {}

    /**
     * Duplicates are dropped and first-occurrence order is kept: [b, a, b] gives [b, a].
     */
    public static <T> Set<T> setOf(T[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
