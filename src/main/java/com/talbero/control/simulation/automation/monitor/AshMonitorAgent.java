/*
 * Turns each completed ASH assignment event into per-machine metrics: move and assignment counts,
 * the idle gap since the previous put, unladen and laden drive, wait, fetch and put times, moves
 * and assignments per hour and a per-move-kind count. Job steps are fetched by step id through the
 * supplied step service. Every figure goes through the inherited addMetrics, keyed by metric type
 * and ASH id. computeRepositionMetrics handles only reposition-complete events, and getMetrics
 * exposes just the moves-completed summary.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.service.ICheJobStepServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class AshMonitorAgent
    extends AbstractCheMonitorAgent {
  public static final String AGENT_NAME = "ASH_MONITOR";

  public AshMonitorAgent() {
    super(AGENT_NAME);
  }

  @Override
  public void computeMetrics(SimulationEvent inEvent, ICheJobStepServiceAgent inJobStepService) {
    SimChe theAsh = (SimChe)inEvent.getAttribute("che");
    String theAshId = theAsh.getId();
    SimAssignment assignment = (SimAssignment)inEvent.getAttribute("assignment");

    // Resolved before any add, so getLastPutTime reads what was stored under this key, paired with
    // this event's time.
    Serializable lastPutKey = resolveMetricTypeGKey(SimulationMetricType.IDLE_TIME, theAshId);
    long units = assignment.getAssignedUnits().size();
    long unitsCompleted =  addMetrics(SimulationMetricType.ASH_MOVES_COMPLETED, theAshId, units).getValue();
    long assignmentsCompleted = addMetrics(SimulationMetricType.ASH_ASSIGNMENTS_COMPLETED, theAshId, 1).getValue();
    long lastPutTime = getLastPutTime(lastPutKey, inEvent.getEventTime());
    // A last put at 900 and a start at 960 add 60 of idle time. Negative gaps are dropped.
    long value = assignment.getStartTime() - lastPutTime;
    if(value >= 0) {
      addMetrics(SimulationMetricType.IDLE_TIME, theAshId, value);
    }
    SimJobStep currentJobStep = inJobStepService.getJobStepForSimStepId("EMPTY_TO_ORIGIN", assignment);
    value = currentJobStep.getEstimatedDuration();
    addMetrics(SimulationMetricType.UNLADEN_DRIVE_TIME, theAshId, value);

    currentJobStep = inJobStepService.getJobStepForSimStepId("EMPTY_AT_ORIGIN", assignment);
    value = currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.UNLADEN_ORIGIN_WAIT_TIME, theAshId, value);
    }
    // The span from estimated start to actual end, minus the wait: 2000, 2100 and 25 give 75.
    // Negatives are skipped.
    value = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime() - currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.UNLADEN_FETCH_TIME, theAshId, value);
    }

    currentJobStep = inJobStepService.getJobStepForSimStepId("LADEN_TO_DEST", assignment);
    value = currentJobStep.getEstimatedDuration();
    addMetrics(SimulationMetricType.LADEN_DRIVE_TIME, theAshId, value);

    currentJobStep = inJobStepService.getJobStepForSimStepId("LADEN_AT_DEST", assignment);
    value = currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.LADEN_DEST_WAIT_TIME, theAshId, value);
    }
    value = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime() - currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.LADEN_PUT_TIME, theAshId, value);
    }

    // An assignment lasting 240 gives 15 per hour, and with 3 units the moves rate added next is
    // 45. A zero duration yields Infinity from the double division.
    double hourlyRate = 3600d / (assignment.getEndTime() - assignment.getStartTime());
    SimCheMetrics metrics = addMetrics(SimulationMetricType.ASH_MPH, theAshId, hourlyRate * units);
    // Overwritten right away by the whole-run rate: 30 units over a simulation time of 3600 give
    // 30.
    metrics.setValue(unitsCompleted * 3600d / getController().getSimulationTime());

    metrics = addMetrics(SimulationMetricType.ASH_APH, theAshId, hourlyRate);
    metrics.setValue(assignmentsCompleted * 3600d / getController().getSimulationTime());

    // Only the first assigned work picks the move-kind metric.
    SimWork assignedWork = assignment.getAssignedWork().get(0);
    WiMoveKindEnum workMoveKind = (WiMoveKindEnum)assignedWork.getAttribute("workMoveKind");
    SimulationMetricType metricType = getMetricTypeFromMoveKind(workMoveKind);
    addMetrics(metricType, theAshId, units);

  }

  @Override
  public void computeRepositionMetrics(SimulationEvent inEvent) {
    // The event name checked is the AHT one, not an ASH-specific name.
    if(!inEvent.getEventType().equals("AHT_REPOSITION_COMPLETE")) {
      return;
    }
    SimAssignment assignment = (SimAssignment)inEvent.getAttribute("assignment");
    long duration = assignment.getEndTime() - assignment.getStartTime();
    addMetrics(SimulationMetricType.ASH_REPOSITION_MOVES_COMPLETED, assignment.getChe().getId(), 1);
    addMetrics(SimulationMetricType.ASH_REPOSITION_DRIVE_TIME, assignment.getChe().getId(), duration);
  }

  @Override
  public Collection<ISimulationMetrics> getMetrics() {
    ISimulationMetrics moveMetrics = getSummary(SimulationMetricType.ASH_MOVES_COMPLETED);
    return Arrays.asList(moveMetrics);
  }

  @Override
  @NotNull
  protected String getCheType() {
    return "ASH";
  }
}
