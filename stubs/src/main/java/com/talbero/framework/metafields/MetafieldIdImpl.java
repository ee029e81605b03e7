package com.talbero.framework.metafields;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's metafield id value: a field id, or a path of ids for a compound field. */
class MetafieldIdImpl implements MetafieldId {

    private final String _fieldId;

    MetafieldIdImpl(@NotNull final String inFieldId) {
        _fieldId = inFieldId;
    }

    @Override
    public String getFieldId() {
        return _fieldId;
    }

    @Override
    public String getQualifiedId() {
        return _fieldId;
    }

    @Override
    public MetafieldId getMfidLeftMostNode() {
        int dot = _fieldId.indexOf('.');
        return dot < 0 ? this : new MetafieldIdImpl(_fieldId.substring(0, dot));
    }

    @Override
    public MetafieldId getMfidRightMostNode() {
        int dot = _fieldId.lastIndexOf('.');
        return dot < 0 ? this : new MetafieldIdImpl(_fieldId.substring(dot + 1));
    }

    @Override
    public boolean equals(final Object inOther) {
        return inOther instanceof MetafieldId && _fieldId.equals(((MetafieldId) inOther).getQualifiedId());
    }

    @Override
    public int hashCode() {
        return _fieldId.hashCode();
    }

    @Override
    public String toString() {
        return _fieldId;
    }
}
