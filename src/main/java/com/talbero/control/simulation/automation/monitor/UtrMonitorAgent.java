/*
 * Records per-UTR metrics from a simulation event that carries a CHE and its assignment.
 * computeMetrics adds the moved-unit and assignment counts, and the idle time since the UTR's last
 * put. It also adds drive, wait, fetch, put and confirm times taken from named job steps of the
 * given service, hourly rates, and a count per move kind, all keyed by the UTR id. getMetrics
 * exposes only the summary of completed moves.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.service.UtrJobStepServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class UtrMonitorAgent extends AbstractCheMonitorAgent {

    public UtrMonitorAgent() {
        super(AGENT_NAME);
    }

    @Override
    protected 
	@NotNull
    String getCheType() {
        return "UTR";
    }

    public void computeMetrics(final SimulationEvent inEvent, final UtrJobStepServiceAgent inJobStepService) {
        final SimChe theUtr = (SimChe)inEvent.getAttribute("che");
        final String theUtrId = theUtr.getId();

        final SimAssignment assignment = (SimAssignment) inEvent.getAttribute("assignment");

        // The idle-time key is used to look up when this UTR last put a unit, which the idle gap
        // below is measured from.
        final Serializable metricKey = resolveMetricTypeGKey(SimulationMetricType.IDLE_TIME, theUtrId);

        long units = assignment.getAssignedUnits().size();
        // addMetrics returns the metric, whose value is the running total after this addition; the
        // total feeds the hourly averages below.
        long unitsCompleted = addMetrics(SimulationMetricType.UTR_MOVES_COMPLETED, theUtrId, units).getValue();
        long assignmentsCompleted = addMetrics(SimulationMetricType.UTR_ASSIGNMENTS_COMPLETED, theUtrId, 1L).getValue();

        long lastPutTime = getLastPutTime(metricKey, inEvent.getEventTime());

        // Idle time is the assignment start minus the last put time; for example, last put 1000
        // and start 1600 add 600. A negative gap is not recorded.
        long value = assignment.getStartTime() - lastPutTime;
        if (value >= 0) {
            addMetrics(SimulationMetricType.IDLE_TIME, theUtrId, value);
        }

        // This step and the three after it are dereferenced directly, so the service must return
        // each of them; only the two confirm steps below may be absent.
        SimJobStep currentJobStep = inJobStepService.getJobStepForSimStepId("EMPTY_TO_ORIGIN", assignment);
        value = currentJobStep.getEstimatedDuration();

        addMetrics(SimulationMetricType.UNLADEN_DRIVE_TIME, theUtrId, value);

        currentJobStep = inJobStepService.getJobStepForSimStepId("EMPTY_AT_ORIGIN", assignment);
        value = currentJobStep.getWaitDuration();
        if (value >= 0) {
            addMetrics(SimulationMetricType.UNLADEN_ORIGIN_WAIT_TIME, theUtrId, value);
        }

        // Fetch time is the origin step's span from estimated start to actual end less its wait;
        // start 100, end 180 and wait 30 give 50.
        value = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime() - currentJobStep.getWaitDuration();
        if (value >= 0) {
            addMetrics(SimulationMetricType.UNLADEN_FETCH_TIME, theUtrId, value);
        }

        currentJobStep = inJobStepService.getJobStepForSimStepId("LADEN_TO_DEST", assignment);
        value = currentJobStep.getEstimatedDuration();

        addMetrics(SimulationMetricType.LADEN_DRIVE_TIME, theUtrId, value);

        currentJobStep = inJobStepService.getJobStepForSimStepId("LADEN_AT_DEST", assignment);
        value = currentJobStep.getWaitDuration();
        if (value >= 0) {
            addMetrics(SimulationMetricType.LADEN_DEST_WAIT_TIME, theUtrId, value);
        }

        // Put time is derived the same way as the fetch time, from the destination step.
        value = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedStartTime() - currentJobStep.getWaitDuration();
        if (value >= 0) {
            addMetrics(SimulationMetricType.LADEN_PUT_TIME, theUtrId, value);
        }

        currentJobStep = inJobStepService.getJobStepForSimStepId("CONFIRM_AT_TZ_TO_COLLECT", assignment);

        if (currentJobStep != null) {
            value = currentJobStep.getWaitDuration();
            if (value >= 0) {
                addMetrics(SimulationMetricType.UNLADEN_CONFIRM_WAIT_TIME, theUtrId, value);
            }
        }

        currentJobStep = inJobStepService.getJobStepForSimStepId("CONFIRM_AT_TZ_TO_DROP", assignment);

        if (currentJobStep != null) {
            value = currentJobStep.getWaitDuration();
            if (value >= 0) {
                addMetrics(SimulationMetricType.LADEN_CONFIRM_WAIT_TIME, theUtrId, value);
            }
        }

        // A rate per hour from this assignment's duration: a 240-second assignment gives 15, and
        // with 2 units it adds 30 moves per hour.
        double rate = 3600.0 / (assignment.getEndTime() - assignment.getStartTime());
        SimCheMetrics metrics = addMetrics(SimulationMetricType.UTR_MPH, theUtrId, rate * units);
        // The value is then replaced with the running total over the whole simulation time; for
        // example, 12 units in 7200 seconds gives 6 per hour.
        metrics.setValue(unitsCompleted * 3600.0 / getController().getSimulationTime());

        metrics = addMetrics(SimulationMetricType.UTR_APH, theUtrId, rate);
        metrics.setValue(assignmentsCompleted * 3600.0 / getController().getSimulationTime());

        // The move kind is read from the first assigned work alone, and all the assignment's units
        // are counted under the metric type mapped from it.
        final SimWork assignedWork = assignment.getAssignedWork().get(0);
        final WiMoveKindEnum workMoveKind = (WiMoveKindEnum)assignedWork.getAttribute("workMoveKind");

        final SimulationMetricType metricType = getMetricTypeFromMoveKind(workMoveKind);

        addMetrics(metricType, theUtrId, units);
    }

    @Override
    public Collection<ISimulationMetrics> getMetrics() {
        final ISimulationMetrics moveMetrics = getSummary(SimulationMetricType.UTR_MOVES_COMPLETED);
        return Arrays.asList(new ISimulationMetrics[]{moveMetrics});
    }

    public static final String AGENT_NAME = "UTR_MONITOR";
}
