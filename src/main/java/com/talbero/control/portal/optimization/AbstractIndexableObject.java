package com.talbero.control.portal.optimization;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Identity is the gkey alone. equals and hashCode never read the index fields, so setIndex may
 * change them while the object sits in a hash set or map.
 */
public abstract class AbstractIndexableObject implements IIndexableObject, Serializable {
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final int getIndex() {
        // Both index fields stay 0 until setIndex is called.
        return _relativeIndex;
    }

    /**
     * The method returns 0-based index which is typically needed when an object is stored in an array or a matrix.
     * Typically, such array starts at 0 or 1.
     * This method is a simple way to obtain an index of an object broadcasting clearly and unequivocally what it
     * represents - 0-based index.
     *
     * @return 0-based index
     */
    @Override
    public final int getZeroBasedIndex() {
        // Example: relative index 5 with base 1 gives zero-based index 4; relative 0 with base 0
        // gives 0.
        return _relativeIndex - _baseIndex;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void setIndex(final int inRelativeIndex, final int inBaseIndex) {
        _relativeIndex = inRelativeIndex;
        _baseIndex = inBaseIndex;
    }

    //TODO this may be a default implementation
    @Override
    @NotNull public abstract Serializable getGkey();

    // TODO this may be a default implementation
    @NotNull
    @Override
    public abstract String getNameKey();

    /**
     * Instances of this class are equal when they have the same
     * primary keys (gkeys). This method is consistent with {@link #hashCode()}.
     */
    @Override
    public boolean equals(final Object inObj) {
        boolean result = false;
        if (inObj == this) {
            return true;
        }
        else if (inObj instanceof AbstractIndexableObject) {
            final AbstractIndexableObject other = (AbstractIndexableObject) inObj;
            // Objects of different subclasses are equal when their gkeys are equal.
            result = this.getGkey().equals(other.getGkey());
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        // Matches equals: equal gkeys always give equal hash codes.
        return getGkey().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{gkey=" + getGkey() + ", name=" + getNameKey() + '}';
    }

    private int _relativeIndex;

    private int _baseIndex;
    
}
