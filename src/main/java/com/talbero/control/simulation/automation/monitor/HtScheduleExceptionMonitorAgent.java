/*
 * Collects CSV rows about horizontal-transport scheduling anomalies for CHEs flagged Boolean.TRUE
 * under the getHtCheIsType attribute. Each row also carries the CHE's current assignment and its
 * estimated move time. reportPending sweeps every flagged CHE and checks its first pending
 * assignment for an early start and an early job step. It passes every pending assignment through
 * reportException, and flags all pending assignments of a CHE that already has a current one.
 * reportException compares an assignment with the crane's completed, current and pending moves.
 * setController must run first, because it binds the row list that addToException fills.
 */
package com.talbero.control.simulation.automation.monitor;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.service.ICheJobStepServiceAgent;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class HtScheduleExceptionMonitorAgent extends AbstractSimulationAgent implements IReportable {

    public HtScheduleExceptionMonitorAgent() {
        super(AGENT_NAME);
    }

    public HtScheduleExceptionMonitorAgent(String inId) {
        super(inId);
    }

    @Override
    public void setController(ISimulationController inController) {
        super.setController(inController);

        // Reuses the list already registered under this agent's id in the world model's METRICS
        // map, or registers a new one, so every reader of that map sees the same rows; a missing
        // METRICS entry makes the lookup below throw a NullPointerException.
        Map<String, Collection> agentMap = (Map<String, Collection>) inController.getWorldModel().get("METRICS");
        _scheduleException = (List<String>)agentMap.get(getId());
        if(_scheduleException == null) {
            _scheduleException = new ArrayList<>();
            agentMap.put(getId(), _scheduleException);
        }
    }

    @Override
    public String report() {
        // Fifteen columns; Current Assignment and CurrentEMT describe the CHE's current assignment
        // when the row is written, and the order must match addToException.
        StringBuilder sb = new StringBuilder("Time,Event,Che,LastPosition,Current Assignment,CurrentEMT,Assignment,From,To,EMT,Start,Origin,Destination,End,Exception\n");
        for(String line : _scheduleException) {
            sb.append(line).append("\n");
        }
        sb.append("\n");
        return sb.toString();
    }

    @Override
    public Collection<ISimulationMetrics> getMetrics() {
        return new ArrayList<>();
    }

    @Override
    public Collection<ISimulationMetrics> getDetailMetrics() {
        return null;
    }

    @NotNull
    protected abstract String getHtCheType();

    /**
     * Any value other than Boolean.TRUE under this key, including no value, excludes a CHE from
     * every check.
     */
    @NotNull
    protected abstract String getHtCheIsType();

    @NotNull
    protected abstract ICheJobStepServiceAgent getCheJobStepServiceAgent();

    public void reportPending(SimulationEvent inEvent) {
        ICheJobStepServiceAgent jobStepServiceAgent = getCheJobStepServiceAgent();
        AutomationWorldModel worldModel = (AutomationWorldModel)getController().getWorldModel();
        for(SimChe che :  worldModel.getChes()) {
            if(!Boolean.TRUE.equals(che.getAttribute(getHtCheIsType()))) {
                continue;
            }
            List<SimAssignment> busyAssignments = new ArrayList<>(che.getPendingAssignments());
            if(busyAssignments.isEmpty()) {
                continue;
            }
            SimAssignment earlyAssignment = busyAssignments.get(0);
            // A start more than 5 time units after the current simulation time counts as early:
            // start 120 at time 100 gives 20 and a row, while start 104 gives none.
            if(earlyAssignment.getStartTime() != null &&
                    ((earlyAssignment.getStartTime() - getController().getSimulationTime()) > 5)) {
                addToException(inEvent, earlyAssignment, "Scheduled Early " + getHtCheType() + " Move");
            }

            // Reposition moves skip the EMT check, the per-assignment crane check and the busy-CHE
            // check for this CHE.
            if(WaMovePurposeEnum.ITV_REPOSITION.equals(earlyAssignment.getAttribute("assignmentMovePurpose"))) {
                continue;
            }

            // Only the first work is read; a vessel load uses the LADEN_AT_DEST step, a discharge
            // the EMPTY_AT_ORIGIN step, and any other kind leaves jobStep null so the EMT check is
            // skipped.
            SimWork work = earlyAssignment.getAssignedWork().get(0);
            WiMoveKindEnum moveKind = (WiMoveKindEnum) work.getAttribute("workMoveKind");
            SimJobStep jobStep = null;
            if(WiMoveKindEnum.VeslLoad.equals(moveKind)) {
                jobStep =  jobStepServiceAgent.getJobStepForSimStepId("LADEN_AT_DEST", earlyAssignment);
            }
            if(WiMoveKindEnum.VeslDisch.equals(moveKind)) {
                jobStep =  jobStepServiceAgent.getJobStepForSimStepId("EMPTY_AT_ORIGIN", earlyAssignment);
            }
            Date workEstimatedMoveTime = (Date)work.getAttribute("workEstimatedMoveTime");
            if(jobStep != null && workEstimatedMoveTime != null) {
                // EMT offset from simulation start in seconds, e.g. 10:05:00 against a
                // 10:00:00 start gives 300.
                Long emt = (workEstimatedMoveTime.getTime() - getController().getSimulationStartTime().getTime()) / 1000;
                // Both values are seconds from simulation start; an estimated step start of 310
                // against an EMT of 300 differs by 10, above 5, and adds a row.
                if ((jobStep.getEstimatedStartTime() - emt) > 5) {
                    addToException(inEvent, earlyAssignment, "Early " + getHtCheType() + " Arrival at QC");
                }
            }

            // Each pending assignment is checked against its crane with no event, so any
            // out-of-sequence rows it adds have an empty event column; this runs whether or not
            // the CHE is busy.
            for(SimAssignment pendingAssignment : busyAssignments) {
                reportException(null, pendingAssignment);
            }
            // A current assignment marks every assignment in the snapshot as scheduled to a busy
            // CHE; the emptiness test reads the live pending list rather than the copy.
            if(che.getCurrentAssignment() != null) {
                if (che.getPendingAssignments().isEmpty()) {
                    continue;
                }
                for (SimAssignment assignment : busyAssignments) {
                    addToException(inEvent, assignment, "Scheduled To Busy " + getHtCheType() + " Move");
                }
            }
        }
    }

    public void reportException(SimulationEvent inEvent, SimAssignment inAssignment) {
        if(!Boolean.TRUE.equals(inAssignment.getChe().getAttribute(getHtCheIsType())) || inAssignment.getAssignedWork().isEmpty()) {
            return;
        }
        SimWork work = inAssignment.getAssignedWork().get(0);
        SimChe qc = work.getQueue().getPow().getCraneChe();
        if(qc == null) {
            return;
        }
        if(qc.getCurrentAssignment() != null && qc.getCurrentAssignment().getAssignedUnits().contains(work.getUnit()) ) {
            // Already serviced
            return;
        }
        boolean qcMoveWithNohtScheduledFound = false;

        // The crane's moves are scanned completed first, then current, then pending, so finished
        // moves without transport count toward out-of-sequence and are written again on every
        // call; the current move cannot hold this unit here, because the check above returned.
        List<SimAssignment>  assignments = new ArrayList<>(qc.getCompletedAssignments());
        if(qc.getCurrentAssignment() != null) {
            assignments.add(qc.getCurrentAssignment());
        }
        assignments.addAll(qc.getPendingAssignments());
        // Example: completed A without transport, then pending B holding the unit, writes a row
        // for A and an out-of-sequence row for this assignment, then stops at B.
        for(SimAssignment assignment : assignments) {
            SimWork sWork = assignment.getAssignedWork().get(0);
            SimAssignment transportAssignment = sWork.getTransportAssignment();
            if(transportAssignment == null) {
                addToException(inEvent, assignment, "No " + getHtCheType() + " scheduled for QC Move");
                qcMoveWithNohtScheduledFound = true;
            }
            if(!assignment.getAssignedUnits().contains(work.getUnit())) {
                continue;
            }
            if(qcMoveWithNohtScheduledFound) {
                addToException(inEvent, inAssignment, "Out Of Sequence " + getHtCheType() + " Dispatch");
            }
            break;
        }
    }

    private void addToException(SimulationEvent inEvent, SimAssignment inAssignment, String inReason) {
        // Current Assignment and CurrentEMT describe the CHE's present work, not the reported
        // assignment; both are empty when there is no current assignment, and the EMT is also
        // empty when that assignment has no work or estimate.
        SimChe che = inAssignment.getChe();
        SimAssignment currentAssignment = che.getCurrentAssignment();
        Date currentEMT = null;
        if(currentAssignment != null && !currentAssignment.getAssignedWork().isEmpty()) {
            currentEMT = (Date) currentAssignment.getAssignedWork().get(0).getAttribute("workEstimatedMoveTime");
        }
        final ICheJobStepServiceAgent jobStepServiceAgent = getCheJobStepServiceAgent();
        StringBuilder sb = new StringBuilder(Long.toString(getController().getSimulationTime()));
        sb.append(",");
        sb.append(inEvent != null ? inEvent.getEventType() : "");
        sb.append(",");
        sb.append(inAssignment.getChe().getId());
        sb.append(",");
        sb.append(inAssignment.getChe().getLocation() == null ? "" : inAssignment.getChe().getLocation().getId());
        sb.append(",");
        sb.append(currentAssignment != null ? currentAssignment.getId() : "");
        sb.append(",");
        // Seconds from simulation start, e.g. 10:02:00 against a 10:00:00 start gives 120; unlike
        // the EMT column below, a missing value is written as empty.
        Long currentEmt = currentEMT != null ? (currentEMT.getTime() - getController().getSimulationStartTime().getTime()) / 1000 : null;
        sb.append(currentEmt != null ? currentEmt : "");
        sb.append(",");
        sb.append(inAssignment.getId());
        sb.append(",");
        // From falls back to the CHE's location when there is no origin and is empty when neither
        // exists; a missing destination is written as the text null.
        sb.append(inAssignment.getOrigin() != null ? inAssignment.getOrigin().getId() : (inAssignment.getChe().getLocation() == null ? "" : inAssignment.getChe().getLocation().getId()));
        sb.append(",");
        sb.append(inAssignment.getDestination() != null ? inAssignment.getDestination().getId() : "null");
        sb.append(",");
        Date workEMT = inAssignment.getAssignedWork().isEmpty() ? null : (Date)(inAssignment.getAssignedWork().get(0).getAttribute("workEstimatedMoveTime"));
        // With no work or no estimate, StringBuilder writes the null Long as the text null.
        Long emt = workEMT != null ? (workEMT.getTime() - getController().getSimulationStartTime().getTime()) / 1000 : null;
        sb.append(emt);
        sb.append(",");
        sb.append(inAssignment.getStartTime() == null ? "" : inAssignment.getStartTime());
        sb.append(",");
        // Without a start time these columns stay empty, and the job step service is not asked for
        // interchange times.
        sb.append(inAssignment.getStartTime() == null ? "" : jobStepServiceAgent.getInterchangeTimeAtOrigin(inAssignment));
        sb.append(",");
        sb.append(inAssignment.getStartTime() == null ? "" : jobStepServiceAgent.getInterchangeTimeAtDestination(inAssignment));
        sb.append(",");
        sb.append(inAssignment.getEndTime() == null ? "" : inAssignment.getEndTime());
        sb.append(",");
        sb.append(inReason);
        _scheduleException.add(sb.toString());
    }

    /**
     * Placeholder until setController replaces it with the list held in the METRICS map.
     */
    private transient List<String> _scheduleException = new ArrayList<>();
    public static final String AGENT_NAME = "HT_SCHEDULE_EXCEPTION_MONITOR";
}
