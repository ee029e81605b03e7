package com.talbero.framework.portal.query;

import com.talbero.framework.metafields.MetafieldId;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's reference, from a sub-query, to a field of the outer query: only what this module calls. */
public class OuterQueryMetafieldId implements MetafieldId {

    private final MetafieldId _outerField;

    private OuterQueryMetafieldId(@NotNull final MetafieldId inOuterField) {
        _outerField = inOuterField;
    }

    /** @return a reference to the given field of the outer query */
    @NotNull
    public static OuterQueryMetafieldId valueOf(@NotNull final MetafieldId inOuterField) {
        return new OuterQueryMetafieldId(inOuterField);
    }

    @Override
    public String getFieldId() {
        return _outerField.getFieldId();
    }

    @Override
    public String getQualifiedId() {
        return _outerField.getQualifiedId();
    }

    @Override
    public MetafieldId getMfidLeftMostNode() {
        return _outerField.getMfidLeftMostNode();
    }

    @Override
    public MetafieldId getMfidRightMostNode() {
        return _outerField.getMfidRightMostNode();
    }

    @Override
    public boolean equals(final Object inOther) {
        return inOther instanceof OuterQueryMetafieldId && _outerField.equals(((OuterQueryMetafieldId) inOther)._outerField);
    }

    @Override
    public int hashCode() {
        return 31 * _outerField.hashCode();
    }

    @Override
    public String toString() {
        return "outer." + _outerField;
    }
}
