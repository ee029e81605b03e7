/*
 * Groups the instructions handed to one CHE into a single assignment and answers scheduling
 * questions about it. The constructor links each instruction back to the assignment. Most queries
 * then walk the instruction list: they filter it by SimWork or SimReposition, judge completion
 * from the "workMoveStage" attribute, and find upstream or downstream assignments by following
 * each work's previous/next links or its CHE/transport assignment, chosen by CHE kind and move
 * kind. Job steps are held in a projected list and a completed list. The completeJobStep overloads
 * move steps between these lists and set the current step. Start and end times fall back to the
 * projected steps' estimates when no explicit time has been set.
 */
package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an assignment of one or more instructions to a single CHE, tracked through its projected
 * and completed job steps.
 */
@SuppressWarnings("unchecked")
public class SimAssignment extends SimObject {

    public SimAssignment(SimChe inChe, List<SimInstruction> inInstructions) {
        // The id joins the CHE id and the first instruction id, so CHE "Q1" with first instruction
        // "W7" gives "Q1_W7"; an empty instruction list throws here.
        super(inChe.getId() + "_" + inInstructions.get(0).getId());
        _che = inChe;
        _assignedInstructions.addAll(inInstructions);
        for (SimInstruction work : inInstructions) {
            // Sets each instruction's back-reference, so the instruction's getCheAssignment
            // resolves to this assignment.
            work.setCheAssignment(this);
        }

    }

    public SimChe getChe() {
        return _che;
    }

    public List<SimInstruction> getAssignedInstructions() {
        // Returns the internal list itself, so callers that modify it also change the assignment.
        return _assignedInstructions;
    }

    public List<SimReposition> getAssignedRepositions() {
        // Builds a new list on each call, keeping the instructions' order and keeping only
        // repositions.
        List<SimReposition> work = new ArrayList<SimReposition>();
        for (SimInstruction instr : _assignedInstructions) {
            if (instr instanceof SimReposition) {
                work.add((SimReposition) instr);
            }
        }
        return work;
    }

    public List<SimWork> getAssignedWork() {
        // Builds a new list on each call, keeping the instructions' order and keeping only SimWork
        // entries; repositions are left out.
        List<SimWork> work = new ArrayList<SimWork>();
        for (SimInstruction instr : _assignedInstructions) {
            if (instr instanceof SimWork) {
                work.add((SimWork) instr);
            }
        }
        return work;
    }

    public SimAssignment getCheAssignment() {
        List<SimWork> works = getAssignedWork();
        // Only the first work is consulted, and the result is null when the assignment holds
        // repositions only.
        return works.isEmpty() ? null : works.get(0).getCheAssignment();
    }

    public SimAssignment getTransportAssignment() {
        List<SimWork> works = getAssignedWork();
        // Same rule as getCheAssignment, but returns the first work's transport assignment.
        return works.isEmpty() ? null : works.get(0).getTransportAssignment();
    }

    public SimAssignment getPreviousWorkAssignment() {
        // AGV, ASH and UTR are treated alike as transport vehicles; the upstream assignment is
        // looked up differently for them than for cranes.
        boolean isITV = _che.isAgv() || _che.isAsh() || _che.isUtr();
        for (SimWork work : getAssignedWork()) {
            WiMoveKindEnum moveKind = work.getMoveKind();
            // The result of the first work that matches a rule is returned, even when it is null;
            // a later work is tried only if the current one has no move-kind rule and no previous
            // work.
            if (_che.isQc() && WiMoveKindEnum.VeslLoad.equals(moveKind)) {
                return work.getTransportAssignment();
            }
            if (isITV && WiMoveKindEnum.VeslDisch.equals(moveKind)) {
                return work.getCheAssignment();
            }
            SimWork previousWork = work.getPrevious();
            if (previousWork != null) {
                // A transport vehicle (or OTR) is fed by the CHE that handled the previous work; a
                // crane is fed by the vehicle that transported it.
                if (isITV || _che.isOtr()) {
                    return previousWork.getCheAssignment();
                } else {
                    return previousWork.getTransportAssignment();
                }
            }
        }
        return null;
    }

