/*
 * Turns each completion event of a QC machine into per-machine metrics. computeMetrics reads the
 * machine and assignment from the event attributes and adds unit and assignment counts and idle
 * time since the last put. It adds drive, wait, fetch and put times taken from four named
 * completed job steps. It then resets the moves and assignments per hour to rates built from the
 * running counts. getMetrics exposes only the summary for completed moves, and getCheType ties the
 * agent to QC machines.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class QcMonitorAgent extends AbstractCheMonitorAgent {

	public QcMonitorAgent() {
		super(AGENT_NAME);
	}
	
	/**
	 * Returns a one-element list, so the other metric types added in computeMetrics are not part
	 * of it.
	 */
	public Collection<ISimulationMetrics> getMetrics() {
		ISimulationMetrics moveMetrics = getSummary(SimulationMetricType.QC_MOVES_COMPLETED);
		return Arrays.asList(moveMetrics);
	}
	
	/**
	 * Expects "che" and "assignment" event attributes, and an assignment holding the completed
	 * steps EMPTY_TO_ORIGIN, EMPTY_AT_ORIGIN, LADEN_TO_DEST and LADEN_AT_DEST.
	 */
	public void computeMetrics(SimulationEvent inEvent) {
		
		SimChe qc = (SimChe) inEvent.getAttribute("che");
		String qcId = qc.getId();
		SimAssignment assignment = (SimAssignment) inEvent.getAttribute("assignment");
		SimCheMetrics unitCompleted;
		SimCheMetrics assignmentCompleted;
		Serializable gKey = resolveMetricTypeGKey(SimulationMetricType.IDLE_TIME, qcId);
		long units = assignment.getAssignedUnits().size();
		unitCompleted = addMetrics(SimulationMetricType.QC_MOVES_COMPLETED, qcId, units);
		assignmentCompleted = addMetrics(SimulationMetricType.QC_ASSIGNMENTS_COMPLETED, qcId, 1);
		long lastPutTime = getLastPutTime(gKey, inEvent.getEventTime());
		// Idle time is the gap between this assignment's start and the previous put, e.g. a put at
		// 500 and a start at 520 give 20. A negative gap is not recorded.
		long lValue = assignment.getStartTime() - lastPutTime;
		if (lValue >= 0) addMetrics(SimulationMetricType.IDLE_TIME, qcId, lValue);
		SimJobStep currentJobStep = assignment.getCompletedStep("EMPTY_TO_ORIGIN");
		lValue = currentJobStep.getEstimatedDuration();
		addMetrics(SimulationMetricType.UNLADEN_DRIVE_TIME, qcId, lValue);
		currentJobStep = assignment.getCompletedStep("EMPTY_AT_ORIGIN");
		lValue = currentJobStep.getWaitDuration();
		if (lValue >= 0) addMetrics(SimulationMetricType.UNLADEN_ORIGIN_WAIT_TIME, qcId, lValue);
		// Fetch time leaves out the wait: estimated start 100, actual end 190 and wait 30 give 60.
		lValue = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime() - currentJobStep.getWaitDuration();
		if (lValue >= 0) addMetrics(SimulationMetricType.UNLADEN_FETCH_TIME, qcId, lValue);
		currentJobStep = assignment.getCompletedStep("LADEN_TO_DEST");
		lValue = currentJobStep.getEstimatedDuration();
		addMetrics(SimulationMetricType.LADEN_DRIVE_TIME, qcId, lValue);
		currentJobStep = assignment.getCompletedStep("LADEN_AT_DEST");
		lValue = currentJobStep.getWaitDuration();
		if (lValue >= 0) addMetrics(SimulationMetricType.LADEN_DEST_WAIT_TIME, qcId, lValue);
		lValue = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime() - currentJobStep.getWaitDuration();
		if (lValue >= 0) addMetrics(SimulationMetricType.LADEN_PUT_TIME, qcId, lValue);
		// Rate per hour for this one assignment: one lasting 120 gives 3600/120 = 30, and with 2
		// units the move rate added is 60.
		double dValue = 3600.0 / (assignment.getEndTime() - assignment.getStartTime());
		SimCheMetrics mph = addMetrics(SimulationMetricType.QC_MPH, qcId, dValue * units);
		// The added rate is then replaced by the cumulative rate, total moves times 3600 over
		// elapsed simulation time, e.g. 50 units after 7200 gives 25. setValue also resets the
		// increment count, so computeAverage returns this value.
		mph.setValue(unitCompleted.getValue() * 3600.0 / getController().getSimulationTime());
		SimCheMetrics aph = addMetrics(SimulationMetricType.QC_APH, qcId, dValue);
		aph.setValue(assignmentCompleted.getValue() * 3600.0 / getController().getSimulationTime());
	}
	
	@NotNull
	protected String getCheType() {
		return "QC";
	}

	public static final String AGENT_NAME = "QC_MONITOR";
}
