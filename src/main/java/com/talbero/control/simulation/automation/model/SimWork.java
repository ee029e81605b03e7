/*
 * Models one planned move of a simulated unit, held in that unit's plan lists and optionally in a
 * work queue. The constructor registers the work as pending, complete() moves it to the completed
 * list and off its queue, and purge() drops it from the completed list. Neighbours and the
 * from-location come from the unit's completed-then-pending order. Move kind, stage and twin data
 * are attributes under fixed keys that SimUnit and SimWorkQueue also read.
 */
package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.util.position.IPositionable;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class SimWork extends SimInstruction {

    /**
     * The id suffix is the pending count before this work is added, so unit U's third plan gets id
     * U_2. The from-location is a snapshot of the unit's location at creation.
     */
    public SimWork(SimUnit inUnit) {
        super(inUnit.getId() + "_" + inUnit.getPlans().size());
        _unit = inUnit;
        _fromLocation = _unit.getLocation();
        inUnit.getPlans().add(this);
    }

    /**
     * Inserts at inMoveNumber instead of appending, so the index must lie between 0 and the
     * pending count or the insert throws. The id still comes from the pending count, not the
     * index.
     */
    public SimWork(SimUnit inUnit, int inMoveNumber) {
        super(inUnit.getId() + "_" + inUnit.getPlans().size());
        _unit = inUnit;
        _fromLocation = _unit.getLocation();
        List<SimWork> plans = inUnit.getPlans();
        plans.add(inMoveNumber, this);
    }

    public SimUnit getUnit() {
        return _unit;
    }

    public WiMoveKindEnum getMoveKind() {
        return (WiMoveKindEnum) getAttribute("workMoveKind");
    }

    /**
     * Stored under workMoveKind, the key SimUnit reads to tell whether a lone plan is a yard
     * shift.
     */
    public void setMoveKind(WiMoveKindEnum inMoveKind) {
        setAttribute("workMoveKind", inMoveKind);
    }

    public WiMoveStageEnum getMoveStage() {
        return (WiMoveStageEnum) getAttribute("workMoveStage");
    }

    public void setMoveStage(WiMoveStageEnum inMoveStage) {
        setAttribute("workMoveStage", inMoveStage);
    }

    public boolean isCarryReady() {
        return WiMoveStageEnum.CARRY_READY.equals(getMoveStage());
    }

    public boolean isCarryComplete() {
        return WiMoveStageEnum.CARRY_COMPLETE.equals(getMoveStage());
    }

    public boolean isComplete() {
        return WiMoveStageEnum.COMPLETE.equals(getMoveStage());
    }

    public boolean isCarryOrPutCompleteStage() {
        WiMoveStageEnum moveStageEnum = getMoveStage();
        return moveStageEnum == WiMoveStageEnum.COMPLETE
                || moveStageEnum == WiMoveStageEnum.CARRY_COMPLETE
                || moveStageEnum == WiMoveStageEnum.PUT_COMPLETE;
    }

    public SimWorkQueue getQueue() {
        return _queue;
    }

    public void setQueue(SimWorkQueue inQueue) {
        _queue = inQueue;
        // Appends, so the work's sequence becomes the queue's new size: a queue holding three
        // works gives this one sequence 4.
        inQueue.getWork().add(this);
    }

    @Nullable
    public SimWork getPrevious() {
        // Indexes completed then pending plans, so the first pending work's predecessor is the
        // last completed one; a purged work is absent and gets null.
        int index = _unit.getAllPlans().indexOf(this);
        if (index > 0) {
            return _unit.getAllPlans().get(index - 1);
        }

        return null;
    }

    @Nullable
    public SimWork getNext() {
        int index = _unit.getAllPlans().indexOf(this);
        if (index >= 0 && index < _unit.getAllPlans().size() - 1) {
            return _unit.getAllPlans().get(index + 1);
        }

        return null;
    }

    /**
     * If the work instruction has a previous one we return the previous work's current destination as our "from".
     * Otherwise we use the _fromLocation field which gets set when the work is first created based on its Unit's location.
     *
     * @return Bin
     */
    @Override
    public SimBin getFromLocation() {
        // While completed plans precede it, the first pending work takes the last completed work's
        // to-location, so _fromLocation is read only for the first entry overall.
        List<SimWork> plans = _unit.getAllPlans();
        int index = plans.indexOf(this);
        if (index > 0) {
            return plans.get(index - 1).getToLocation();
        } else {
            return _fromLocation;
        }
    }

    public long getSequence() {
        // One-based position in the queue; the queue must already be set, and a work missing from
        // its list gets 0.
        return getQueue().getWork().indexOf(this) + 1;
    }

    public SimAssignment getTransportAssignment() {
        return _transportAssignment;
    }

    public SimAssignment getTransportAssignmentConsiderTwins() {
        if (_transportAssignment != null) {
            return _transportAssignment;
        } else {
            // Reads only the companion's own field and does not consult the companion's twin, so
            // two twins without assignments cannot recurse.
            SimWork twinCompanion = getTwinCompanion();
            if (twinCompanion != null) {
                return twinCompanion.getTransportAssignment();
            }
        }

        return null;
    }

    public void setTransportAssignment(SimAssignment inTransportAssignment) {
        _transportAssignment = inTransportAssignment;
    }

    /**
     * Overriding setCheAssignment to redirect null, AGV, ASH, UTR or OTR assignments to setTransportAssignment
     *
     * @param inCheAssignment Assignment
     */
    @Override
    public void setCheAssignment(SimAssignment inCheAssignment) {
        // Null is routed to the transport field too, so passing null clears only the transport
        // assignment and leaves the inherited assignment as it was.
        if (inCheAssignment == null
                || inCheAssignment.getChe().isAgv()
                || inCheAssignment.getChe().isAsh()
                || inCheAssignment.getChe().isUtr()
                || inCheAssignment.getChe().isOtr()) {
            setTransportAssignment(inCheAssignment);
        } else {
            super.setCheAssignment(inCheAssignment);
        }
    }

    private void setFromLocation(SimBin inFromLocation) {
        _fromLocation = inFromLocation;
    }

    public void complete() {
        // Only pending work is moved, so completing work that is already completed or purged does
        // nothing. The queue must be set here because it is dereferenced.
        boolean success = _unit.getPlans().remove(this);
        if (success) {
            _unit.getCompletedPlans().add(this);
            _queue.getWork().remove(this);

            // Stores the unit's location at this moment as the next work's origin; getFromLocation
            // uses it only after the completed plans ahead of it are purged.
            if (!_unit.getPlans().isEmpty()) {
                SimWork nextWork = _unit.getPlans().get(0);
                nextWork.setFromLocation(_unit.getLocation());
            }
        }
    }

    /**
     * Removes this instruction from the unit's completed plans
     */
    public void purge() {
        _unit.getCompletedPlans().remove(this);
    }

    public void updateUnitLocation() {
        _unit.setLocation(getLocation());
    }


    @Override
    public IPositionable.PositionType getType() {
        return IPositionable.PositionType.WORK_INSTRUCTION;
    }

    @Override
    public Serializable getUfvGkey() {
        return getUnit().getId();
    }

    @Override
    public boolean isWorkInstruction() {
        return true;
    }

    @Override
    public boolean isVisibleInTimeFrame(TimeFrame inTimeFrame) {
        SimWork lastWi = null;
        List<SimWork> works = getUnit().getPlans();
        // The later checks use the unit's last pending work rather than this work's own stage.
        if (!works.isEmpty()) {
            lastWi = works.get(works.size() - 1);
        }

        switch (inTimeFrame) {
            case CURRENT:
                // Visible in the current time frame once the carry or put is complete
                return (WiMoveStageEnum.CARRY_COMPLETE.equals(getAttribute("workMoveStage")) || WiMoveStageEnum.PUT_COMPLETE.equals(getAttribute("workMoveStage")));

            // Every pending work of a unit gets the same result here, decided by the last pending
            // work's stage.
            case IMMINENT:
                return lastWi != null && isVisibleInImminentTimeFrame(lastWi);

            case FUTURE:
                return lastWi != null && this == lastWi;

            default:
                // Any set stage other than COMPLETE is visible, and a work with no stage is
                // hidden.
                WiMoveStageEnum moveStage = (WiMoveStageEnum) getAttribute("workMoveStage");
                return moveStage != null && !WiMoveStageEnum.COMPLETE.equals(moveStage);
        }
    }

    public SimWork getTwinCompanion() {
        return (SimWork) getAttribute("workTwinCompanion");
    }

    public void setTwinCompanion(SimWork inTwinWork) {
        setAttribute("workTwinCompanion", inTwinWork);
    }

    public Boolean isLeadingTwin() {
        return (Boolean) getAttribute("workLeadingTwin");
    }

    public void setIsLeadingTwin(Boolean inIsLeadingTwin) {
        setAttribute("workLeadingTwin", inIsLeadingTwin);
    }

    /**
     * A null stage falls through to false, as do PLANNED, FETCH_UNDERWAY and CARRY_COMPLETE.
     */
    private static boolean isVisibleInImminentTimeFrame(SimWork inWi) {
        WiMoveStageEnum moveStage = (WiMoveStageEnum) inWi.getAttribute("workMoveStage");
        if (WiMoveStageEnum.COMPLETE.equals(moveStage)) {
            return false;
        } else {
            return WiMoveStageEnum.CARRY_READY.equals(moveStage)
                    || WiMoveStageEnum.CARRY_UNDERWAY.equals(moveStage)
                    || WiMoveStageEnum.PUT_UNDERWAY.equals(moveStage)
                    || WiMoveStageEnum.PUT_COMPLETE.equals(moveStage);
        }
    }

    private SimUnit _unit;
    private SimWorkQueue _queue;
    private SimAssignment _transportAssignment;
    private SimBin _fromLocation;
}