    /**
     * Counts how many upstream assignments should exist, to match against
     * getScheduledPreviousAssignments.
     */
    public int getExpectedPreviousWorkAssignments() {
        List<SimWork> works = getAssignedWork();
        if (works.isEmpty()) {
            return 0;
        }
        if (_che.isAgv() || _che.isAsh() || _che.isUtr()) {
            // If discharging, then only 1 predecessor assignment
            if (isOriginVessel()) {
                return 1;
            }
            return works.size();
        } else if (_che.isAsc() || _che.isCarmg()) {
            // An ASC/CARMG transfer-out expects no upstream assignment; every other ASC/CARMG
            // assignment expects exactly one.
            if (WaMovePurposeEnum.TRANSFER_OUT.equals(getMovePurpose())) {
                return 0;
            }
            return 1;
        } else if (_che.isQc()) {
            // If discharging, then no predecessor assignment
            if (WiMoveKindEnum.VeslDisch.equals(works.get(0).getMoveKind())) {
                return 0;
            }
            // Example: three QC load works, where two are twins from block B and one is single,
            // give single=1 and twin=2, so 1 + 2/2 = 2. A lone twin half whose companion sits in
            // the same block adds 1/2 = 0.
            int single = 0;
            int twin = 0;
            for (SimWork work : works) {
                SimWork twinCompanion = (SimWork) work.getAttribute("workTwinCompanion");
                if (twinCompanion == null || !work.getFromLocation().getBlock().equals(twinCompanion.getFromLocation().getBlock())) {
                    single++;
                } else {
                    twin++;
                }
            }
            // Twins coming from the same block share one predecessor assignment
            return single + twin / 2;
        }
        return 0;
    }

    /**
     * Applies the same rules as getPreviousWorkAssignment to every work. It skips nulls and
     * duplicates (by equals) and keeps the order in which each assignment first appears.
     */
    public List<SimAssignment> getScheduledPreviousAssignments() {
        List<SimAssignment> previousAssignments = new ArrayList<SimAssignment>();
        boolean isITV = _che.isAgv() || _che.isAsh() || _che.isUtr();
        for (SimWork work : getAssignedWork()) {
            SimAssignment previousWorkAssignment = null;
            WiMoveKindEnum moveKind = work.getMoveKind();
            if (_che.isQc() && WiMoveKindEnum.VeslLoad.equals(moveKind)) {
                previousWorkAssignment = work.getTransportAssignment();
            } else if (isITV && WiMoveKindEnum.VeslDisch.equals(moveKind)) {
                previousWorkAssignment = work.getCheAssignment();
            } else {
                SimWork previousWork = work.getPrevious();
                if (previousWork != null) {
                    if (isITV || _che.isOtr()) {
                        previousWorkAssignment = previousWork.getCheAssignment();
                    } else {
                        previousWorkAssignment = previousWork.getTransportAssignment();
                    }
                }
            }
            if (previousWorkAssignment != null && !previousAssignments.contains(previousWorkAssignment)) {
                previousAssignments.add(previousWorkAssignment);
            }
        }
        return previousAssignments;
    }

    /**
     * Mirror of getPreviousWorkAssignment: a loading vehicle hands over to the crane's assignment,
     * and a discharging QC hands over to the transport.
     */
    public SimAssignment getNextWorkAssignment() {
        boolean isITV = _che.isAgv() || _che.isAsh() || _che.isUtr();
        for (SimWork work : getAssignedWork()) {
            WiMoveKindEnum moveKind = work.getMoveKind();
            if (isITV && WiMoveKindEnum.VeslLoad.equals(moveKind)) {
                return work.getCheAssignment();
            }
            if (_che.isQc() && WiMoveKindEnum.VeslDisch.equals(moveKind)) {
                return work.getTransportAssignment();
            }
            SimWork nextWork = work.getNext();
            if (nextWork != null) {
                if (isITV || _che.isOtr()) {
                    return nextWork.getCheAssignment();
                } else {
                    return nextWork.getTransportAssignment();
                }
            }
        }
        return null;
    }

