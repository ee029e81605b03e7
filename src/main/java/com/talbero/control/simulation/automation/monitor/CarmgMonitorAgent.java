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

/**
 * Monitors events associated with Carmg agents.
 */
public class CarmgMonitorAgent extends AbstractCheMonitorAgent {

  public static final String AGENT_NAME = "CARMG_MONITOR";

  public CarmgMonitorAgent() {
    super(AGENT_NAME);
  }

  /**
   * Here we analyze the various processes associated with the CARMG.
   * From an Equipment Event occured we can say:
   * - CARMG does empty move to origin
   * - CARMG fetches load at origin
   * - CARMG does loaded move to destination
   * - CARMG puts load at destination
   * @param inEvent the completed event carrying the CARMG and its assignment
   */
  @Override
  public void computeMetrics(SimulationEvent inEvent) {
    // The event must carry both a "che" and an "assignment" attribute; neither is checked for
    // null.
    SimChe theCarmg = (SimChe) inEvent.getAttribute("che");
    String theCarmgId = theCarmg.getId();

    SimAssignment assignment = (SimAssignment) inEvent.getAttribute("assignment");
    Serializable gKey = resolveMetricTypeGKey(SimulationMetricType.IDLE_TIME, theCarmgId);

    // Increasing the Metric
    long units = assignment.getAssignedUnits().size();
    // Moves are counted per assigned unit, not per assignment. The returned value is reused below
    // as the numerator of the moves-per-hour rate.
    long unitsCompleted = this.addMetrics(SimulationMetricType.CARMG_MOVES_COMPLETED, theCarmgId, units).getValue();

    long lastPutTime = getLastPutTime(gKey, inEvent.getEventTime());

    /**
     * calculating how long the CARMG has been idle.
     */
    long lValue = assignment.getStartTime() - lastPutTime;
    if (lValue >= 0) {
      this.addMetrics(SimulationMetricType.IDLE_TIME, theCarmgId, lValue);
    }

    SimJobStep currentJobStep = assignment.getCompletedStep("EMPTY_TO_ORIGIN");
    lValue = currentJobStep.getEstimatedDuration();
    this.addMetrics(SimulationMetricType.UNLADEN_DRIVE_TIME, theCarmgId, lValue);

    // Compute the CARMG WAIT TIME.
    currentJobStep = assignment.getCompletedStep("EMPTY_AT_ORIGIN");
    lValue = currentJobStep.getWaitDuration();
    if (lValue >= 0) {
      this.addMetrics(SimulationMetricType.UNLADEN_ORIGIN_WAIT_TIME, theCarmgId, lValue);
    }
    // Fetch time is the step span minus the wait. For example, estimated start 100, actual end 160
    // and wait 20 give a fetch time of 40.
    lValue = (currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime()) - currentJobStep.getWaitDuration();
    if (lValue >= 0) {
      this.addMetrics(SimulationMetricType.UNLADEN_FETCH_TIME, theCarmgId, lValue);
    }

    currentJobStep = assignment.getCompletedStep("LADEN_TO_DEST");
    lValue = currentJobStep.getEstimatedDuration();
    this.addMetrics(SimulationMetricType.LADEN_DRIVE_TIME, theCarmgId, lValue);

    currentJobStep = assignment.getCompletedStep("LADEN_AT_DEST");
    lValue = currentJobStep.getWaitDuration();
    if (lValue >= 0) {
      this.addMetrics(SimulationMetricType.LADEN_DEST_WAIT_TIME, theCarmgId, lValue);
    }
    lValue = (currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime()) - currentJobStep.getWaitDuration();
    if (lValue >= 0) {
      this.addMetrics(SimulationMetricType.LADEN_PUT_TIME, theCarmgId, lValue);
    }

    // The busy time just added is replaced by a rate in moves per hour, with times in seconds. For
    // example, 2 moves over 720 s gives 2 * 3600 / 720 = 10. A zero duration yields Infinity,
    // since this is double division.
    SimCheMetrics metric = this.addMetrics(SimulationMetricType.CARMG_MPH, theCarmgId, assignment.getEndTime() - assignment.getStartTime());
    metric.setValue((unitsCompleted * 3600.0) / metric.getValue());

    // Only the first work classifies the whole assignment, while all units are counted. An empty
    // work list throws here.
    SimWork firstWork = assignment.getAssignedWork().get(0);
    // Transfer-in is tested first, so a yard move into a CARMG block is never also counted as
    // transfer-out.
    if (isTransderInWork(firstWork)) {
      // A rack at the origin location makes the transfer asynchronous
      if (Boolean.TRUE.equals(firstWork.getFromLocation().getAttribute("locHasRack"))) {
        this.addMetrics(SimulationMetricType.TRANSFER_IN_ASYNC, theCarmgId, units);
      } else {
        this.addMetrics(SimulationMetricType.TRANSFER_IN, theCarmgId, units);
      }
    } else if (isTransderOutWork(firstWork)) {
      // A rack at the work location makes the transfer asynchronous
      if (Boolean.TRUE.equals(firstWork.getLocation().getAttribute("locHasRack"))) {
        this.addMetrics(SimulationMetricType.TRANSFER_OUT_ASYNC, theCarmgId, units);
      } else {
        this.addMetrics(SimulationMetricType.TRANSFER_OUT, theCarmgId, units);
      }
    }

    // what type of work did the Carmg do?
    WiMoveKindEnum workMoveKind = (WiMoveKindEnum) firstWork.getAttribute("workMoveKind");
    WaMovePurposeEnum workMovePurpose = (WaMovePurposeEnum) firstWork.getAttribute("workMovePurpose");
    SimulationMetricType metricType = getMetricTypeFromMoveKind(workMoveKind, workMovePurpose);
    this.addMetrics(metricType, theCarmgId, units);

  }

