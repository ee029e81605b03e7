/*
 * Narrows the command-type predicate to one instruction type: Dispatch allows DISPATCH or KEEP
 * commands, any other name PARK or KEEP, and the action's move must also carry every part of the
 * configured instruction type.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class AhtInstructionTypeControlActionPredicate extends AhtControlCommandTypeControlActionPredicate {
    /**
     * Leaves the instruction type null and the inherited collection empty; apply then returns
     * false from the command check before the null field is read.
     */
    protected AhtInstructionTypeControlActionPredicate() {

    }

    public AhtInstructionTypeControlActionPredicate(@NotNull IAhtInstructionType inAgvInstructionType) {
        _agvInstructionType = inAgvInstructionType;
        if ("Dispatch".equals(_agvInstructionType.getNameKey())) {
            _commandType = Arrays.asList(ControlCommandType.DISPATCH, ControlCommandType.KEEP);
        } else {
            _commandType = Arrays.asList(ControlCommandType.PARK, ControlCommandType.KEEP);

        }
    }

    @Override
    public boolean apply(@NotNull IAhtControlAction inAction) {
        return super.apply(inAction) && inAction
                .getMove()
                .getInstructionType()
                .isMatchingAll(_agvInstructionType.getStructuredRepresentation().values());
    }


    protected IAhtInstructionType _agvInstructionType;
}