    /**
     * Counts how many downstream assignments should exist, using the same twin-sharing rule as the
     * upstream count but comparing destination blocks.
     */
    public int getExpectedNextWorkAssignments() {
        List<SimWork> works = getAssignedWork();
        if (works.isEmpty()) {
            return 0;
        }
        if (_che.isAgv() || _che.isAsh() || _che.isUtr()) {
            // If loading, then only 1 destination assignment
            if (isDestinationVessel()) {
                return 1;
            }
            return works.size();
        } else if (_che.isAsc() || _che.isCarmg()) {
            // An ASC/CARMG transfer-in ends in the stack, so it has no downstream assignment.
            if (WaMovePurposeEnum.TRANSFER_IN.equals(getMovePurpose())) {
                return 0;
            }
            return 1;
        } else if (_che.isQc()) {
            // If loading, then no destination assignment
            if (WiMoveKindEnum.VeslLoad.equals(works.get(0).getMoveKind())) {
                return 0;
            }
            int single = 0;
            int twin = 0;
            for (SimWork work : works) {
                SimWork twinCompanion = (SimWork) work.getAttribute("workTwinCompanion");
                if (twinCompanion == null || !work.getLocation().getBlock().equals(twinCompanion.getLocation().getBlock())) {
                    single++;
                } else {
                    twin++;
                }
            }
            // Twins going to the same block share one destination assignment
            return single + twin / 2;
        }
        return 0;
    }

    /**
     * Collects the downstream assignments of all works without duplicates. The vehicle cases are
     * keyed on isTT here, not on the AGV/ASH/UTR test.
     */
    public List<SimAssignment> getScheduledNextWorkAssignments() {
        List<SimAssignment> nextAssignments = new ArrayList<SimAssignment>();
        for (SimWork work : getAssignedWork()) {
            SimAssignment nextWorkAssignment = null;
            WiMoveKindEnum moveKind = work.getMoveKind();
            if (_che.isTT() && WiMoveKindEnum.VeslLoad.equals(moveKind)) {
                nextWorkAssignment = work.getCheAssignment();
            } else if (_che.isQc() && WiMoveKindEnum.VeslDisch.equals(moveKind)) {
                nextWorkAssignment = work.getTransportAssignment();
            } else {
                SimWork nextWork = work.getNext();
                if (nextWork != null) {
                    if (_che.isTT() || _che.isOtr()) {
                        nextWorkAssignment = nextWork.getCheAssignment();
                    } else {
                        nextWorkAssignment = nextWork.getTransportAssignment();
                    }
                }
            }
            if (nextWorkAssignment != null && !nextAssignments.contains(nextWorkAssignment)) {
                nextAssignments.add(nextWorkAssignment);
            }
        }
        return nextAssignments;
    }

    /**
     * True if no job step has been started or completed yet.
     */
    public boolean isScheduled() {
        return _currentStep == null && _completedSteps.isEmpty();
    }

    /**
     * Throws when there is no work, because the index becomes -1.
     */
    public SimWork getLastAssignedWork() {

        List<SimWork> works = getAssignedWork();
        return works.get(works.size() - 1);
    }

    public WaMovePurposeEnum getMovePurpose() {
        return (WaMovePurposeEnum) getAttribute("assignmentMovePurpose");
    }

    public List<SimWork> getUncompletedWorks() {
        List<SimWork> works = new ArrayList<SimWork>();
        for (SimInstruction instr : _assignedInstructions) {
            // Any stage other than COMPLETE counts as uncompleted, including a missing attribute.
            if (instr instanceof SimWork && !WiMoveStageEnum.COMPLETE.equals(instr.getAttribute("workMoveStage"))) {
                works.add((SimWork) instr);
            }
        }
        return works;
    }

    public List<SimUnit> getUncompletedUnits() {
        // Keying a TreeMap by unit id removes units that appear in several works and sorts the
        // result by unit id.
        SortedMap<String, SimUnit> units = new TreeMap<String, SimUnit>();
        for (SimInstruction instr : _assignedInstructions) {
            if (instr instanceof SimWork && !WiMoveStageEnum.COMPLETE.equals(instr.getAttribute("workMoveStage"))) {
                units.put(((SimWork) instr).getUnit().getId(), ((SimWork) instr).getUnit());
            }
        }
        return new ArrayList<SimUnit>(units.values());
    }

