/*
 * Ties an instruction-type name to the enum it resolves to, a control-action predicate and an
 * ordered list of job step types. resolveJobStep walks the adapter's step names in order and
 * returns the matching entry from that list.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.portal.optimization.EnumIndexableObjectBase;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AhtJobStepModelContext extends EnumIndexableObjectBase<CheInstructionTypeEnum> implements IAhtJobStepModelContext {
    public AhtJobStepModelContext(@NotNull Serializable inGkey,
                                  @NotNull String inName,
                                  @NotNull IAhtControlActionPredicate inPredicate,
                                  @NotNull List<IAhtJobStepType> inAgvJobStepSequence) {
        // The name must resolve to a CheInstructionTypeEnum before the base class is built; any
        // exception from the lookup becomes an IllegalArgumentException naming the name.
        super(lookupEnumAndThrow(inName));
        _name = inName;
        _gkey = inGkey;
        _predicate = inPredicate;
        // The sequence is kept by reference, so later changes by the caller show here.
        _jobStepSequence = inAgvJobStepSequence;
    }


    protected static CheInstructionTypeEnum lookupEnumAndThrow(@NotNull String inName) {

        try {
            return CheInstructionTypeEnum.getEnum(inName);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot find enum for job step type: " + inName);
        }

    }

    @Override
    public @NotNull Serializable getGkey() {
        return _gkey;
    }

    @Override
    public @NotNull String getNameKey() {
        return _name;
    }

    @Override
    public @NotNull IAhtControlActionPredicate getControlActionPredicate() {
        return _predicate;
    }

    @Override
    public List<IAhtJobStepType> getJobStepSequence() {
        return _jobStepSequence;
    }

    @Override
    public IAhtJobStepType resolveJobStep(AhtJobStepTypeAdapter inAhtJobStepTypeAdapter) {
        // The first adapter step found in the sequence wins, and later adapter steps are not
        // looked at. Matching relies on AhtJobStepType equality; if the sequence holds the step
        // more than once, the last occurrence is returned. Returns null when no step matches.
        for (String step : inAhtJobStepTypeAdapter.getSteps()) {
            final AhtJobStepType agvStep = new AhtJobStepType(step);
            if (_jobStepSequence.contains(agvStep)) {
                return _jobStepSequence.get(_jobStepSequence.lastIndexOf(agvStep));
            }
        }
        return null;
    }

    private static final Logger LOGGER = LogManager.getLogger(AhtJobStepModelContext.class);
    private final IAhtControlActionPredicate _predicate;
    private final Serializable _gkey;
    private final String _name;
    private final List<IAhtJobStepType> _jobStepSequence;
}
