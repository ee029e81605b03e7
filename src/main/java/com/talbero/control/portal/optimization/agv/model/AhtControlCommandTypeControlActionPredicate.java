/*
 * Matches a control action when its command type is in a configured collection; a subclass can
 * narrow the set and add further conditions.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class AhtControlCommandTypeControlActionPredicate implements IAhtControlActionPredicate {
    /**
     * Leaves the empty default collection, so apply matches nothing until a subclass assigns
     * _commandType.
     */
    protected AhtControlCommandTypeControlActionPredicate() {

    }

    public AhtControlCommandTypeControlActionPredicate(@NotNull Collection<ControlCommandType> inControlCommandTypeType) {
        // A null collection keeps the empty default; a non-null one is stored as given, not
        // copied.
        if (inControlCommandTypeType != null) {
            _commandType = inControlCommandTypeType;
        }
    }

    @Override
    public boolean apply(@NotNull IAhtControlAction inAction) {
        return _commandType.contains(inAction.getControlCommandType());
    }

    protected Collection<ControlCommandType> _commandType = new ArrayList<ControlCommandType>();
}
