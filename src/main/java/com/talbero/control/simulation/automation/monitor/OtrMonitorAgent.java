/*
 * Accumulates per-point-of-work metrics for OTR assignments from each event passed to
 * computeMetrics, and exposes one summary metric of completed units against a reference count.
 * computeMetrics reads the SimAssignment from the event's assignment attribute and adds unit and
 * visit counts. For receive and deliver purposes it also adds delivery or receival counts, plus
 * queuing and wait times taken from the job step service. getMetrics pairs the running total with
 * a reference recomputed from the world model's units on each call.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.service.ICheJobStepServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.SimulationMetrics;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class OtrMonitorAgent extends AbstractCheMonitorAgent {

    public OtrMonitorAgent() {
        super(AGENT_NAME);
    }


    @Override
    public Collection<ISimulationMetrics> getMetrics() {
        ISimulationMetrics metrics = new SimulationMetrics(0, SimulationMetricType.OTR_MOVES_COMPLETED);
        metrics.setReferenceValue(getReferenceUnits());
        metrics.setValue(_unitsCompleted);

        return Arrays.asList(metrics);
    }

    @Override
    public void computeMetrics(SimulationEvent inEvent, ICheJobStepServiceAgent inJobStepService) {
        // The event must carry the assignment under the assignment attribute; its point of work id
        // keys every metric below.
        SimAssignment assignment = (SimAssignment) inEvent.getAttribute("assignment");
        String powId = assignment.getAssignedWorkPow().getId();
        // Counts are per assignment, so an assignment with two units adds 2 to the completed total
        // and to OTR_MOVES_COMPLETED, but only 1 to OTR_TZ_VISIT.
        long units = assignment.getAssignedUnits().size();
        _unitsCompleted += units;
        addMetrics(SimulationMetricType.OTR_MOVES_COMPLETED, powId, units);
        addMetrics(SimulationMetricType.OTR_TZ_VISIT, powId, 1L);

        // Delivery and Queuing
        if (assignment.getAttribute("assignmentMovePurpose") == WaMovePurposeEnum.ITV_RECEIVE) {
            addMetrics(SimulationMetricType.DELIVERY, powId, units);

            SimJobStep currentJobStep = inJobStepService.getJobStepForSimStepId("EMPTY_TO_ORIGIN", assignment);
            // Queuing time is the actual minus the estimated end of the EMPTY_TO_ORIGIN step, e.g.
            // estimated 500 and actual 530 give 30; an early finish gives a negative value.
            long lValue = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedEndTime();
            addMetrics(SimulationMetricType.OTR_QUEUING_TIME, powId, lValue);

            currentJobStep = inJobStepService.getJobStepForSimStepId("EMPTY_AT_ORIGIN", assignment);
            lValue = currentJobStep.getWaitDuration();
            addMetrics(SimulationMetricType.OTR_TZ_WAIT_TIME, powId, lValue);


        }

        // Receival and Queuing
        if (assignment.getAttribute("assignmentMovePurpose") == WaMovePurposeEnum.ITV_DELIVER) {
            // ITV_DELIVER records its units under RECEIVAL and takes the same queuing and wait
            // measures from the laden steps.
            addMetrics(SimulationMetricType.RECEIVAL, powId, units);

            SimJobStep currentJobStep = inJobStepService.getJobStepForSimStepId("LADEN_TO_DEST", assignment);
            long lValue = currentJobStep.getActualEndTime() - currentJobStep.getEstimatedEndTime();
            addMetrics(SimulationMetricType.OTR_QUEUING_TIME, powId, lValue);

            currentJobStep = inJobStepService.getJobStepForSimStepId("LADEN_AT_DEST", assignment);
            lValue = currentJobStep.getWaitDuration();
            addMetrics(SimulationMetricType.OTR_TZ_WAIT_TIME, powId, lValue);

        }

    }

    @Override
    @NotNull
    protected String getCheType() {
        return "OTR";
    }

    /**
     * Counts each unit at most once: open plans are checked first, and completed plans only if
     * none matched, so a unit with an open Delivery plan and a completed Receival plan adds 1.
     */
    private long getReferenceUnits() {
        long numUnits = 0l;
        AutomationWorldModel worldModel = (AutomationWorldModel) getController().getWorldModel();
        Collection<SimUnit> units = worldModel.getUnits();
        for (SimUnit unit : units) {
            boolean unitEvaluated = false;
            for (SimWork plan : unit.getPlans()) {
                if (WiMoveKindEnum.Delivery.equals(plan.getAttribute("workMoveKind"))
                        || WiMoveKindEnum.Receival.equals(plan.getAttribute("workMoveKind"))) {
                    numUnits++;
                    unitEvaluated = true;
                    break;
                }
            }
            if (!unitEvaluated) {
                for (SimWork plan : unit.getCompletedPlans()) {
                    if (WiMoveKindEnum.Delivery.equals(plan.getAttribute("workMoveKind"))
                            || WiMoveKindEnum.Receival.equals(plan.getAttribute("workMoveKind"))) {
                        numUnits += 1;
                        break;
                    }
                }
            }
        }
        return numUnits;
    }

    /**
     * Grows with every computeMetrics call; nothing in this class resets it.
     */
    private long _unitsCompleted;
    public static final String AGENT_NAME = "OTR_MONITOR";
    private static final Logger LOGGER = Logger.getLogger(OtrMonitorAgent.class);
}
