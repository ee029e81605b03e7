/*
 * Filters control actions by whether their control command type is in a stored collection.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Selects only control actions matching the given control command type
 */
public class AgvControlCommandTypeControlActionPredicate implements IAgvControlActionPredicate {
    protected AgvControlCommandTypeControlActionPredicate() {}

    /**
     * A null collection keeps the initial empty list, so apply then rejects every action.
     */
    public AgvControlCommandTypeControlActionPredicate(@NotNull Collection<ControlCommandType> inControlCommandTypeType) {
        if (inControlCommandTypeType != null) {
            _commandType = inControlCommandTypeType;
        }
    }

    @Override
    public boolean apply(@NotNull IAgvControlAction inAction) {
        // Matching uses the collection's contains, so it follows ControlCommandType equality.
        return _commandType.contains(inAction.getControlCommandType());
    }



    protected Collection<ControlCommandType> _commandType = new ArrayList<>();
}