    public List<SimWork> getCompletedWorks() {
        List<SimWork> works = new ArrayList<SimWork>();
        for (SimInstruction instr : _assignedInstructions) {
            if (instr instanceof SimWork && WiMoveStageEnum.COMPLETE.equals(instr.getAttribute("workMoveStage"))) {
                works.add((SimWork) instr);
            }
        }
        return works;
    }

    public List<SimUnit> getCompletedUnits() {
        SortedMap<String, SimUnit> units = new TreeMap<String, SimUnit>();
        for (SimInstruction instr : _assignedInstructions) {
            if (instr instanceof SimWork && WiMoveStageEnum.COMPLETE.equals(instr.getAttribute("workMoveStage"))) {
                units.put(((SimWork) instr).getUnit().getId(), ((SimWork) instr).getUnit());
            }
        }
        return new ArrayList<SimUnit>(units.values());
    }

    public List<SimUnit> getReadyToStartUnits() {
        // A unit is ready when its work passes the rule for this CHE kind; a QC or ASH is judged
        // only by its own branch.
        SimBin cheLocation = _che.getLocation();
        List<SimUnit> units = new ArrayList<SimUnit>();
        for (SimInstruction instr : _assignedInstructions) {
            if (instr instanceof SimWork) {
                SimWork work = (SimWork) instr;
                SimBin fromLocation = work.getFromLocation();
                SimBin unitLocation = work.getUnit().getLocation();
                SimWork previousWork = work.getPrevious();
                boolean cheFactor = true;

                // Example: a UTR parked at a different bin from the unit is not ready unless the
                // carry is already underway.
                if (_che.isUtr() && !cheLocation.equals(unitLocation)
                        && !WiMoveStageEnum.CARRY_UNDERWAY.equals(work.getAttribute("workMoveStage"))) {
                    // UTR must start in the correct TZ or already have the unit carried
                    cheFactor = false;
                }
                if (_che.isQc()) {
                    // A QC load is ready once the unit has been carried to the crane; a QC
                    // discharge is ready while the unit is still on the vessel.
                    if ((WiMoveKindEnum.VeslLoad.equals(work.getMoveKind())
                            && (WiMoveStageEnum.CARRY_COMPLETE.equals(work.getMoveStage()) || WiMoveStageEnum.COMPLETE.equals(work.getMoveStage())))
                            || (WiMoveKindEnum.VeslDisch.equals(work.getMoveKind())
                            && unitLocation.isVessel())) {
                        units.add(work.getUnit());
                    }
                } else if (_che.isAsh() && cheLocation.getBlock().equals(unitLocation.getBlock())) {
                    units.add(work.getUnit());
                } else if (fromLocation.isTZ() && fromLocation.getBlock().equals(unitLocation.getBlock()) && cheFactor) {
                    if (previousWork == null) {
                        units.add(work.getUnit());
                    } else if (WiMoveStageEnum.COMPLETE.equals(previousWork.getMoveStage())) {
                        units.add(work.getUnit());
                    }
                }
            }
        }
        return units;
    }

    public boolean isReadyToStart() {
        List<SimUnit> readyToStartUnits = getReadyToStartUnits();
        // Compares counts only. The ready list is built per work, while the assigned list is
        // deduplicated by unit id.
        if (readyToStartUnits.size() == getAssignedUnits().size()) {
            return true;
        }
        return false;
    }

    public boolean areUnitsCompleted(List<SimUnit> inUnits) {
        // An empty list is trivially complete. Units that match no work are ignored, and each work
        // is checked against the first matching unit only.
        if (inUnits.isEmpty()) {
            return true;
        }
        for (SimInstruction instr : _assignedInstructions) {
            if (instr instanceof SimWork) {
                SimWork work = (SimWork) instr;
                for (SimUnit inUnit : inUnits) {
                    if (work.getUnit().equals(inUnit)) {
                        if (!WiMoveStageEnum.COMPLETE.equals(instr.getAttribute("workMoveStage"))) {
                            return false;
                        }
                        break;
                    }
                }
            }
        }
        return true;
    }

    public List<SimUnit> getAssignedUnits() {
        SortedMap<String, SimUnit> units = new TreeMap<String, SimUnit>();
        for (SimWork work : getAssignedWork()) {
            units.put(work.getUnit().getId(), work.getUnit());
        }
        return new ArrayList<SimUnit>(units.values());
    }

