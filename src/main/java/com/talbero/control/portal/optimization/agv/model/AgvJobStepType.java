/*
 * Wraps a CheJobStepStateEnum looked up by name and keeps that name as both gkey and name key. Two
 * instances built from the same name therefore share a key. IDLE is a shared instance used
 * elsewhere to compare against a worker's current step.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.EnumIndexableObjectBase;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AgvJobStepType
        extends EnumIndexableObjectBase<CheJobStepStateEnum>
        implements IAgvJobStepType {
    public AgvJobStepType(final String inName) {
        // An unknown name throws IllegalArgumentException before _name is set.
        super(lookupEnumAndThrow(inName));
        _name = inName;
    }

    protected static CheJobStepStateEnum lookupEnumAndThrow(@NotNull final String inName) {
        //Enums have the misfeature that no protection of throwing an NPE.
        try {
            return CheJobStepStateEnum.getEnum(inName);
        } catch (Exception e) {
            // Any exception raised by the lookup is turned into IllegalArgumentException with the
            // offending name.
            throw new IllegalArgumentException("cannot find enum for job step type: " + inName);
        }
    }


    @Override
    @NotNull
    public CheJobStepStateEnum getEnum() {
        return asEnum();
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
        return getNameKey();
    }

    private final String _name;

    /**
     * Compared by name key, for example in AgvWorker.getLastKnownTime.
     */
    public static final IAgvJobStepType IDLE = new AgvJobStepType("IDLE");

    static List<String> _unifiedJobStepModel = new ArrayList<>();


}
