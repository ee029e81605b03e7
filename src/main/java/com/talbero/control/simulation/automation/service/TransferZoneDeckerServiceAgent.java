/*
 * Chooses transfer-zone slots for automated container moves in a simulation by splitting a unit's
 * yard-side move into legs that pass through a transfer zone and asking a scheduler solver to
 * score candidate stacks. findTransferZoneSlot first checks whether decking is needed.
 * findRelevantAssociatedTZs then collects candidate transfer bins per leg into _tzForMoveKind,
 * createTzMove inserts transfer work and rewires crane assignments, and getTpBinKeys runs one
 * solve per candidate and keeps the lowest-scoring stack. The per-leg map and _workCount are
 * instance state passed between these calls, so they must run in that order within one decking.
 * All transfer works go on one static queue, which undoDecking uses to find and remove them when
 * no slot is found, while findOtrTransferZone inserts a single transfer-zone plan for OTR CHEs
 * without running the solver.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This agent is to find a transfer zone slot
 *
 */
public class TransferZoneDeckerServiceAgent extends AbstractSimulationAgent {

    /**
     * Service name passed to the superclass by the no-argument constructor.
     */
    public static final String SERVICE_NAME = "TRANSFER_ZONE_DECKER_SERVICE";

    /**
     * Script paths set on every solve context built by createSolveContext, naming the solve
     * strategy, configuration provider and data provider for the scheduler run.
     */
    public static final String SOLVE_STRATEGY = "/extension/system/TransferZoneDeckerDefaultSolveStrategy.groovy";
    public static final String CONFIG_PROVIDER = "/extension/system/TransferZoneDeckerDefaultConfigurationProvider.groovy";
    public static final String DATA_PROVIDER = "/testdata/groovy/tzdecker/TransferZoneDeckerSimulationDataProvider.groovy";

    /**
     * Set non-zero by isDeckingAlreadyDone when decking is still needed, then reused by
     * findTransferZoneSlot as the number of legs to deck: 1, or 2 once createTzMove splits a yard
     * move.
     */
    private int _workCount;
    /**
     * Problem name set on each solve context.
     */
    private static final String PROBLEM_TO_SOLVE = "TZ_DECKER";

    public TransferZoneDeckerServiceAgent() {
        super(SERVICE_NAME);
    }

    /**
     * Lets the agent register under a service name other than the default.
     */
    public TransferZoneDeckerServiceAgent(String inServiceName) {
        super(inServiceName);
    }

    /**
     * Finds the transfer zone slot for the given assignment.
     *
     * @param inAssignment  the assignment to to be considered.
     * @return  Best slot found, or the destination called with if no move is required, or null if nothing valid is found.
     */
    @Nullable
    public SimBin findTransferZoneSlot(SimAssignment inAssignment) {
        LOGGER.debug("Decking Work Assignment " + inAssignment.getId());
        // Reset before isDeckingAlreadyDone, which raises it only when the first non-shift plan
        // ends outside a transfer point; that is the only path that reaches the solver.
        _workCount = 0;
        SimBin bin = inAssignment.getDestination();
        // Only the first assigned instruction's move kind is checked; a yard shift keeps its
        // planned destination unchanged.
        WiMoveKindEnum workMoveKind = (WiMoveKindEnum) inAssignment.getAssignedInstructions().get(0).getAttribute("workMoveKind");
        if (WiMoveKindEnum.YardShift.equals(workMoveKind)) {
            return bin;
        }
        // When dispatch validation fails no decking is tried; the works are relinked to their QC
        // assignment and null signals the failure.
        if (!SimulationTestUtils.validateDispatch(inAssignment)) {
            for (SimWork work : inAssignment.getAssignedWork()) {
                ensureQcCheAssignment(work);
            }
            return null;
        }
        if (isDeckingAlreadyDone(inAssignment)) {
            return bin;
        }
        // Zero here means isDeckingAlreadyDone found nothing to deck, which includes a unit with
        // no non-shift plans at all.
        if (_workCount == 0) {
            return bin;
        }
        // From here the field counts legs; createTzMove may raise it to 2 for a yard move so both
        // the origin-side and destination-side transfer zones get a slot.
        _workCount = 1;
        // Fills _tzForMoveKind with candidates per leg. True means a single-leg plan is to be
        // split through a transfer zone; false means there was no non-shift plan, no candidate was
        // found, or the unit already has several legs, in which case their current locations
        // become the candidates.
        boolean splitWork = findRelevantAssociatedTZs(inAssignment);
        if (splitWork) {
            createTzMove(inAssignment);
        }
        // Each pass decks leg i: the solver picks a stack among that leg's candidates and the i-th
        // non-shift plan of every assigned unit is moved there.
        for (int i = 0; i < _workCount; i++) {
            try {
                TpBinKeys tpBinKeys = getTpBinKeys(inAssignment, i);
                AutomationWorldModel worldModel = (AutomationWorldModel) getController().getWorldModel();
                // The chosen stack key is resolved through the world model; a key the model cannot
                // resolve gives null and stops the remaining legs.
                bin = worldModel.getBlock(tpBinKeys._binKey);
                LOGGER.debug("Bin Chosen by TZ Decker is " + bin);
                if (bin == null) {
                    LOGGER.error("Failed to Deck: TZ move kinds " + _tzForMoveKind + " for " + inAssignment.getAssignedWork());
                    break;
                } else {
                    for (SimWork work : inAssignment.getAssignedWork()) {
                        // Counts only non-shift plans, so whichLeg lines up with the leg index of
                        // the candidate lists.
                        int whichLeg = 0;
                        for (SimWork plan : work.getUnit().getPlans()) {
                            workMoveKind = (WiMoveKindEnum) plan.getAttribute("workMoveKind");
                            if (WiMoveKindEnum.YardShift.equals(workMoveKind)) {
                                continue;
                            }
                            if (i == whichLeg) {
                                LOGGER.debug("TZ Decker updates TZ location to " + bin + " for " + plan.getId());
                                plan.setLocation(bin);
                                // After the first work takes the primary stack, the next assigned
                                // work, such as the second box of a pair, gets the paired stack;
                                // with no paired key the next work keeps the same bin.
                                tpBinKeys._binKey = tpBinKeys._pairedBinKey;
                                if (tpBinKeys._binKey != null) {
                                    bin = worldModel.getBlock(tpBinKeys._binKey);
                                }
                                // Makes sure the plan's crane can reach the new transfer zone,
                                // switching it to an automatic RMG that serves the block when
                                // needed.
                                ensureCheCanDoWork(plan);
                                break;
                            }
                            whichLeg++;
                        }
                    }
                }
            } catch (BizViolation inBizViolation) {
                // A BizViolation is logged and the next leg is still tried, so one failed leg does
                // not stop the others.
                LOGGER.error(inBizViolation.getMessage(), inBizViolation);
            }
        }
        // A null bin after splitting means a leg got no slot, so the inserted transfer works are
        // removed and the original destination restored.
        if (bin == null && splitWork) {
            LOGGER.debug("Undoing Decking for Work Assignment " + inAssignment.getId());
            undoDecking(inAssignment);
        }
        // Relinking runs on every path past the early returns because createTzMove and the leg
        // updates may have replaced crane assignments.
        for (SimWork work : inAssignment.getAssignedWork()) {
            ensureQcCheAssignment(work);
        }
        // Returns the bin held after the last leg: the paired stack when the solver gave one,
        // otherwise the chosen stack.
        return bin;
    }

