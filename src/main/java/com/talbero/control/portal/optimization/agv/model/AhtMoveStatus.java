/*
 * Binds an AGV move status name to a simplified WiMoveStageEnum stage, keeping the original name
 * as gkey and name key.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.portal.optimization.EnumIndexableObjectBase;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class AhtMoveStatus extends EnumIndexableObjectBase<WiMoveStageEnum> implements IAhtMoveStatus {
    public AhtMoveStatus(String inName) {
        super(lookupEnumAndThrow(inName));
        _name = inName;
    }

    /**
     * Returns only simplified cases for AGV move stages from AGV move status names.
     */
    protected static WiMoveStageEnum lookupEnumAndThrow(@NotNull final String inName) {
        try {
            // A switch on a null String throws NullPointerException, which is the only way the
            // catch below is reached; it turns that into IllegalArgumentException.
            switch (inName) {
                case "Complete" :
                    return WiMoveStageEnum.COMPLETE;
                case "Carried" :
                    return WiMoveStageEnum.CARRY_UNDERWAY;
                // Every other name, such as "Planned" or "Protected", falls to PLANNED, so
                // different statuses share one stage while keeping their own names.
                default:
                    //return the planned stage as the last resort.
                    return WiMoveStageEnum.PLANNED;
            }
        } catch (final Exception ex) {
            throw new IllegalArgumentException("cannot find enum for AGV move status: " + inName);
        }
    }

    @NotNull
    @Override
    public Serializable getGkey() {
        return _name;
    }

    @NotNull
    @Override
    public String getNameKey() {
        return _name;
    }

    private final String _name;
}
