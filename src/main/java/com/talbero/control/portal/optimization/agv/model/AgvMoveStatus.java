/*
 * Maps AGV move status names onto WiMoveStageEnum stages and keeps the original name as both gkey
 * and name key. Several names can share a stage, since unknown names and "NotDispatched" both give
 * PLANNED.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.portal.optimization.EnumIndexableObjectBase;
import com.sun.istack.NotNull;

import java.io.Serializable;

public class AgvMoveStatus extends EnumIndexableObjectBase<WiMoveStageEnum> implements IAgvMoveStatus {
    private final String _name;


    public AgvMoveStatus(String inName) {
        super(lookupEnumAndThrow(inName));
        this._name = inName;
    }

    protected static WiMoveStageEnum lookupEnumAndThrow(@NotNull final String inName) {
        //Enums have the misfeature that no protection of throwing an NPE.
        try {
            final WiMoveStageEnum result;
            // Carried maps to CARRY_UNDERWAY, Complete to COMPLETE, Suspended to NONE, and
            // NotDispatched or any other non-null name to PLANNED. A switch on a null String
            // throws NullPointerException, which the catch below turns into
            // IllegalArgumentException.
            switch (inName) {
                case "Carried":
                    result = WiMoveStageEnum.CARRY_UNDERWAY;
                    break;
                case "Complete":
                    result = WiMoveStageEnum.COMPLETE;
                    break;
                case "NotDispatched":
                    result = WiMoveStageEnum.PLANNED;
                    break;
                case "Suspended":
                    result = WiMoveStageEnum.NONE;
                    break;
                default:
                    result = WiMoveStageEnum.PLANNED;
            }
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot find enum for AGV move status: " + inName);
        }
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
}
