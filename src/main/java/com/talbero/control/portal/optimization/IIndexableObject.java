package com.talbero.control.portal.optimization;

/**
 * This is an extension / customization of {@link IKeyedObject}.
 */
public interface IIndexableObject extends IKeyedObject {

    /**
     * This method takes an array of <CODE>IIndexableObject</CODE>s and assigns a sequential index starting at 0,
     * to each element.
     *
     * @param inArrayOfObjects array of objects which gets mutated
     */
    static void assignIndex(IIndexableObject[] inArrayOfObjects) {
        // Example: an array of three gets indexes 0, 1, 2 with base 0, so getIndex and
        // getZeroBasedIndex agree. An empty array is left untouched, and a null element throws
        // NullPointerException.
        for (int i = 0; i < inArrayOfObjects.length; ++i) {
            final IIndexableObject myObject = inArrayOfObjects[i];
            myObject.setIndex(i, 0);
        }
    }

    /**
     * Returns the index of this object.
     */
    int getIndex();

    /**
     * The method returns 0-based index which is typically needed when an object is stored in an array or a matrix.
     * Typically, such array starts at 0 or 1.
     * This method is a simple way to obtain an index of an object broadcasting clearly and unequivocally what it
     * represents - 0-based index.
     *
     * @return 0-based index
     */
    int getZeroBasedIndex();

    /**
     * The method assigns a relative index. It also knows the expected
     * base. Both parameters combined are needed to compute 0-based relative indexes which is useful when objects are
     * to be stored in arrays.
     *
     * @param inRelativeIndex relative index, for example, 0 in Vector or 1 in R Vector which are 0 and 1-based respectively
     * @param inBaseIndex constant numeric base index for this object to be valid.
     */
    void setIndex(int inRelativeIndex, int inBaseIndex);

}