  @Override
  public Collection<ISimulationMetrics> getMetrics() {
    ISimulationMetrics moveMetrics = this.getSummary(SimulationMetricType.CARMG_MOVES_COMPLETED);
    return Arrays.asList(moveMetrics);
  }

  @Override
  protected
  @NotNull
  String getCheType() {
    return "CARMG";
  }

  /**
   * A missing attribute counts as false; the result is never null.
   */
  @NotNull
  private static Boolean isCarmgBlock(SimBin inBin) {
    return Boolean.TRUE.equals(inBin.getAttribute("isCarmg"));
  }

  private static boolean isTransderInWork(SimWork inWork) {
    boolean returnVal = false;

    WiMoveKindEnum workMoveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");
    if (WiMoveKindEnum.Receival.equals(workMoveKind) ||
        WiMoveKindEnum.VeslDisch.equals(workMoveKind) ||
        WiMoveKindEnum.RailDisch.equals(workMoveKind)) {
      // A receival or discharge is considered a Transfer-In work
      returnVal = true;
    } else if (WiMoveKindEnum.YardMove.equals(workMoveKind)) {
      // A YARDMOVE might be considered a Transfer-IN work if the "TO" location is the carmg block itself
      SimBin toBlock = inWork.getToLocation().getBlock();
      if (isCarmgBlock(toBlock)) {
        returnVal = true;
      }
    }
    return returnVal;
  }

  private static boolean isTransderOutWork(SimWork inWork) {
    boolean returnVal = false;

    WiMoveKindEnum workMoveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");
    if (WiMoveKindEnum.Delivery.equals(workMoveKind) ||
        WiMoveKindEnum.VeslLoad.equals(workMoveKind) ||
        WiMoveKindEnum.RailLoad.equals(workMoveKind)) {
      // A delivery or load is considered a Transfer-Out work
      returnVal = true;
    } else if (WiMoveKindEnum.YardMove.equals(workMoveKind)) {
      // A YARDMOVE might be considered a Transfer-OUT work if the "TO" location is not a carmg block
      SimBin toBlock = inWork.getToLocation().getBlock();
      if (!isCarmgBlock(toBlock)) {
        returnVal = true;
      }
    }
    return returnVal;

  }

}