    /**
     * Returns the map itself rather than a copy, so callers see the lists left by the most recent
     * decking.
     */
    public Map<Integer,List<SimBin>> getTzForMoveKind(){
        return _tzForMoveKind;
    }

    /**
     * Stack keys taken from the best slot-choice event: the stack for the first work and the
     * paired stack for a second one.
     */
    protected class TpBinKeys {
        public String _binKey;
        public String _pairedBinKey;
        TpBinKeys(){
            _binKey = "";
            _pairedBinKey="";
        }
    }

    /**
     * Runs one scheduler solve per candidate of the given leg, reusing one solve context and
     * changing only its entity and block keys. The lowest slot score wins and earlier candidates
     * win ties, so the ordering built by findRelevantAssociatedTZs acts as the tie-break; for
     * scores 40, 25, 25 the second candidate is kept. Failed solves and other completion types are
     * ignored, leaving the default keys when nothing succeeds. The map must hold an entry for
     * inWorkIndex.
     */
    protected TpBinKeys getTpBinKeys(SimAssignment inAssignment, int inWorkIndex) throws BizViolation {
        TpBinKeys tpBinKeys = new TpBinKeys();
        BaseSolveContext solveContext = createSolveContext(inAssignment, inWorkIndex);
        long lowestScore = Long.MAX_VALUE;
        for (SimBin tz : _tzForMoveKind.get(inWorkIndex)) {
            // Both keys point this solve at the current candidate bin.
            solveContext.setProperty("EntityGkey", tz.getId());
            solveContext.setProperty("tzBlockGkey", tz.getId());
            ISolveStatusEvent statusEvent = SimulationTestUtils.runScheduler(solveContext);
            if (statusEvent.isSuccess()) {
                Object completeEvent = statusEvent.getCompletionEvent();
                if (completeEvent instanceof SlotChoiceCompletionEvent) {
                    SlotChoiceCompletionEvent event = (SlotChoiceCompletionEvent) completeEvent;
                    if (event.getSlotScore() < lowestScore) {
                        lowestScore = event.getSlotScore();
                        tpBinKeys._binKey = (String) event.getStackKey();
                        tpBinKeys._pairedBinKey = (String) event.getPairedStackKey();
                    }
                }
            }
        }
        return tpBinKeys;
    }