    public SimPOW getAssignedWorkPow() {
        List<SimWork> assignedWork = getAssignedWork();
        if (!assignedWork.isEmpty()) {
            // Works out the POW from the first work's queue; repositions are not consulted.
            return assignedWork.get(0).getQueue().getPow();
        }
        return null;
    }

    public SimBin getAssignedWorkPowTz() {
        return getAssignedWorkPow() != null ? getAssignedWorkPow().getPowTz() : null;
    }

    public SimWorkQueue getAssignedWorkQueue(int inSequenceNumber) {
        List<SimWork> assignedWork = getAssignedWork();
        if (!assignedWork.isEmpty()) {
            // inSequenceNumber must be a valid index into getAssignedWork(); otherwise the get
            // throws.
            return assignedWork.get(inSequenceNumber).getQueue();
        }
        return null;
    }

    public SimBin getOrigin() {
        List<? extends SimInstruction> assignedWork = getAssignedInstructions();
        if (!assignedWork.isEmpty()) {
            // Uses the first instruction of any kind, so a leading reposition decides the origin.
            return assignedWork.get(0).getFromLocation();
        }
        return null;
    }

    @Nullable
    public SimBin getDestination() {
        List<SimInstruction> instructions = getAssignedInstructions();
        if (!instructions.isEmpty()) {
            return instructions.get(0).getToLocation();
        }
        return null;
    }

    @Nullable
    public Long getEndTime() {
        // An explicit end time wins; otherwise the last projected step's estimated end is used.
        // Once every step has been completed and no explicit time was set, the result is null.
        if (_endTime != null) {
            return _endTime;
        }
        if (!_projectedSteps.isEmpty()) {
            return _projectedSteps.get(_projectedSteps.size() - 1).getEstimatedEndTime();
        }
        return null;
    }

    public void setEndTime(Long inEndTime) {
        _endTime = inEndTime;
    }

    @Nullable
    public Long getStartTime() {
        // An explicit start time wins; otherwise the first projected step's estimated start is
        // used.
        if (_startTime != null) {
            return _startTime;
        }
        if (!_projectedSteps.isEmpty()) {
            return _projectedSteps.get(0).getEstimatedStartTime();
        }
        return null;
    }

    public void setStartTime(Long inStartTime) {
        _startTime = inStartTime;
    }

    public SimJobStep getCurrentStep() {
        return _currentStep;
    }

    public void setCurrentStep(SimJobStep inCurrentStep) {
        _currentStep = inCurrentStep;
    }

    public List<SimJobStep> getProjectedSteps() {
        return _projectedSteps;
    }

    /**
     * Matches by step id and returns the first match, or null.
     */
    public SimJobStep getProjectedStep(String inStepId) {
        for (SimJobStep step: _projectedSteps) {
            if (step.getStepId().equals(inStepId)) {
                return step;
            }
        }
        return null;
    }

    public List<SimJobStep> getCompletedSteps() {
        return _completedSteps;
    }

    public SimJobStep getCompletedStep(String inStepId) {
        for (SimJobStep step: _completedSteps) {
            if (step.getStepId().equals(inStepId)) {
                return step;
            }
        }
        return null;
    }

    /**
     * Moves the matching projected step to the completed list and makes the step that then
     * occupies its index the current step.
     */
    public SimJobStep completeJobStep(SimJobStep inStep, Long inActualTime) {
        SimJobStep nextStep = null;
        int lastIndex = _projectedSteps.size() - 1;
        for (int i = 0; i <= lastIndex; i++) {
            SimJobStep jobStep = _projectedSteps.get(i);
            if (inStep.getStepId().equals(jobStep.getStepId())) {
                jobStep.setActualEndTime(inActualTime);
                _completedSteps.add(jobStep);
                _projectedSteps.remove(jobStep);
                if (i < lastIndex) {
                    // After the removal, index i holds the following step. Example: completing B
                    // in [A,B,C] leaves [A,C], and get(1) is C.
                    nextStep = _projectedSteps.get(i++);
                }
                break;
            }
        }
        // Detect failure to match
        if (!_projectedSteps.isEmpty() && nextStep == null) {
            LOGGER.warn("Failed to match current step so could not progress to next step [id=" + getId()
                    + " completed=" + inStep.getStepId() + " projected=" + StringUtils.join(_projectedSteps, ",") + "]");
        }
        setCurrentStep(nextStep);
        return nextStep;
    }

