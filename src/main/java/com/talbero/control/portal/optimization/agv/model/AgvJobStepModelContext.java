/*
 * Binds a CheInstructionTypeEnum, looked up from the context's name, to a control-action predicate
 * and an ordered list of job step types. resolveJobStep turns a move's step names from an
 * AgvJobStepTypeAdapter into AgvJobStepType instances. It returns the first of them that the list
 * contains. A name with no matching enum fails construction with IllegalArgumentException.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.portal.optimization.EnumIndexableObjectBase;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvJobStepModelContext extends EnumIndexableObjectBase<CheInstructionTypeEnum> implements IAgvJobStepModelContext, Serializable {

    public AgvJobStepModelContext(@NotNull final Serializable inGkey, @NotNull final String inName, @NotNull final IAgvControlActionPredicate inPredicate, @NotNull List<IAgvJobStepType> inAgvJobStepSequence) {
        // The super call has to come first, so the name is checked before any field is assigned,
        // and a bad name leaves no half-built object.
        super(lookupEnumAndThrow(inName));
        _name = inName;
        _gkey = inGkey;
        _predicate = inPredicate;
        // The caller's list reference is stored as is, so later changes to that list show through
        // getJobStepSequence and resolveJobStep.
        _jobStepSequence = inAgvJobStepSequence;
    }

    protected static CheInstructionTypeEnum lookupEnumAndThrow(@NotNull final String inName) {
        //Enums have the misfeature that no protection of throwing an NPE.
        try {
            return CheInstructionTypeEnum.getEnum(inName);
        } catch (Exception e) {
            // Any exception from the enum lookup becomes an IllegalArgumentException that names
            // the input.
            throw new IllegalArgumentException("cannot find enum for job step type: " + inName);
        }
    }


    @Override
    @NotNull
    public Serializable getGkey() {
        return _gkey;
    }


    @Override
    @NotNull
    public String getNameKey() {
        return _name;
    }


    @Override
    @NotNull
    public IAgvControlActionPredicate getControlActionPredicate() {
        return _predicate;
    }

    @Override
    public List<IAgvJobStepType> getJobStepSequence() {
        return this._jobStepSequence;
    }

    @Override
    public IAgvJobStepType resolveJobStep(AgvJobStepTypeAdapter inAgvJobStepTypeAdapter) {

        //iterate through the job step types derived from the move, and return the first one that
        // this model context's job step sequence contains.
        for (String step : inAgvJobStepTypeAdapter.getSteps()) {
            AgvJobStepType agvStep = new AgvJobStepType(step);

            //if this model context contains a given move step, return that step
            if (_jobStepSequence.contains(agvStep)) {
                // lastIndexOf returns the sequence's own entry rather than the temporary one. If
                // the sequence repeats a step, the later occurrence wins.
                return _jobStepSequence.get(_jobStepSequence.lastIndexOf(agvStep));

            }
        }

        // Null when none of the adapter's steps is in the sequence, including when the adapter
        // yields no steps.
        return null;
    }

    private static final Logger LOGGER = LogManager.getLogger(AgvJobStepModelContext.class);


    private final IAgvControlActionPredicate _predicate;
    private final Serializable _gkey;
    private final String _name;

    private final List<IAgvJobStepType> _jobStepSequence;
}