    /**
     * Only transfer-zone blocks matter. A crane already named on the work is kept if it serves the
     * block; otherwise the first automatic RMG in world-model order that serves it is set, and the
     * attribute stays untouched when none does.
     */
    private void ensureCheCanDoWork(SimWork inWork){
        SimBin tz = inWork.getLocation().getBlock();
        if(!tz.isTZ()){
            return;
        }
        AutomationWorldModel worldModel = (AutomationWorldModel) getController().getWorldModel();
        String asc = (String) inWork.getAttribute("unitAssignedCrane");
        if(asc!=null){
            SimChe simAsc = worldModel.getChe(asc);
            if(simAsc!= null && simAsc.getAssignedLocations().contains(tz)){
                return;
            }
        }
        for(SimChe che:worldModel.getChes()){
            if(che.isAutamaticRMG() && che.getAssignedLocations().contains(tz)){
                inWork.setAttribute("unitAssignedCrane",che.getId());
                LOGGER.debug("Unit Crane is set to " + che.getId());
                return;
            }
        }
    }

    /**
     * Reverses createTzMove: every plan on the shared transfer queue is removed, and the last
     * remaining plan of each unit gets back the location the unit's last plan had before the
     * removal.
     */
    private static void undoDecking(SimAssignment inAssignment){
        List<SimBin> originalDestinations = new ArrayList<>();
        for (SimUnit unit : inAssignment.getAssignedUnits()) {
            int i = 0;
            int max = unit.getPlans().size();
            // Captured before removal so the unit's final destination survives even when its last
            // plan was a transfer work.
            originalDestinations.add(unit.getPlans().get(max-1).getLocation());
            // The index does not advance after a removal, so the plan that shifts into slot i is
            // checked too.
            while (i < max) {
                if (_workQueue.equals(unit.getPlans().get(i).getQueue())) {
                    unit.getPlans().remove(i);
                    max--;
                } else {
                    i++;
                }
            }
        }
        // Destinations are matched by position, relying on getAssignedUnits returning the units in
        // the same order both times.
        int j = 0;
        for (SimUnit unit : inAssignment.getAssignedUnits()) {
            SimWork work = unit.getPlans().get(unit.getPlans().size() - 1);
            work.setLocation(originalDestinations.get(j));
            j++;
        }
    }

    /**
     * Inserts transfer work for each assigned work and hands the new or original work to the right
     * crane assignment by move kind: a vessel load gets a transfer-out work, a discharge a
     * transfer-in work, and a yard move one of each. New locations are the first candidates of
     * each leg; findTransferZoneSlot later overwrites them with solver slots.
     */
    private void createTzMove(SimAssignment inAssignment) {
        for (SimWork work : inAssignment.getAssignedWork()) {
            // Counts leading yard shifts, giving the position of the first non-shift plan, which
            // the transfer-out work is built with.
            int moveNumber = 0;
            WiMoveKindEnum moveKind = (WiMoveKindEnum) work.getAttribute("workMoveKind");
            for (SimWork plan : work.getUnit().getPlans()) {
                if (!WiMoveKindEnum.YardShift.equals(plan.getAttribute("workMoveKind"))) {
                    break;
                }
                moveNumber++;
            }
            SimWork newWork;
            TransferLocationEnum unitTransferLocation = (TransferLocationEnum) work.getUnit().getAttribute("unitPreferredXferLocation");
            TransferLocationEnum workTransferLocation = (TransferLocationEnum) work.getAttribute("workPreferredXferLocation");
            SimAssignment ascAssignment = work.getCheAssignment();
            if (WiMoveKindEnum.VeslLoad.equals(moveKind)) {
                newWork = createWork(work, moveKind, unitTransferLocation, WaMovePurposeEnum.TRANSFER_OUT, moveNumber);
                // With a terminal truck on this assignment only the ASC side changes: its
                // assignment now carries just the new transfer work.
                if(inAssignment.getChe().isTT()){
                    if(ascAssignment!=null && ascAssignment.getChe().isAutamaticRMG()){
                        newWork.setCheAssignment(ascAssignment);
                        ascAssignment.getAssignedInstructions().clear();
                        ascAssignment.getAssignedInstructions().add(newWork);
                    }
                }else {
                    // Otherwise the transport assignment is narrowed to the original work and the
                    // transfer work goes to an automatic RMG, either the one running this
                    // assignment or the work's own.
                    SimAssignment ahtAssignment = work.getTransportAssignment();
                    if(ahtAssignment!=null){
                        ahtAssignment.getAssignedInstructions().clear();
                        ahtAssignment.getAssignedInstructions().add(work);
                    }
                    if(inAssignment.getChe().isAutamaticRMG()){
                        inAssignment.getAssignedInstructions().clear();
                        inAssignment.getAssignedInstructions().add(newWork);
                        newWork.setCheAssignment(inAssignment);
                    } else if(ascAssignment!=null && ascAssignment.getChe().isAutamaticRMG()){
                        ascAssignment.getAssignedInstructions().clear();
                        ascAssignment.getAssignedInstructions().add(newWork);
                        newWork.setCheAssignment(ascAssignment);
                    }
                    ensureQcCheAssignment(work);
                    LOGGER.debug("ASC initiated load move created " + inAssignment.getAssignedWork().get(0).getId());
                }
            }
            // Discharge uses the work's own preferred transfer location rather than the unit's.
            if (WiMoveKindEnum.VeslDisch.equals(moveKind)) {
                SimAssignment assignment = work.getCheAssignment();
                newWork = createWork(work, moveKind, workTransferLocation, WaMovePurposeEnum.TRANSFER_IN, moveNumber);
                if (assignment != null && assignment.getChe().isAutamaticRMG()) {
                    assignment.getAssignedInstructions().clear();
                    assignment.getAssignedInstructions().add(newWork);
                    newWork.setCheAssignment(assignment);
                    ensureQcCheAssignment(work);
                }

            }
            if (WiMoveKindEnum.YardMove.equals(moveKind)) {
                newWork = createWork(work, WiMoveKindEnum.YardMove, unitTransferLocation, WaMovePurposeEnum.TRANSFER_OUT, moveNumber);
                // When an ASC runs this assignment it keeps only the transfer-out work and the
                // transport keeps the original; otherwise the work's ASC takes the transfer-out
                // work and the original work moves to this assignment.
                if (inAssignment.getChe().isAutamaticRMG()) {
                    SimAssignment ahtAssignment = work.getTransportAssignment();
                    if(ahtAssignment!=null){
                        ahtAssignment.getAssignedInstructions().clear();
                        ahtAssignment.getAssignedInstructions().add(work);
                    }
                    inAssignment.getAssignedInstructions().clear();
                    inAssignment.getAssignedInstructions().add(newWork);
                    newWork.setCheAssignment(inAssignment);
                    LOGGER.debug("ASC initiated long shuffle move created " + inAssignment.getAssignedWork().get(0).getId());
                } else {
                    if (ascAssignment != null) {
                        newWork.setCheAssignment(ascAssignment);
                        ascAssignment.getAssignedInstructions().clear();
                        ascAssignment.getAssignedInstructions().add(newWork);
                        work.setCheAssignment(inAssignment);
                    }
                }
                // Second yard-move leg, from the destination-side transfer zone into the original
                // destination, marked as a candidate for the ASC time horizon.
                newWork = createWork(work, WiMoveKindEnum.YardMove, workTransferLocation, WaMovePurposeEnum.TRANSFER_IN, moveNumber);
                newWork.setAttribute("workHorizon", ControlAscTimeHorizonEnum.CANDIDATE);
                // _workCount is 1 on entry, so the original work now ends at the first candidate
                // of leg 1, the destination-side leg; raising the count to 2 makes
                // findTransferZoneSlot deck both legs.
                work.setLocation(_tzForMoveKind.get(_workCount).get(0));
                _workCount++;
            }
        }
    }

