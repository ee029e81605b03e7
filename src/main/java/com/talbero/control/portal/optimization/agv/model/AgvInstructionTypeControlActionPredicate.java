/*
 * Narrows the command type filter by also requiring the move's instruction type to contain every
 * name part of a given instruction type.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;

import edu.emory.mathcs.backport.java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Selects actions that match a given AgvInstructionType
 */
public class AgvInstructionTypeControlActionPredicate extends AgvControlCommandTypeControlActionPredicate {

    protected IAgvInstructionType _agvInstructionType;

    /**
     * Leaves the instruction type null and the command list empty, so apply returns false before
     * that field is read.
     */
    protected AgvInstructionTypeControlActionPredicate() {}

    public AgvInstructionTypeControlActionPredicate(@NotNull IAgvInstructionType inAgvInstructionType) {
        super();
        _agvInstructionType = inAgvInstructionType;
        // Only the exact name key Dispatch selects DISPATCH and KEEP; any other instruction type
        // selects PARK and KEEP.
        if ("Dispatch".equals(_agvInstructionType.getNameKey())){
            _commandType = Arrays.asList(new ControlCommandType[]{ControlCommandType.DISPATCH, ControlCommandType.KEEP});
        } else {
            _commandType = Arrays.asList(new ControlCommandType[]{ControlCommandType.PARK, ControlCommandType.KEEP});
        }
    }

    @Override
    public boolean apply(@NotNull final IAgvControlAction inAction) {
        // A Dispatch predicate rejects a PARK action outright and accepts a DISPATCH action only
        // if its move's instruction type includes the Dispatch part.
        return super.apply(inAction) &&
               inAction.getMove().getInstructionType().isMatchingAll(_agvInstructionType.getStructuredRepresentation().values());
    }
}
