/*
 * Carries the result of one rail auto-stow solve: the positions chosen and the config provider
 * used. The two-argument constructor keeps the given list itself, not a copy.
 */
package com.talbero.control.business.ras;

import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.portal.ras.IRailAutoStowConfigProvider;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RailAutoStowSolveCompletionEvent implements ISolveCompletionEvent {

    public RailAutoStowSolveCompletionEvent() {}

    public RailAutoStowSolveCompletionEvent(@NotNull List<RasPosition> inRasFinalSolutions, @NotNull IRailAutoStowConfigProvider inAutoStowConfigProvider) {
        _rasSolutions = inRasFinalSolutions;
        _rasConfigProvider = inAutoStowConfigProvider;
    }

    public List<RasPosition> getRasSolutions() {
        return _rasSolutions;
    }

    @NotNull
    public IRailAutoStowConfigProvider getRasConfigProvider() {
        return _rasConfigProvider;
    }

    /**
     * Starts empty, so getRasSolutions returns an empty list rather than null after the no-arg
     * constructor.
     */
    private List<RasPosition> _rasSolutions  = new ArrayList<>();
    private IRailAutoStowConfigProvider _rasConfigProvider;
}