    // Moves the completed steps from the given next step onwards back to the projected steps
    public void completeJobStep(SimJobStep inStep, SimJobStep inNextJobStep, Long inActualTime) {
        if (inStep == null || inNextJobStep == null) {
            LOGGER.error("completeJobStep: invalid Argument");
            return;
        }
        // inStep only gets its end time stamped; it is not moved between the lists.
        inStep.setActualEndTime(inActualTime);
        setCurrentStep(inNextJobStep);
        int lastIndex = _completedSteps.size() - 1;
        // The default of one past the end means nothing is moved back when inNextJobStep is not in
        // the completed list.
        int firstIndexToMoveToProjected = lastIndex + 1;
        for (int i = 0; i <= lastIndex; i++) {
            SimJobStep jobStep = _completedSteps.get(i);
            if (jobStep.getStepId().equals(inNextJobStep.getStepId())) {
                firstIndexToMoveToProjected = i;
                break;
            }
        }
        // Walking backwards and inserting at index 0 keeps the order: with completed [A,B,C] and
        // next step B, C is inserted and then B, so projected starts B, C.
        for (int i = lastIndex; i >= firstIndexToMoveToProjected; i--) {
            SimJobStep jobStep = _completedSteps.get(i);
            _completedSteps.remove(jobStep);
            _projectedSteps.add(0, jobStep);
        }
    }

    public boolean isWorkAssignmentAbortedOrRejected() {
        WaStatusEnum statusEnum = (WaStatusEnum) getAttribute("assignmentStatus");
        return WaStatusEnum.ABORTED.equals(statusEnum) || WaStatusEnum.REJECTED.equals(statusEnum);
    }

    public boolean isCompleted() {
        // At least one step must have been completed; an assignment with no steps at all is not
        // completed.
        return _projectedSteps.isEmpty() && !_completedSteps.isEmpty();
    }

