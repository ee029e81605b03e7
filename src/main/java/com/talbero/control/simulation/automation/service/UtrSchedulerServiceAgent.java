/*
 * UTR scheduler that collects assignments for UTR vehicles from planned work in the world model.
 * Only planned work that is neither Delivery nor Receival is considered. If such work already has
 * a UTR transport assignment that its vehicle no longer tracks, that assignment is put back.
 * Otherwise, when the work runs between a CARMG or transfer zone location and a vessel, it goes to
 * the first free UTR, optionally with its twin. Results are ordered by the first work item's
 * estimated move time, and each UTR's pending queue is then drained into the result.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.simulation.automation.AutomationSimulation;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.TreeMap;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.log4j.Logger;

public class UtrSchedulerServiceAgent extends AbstractSimulationAgent implements ISchedulerServiceAgent {

    public UtrSchedulerServiceAgent() {
        super(SERVICE_NAME);
    }

    @Override
    public List<SimAssignment> schedule() {
        List<SimAssignment> newAssignments = new ArrayList<SimAssignment>();
        AutomationWorldModel worldModel = getWorldModel();
        LOGGER.info("Scheduler run disabled or configuration not present in model");
        // Keys are estimated move times, so values come out in ascending time and equal times keep
        // insertion order. The TreeMap needs every key non-null and comparable with the others.
        MultiValueMap map = MultiValueMap.decorate(new TreeMap());
        for (SimPOW pow : worldModel.getPOWs()) {
            for (SimWorkQueue queue : pow.getWorkQueues().values()) {
                for (SimWork work : queue.getWork()) {
                    // Skips work that is not PLANNED or whose move kind is Delivery or Receival.
                    if (!WiMoveStageEnum.PLANNED.equals(work.getAttribute("workMoveStage")) ||
                            WiMoveKindEnum.Delivery.equals(work.getAttribute("workMoveKind")) ||
                            WiMoveKindEnum.Receival.equals(work.getAttribute("workMoveKind"))) {
                        continue;
                    }
                    SimAssignment cheAssignment = work.getTransportAssignmentConsiderTwins();
                    if (cheAssignment != null && cheAssignment.getChe().isUtr()) {
                        // Gathers every assignment the vehicle still tracks: completed, pending
                        // and current. The current one may be null, which contains tolerates.
                        List<SimAssignment> allAssignments = new ArrayList<SimAssignment>(cheAssignment.getChe().getCompletedAssignments());
                        allAssignments.addAll(cheAssignment.getChe().getPendingAssignments());
                        allAssignments.add(cheAssignment.getChe().getCurrentAssignment());
                        if (allAssignments.contains(cheAssignment)) { //this assignment is already completed, pending or currently performed
                            continue;
                        }
                        // An assignment the vehicle lost is re-queued under its first assigned
                        // work's estimated move time, and the work needs no new assignment.
                        map.put(cheAssignment.getAssignedWork().get(0).getAttribute("workEstimatedMoveTime"), cheAssignment);
                        LOGGER.debug(cheAssignment.getId() + " added back to pending assignment");
                        continue;
                    }
                    SimWork twinWork = work.getTwinCompanion();
                    // Only moves between a CARMG or transfer zone location and a vessel, in either
                    // direction, get a new UTR assignment.
                    boolean fromCarmgToVessel = (work.getFromLocation().isCarmg() || work.getFromLocation().isTZ()) && work.getLocation().isVessel();
                    boolean fromVesselToCarmg = (work.getLocation().isCarmg() || work.getLocation().isTZ()) && work.getFromLocation().isVessel();
                    if (!fromCarmgToVessel && !fromVesselToCarmg) {
                        continue;
                    }
                    LOGGER.debug("We will create UTR assignment here");
                    // First fit in getChes order: the first UTR with an empty pending queue and no
                    // assignment already in this run's map is chosen. If none qualifies, the work
                    // stays unassigned this run.
                    for (SimChe che : worldModel.getChes()) {
                        if (!che.isUtr()) {
                            continue;
                        }
                        if (!che.getPendingAssignments().isEmpty()) {
                            continue;
                        }
                        boolean cheAlreadyHasAssignment = false;
                        // A linear scan of everything collected so far, re-queued assignments
                        // included, so each UTR gets at most one map entry from this loop.
                        for (Object obj : map.values()) {
                            SimAssignment assignment = (SimAssignment) obj;
                            if (assignment.getChe().equals(che)) {
                                cheAlreadyHasAssignment = true;
                                break;
                            }
                        }
                        if (cheAlreadyHasAssignment) {
                            continue;
                        }
                        SimAssignment utrAssignment = new SimAssignment(che, Arrays.<SimInstruction>asList(work));
                        utrAssignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
                        work.setMoveStage(WiMoveStageEnum.PLANNED);
                        work.setAttribute("workIsItvDispatch", Boolean.FALSE);
                        map.put(utrAssignment.getAssignedWork().get(0).getAttribute("workEstimatedMoveTime"), utrAssignment);
                        LOGGER.debug(utrAssignment.getId() + " added new pending assignment for " + work.getId());
                        // The twin joins the same assignment only if it is itself planned and not
                        // Delivery or Receival. Every branch stops after the first chosen vehicle.
                        if (twinWork != null) {
                            if (WiMoveStageEnum.PLANNED.equals(twinWork.getAttribute("workMoveStage"))
                                    && !WiMoveKindEnum.Delivery.equals(twinWork.getAttribute("workMoveKind"))
                                    && !WiMoveKindEnum.Receival.equals(twinWork.getAttribute("workMoveKind"))) {
                                utrAssignment.getAssignedInstructions().add(twinWork);
                                twinWork.setAttribute("workMoveStage", WiMoveStageEnum.PLANNED);
                                twinWork.setAttribute("workIsItvDispatch", Boolean.FALSE);
                                LOGGER.debug(utrAssignment.getId() + " added new TWIN WI " + twinWork.getId());
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // Flattens the map in ascending estimated move time.
        for (Object obj : map.values()) {
            SimAssignment assignment = (SimAssignment) obj;
            newAssignments.add(assignment);
        }
        // UTR pending queues go after the map entries and are cleared once copied, so each one is
        // returned once. A vehicle whose queue was emptied then passes the empty-queue check on
        // the next run.
        for (SimChe che : worldModel.getChes()) {
            if (!che.isUtr()) {
                continue;
            }
            Queue<SimAssignment> pendingAssignments = che.getPendingAssignments();
            if (!pendingAssignments.isEmpty()) {
                newAssignments.addAll(pendingAssignments);
                LOGGER.debug(che.getId() + " pending assignment is added back");
                pendingAssignments.clear();
            }
        }
        return newAssignments;
    }

    @Override
    public long getRunInterval() {
        // The controller must be an AutomationSimulation, which supplies the interval.
        AutomationSimulation controller = (AutomationSimulation) getController();
        return controller.getSchedulerRunInterval();
    }

    /**
     * The controller's world model must be an AutomationWorldModel.
     */
    protected AutomationWorldModel getWorldModel() {
        return (AutomationWorldModel) getController().getWorldModel();
    }

    public static final String SERVICE_NAME = "UTR_SCHEDULER_SERVICE";
    private static final Logger LOGGER = Logger.getLogger(UtrSchedulerServiceAgent.class);
}
