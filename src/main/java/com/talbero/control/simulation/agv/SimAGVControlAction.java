/*
 * Wraps a scheduler control action so the simulation can store it as a model object; its gkey and
 * name key are read from the wrapped action on each call rather than cached.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class SimAGVControlAction implements Serializable {

    public SimAGVControlAction(@NotNull IAhtControlAction inAction) {
        _action = inAction;
    }

    public IAhtControlAction getAgvControlAction() {
        return _action;
    }

    public Serializable getGkey() {
        return _action.getGkey();
    }

    public String getNameKey() {
        return _action.getNameKey();
    }

    private IAhtControlAction _action;

}