    public boolean isCancellable() {

        // Only TT assignments can be refused; every other CHE kind may always be cancelled.
        if(!getChe().isTT()) {
            return true;
        }
        List<SimWork> works = getAssignedWork();
        if (works.isEmpty()) {
            return true;
        }
        for (SimWork work : works) {
            // Once any work has started carrying or has finished, the assignment is locked.
            if(WiMoveStageEnum.CARRY_UNDERWAY.equals(work.getAttribute("workMoveStage"))
                    || WiMoveStageEnum.CARRY_COMPLETE.equals(work.getAttribute("workMoveStage"))
                    || WiMoveStageEnum.COMPLETE.equals(work.getAttribute("workMoveStage"))){
                return false;
            }
        }

        SimWork simWork = works.get(0);
        WiMoveKindEnum moveKind = (WiMoveKindEnum) simWork.getAttribute("workMoveKind");

        if (WiMoveKindEnum.VeslDisch.equals(moveKind)) {
            // A TT waiting at the ship for a unit that the QC's current assignment is already
            // handling cannot be cancelled.
            if (getCurrentStep() != null && getCurrentStep().getStepId().equals(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey())) {
                if(simWork.getQueue().getPow().getCraneChe().getCurrentAssignment() != null
                        && simWork.getQueue().getPow().getCraneChe().getCurrentAssignment().getAssignedWork().contains(simWork)){
                    return false;
                }
            }
            // A discharge whose crane assignment has already completed cannot be cancelled.
            if (simWork.getCheAssignment().isCompleted()) {
                return false;
            }
        }

        if (WiMoveKindEnum.VeslLoad.equals(moveKind) || WiMoveKindEnum.YardMove.equals(moveKind)) {
            SimWork ascWork = simWork.getPrevious();
            if (ascWork != null) {
                // A load or yard move whose previous (yard-side) work has left PLANNED is locked
                // while the TT is collecting at the row.
                if (!WiMoveStageEnum.PLANNED.equals(ascWork.getAttribute("workMoveStage"))) {
                    //Now step is collect container = ROW
                    if (getCurrentStep() != null && getCurrentStep().getStepId().equals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Falls back from an explicit end time, to the last completed step's actual end, to the
     * explicit start time; projected estimates are not used.
     */
    public Long getLastTime() {
        if (_endTime != null) {
            return _endTime;
        }
        if (!_completedSteps.isEmpty()) {
            return _completedSteps.get(_completedSteps.size() - 1).getActualEndTime();
        }
        return _startTime;
    }

    public boolean isOriginRack() {
        SimBin originBin = getOrigin();
        // Both attributes must be exactly Boolean.TRUE, so a missing attribute counts as false.
        // Like every origin/destination check, this needs at least one instruction.
        if(Boolean.TRUE.equals(originBin.getAttribute("isTz")) && Boolean.TRUE.equals(originBin.getAttribute("locHasRack"))){
            return true;
        }
        return false;
    }

    public boolean isDestinationRack() {
        SimBin destinationBin = getDestination();
        if(Boolean.TRUE.equals(destinationBin.getAttribute("isTz")) && Boolean.TRUE.equals(destinationBin.getAttribute("locHasRack"))){
            return true;
        }
        return false;
    }

    public boolean isOriginTz() {
        SimBin originBin = getOrigin();
        if (originBin.isTZ()) {
            return true;
        }
        return false;
    }

    public boolean isDestinationTz() {
        SimBin destinationBin = getDestination();
        if (destinationBin.isTZ()) {
            return true;
        }
        return false;
    }

    public boolean isOriginGrounded() {
        SimBin originBin = getOrigin();
        if (originBin.isGrounded()) {
            return true;
        }
        return false;
    }

    public boolean isDestinationGrounded() {
        SimBin destinationBin = getDestination();
        if(destinationBin.isGrounded()){
            return true;
        }
        return false;
    }

    public boolean isOriginVessel() {
        SimBin originBin = getOrigin();
        if (originBin.isVessel()) {
            return true;
        }
        return false;
    }

    public boolean isDestinationVessel() {
        SimBin destinationBin = getDestination();
        if (destinationBin.isVessel()) {
            return true;
        }
        return false;
    }

    public boolean isAssignedWorkPowTzGrounded() {
        SimPOW assignedWorkPow = getAssignedWorkPow();
        if (assignedWorkPow != null) {
            return assignedWorkPow.isPowTzGrounded();
        }
        return false;
    }

    public boolean isTwin() {
        // True for two or more distinct units, or for a single work that has a twin companion;
        // requires at least one work.
        if (getAssignedUnits().size() > 1 || getAssignedWork().get(0).getTwinCompanion() != null) {
            return true;
        }
        return false;
    }

    public boolean isRoadMove() {
        for (SimInstruction instr : _assignedInstructions) {
            // Reads the move kind from the "workMoveKind" attribute; repositions never count.
            if (instr instanceof SimWork
                    && (WiMoveKindEnum.Receival.equals(instr.getAttribute("workMoveKind")) ||
                        WiMoveKindEnum.Delivery.equals(instr.getAttribute("workMoveKind")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The CHE that owns this assignment; its kind checks steer every predecessor, successor and
     * readiness rule.
     */
    private final SimChe _che;

    /**
     * Ordered as passed to the constructor; getOrigin, getDestination and the first-work lookups
     * depend on this order.
     */
    private final List<SimInstruction> _assignedInstructions = new ArrayList<SimInstruction>();

    // Explicit end time, takes precedence over the projected steps' estimate
    private Long _endTime;
    // Explicit start time, takes precedence over the projected steps' estimate
    private Long _startTime;
    /**
     * Null until a step is set; isScheduled treats null plus no completed steps as not yet
     * started.
     */
    private SimJobStep _currentStep;

    /**
     * Steps still to run, in order; the first and last supply the estimated start and end times.
     */
    private List<SimJobStep> _projectedSteps = new ArrayList<SimJobStep>();
    /**
     * Steps already done, in completion order; the last one supplies getLastTime.
     */
    private List<SimJobStep> _completedSteps = new ArrayList<SimJobStep>();

    private static final Logger LOGGER = Logger.getLogger(SimAssignment.class);

}
