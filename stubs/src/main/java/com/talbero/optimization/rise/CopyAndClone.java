package com.talbero.optimization.rise;

import java.util.Arrays;

/**
 * Stand-in for the optimisation library's copy-and-clone contract: an object that can copy the value of another of
 * its kind, make a deep copy of itself and compare deeply. Only what this module calls.
 *
 * @param <T> the kind of object copied
 */
public interface CopyAndClone<T> {

    /** Copies the value of the other object into this one. */
    void copyValueOf(T inOther);

    /** @return a deep copy of this object */
    T safeClone();

    /** @return whether the other object has the same value */
    boolean deepEquals(T inOther);

    /** Copies each element of the source into the element of the target at the same index (both of one length). */
    static <T extends CopyAndClone<T>> void copyValueOf1D(final T[] inSource, final T[] inTarget) {
        for (int i = 0; i < inSource.length; i++) {
            inTarget[i].copyValueOf(inSource[i]);
        }
    }

    /** Copies each row of the source into the row of the target at the same index. */
    static <T extends CopyAndClone<T>> void copyValueOf2D(final T[][] inSource, final T[][] inTarget) {
        for (int i = 0; i < inSource.length; i++) {
            copyValueOf1D(inSource[i], inTarget[i]);
        }
    }

    /** @return a new array of the same component type holding a deep copy of each element (null stays null) */
    static <T extends CopyAndClone<T>> T[] safeClone1D(final T[] inArray) {
        final T[] clone = Arrays.copyOf(inArray, inArray.length);
        for (int i = 0; i < clone.length; i++) {
            if (clone[i] != null) {
                clone[i] = clone[i].safeClone();
            }
        }
        return clone;
    }

    /** @return a new array holding a deep copy of each row */
    static <T extends CopyAndClone<T>> T[][] safeClone2D(final T[][] inArray) {
        final T[][] clone = Arrays.copyOf(inArray, inArray.length);
        for (int i = 0; i < clone.length; i++) {
            if (clone[i] != null) {
                clone[i] = safeClone1D(clone[i]);
            }
        }
        return clone;
    }

    /** @return whether both arrays have the same length and deeply equal elements at each index */
    static <T extends CopyAndClone<T>> boolean deepEquals1D(final T[] inFirst, final T[] inSecond) {
        if (inFirst == inSecond) {
            return true;
        }
        if (inFirst == null || inSecond == null || inFirst.length != inSecond.length) {
            return false;
        }
        for (int i = 0; i < inFirst.length; i++) {
            final T a = inFirst[i];
            final T b = inSecond[i];
            if (a == null ? b != null : (b == null || !a.deepEquals(b))) {
                return false;
            }
        }
        return true;
    }

    /** @return whether both arrays have the same shape and deeply equal elements */
    static <T extends CopyAndClone<T>> boolean deepEquals2D(final T[][] inFirst, final T[][] inSecond) {
        if (inFirst == inSecond) {
            return true;
        }
        if (inFirst == null || inSecond == null || inFirst.length != inSecond.length) {
            return false;
        }
        for (int i = 0; i < inFirst.length; i++) {
            if (!deepEquals1D(inFirst[i], inSecond[i])) {
                return false;
            }
        }
        return true;
    }
}
