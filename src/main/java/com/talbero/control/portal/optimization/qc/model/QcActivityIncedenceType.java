/*
 * Lists the ways a timing relates to an activity, and makes each constant an indexable object
 * whose index comes from its ordinal and whose gkey is the constant itself.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

import static com.google.common.base.Preconditions.checkArgument;

public enum QcActivityIncedenceType implements IIndexableObject {
    NO_OVERLAP_WITH_ACTIVITY,
    FULL_OVERLAP_WITH_ACTIVITY,
    START_AFTER_ACTIVITY,
    END_BEFORE_ACTIVITY,
    START_RIGHT_AFTER_ACTIVITY,
    END_RIGHT_BEFORE_ACTIVITY;

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIndex() {
        // The index is 1-based: NO_OVERLAP_WITH_ACTIVITY is 1 and END_RIGHT_BEFORE_ACTIVITY is 6.
        return ordinal() + 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getZeroBasedIndex() {
        return ordinal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIndex(int inRelativeIndex, int inBaseIndex) {
        // The index of an enum constant cannot change, so this only checks that the caller's
        // numbering agrees; base 1 with relative index 3 passes only for START_AFTER_ACTIVITY,
        // whose ordinal is 2.
        checkArgument(inBaseIndex == 1, "unexpected base index");
        checkArgument(inRelativeIndex - inBaseIndex == ordinal(), "unexpected relative index");
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Serializable getGkey() {
        // The constant is itself Serializable, as every enum is, so it serves directly as the key.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String getNameKey() {
        return name();
    }
}
