/*
 * Turns each completed AGV assignment event into per-vehicle metrics: move and assignment counts,
 * the idle gap since the previous put, unladen and laden drive, wait, fetch and put times,
 * parallel-buffer wait, hourly rates and a per-move-kind count. computeMetrics reads the event's
 * che and assignment attributes and pulls each job step by step id through the supplied step
 * service. computeRepositionMetrics handles only reposition-complete events. Every figure goes
 * through the inherited addMetrics, keyed by metric type and AGV id, and getMetrics reports only
 * the moves-completed summary.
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

public class AgvMonitorAgent
    extends AbstractCheMonitorAgent {
  public static final String AGENT_NAME = "AGV_MONITOR";

  public AgvMonitorAgent() {
    super(AGENT_NAME);
  }

  @Override
  public void computeMetrics(SimulationEvent inEvent, ICheJobStepServiceAgent inJobStepService) {
    SimChe theAgv = (SimChe)inEvent.getAttribute("che");
    String theAgvId = theAgv.getId();
    SimAssignment assignment = (SimAssignment)inEvent.getAttribute("assignment");

    // The idle key is resolved before any metric is added for this assignment, so the
    // getLastPutTime call below reads the put time stored under it, paired with this event's time.
    Serializable lastPutKey = resolveMetricTypeGKey(SimulationMetricType.IDLE_TIME, theAgvId);
    long units = assignment.getAssignedUnits().size();
    // The values returned by these two adds are the numerators of the whole-run per-hour rates at
    // the end.
    long unitsCompleted =  addMetrics(SimulationMetricType.AGV_MOVES_COMPLETED, theAgvId, units).getValue();
    long assignmentsCompleted = addMetrics(SimulationMetricType.AGV_ASSIGNMENTS_COMPLETED, theAgvId, 1).getValue();
    long lastPutTime = getLastPutTime(lastPutKey, inEvent.getEventTime());
    // Idle time is the gap from the last put to this start: a last put at 500 and a start at 530
    // add 30. A start before the last put gives a negative gap, which is dropped.
    long value = assignment.getStartTime() - lastPutTime;
    if(value >= 0) {
      addMetrics(SimulationMetricType.IDLE_TIME, theAgvId, value);
    }
    SimJobStep currentJobStep = inJobStepService.getJobStepForSimStepId("EMPTY_TO_ORIGIN", assignment);
    value = currentJobStep.getEstimatedDuration();
    addMetrics(SimulationMetricType.UNLADEN_DRIVE_TIME, theAgvId, value);

    currentJobStep = inJobStepService.getJobStepForSimStepId("EMPTY_AT_ORIGIN", assignment);
    value = currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.UNLADEN_ORIGIN_WAIT_TIME, theAgvId, value);
    }
    // Fetch time is the step's span minus its wait: estimated start 1000, actual end 1090 and wait
    // 30 give 60. Negative results are skipped.
    value = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime() - currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.UNLADEN_FETCH_TIME, theAgvId, value);
    }

    currentJobStep = inJobStepService.getJobStepForSimStepId("LADEN_TO_DEST", assignment);
    value = currentJobStep.getEstimatedDuration();
    addMetrics(SimulationMetricType.LADEN_DRIVE_TIME, theAgvId, value);

    currentJobStep = inJobStepService.getJobStepForSimStepId("LADEN_AT_DEST", assignment);
    value = currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.LADEN_DEST_WAIT_TIME, theAgvId, value);
    }
    value = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime() - currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.LADEN_PUT_TIME, theAgvId, value);
    }

    // This step is optional, so null is checked before the wait attribute is read, and that
    // attribute must hold a Long for the cast.
    currentJobStep = inJobStepService.getJobStepForSimStepId("ATPARALLELBUFFER", assignment);
    if(currentJobStep != null && currentJobStep.getAttribute("agvParallelBufferWait") != null){
      long pbWait = (Long)currentJobStep.getAttribute("agvParallelBufferWait");
      addMetrics(SimulationMetricType.AGV_PB_WAIT, theAgvId, pbWait);
      WiMoveKindEnum moveKind = findMoveKind(assignment);
      // The buffer step's estimated duration less its wait counts as extra driving, unladen for
      // vessel discharge and laden for vessel load: 120 minus 45 adds 75. Other move kinds add
      // only the wait.
      if(WiMoveKindEnum.VeslDisch.equals(moveKind)){
	 addMetrics(SimulationMetricType.UNLADEN_DRIVE_TIME, theAgvId, currentJobStep.getEstimatedDuration() - pbWait);
      }
      if(WiMoveKindEnum.VeslLoad.equals(moveKind)){
	 addMetrics(SimulationMetricType.LADEN_DRIVE_TIME, theAgvId, currentJobStep.getEstimatedDuration() - pbWait);
      }
    }

    // Divides 3600 by the assignment's duration, so a duration of 300 gives 12 per hour. A zero
    // duration makes the double division yield Infinity instead of throwing.
    double hourlyRate = 3600d / (assignment.getEndTime() - assignment.getStartTime());
    SimCheMetrics metrics = addMetrics(SimulationMetricType.AGV_MPH, theAgvId, hourlyRate * units);
    // The per-assignment figure just added is replaced by a whole-run rate: 50 units over a
    // simulation time of 7200 give 25.
    metrics.setValue(unitsCompleted * 3600d / getController().getSimulationTime());

    metrics = addMetrics(SimulationMetricType.AGV_APH, theAgvId, hourlyRate);
    metrics.setValue(assignmentsCompleted * 3600d / getController().getSimulationTime());

    // Only the first assigned work decides which move-kind metric receives this assignment's
    // units.
    SimWork assignedWork = assignment.getAssignedWork().get(0);
    WiMoveKindEnum workMoveKind = (WiMoveKindEnum)assignedWork.getAttribute("workMoveKind");
    SimulationMetricType metricType = getMetricTypeFromMoveKind(workMoveKind);
    addMetrics(metricType, theAgvId, units);

  }

  @Override
  public void computeRepositionMetrics(SimulationEvent inEvent) {
    // Any other event type leaves the metrics untouched.
    if(!inEvent.getEventType().equals("AGV_REPOSITION_COMPLETE")) {
      return;
    }
    SimAssignment assignment = (SimAssignment)inEvent.getAttribute("assignment");
    long duration = assignment.getEndTime() - assignment.getStartTime();
    addMetrics(SimulationMetricType.AGV_REPOSITION_MOVES_COMPLETED, assignment.getChe().getId(), 1);
    addMetrics(SimulationMetricType.AGV_REPOSITION_DRIVE_TIME, assignment.getChe().getId(), duration);
  }

  @Override
  public Collection<ISimulationMetrics> getMetrics() {
    ISimulationMetrics moveMetrics = getSummary(SimulationMetricType.AGV_MOVES_COMPLETED);
    return Arrays.asList(moveMetrics);
  }

  @Override
  @NotNull
  protected String getCheType() {
    return "AGV";
  }
}
