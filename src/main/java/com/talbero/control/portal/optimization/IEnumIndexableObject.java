package com.talbero.control.portal.optimization;

import com.talbero.framework.util.AtomizedEnum;

import org.jetbrains.annotations.NotNull;

/**
 * An indexable object that wraps an enum value.
 *
 * @see EnumIndexableObjectBase
 */
public interface IEnumIndexableObject extends IIndexableObject {

    /**
     * Returns the enum value this object wraps.
     */
    @NotNull
    AtomizedEnum asEnum();

}
