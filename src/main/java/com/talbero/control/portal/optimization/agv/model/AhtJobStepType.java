/*
 * Wraps a job step name as an indexable object tied to the matching CheJobStepStateEnum, with the
 * name serving as gkey, name key and string form while getEnum exposes the enum.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.EnumIndexableObjectBase;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the job step type of Navis AGV object model.
 */
public class AhtJobStepType extends EnumIndexableObjectBase<CheJobStepStateEnum> implements IAhtJobStepType {

    /**
     * Shared idle instance built at class load; if the enum lookup for "IDLE" threw, class
     * initialization itself would fail.
     */
    public static final IAhtJobStepType IDLE = new AhtJobStepType("IDLE");

    public AhtJobStepType(String inName) {
        super(lookupEnumAndThrow(inName));
        _name = inName;
    }

    /**
     * Any exception from the enum lookup is rethrown as IllegalArgumentException carrying the
     * name, so callers see one failure type; a null returned by the lookup is not checked here.
     */
    protected static CheJobStepStateEnum lookupEnumAndThrow(@NotNull final String inName) {
        try {
            return CheJobStepStateEnum.getEnum(inName);

        } catch (final Exception ex) {
            throw new IllegalArgumentException("cannot find enum for job step type: " + inName);
        }
    }

    @NotNull
    @Override
    public CheJobStepStateEnum getEnum() {
        return asEnum();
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

    @Override
    public String toString() {
        return getNameKey();
    }

    static List<String> _unifiedJobStepModel = new ArrayList<String>();

    private final String _name;

}