    /**
     * Link work with the assignment of its queue's crane CHE that contains it
     *
     * @param inWork    The work to considered
     */
    private static void ensureQcCheAssignment(SimWork inWork) {
        // A queue with a point of work and crane CHE is needed to know which QC to look in.
        if (inWork.getQueue() == null || inWork.getQueue().getPow() == null || inWork.getQueue().getPow().getCraneChe() == null) {
            return;
        }
        if (inWork.getCheAssignment() != null && inWork.getCheAssignment().getChe().isQc()) {
            //Already assigned to QC-Che so return
            return;
        }
        // The crane's current assignment is tried first, then its pending ones in listed order; if
        // none contains the work its assignment is left unchanged.
        SimChe craneChe = inWork.getQueue().getPow().getCraneChe();
        SimAssignment craneAssignment = craneChe.getCurrentAssignment();
        if (craneAssignment != null && craneAssignment.getAssignedWork().contains(inWork)) {
            inWork.setCheAssignment(craneAssignment);
            return;
        }
        for (Object pending : craneChe.getPendingAssignments()) {
            SimAssignment qcAssignment = (SimAssignment) pending;
            if (qcAssignment.getAssignedWork().contains(inWork)) {
                inWork.setCheAssignment(qcAssignment);
                return;
            }
        }
    }

