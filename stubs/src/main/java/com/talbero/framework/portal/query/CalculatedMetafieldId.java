package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.MetafieldId;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's calculated field (arithmetic of two fields): only what this module calls. */
public class CalculatedMetafieldId implements MetafieldId {

    private final String _operator;
    private final MetafieldId _left;
    private final MetafieldId _right;

    private CalculatedMetafieldId(@NotNull final String inOperator, @NotNull final MetafieldId inLeft, @NotNull final MetafieldId inRight) {
        _operator = inOperator;
        _left = inLeft;
        _right = inRight;
    }

    /** @return the field that is the first field minus the second */
    @NotNull
    public static CalculatedMetafieldId subtract(@NotNull final MetafieldId inLeft, @NotNull final MetafieldId inRight) {
        return new CalculatedMetafieldId("-", inLeft, inRight);
    }

    @Override
    public String getFieldId() {
        return "(" + _left.getFieldId() + _operator + _right.getFieldId() + ")";
    }

    @Override
    public String getQualifiedId() {
        return "(" + _left.getQualifiedId() + _operator + _right.getQualifiedId() + ")";
    }

    /** @return the calculation as HQL, with fields read from the given alias */
    @NotNull
    String toHql(@NotNull final String inAlias) {
        return "(" + Predicate.toHql(_left, inAlias) + _operator + Predicate.toHql(_right, inAlias) + ")";
    }

    @Override
    public MetafieldId getMfidLeftMostNode() {
        return this;
    }

    @Override
    public MetafieldId getMfidRightMostNode() {
        return this;
    }

    @Override
    public boolean equals(final Object inOther) {
        return inOther instanceof CalculatedMetafieldId && getQualifiedId().equals(((CalculatedMetafieldId) inOther).getQualifiedId());
    }

    @Override
    public int hashCode() {
        return getQualifiedId().hashCode();
    }

    @Override
    public String toString() {
        return getQualifiedId();
    }
}
