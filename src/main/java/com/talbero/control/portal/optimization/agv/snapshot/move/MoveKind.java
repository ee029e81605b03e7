/*
 * Wraps a move kind name together with the WiMoveKindEnum constant it resolves to; the name itself
 * serves as the key and the name key.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.EnumIndexableObjectBase;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class MoveKind extends EnumIndexableObjectBase<WiMoveKindEnum> implements IMoveKind {

    /**
     * Any exception from the enum lookup, whatever its type, is rethrown as
     * IllegalArgumentException naming the unknown value, so callers handle one exception type.
     */
    protected static WiMoveKindEnum lookupEnumAndThrow(@NotNull String inName) {
        try {
            return WiMoveKindEnum.getEnum(inName);
        } catch (Exception ex) {
            // normalize exception type
            //noinspection StringConcatenationMissingWhitespace
            throw new IllegalArgumentException("cannot find enum for job step type: " + inName);
        }
    }

    private final String _name;

    public MoveKind(String inName) {
        // The lookup runs inside the super call, so an unknown name fails before the name field is
        // set.
        super(lookupEnumAndThrow(inName));
        _name = inName;
    }

    @Override
    @NotNull
    public Serializable getGkey() {
        return _name;
    }

    @Override
    @NotNull
    public String getNameKey() {
        return _name;
    }

    @Override
    public String toString() {
        return "MoveKind{" +
                "_index=" + this.getIndex() +
                ", _name='" + _name + '\'' +
                '}';
    }
}
