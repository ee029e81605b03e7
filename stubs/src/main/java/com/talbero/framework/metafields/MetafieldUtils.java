package com.talbero.framework.metafields;

/** Stand-in for the host platform's metafield helpers: only what this module calls. */
public class MetafieldUtils {

    private MetafieldUtils() {
    }

    /** @return one array holding the ids of the given arrays in order */
    public static MetafieldId[] concatArrays(final MetafieldId[]... inArrays) {
        int size = 0;
        for (MetafieldId[] array : inArrays) {
            size += array.length;
        }
        MetafieldId[] result = new MetafieldId[size];
        int at = 0;
        for (MetafieldId[] array : inArrays) {
            System.arraycopy(array, 0, result, at, array.length);
            at += array.length;
        }
        return result;
    }
}