    /**
     * Builds _tzForMoveKind and decides whether to split. With several non-shift plans each leg
     * but the last keeps its current location as its only candidate and no split happens. With
     * exactly one, the yard-side block's transfer-zone associations supply candidates, filtered by
     * move kind and, on the first leg, by what the ASC can reach, with the preferred transfer type
     * moved to the front.
     */
    private boolean findRelevantAssociatedTZs(SimAssignment inAssignment) {
        SimUnit unit = inAssignment.getAssignedUnits().get(0);
        int workCount = 0;
        SimWork inWork = null;
        WaMovePurposeEnum movePurpose;
        WiMoveKindEnum moveKind;
        _tzForMoveKind.clear();
        for (SimWork work : unit.getPlans()) {
            if (WiMoveKindEnum.YardShift.equals(work.getAttribute("workMoveKind"))) {
                continue;
            }
            inWork = work;
            _tzForMoveKind.put(workCount, Arrays.asList(work.getLocation()));
            workCount++;
        }
        if (workCount == 0) {
            return false;
        } else if (workCount > 1) {
            workCount--;
            _tzForMoveKind.remove(workCount);
            return false;
        } else {
            _tzForMoveKind.clear();
        }
        moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");
        movePurpose = (WaMovePurposeEnum) inWork.getAttribute("workMovePurpose");
        workCount = 1;
        // Yard-side block: the origin for loads and yard moves, the destination for discharges and
        // transfer-in work.
        SimBin bin = inWork.getFromLocation().getBlock();
        if (!WiMoveKindEnum.YardMove.equals(moveKind)) {
            if (WiMoveKindEnum.VeslDisch.equals(moveKind)) {
                bin = inWork.getLocation().getBlock();
            } else {
                if (WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose)) {
                    bin = inWork.getLocation().getBlock();
                }
            }
        }
        for (int i = 0; i < workCount; i++) {
            TransferLocationEnum tZType = TransferLocationEnum.NONE;
            // The preferred type applies to vessel loads and to the origin leg of a yard move;
            // other legs accept any type.
            if (WiMoveKindEnum.VeslLoad.equals(inWork.getAttribute("workMoveKind")) || (WiMoveKindEnum.YardMove.equals(moveKind) && i==0)) {
                tZType = (TransferLocationEnum) (inWork.getUnit()).getAttribute("unitPreferredXferLocation");
            }
            Set<SimTransferZoneAssociation> tzaList = bin.getTransferZoneAssociations();
            // A block with no associations becomes its own single candidate.
            if (tzaList.isEmpty()) {
                _tzForMoveKind.put(i, Arrays.asList(bin));
            } else {
                List<SimBin> tzs = new ArrayList<>();
                // The reach check uses this assignment's ASC when it is one, otherwise the work's
                // crane assignment.
                SimAssignment ascAssignment = inAssignment.getChe().isAutamaticRMG() ? inAssignment : inWork.getCheAssignment();
                SimChe che = ascAssignment == null ? null : ascAssignment.getChe();
                for (SimTransferZoneAssociation tza : tzaList) {
                    // Reach is enforced only while workCount is 1, so the destination leg of a
                    // yard move is not filtered by the ASC.
                    if (che != null && che.isAutamaticRMG() && !( che.getAssignedLocations().contains(tza.getTransferBin()) ) && workCount==1) {
                        //This ASC cannot reach this TZ
                    } else if (isTZARelevant(tza, moveKind)) {
                        // Once the list is non-empty, preferred-type matches go to the front, so
                        // the last match seen becomes the first candidate: A (other type), B and C
                        // (preferred) in iteration order give [C, B, A]. With type NONE every bin
                        // matches, so the list ends in reverse iteration order.
                        if (!(isTZARelevant(tza, tZType) && !tzs.isEmpty())) {
                            tzs.add(tza.getTransferBin());
                        } else {
                            tzs.add(0, tza.getTransferBin());
                        }
                    }
                }
                _tzForMoveKind.put(i, tzs);
                // An empty candidate list stops the split; the empty entry stays in the map.
                if (tzs.isEmpty()) {
                    LOGGER.error(inAssignment.getId() + " Cannot Find Transfer Zone in Decking. Origin=" + inAssignment.getOrigin() + " Destination=" + inAssignment.getDestination() + " tza=" + tzaList);
                    return false;
                }
                if (!WiMoveKindEnum.YardMove.equals(moveKind)) {
                    return true;
                }
                // A yard move gets a second leg whose candidates come from the destination block.
                workCount = 2; //dualAWQ
                bin = inWork.getLocation().getBlock();
            }
        }
        return true;
    }

    /**
     * For transfer-in, the original work is redirected to the first candidate of leg 0 and the new
     * work takes over its old destination; for transfer-out, the new work goes to that candidate
     * and is built with inMoveNumber. The new work's value object carries its own key plus the
     * original's values.
     */
    private SimWork createWork(SimWork inWork, WiMoveKindEnum inMoveKind, TransferLocationEnum inTZType,
                               WaMovePurposeEnum inMovePurpose,
                               int inMoveNumber) {
        SimWork newWork;
        if (WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurpose)) {
            SimBin toLocation = inWork.getLocation();
            inWork.setLocation(_tzForMoveKind.get(0).get(0));
            newWork = getTransferWork(toLocation, inWork.getUnit(), inMoveKind, inTZType, inMovePurpose, inMoveNumber);
        } else {
            newWork = getTransferWork(_tzForMoveKind.get(0).get(0), inWork.getUnit(), inMoveKind, inTZType, inMovePurpose, inMoveNumber);
        }
        ValueObject vo = new ValueObject("WorkInstruction");
        vo.setEntityPrimaryKey(newWork.getId());
        vo.appendValueObject(inWork.getValueObject());
        newWork.setValueObject(vo);
        return newWork;
    }

    /**
     * Transfer works copy every attribute of the unit's first plan, then override purpose, move
     * kind, stage and preferred transfer location, storing NONE for a null type. Only transfer-out
     * works are built with a move number, and each one is put on the shared transfer queue.
     */
    private static SimWork getTransferWork(SimBin inLocation, SimUnit inUnit, WiMoveKindEnum inMoveKind, TransferLocationEnum inTZType,
                                           WaMovePurposeEnum inMovePurpose,
                                           int inMoveNumber) {
        SimWork transferWi = null;
        SimWork simWork = inUnit.getPlans().get(0);
        Date emt = (Date) simWork.getAttribute("workEstimatedMoveTime");
        if (WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurpose)) {
            transferWi = new SimWork(inUnit);
        } else {
            transferWi = new SimWork(inUnit, inMoveNumber);
        }
        transferWi.setLocation(inLocation);
        transferWi.setQueue(_workQueue);
        transferWi.getAttributes().putAll(simWork.getAttributes());
        transferWi.setAttribute("workMovePurpose", inMovePurpose);
        transferWi.setMoveKind(inMoveKind);
        transferWi.setMoveStage(WiMoveStageEnum.PLANNED);
        transferWi.setAttribute("workEstimatedMoveTime", emt);
        if(inTZType!=null) {
            transferWi.setAttribute("workPreferredXferLocation", inTZType);
        } else{
            transferWi.setAttribute("workPreferredXferLocation",TransferLocationEnum.NONE);
        }
        LOGGER.debug("Create transfer work: [" + transferWi.getId() + ", MoveKind = " + inMoveKind.getName()
                + ", from " + transferWi.getFromLocation() + ", to " + inLocation + "]");
        return transferWi;
    }

    /**
     * Shared by all instances; membership in this queue is how undoDecking recognises inserted
     * transfer works.
     */
    private static SimWorkQueue _workQueue = new SimWorkQueue("Transfer");

    /**
     * Candidate transfer bins per leg index, 0 for the first non-shift leg and 1 for a yard move's
     * destination leg; rebuilt by findRelevantAssociatedTZs on each decking.
     */
    private Map<Integer, List<SimBin>> _tzForMoveKind = new HashMap<>();

    /**
     * Null or NONE accepts every association; otherwise the association type's name must map to
     * the same transfer location.
     */
    private static boolean isTZARelevant(SimTransferZoneAssociation inTza, TransferLocationEnum inTZType) {

        if (inTZType == null || (inTZType.equals(TransferLocationEnum.NONE))) {
            return true;
        } else {
            if (inTZType.equals(TransferLocationEnum.getEnum(inTza.getAssociationType().name()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allowed when the association's tzaMoveKindsAllowed list contains the move kind.
     */
    private static boolean isTZARelevant(SimTransferZoneAssociation inTza, WiMoveKindEnum inMoveKind) {
        List<WiMoveKindEnum> moveKindsAllowed = (List<WiMoveKindEnum>) inTza.getAttribute("tzaMoveKindsAllowed");
        return moveKindsAllowed.contains(inMoveKind);
    }

    /**
     * create a solve context to be run to get the best slot in the tz
     *
     * @return the solve context for the transfer zone decker
     */
    @NotNull
    private BaseSolveContext createSolveContext(SimAssignment inAssignment, int inCount) {
        List<SimWork> wiList = new ArrayList<>(inAssignment.getAssignedWork());
        SimWork work = inAssignment.getAssignedWork().get(0);
        boolean isTransferIn = false;
        // Any leg after the first is treated as transfer-in; the first leg follows the work's move
        // purpose, or counts a discharge as transfer-in when no purpose is set.
        if(inCount>0){
            isTransferIn = true;
        } else {
            if (work.getAttribute("workMovePurpose") != null) {
                isTransferIn = WaMovePurposeEnum.TRANSFER_IN.equals(work.getAttribute("workMovePurpose"));
            } else {
                WiMoveKindEnum movekind = (WiMoveKindEnum) work.getAttribute("workMoveKind");
                isTransferIn = WiMoveKindEnum.VeslDisch.equals(movekind);
            }
        }
        // inCount indexes the unit's plan list directly, and the plan at that index is taken as
        // the leg whose location is the transfer zone.
        List<SimWork> plans = work.getUnit().getPlans();
        String unitPos = plans.get(inCount).getFromLocation().getId();
        String transferType = work.getAttribute("workDeckingRestriction") == null ? "EITHER" : ((DeckingRestrictionEnum)work.getAttribute("workDeckingRestriction")).getKey();
        QueueServerClass serverClass = QueueServerClass.getAsynchronousTransferTypeRequest(false);
        if (isTransferIn) {
            // For transfer-in the unit position is the next plan's destination, the stack the unit
            // heads to after the transfer zone.
            unitPos = plans.get(inCount + 1).getLocation().getId();
        } else{
            // Transfer-out uses the unit's required stowage type instead of the decking
            // restriction, with EITHER when unset.
            transferType = work.getUnit().getAttribute("unitRequiredStowageType") == null ? "EITHER" : ((YardStowRqmntEnum)work.getUnit().getAttribute("unitRequiredStowageType")).getKey();
            if(inAssignment.getChe().isAutamaticRMG()){
                SimWork transportWork = inAssignment.getAssignedWork().get(0).getNext();
                // When the follow-on transport work has no transport assignment, or that
                // assignment is not its CHE's current one, the server class is requested with true
                // instead of false.
                if(transportWork.getTransportAssignment()==null
                        || (transportWork.getTransportAssignment()!=null
                        && !transportWork.getTransportAssignment().equals(transportWork.getTransportAssignment().getChe().getCurrentAssignment()))) {
                    serverClass = QueueServerClass.getAsynchronousTransferTypeRequest(true);
                }
            }
        }
        String tz = plans.get(inCount).getLocation().getId();
        // A single window from the current simulation time T to T plus five minutes.
        List<QueueTimeWindow> timeWindowsList = new ArrayList<>();
        Date windowStart = getController().getSimulationRelativeTime();
        Calendar cal = Calendar.getInstance();
        cal.setTime(windowStart);
        cal.add(Calendar.MINUTE, 5);
        Date windowEnd = cal.getTime();
        QueueTimeWindow timeWindow = new QueueTimeWindow(windowStart, windowEnd);
        timeWindowsList.add(timeWindow);
        boolean tzIsGrounded = plans.get(inCount).getLocation().isGrounded();
        BaseSolveContext solveContext = new TransferZoneDeckerSolveContext(createContextValueObjectListForTzDecking(wiList),
                                  timeWindowsList, tz, isTransferIn, TimeFrame.COMPOSITE, unitPos,
                                  serverClass, false, new ArrayList<>(), new ArrayList<>(), false,
                                  QueueJob.JobUrgency.UNDEFINED, tzIsGrounded);
        // The properties name the scripts, solver class, problem and expected completion event,
        // and pass the world model and simulation clock as the snapshot.
        solveContext.setProperty("SOLVE_STRATEGY", SOLVE_STRATEGY);
        solveContext.setProperty("CONFIG_PROVIDER", CONFIG_PROVIDER);
        solveContext.setProperty("DATA_PROVIDER", DATA_PROVIDER);
        solveContext.setProperty("SOLVER", SchedulerLightSolver.class.getName());
        solveContext.setProperty("PROBLEM_TO_SOLVE", PROBLEM_TO_SOLVE);
        solveContext.setProperty("PROBLEM_SOLUTION", SlotChoiceCompletionEvent.class.getName());
        solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", getController().getWorldModel());
        solveContext.setProperty("OPTIONAL_SIM_START", getController().getSimulationStartTime());
        solveContext.setProperty("OPTIONAL_SIM_TIME", getController().getSimulationRelativeTime());
        return solveContext;
    }

    /**
     * Builds one WorkInstruction value object per work, in list order, with the fields the decker
     * reads: keys, move kind, basic length, current bin and dispatch order. Null input gives null.
     */
    public static List<ValueObject> createContextValueObjectListForTzDecking(List<SimWork> inWiList) {
        if (inWiList == null)
            return null;

        List<ValueObject> listVOs = new ArrayList<ValueObject>();

        for (SimWork wi: inWiList) {
            ValueObject vo = new ValueObject("WorkInstruction");
            vo.setFieldValue(MovesField.WI_GKEY, wi.getId());
            vo.setFieldValue(UnitField.WI_UFV_GKEY, wi.getUfvGkey());
            vo.setFieldValue(MovesField.WI_MOVE_KIND, wi.getAttribute("workMoveKind"));
            vo.setFieldValue(UnitField.EQ_BASIC_LENGTH, wi.getValueObject().getFieldValue(UnitField.EQ_BASIC_LENGTH));
            vo.setFieldValue(MovesField.POS_BIN, wi.getLocation());
            vo.setFieldValue(MovesField.WI_CHE_DISPATCH_ORDER, wi.getAttribute("workItvDispatchOrder"));

            listVOs.add(vo);
        }
        return listVOs;
    }

    /**
     * For an OTR CHE, the move of the first unit whose non-shift plans have no CHE assignment
     * is broken into two plans with an interim tz location slot.
     *
     * @param inAssignment the assignment to be considered
     * @return the interim tz location, or the assignment's destination if no split is made
     */
    @Nullable
    public SimBin findOtrTransferZone(SimAssignment inAssignment) {
        SimBin returnBin = inAssignment.getDestination();
        // Only OTR CHEs split; other CHEs and a null CHE get the destination back.
        if (inAssignment.getChe()!=null && inAssignment.getChe().isOtr()) {
            //A split is only needed when no non-shift plan is assigned to a CHE yet
            boolean splitRequired;
            for(SimUnit unit:inAssignment.getAssignedUnits()){
                splitRequired = true;
                for(SimWork work:unit.getPlans()){
                    WiMoveKindEnum workMoveKind = (WiMoveKindEnum) work.getAttribute("workMoveKind");
                    if (!WiMoveKindEnum.YardShift.equals(workMoveKind) && work.getCheAssignment()!=null) {
                        splitRequired = false;
                    }
                }
                // Only the first unit needing a split is handled; the result is null when its
                // block has no usable transfer zone.
                if(splitRequired) {
                    returnBin = createLandsizeTzMove(unit);
                    break;
                }
            }
            return returnBin;
        } else {
            return returnBin;
        }
    }

    /**
     * Inserts one transfer work for the unit's first non-shift plan at the first association of
     * the relevant block that allows the move kind, with no solver run and no type preference.
     * Outbound moves start from the unit's current block, while a receival uses its destination
     * block and a transfer-in purpose.
     */
    @Nullable
    private static SimBin createLandsizeTzMove(SimUnit inUnit) {
        SimBin returnBin = null;
        int moveNumber = 0;
        WiMoveKindEnum moveKind=null;
        SimWork work = null;
        for(SimWork plan : inUnit.getPlans()) {
            moveKind = (WiMoveKindEnum) plan.getAttribute("workMoveKind");
            if(!WiMoveKindEnum.YardShift.equals(moveKind)){
                work = plan;
                break;
            }
            // Leading yard shifts are counted so the transfer work is built at the first non-shift
            // position.
            moveNumber++;
        }
        TransferLocationEnum tZType = TransferLocationEnum.NONE;
        SimBin bin = inUnit.getLocation().getBlock();
        WaMovePurposeEnum movePurpose = WaMovePurposeEnum.TRANSFER_OUT;
        if(WiMoveKindEnum.Receival.equals(moveKind)){
            bin = work.getLocation().getBlock();
            movePurpose = WaMovePurposeEnum.TRANSFER_IN;
        }
        Set<SimTransferZoneAssociation> tzaList = bin.getTransferZoneAssociations();
        //Certain tza too need be ignored
        List<SimBin> tzs = new ArrayList<>();
        for (SimTransferZoneAssociation tza : tzaList) {
            if (isTZARelevant(tza, tZType) && isTZARelevant(tza, moveKind)) {
                tzs.add(tza.getTransferBin());
            }
        }
        if (!tzs.isEmpty()) {
            SimWork newWork = getTransferWork(tzs.get(0), inUnit, moveKind, tZType, movePurpose, moveNumber);
            // For a receival the locations swap: the original plan now ends at the transfer zone,
            // and the new work carries the old destination and the original value object.
            if(WiMoveKindEnum.Receival.equals(moveKind)){
                SimBin newBin = work.getLocation();
                work.setLocation(newWork.getLocation());
                newWork.setLocation(newBin);
                newWork.setValueObject(work.getValueObject());
            }
            // For a receival this is the original destination after the swap; otherwise it is the
            // chosen transfer zone.
            returnBin = newWork.getLocation();
        }
        return returnBin;
    }

    /**
     * Check if decking has already been performed
     *
     * @param inAssignment  the assignment to be checked
     * @return  true if decking has been done, false otherwise.
     */
    private boolean isDeckingAlreadyDone(SimAssignment inAssignment){
        // Any completed non-shift plan means the unit has already moved past decking.
        SimUnit unit = inAssignment.getAssignedUnits().get(0);
        WiMoveKindEnum moveKind;
        for (SimWork work : unit.getCompletedPlans()) {
            if (WiMoveKindEnum.YardShift.equals(work.getAttribute("workMoveKind"))) {
                continue;
            }
            LOGGER.debug("Decking is already done for Work Assignment " + inAssignment.getId());
            return true;
        }
        // Receival and delivery count as done. Only the first non-shift plan is judged, since
        // every path through it returns or breaks.
        for (SimWork work : unit.getPlans()) {
            moveKind = (WiMoveKindEnum) work.getAttribute("workMoveKind");
            if (WiMoveKindEnum.Receival.equals(moveKind) || WiMoveKindEnum.Delivery.equals(moveKind)) {
                return true;
            }
            if (WiMoveKindEnum.YardShift.equals(moveKind)) {
                continue;
            }
            SimBin tz = work.getLocation();
            // For an automatic RMG, a transfer-out target at a transfer point without a rack that
            // is not grounded is lifted to its parent when the next work is missing, has no
            // transport assignment (twins considered) or that assignment has no current step; this
            // changes the plan's location and can make the check below send the unit to decking.
            if(inAssignment.getChe().isAutamaticRMG() && !tz.hasRack() && !tz.isGrounded() && tz.isTP()){
                WaMovePurposeEnum movePurpose = SimulationTestUtils.calculateMovePurpose(work);
                if(WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
                    SimWork transportWork = work.getNext();
                    if(transportWork==null
                            || transportWork.getTransportAssignmentConsiderTwins()==null
                            || (transportWork.getTransportAssignmentConsiderTwins()!=null && transportWork.getTransportAssignmentConsiderTwins().getCurrentStep()==null)) {
                        work.setLocation(tz.getParent());
                        tz = work.getLocation();
                    }
                }
            }
            // A target outside a transfer point needs decking; raising _workCount and returning
            // false is what lets findTransferZoneSlot continue.
            if(!tz.isTP()){
                _workCount ++;
                break;
            }
            LOGGER.debug("Decking is already done for Work Assignment " + inAssignment.getId());
            return true;
        }
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckerServiceAgent.class);
}
