/*
 * Turns each completed ASC assignment event into per-crane metrics: moves completed, the idle gap
 * since the previous put, unladen and laden drive, wait, fetch and put times, a moves-per-hour
 * figure, transfer-in or transfer-out counts and a per-move-kind count. Job steps come from the
 * assignment's own completed steps, not from a job step service. The private helpers classify the
 * first assigned work as transfer in, transfer out or neither. getMetrics reports only the
 * moves-completed summary.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class AscMonitorAgent
    extends AbstractCheMonitorAgent {
  public static final String AGENT_NAME = "ASC_MONITOR";

  public AscMonitorAgent() {
    super(AGENT_NAME);
  }

  @SuppressWarnings("duplicates")
  @Override
  public void computeMetrics(SimulationEvent inEvent) {
    SimChe theAsc = (SimChe)inEvent.getAttribute("che");
    String theAscId = theAsc.getId();
    SimAssignment assignment = (SimAssignment)inEvent.getAttribute("assignment");

    // Resolved before any add, so the later getLastPutTime call reads the put time recorded under
    // this key, paired with this event's time.
    Serializable lastPutKey = resolveMetricTypeGKey(SimulationMetricType.IDLE_TIME, theAscId);
    long units = assignment.getAssignedUnits().size();
    long unitsCompleted =  addMetrics(SimulationMetricType.ASC_MOVES_COMPLETED, theAscId, units).getValue();
    long lastPutTime = getLastPutTime(lastPutKey, inEvent.getEventTime());
    // A start after the last put, such as 720 against 700, adds 20 of idle time. A negative gap is
    // skipped.
    long value = assignment.getStartTime() - lastPutTime;
    if(value >= 0) {
      addMetrics(SimulationMetricType.IDLE_TIME, theAscId, value);
    }
    SimJobStep currentJobStep = assignment.getCompletedStep("EMPTY_TO_ORIGIN");
    value = currentJobStep.getEstimatedDuration();
    addMetrics(SimulationMetricType.UNLADEN_DRIVE_TIME, theAscId, value);

    currentJobStep = assignment.getCompletedStep("EMPTY_AT_ORIGIN");
    value = currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.UNLADEN_ORIGIN_WAIT_TIME, theAscId, value);
    }
    // Fetch time removes the wait from the step's span: estimated start 300, actual end 380 and
    // wait 20 give 60. Negative results are skipped.
    value = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime() - currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.UNLADEN_FETCH_TIME, theAscId, value);
    }

    currentJobStep = assignment.getCompletedStep("LADEN_TO_DEST");
    value = currentJobStep.getEstimatedDuration();
    addMetrics(SimulationMetricType.LADEN_DRIVE_TIME, theAscId, value);

    currentJobStep = assignment.getCompletedStep("LADEN_AT_DEST");
    value = currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.LADEN_DEST_WAIT_TIME, theAscId, value);
    }
    value = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime() - currentJobStep.getWaitDuration();
    if(value >= 0) {
      addMetrics(SimulationMetricType.LADEN_PUT_TIME, theAscId, value);
    }

    // The duration is added first, and the metric's resulting value becomes the divisor. setValue
    // then replaces that value with moves per hour: 40 units over a value of 7200 give 20.
    SimCheMetrics metric = addMetrics(SimulationMetricType.ASC_MPH, theAscId, assignment.getEndTime() - assignment.getStartTime());
    metric.setValue(unitsCompleted * 3600d / metric.getValue());

    SimWork assignedWork = assignment.getAssignedWork().get(0);
    // Transfer-in work counts as async when its from location carries a TRUE locHasRack attribute,
    // while transfer-out work checks its own location instead. Work that is neither adds no
    // transfer metric.
    if(isTransderInWork(assignedWork)){
      if(Boolean.TRUE.equals(assignedWork.getFromLocation().getAttribute("locHasRack"))) {
        addMetrics(SimulationMetricType.TRANSFER_IN_ASYNC, theAscId, units);
      } else {
        addMetrics(SimulationMetricType.TRANSFER_IN, theAscId, units);
      }
    } else if(isTransderOutWork(assignedWork)){
      if(Boolean.TRUE.equals(assignedWork.getLocation().getAttribute("locHasRack"))) {
        addMetrics(SimulationMetricType.TRANSFER_OUT_ASYNC, theAscId, units);
      } else {
        addMetrics(SimulationMetricType.TRANSFER_OUT, theAscId, units);
      }
    }
    WiMoveKindEnum workMoveKind = (WiMoveKindEnum)assignedWork.getAttribute("workMoveKind");
    WaMovePurposeEnum workMovePurpose = (WaMovePurposeEnum)assignedWork.getAttribute("workMovePurpose");
    // The two-argument lookup also uses the move purpose to choose the metric.
    SimulationMetricType metricType = getMetricTypeFromMoveKind(workMoveKind, workMovePurpose);
    addMetrics(metricType, theAscId, units);

  }

  @Override
  public Collection<ISimulationMetrics> getMetrics() {
    ISimulationMetrics moveMetrics = getSummary(SimulationMetricType.ASC_MOVES_COMPLETED);
    return Arrays.asList(moveMetrics);
  }

  @Override
  @NotNull
  protected String getCheType() {
    return "ASC";
  }

  @NotNull
  private static Boolean isASCBlock(SimBin inBin) {
    // A missing or non-Boolean isAsc attribute counts as not ASC.
    return Boolean.TRUE.equals(inBin.getAttribute("isAsc"));
  }

  private static boolean isTransderInWork(SimWork inWork){
    boolean returnVal= false;
    WiMoveKindEnum workMoveKind = (WiMoveKindEnum)inWork.getAttribute("workMoveKind");

    // Receivals and vessel and rail discharges are always transfer in. A yard move is transfer in
    // only when its destination block is an ASC block.
    if((WiMoveKindEnum.Receival).equals(workMoveKind)
        ||(WiMoveKindEnum.VeslDisch).equals(workMoveKind)
        ||(WiMoveKindEnum.RailDisch).equals(workMoveKind)
    ){
      returnVal = true;
    }
    else if((WiMoveKindEnum.YardMove).equals(workMoveKind)) {
      SimBin toBlock = inWork.getToLocation().getBlock();
      if (isASCBlock(toBlock)) {
        returnVal = true;
      }
    }
    return returnVal;
  }

  private static boolean isTransderOutWork(SimWork inWork){
    boolean returnVal= false;
    WiMoveKindEnum workMoveKind = (WiMoveKindEnum)inWork.getAttribute("workMoveKind");

    // Mirrors the transfer-in test. Deliveries and vessel and rail loads are transfer out, and a
    // yard move is transfer out when its destination block is not ASC, so every yard move falls
    // into exactly one of the two.
    if((WiMoveKindEnum.Delivery).equals(workMoveKind)
        ||(WiMoveKindEnum.VeslLoad).equals(workMoveKind)
        ||(WiMoveKindEnum.RailLoad).equals(workMoveKind)
       ){
      returnVal = true;
    }
    else if((WiMoveKindEnum.YardMove).equals(workMoveKind)) {
      SimBin toBlock = inWork.getToLocation().getBlock();
      if(!isASCBlock(toBlock)) {
        returnVal = true;
      }
    }
    return returnVal;
  }


}
