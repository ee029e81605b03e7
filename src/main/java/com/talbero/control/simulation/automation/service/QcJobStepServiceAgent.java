/*
 * Builds and re-times the four fixed job steps a QC runs per assignment, in the order the
 * constants below are declared. getJobSteps lays the steps end to end from the assignment start.
 * reviseJobSteps re-chains the stored projected steps from a new event time using their own
 * durations. getJobStepDuration recomputes a single step's duration with the same rules as
 * getJobSteps, and the predicate methods recognise steps only by their step id.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sample QC implementation of the agent which builds the four QC job steps from the QC's trolley and hoist durations.
 * The first trolley move is skipped when the spreader already sits on the side the move starts from.
 */
public class QcJobStepServiceAgent extends AbstractSimulationAgent implements ICheJobStepServiceAgent {

	public QcJobStepServiceAgent() {
		super(SERVICE_NAME);
	}

	public static final String SERVICE_NAME = "QC_JOB_STEP_SERVICE";

	/**
	 * Step ids in execution order; getJobStepDuration and the predicates below match steps only by
	 * these exact strings.
	 */
	public static final String EMPTY_TO_ORIGIN = "EMPTY_TO_ORIGIN";
	public static final String EMPTY_AT_ORIGIN = "EMPTY_AT_ORIGIN";
	public static final String LADEN_TO_DEST = "LADEN_TO_DEST";
	public static final String LADEN_AT_DEST = "LADEN_AT_DEST";

	@NotNull
	@Override
	public List<SimJobStep> getJobSteps(SimAssignment inAssignment, long inAssignmentStartTime) {
		long runningTime = inAssignmentStartTime;
		SimChe qc = inAssignment.getChe();
		// Both attributes must be present as Long, since a missing one fails on unboxing below;
		// the move kind is read from the first assigned work only, so the assignment needs at
		// least one.
		Long trolleyDuration = (Long)qc.getAttribute("qcTrolleyDuration");
		Long hoistDuration = (Long)qc.getAttribute("qcHoistDuration");
		boolean isSpreaderAtShip = "SHIP".equals(inAssignment.getChe().getAttribute("qcSpreaderLoc"));
		boolean vesselDischarge = WiMoveKindEnum.VeslDisch.equals(inAssignment.getAssignedWork().get(0).getAttribute("workMoveKind"));

		List<SimJobStep> jobSteps = new ArrayList<>();

		SimJobStep nextStep = new SimJobStep(inAssignment, EMPTY_TO_ORIGIN);
		// XOR yields the trolley time only when spreader side and move kind disagree, otherwise 1.
		// With trolley 30, hoist 40 and start 100, a discharge with the spreader at ship gives
		// starts 100, 101, 141, 171 and an end at 211; with the spreader not at ship the starts
		// are 100, 130, 170, 200 and the end is 240.
		long jobStepDuration = isSpreaderAtShip ^ vesselDischarge ? trolleyDuration.longValue() : 1;
		nextStep.setEstimatedDuration(jobStepDuration);
		nextStep.setEstimatedStartTime(runningTime);
		jobSteps.add(nextStep);
		runningTime += jobStepDuration;

		nextStep = new SimJobStep(inAssignment, EMPTY_AT_ORIGIN);
		jobStepDuration = hoistDuration;
		nextStep.setEstimatedDuration(jobStepDuration);
		nextStep.setEstimatedStartTime(runningTime);
		jobSteps.add(nextStep);
		runningTime += jobStepDuration;

		nextStep = new SimJobStep(inAssignment, LADEN_TO_DEST);
		nextStep.setEstimatedDuration(trolleyDuration);
		nextStep.setEstimatedStartTime(runningTime);
		jobSteps.add(nextStep);
		runningTime += trolleyDuration;

		nextStep = new SimJobStep(inAssignment, LADEN_AT_DEST);
		nextStep.setEstimatedDuration(hoistDuration);
		nextStep.setEstimatedStartTime(runningTime);
		jobSteps.add(nextStep);
		return jobSteps;
	}

	@Override
	public void reviseJobSteps(SimAssignment inAssignment, long inEventTime) {
		long runningTime = inEventTime;
		// Only start times change: each projected step starts where the previous one ended, so
		// event time 500 with durations 1, 40, 30 gives starts 500, 501, 541.
		for (SimJobStep step : inAssignment.getProjectedSteps()) {
			step.setEstimatedStartTime(runningTime);
			runningTime += step.getEstimatedDuration();
		}
	}

	@Override
	public long getJobStepDuration(SimAssignment inAssignment, SimJobStep inJobStep) {
		long duration = 0;
		SimChe qc = inAssignment.getChe();
		Long trolleyDuration = (Long)qc.getAttribute("qcTrolleyDuration");
		Long hoistDuration = (Long)qc.getAttribute("qcHoistDuration");
		boolean isSpreaderAtShip = "SHIP".equals(inAssignment.getChe().getAttribute("qcSpreaderLoc"));
		boolean vesselDischarge = WiMoveKindEnum.VeslDisch.equals(inAssignment.getAssignedWork().get(0).getAttribute("workMoveKind"));

		// These branches must match getJobSteps step for step; an unrecognised step id gets
		// duration 0.
		if (EMPTY_TO_ORIGIN.equals(inJobStep.getStepId())) {
			duration = isSpreaderAtShip ^ vesselDischarge ? trolleyDuration.longValue() : 1;
		} else if (EMPTY_AT_ORIGIN.equals(inJobStep.getStepId())) {
			duration = hoistDuration;
		} else if (LADEN_TO_DEST.equals(inJobStep.getStepId())) {
			duration = trolleyDuration;
		} else if (LADEN_AT_DEST.equals(inJobStep.getStepId())) {
			duration = hoistDuration;
		}
		return duration;
	}

	@Nullable
	@Override
	public SimJobStep getJobStepForSimStepId(String inSimStepId, SimAssignment inAssignment) {
		// Callers get null for every id and must handle the absent step.
		return null;
	}

	@Override
	public long getInterchangeTimeAtOrigin(SimAssignment inAssignment) {
		// Both interchange times are -1 for every assignment.
		return -1;
	}

	@Override
	public long getInterchangeTimeAtDestination(SimAssignment inAssignment) {
		return -1;
	}

	/**
	 * Each predicate treats a null step as no match and otherwise compares only the step id.
	 */
	public boolean isToOriginToCollect(SimJobStep inStep) {
		if (inStep == null) {
			return false;
		}
		return EMPTY_TO_ORIGIN.equals(inStep.getStepId());
	}

	@Override
	public boolean isAtOriginToCollect(SimJobStep inStep) {
		if (inStep == null) {
			return false;
		}
		return EMPTY_AT_ORIGIN.equals(inStep.getStepId());
	}

	public boolean isToDestToDrop(SimJobStep inStep) {
		if (inStep == null) {
			return false;
		}
		return LADEN_TO_DEST.equals(inStep.getStepId());
	}

	@Override
	public boolean isAtDestToDrop(SimJobStep inStep) {
		if (inStep == null) {
			return false;
		}
		return LADEN_AT_DEST.equals(inStep.getStepId());
	}
}
