package com.talbero.control.portal.optimization;

import com.talbero.framework.util.AtomizedEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * This is implementation of {@link IEnumIndexableObject} interface that is suitable as a base for user implementation.
 *
 */
public class EnumIndexableObjectBase<T extends AtomizedEnum> extends AbstractIndexableObject
        implements IEnumIndexableObject {

    public EnumIndexableObjectBase(@NotNull final T inEnum) {
        _enum = inEnum;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public T asEnum() {
        return _enum;
    }

    /**
     * The gkey is defined by the name of the original enum.
     */
    @NotNull
    @Override
    public Serializable getGkey() {
        // Gkey and name key are both the enum name. Two wrappers of the same enum value are
        // therefore equal and are rejected as duplicates by IndexSet.
        return _enum.getName();
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String getNameKey() {
        return _enum.getName();
    }

    protected final T _enum;

}
