/*
 * Unboxes an Integer array into a new int array. A null input stays null, and a zero-length input
 * returns the shared EMPTY_INT_ARRAY instead of allocating a new array.
 */
package unnamed;

public class IntArrays {
    public static final int[] EMPTY_INT_ARRAY = new int[0];

    public static int[] toIntArray(Integer[] collection) {
        int[] result;

        if(collection == null) {
            result = null;
        } else if(collection.length == 0) {
            result = EMPTY_INT_ARRAY;
        } else {
            result = new int[collection.length];
            for(int i = 0 ; i < collection.length ; i++) {
                // Auto-unboxing throws NullPointerException on a null element; for example, {1, 2}
                // becomes a new int[]{1, 2}.
                result[i] = collection[i];
            }
        }

        return result;
    }
}
