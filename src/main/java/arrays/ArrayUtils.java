/*
 * Static array helper whose single() returns the lone element, throwing when there is none or more
 * than one.
 */
package arrays;

import java.util.NoSuchElementException;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * The only element of the array: an empty array throws NoSuchElementException, a longer one
     * IllegalArgumentException.
     */
    public static <T> T single(T[] array) {
        switch (array.length) {
            case 0:
                throw new NoSuchElementException("Array is empty.");
            case 1:
                return array[0];
            default:
                throw new IllegalArgumentException("Array has more than one element.");
        }
    }
}
