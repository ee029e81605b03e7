/*
 * Passes only simulation events whose 'che' and 'assignment' attributes both exist and whose ids
 * equal the CHE id and assignment id given at construction. An event lacking either attribute is
 * rejected instead of failing.
 */
package com.talbero.control.simulation.automation.event;

import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationEventFilter;

import org.jetbrains.annotations.NotNull;

public class SimAhtAssignmentEventFilter implements ISimulationEventFilter {
    private String _ahtId;
    private String _assignmentId;

    public SimAhtAssignmentEventFilter(@NotNull String inAhtId, @NotNull String inAssignmentId) {
        _ahtId = inAhtId;
        _assignmentId = inAssignmentId;
    }

    @Override
    public boolean filter(SimulationEvent inEvent) {
        SimChe che = (SimChe) inEvent.getAttribute("che");
        SimAssignment assignment = (SimAssignment) inEvent.getAttribute("assignment");

        if ((che == null) || (assignment == null)) {
            return false;
        }
        // Both ids must match, so the matching CHE on a different assignment is rejected.
        return (che.getId().equals(_ahtId)) && (assignment.getId().equals(_assignmentId));
    }
}
