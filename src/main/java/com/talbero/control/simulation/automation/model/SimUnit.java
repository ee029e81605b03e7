package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Unit modelled as a positionable: pending moves live in _plans and finished ones in
 * _completedPlans, and the id also serves as the ufv gkey.
 */
public class SimUnit extends SimPositionable {

    public SimUnit(String inUnitId) {
        super(inUnitId);
    }

    /**
     * Returns the live list, which SimWork.complete appends to and purge removes from.
     */
    public List<SimWork> getCompletedPlans() {
        return _completedPlans;
    }

    /**
     * Returns the live list; SimWork constructors insert into it and complete removes from it, so
     * its order is the pending move order.
     */
    public List<SimWork> getPlans() {
        return _plans;
    }

    /**
     * Fresh copy with completed plans first, then pending ones, giving the unit's full move
     * sequence; SimWork indexes into it for previous, next and from location.
     */
    public List<SimWork> getAllPlans() {
        List<SimWork> works = new ArrayList<>(_completedPlans);
        works.addAll(_plans);
        return works;
    }

    /**
     * Get the pending plan for the given id
     * @param inId Id
     * @return Plan
     */
    public SimWork getPlan(String inId) {
        // Only pending plans are searched, so a completed plan's id gives null, and with a
        // repeated id the earliest pending match wins.
        for (SimWork work : _plans) {
            if (work.getId().equals(inId)) {
                return work;
            }
        }

        return null;
    }

    public EquipBasicLengthEnum getBasicLength() {
        return (EquipBasicLengthEnum) getValueObject().getFieldValue(UnitField.EQ_BASIC_LENGTH);
    }

    /**
     * Returns the transport work instruction for the unit, if any.
     * The transport work instruction is considered to be:
     *   - the only work, unless it is a yard shift
     *   - work between TZ and Vessel
     *   - work between TZs
     *
     * @return Work instruction (transport)
     */
    @Nullable
    public SimWork getTransportWork() {
        SimWork result = null;
        List<SimWork> allPlans = getAllPlans();
        if (allPlans.isEmpty()) {
            return null;
        }

        // If we have only one plan total then consider that our transport. Else let's go through them all to locate and return the transport.
        if (allPlans.size() == 1) {
            SimWork simWork = allPlans.get(0);
            if (WiMoveKindEnum.YardShift.equals(simWork.getAttribute("workMoveKind"))) {
                return null;
            }
            return simWork;
        } else {
            // First match in completed-then-pending order wins; yard-to-yard plans never match
            // here, so a unit with only yard moves yields null.
            for (SimWork work : allPlans) {
                boolean isFromTZ = work.getFromLocation().isTZ();
                boolean isToTZ = work.getToLocation().isTZ();
                boolean isToVessel = Boolean.TRUE.equals(work.getToLocation().getAttribute("isVessel"));
                boolean isFromVessel = Boolean.TRUE.equals(work.getFromLocation().getAttribute("isVessel"));

                if (isFromTZ && isToVessel) {
                    return work;
                } else if (isFromVessel && isToTZ) {
                    return work;
                } else if (isFromTZ && isToTZ) {
                    return work;
                }
            }
        }


        return null;
    }

    @Override
    public IPositionable.PositionType getType() {
        return IPositionable.PositionType.UNIT_FACILITY_VISIT;
    }

    @Override
    public boolean isUfv() {
        return true;
    }

    @Override
    public Serializable getUfvGkey() {
        return getId();
    }

    @Override
    public boolean isVisibleInTimeFrame(TimeFrame inTimeFrame) {
        // Only the first pending plan decides visibility in the imminent and future frames.
        SimWork nextWi = getPlans().isEmpty() ? null : getPlans().get(0);

        switch (inTimeFrame) {
            case CURRENT:
                return true; //Always see units in the current time frame

            case STOWPLUS:
                return true; //Always see units in the uncommitted time frame
            case IMMINENT:
                //If there is a next work instruction, the unit is visible while that move is planned, fetching or carry ready
                if (nextWi != null) {
                    WiMoveStageEnum moveStage = (WiMoveStageEnum) nextWi.getAttribute("workMoveStage");
                    return WiMoveStageEnum.PLANNED.equals(moveStage)
                            || WiMoveStageEnum.FETCH_UNDERWAY.equals(moveStage)
                            || WiMoveStageEnum.CARRY_READY.equals(moveStage);
                }
                // No pending work means nothing is moving the unit, so it stays visible.
                return true;

            case COMPOSITE:
                return true; //Always see units in the composite time frame

            default:
                // Reached for the future frame and any other frame not listed.
                return nextWi == null; //If there are no moves and the time is future the unit is here
        }
    }

    private List<SimWork> _completedPlans = new ArrayList<>();
    private List<SimWork> _plans = new ArrayList<>();
}
