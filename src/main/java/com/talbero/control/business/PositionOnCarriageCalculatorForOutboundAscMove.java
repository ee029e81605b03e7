package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitControlManager;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the position on carriage for an outbound Automated Stacking Crane (ASC) move that is followed by a
 * UTR move.
 *
 * This class looks to determine whether a calculation is required; if it is, it calculates it and returns it.
 */
public class PositionOnCarriageCalculatorForOutboundAscMove {

    /**
     * Leaves the ASC WI unset, so calculateSlotPositionOnCarriage returns null until setAscWi is
     * called.
     */
    public PositionOnCarriageCalculatorForOutboundAscMove() {
    }

    public PositionOnCarriageCalculatorForOutboundAscMove(@NotNull WorkInstruction inAscWi) {
        // Rejects null at construction, unlike setAscWi, which accepts null.
        _ascWi = Preconditions.checkNotNull(inAscWi);
    }

    /**
     * This is the main method that calculates the position on carriage for the ASC loading onto a UTR. It returns
     * null to indicate that no position on carriage is required, which is the case unless the ASC WI is an outbound
     * ASC move whose next WI is a UTR work instruction. Returning null does not mean that the calculation failed in
     * any way.
     *
     * @return the calculated position on carriage for the set {@link #_ascWi}, or null if no calculation was
     * performed to indicate that the caller does not have to update the WI position on carriage.
     * @throws BizViolation if unable to calculate position on carriage.
     */
    public @Nullable Integer calculateSlotPositionOnCarriage() throws BizViolation {
        if (_ascWi == null) {
            LOGGER.debug("The required set ASC WI was null");
            return null;
        }

        final LocPosition fromPosition = _ascWi.getWiFromPosition();
        final LocPosition toPosition = _ascWi.getWiToPosition();

        // Each early return of null here means the caller has nothing to update; it is not an
        // error.
        if (fromPosition == null) {
            LOGGER.debug(String.format("From position is null for (%s)", _ascWi));
            return null;
        }
        if (toPosition == null) {
            LOGGER.debug(String.format("To position is null for (%s)", _ascWi));
            return null;
        }
        if (toPosition.getPosBin() == null) {
            LOGGER.debug(String.format("Pos bin is null for WI position (%s)", _ascWi));
            return null;
        }

        if (!ControlUtils.isOutboundAscMove(fromPosition, toPosition)) {
            LOGGER.debug(String.format("(%s) is not an ASC outbound WI, not calculating slot position on carriage", _ascWi));
            return null;
        }

        // A slot is computed only when the very next WI exists and is a UTR move.
        final WorkInstruction utrWi = _ascWi.getNextWorkInstruction();
        if (utrWi == null || !ControlUtils.isUtrWorkInstruction(utrWi)) {
            LOGGER.debug(String.format("(%s) is not a UTR work instruction, not calculating slot position on carriage", utrWi));
            return null;
        }

        Integer slot;
        // Decoupled operation counts slots on the chassis assigned to the UTR WI; coupled
        // operation counts them on the UTR itself.
        if (ArgoXpsUtils.isDecoupledTruckOperation()) {

            slot = calculateSlotPositionOnChassis(utrWi);

        } else { //coupled truck operation

            slot = calculateSlotPositionOnUtr(utrWi);

        }

        return slot;
    }

    protected @Nullable Integer calculateSlotPositionOnUtr(@NotNull WorkInstruction inUtrWi) throws BizViolation {
        WorkAssignment utrWA = inUtrWi.getWiItvWorkAssignment();
        Che utr = utrWA == null ? null : utrWA.getWorkassignmentChe();

        // A missing UTR is raised as a BizViolation rather than returned as null, so the caller
        // can tell it apart from "no update needed".
        if (utr == null) {
            LocPosition fromPosition = inUtrWi.getWiFromPosition();
            LOGGER.error(String.format("Cannot find UTR to calculate the slot position on carriage for (%s)", inUtrWi));
            throw BizViolation.create(ControlPropertyKeys.NO_UTR_FOUND_WHEN_CALCULATING_SLOT_POSITION_DEFERRING, null,
                                      fromPosition.toString());
        }

        // Passes every WI on the UTR's work assignment, not just this one, together with the UTR.
        List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForWorkAssignment(inUtrWi.getWiItvWorkAssignment());
        return getUnitControlManager().getNextPositionSlotOnCarriage(utr, inUtrWi, workInstructions);
    }

    protected @Nullable Integer calculateSlotPositionOnChassis(@NotNull WorkInstruction inUtrWi) {
        String wiAssignedChassisId = inUtrWi.getWiAssignedChassId();
        if (wiAssignedChassisId == null || StringUtils.isEmpty(wiAssignedChassisId)) {
            LOGGER.debug(String.format("(%s) has no chassis assigned", inUtrWi));
        }

        // A blank chassis id is only logged and the lookup still runs; if no equipment is found,
        // the result is null, not an exception as on the UTR path.
        Equipment chassisEq = Equipment.findEquipment(wiAssignedChassisId);
        if (chassisEq == null) {
            LOGGER.warn(String.format("Cannot find chassis with id {%s}", wiAssignedChassisId));
            return null;
        }

        // Only WIs that are planned or carrying, in the same work queue and with the same chassis
        // id, are counted; the UTR WI must have a work queue.
        WiMoveStageEnum[] allowedMoveStages = new WiMoveStageEnum[]{WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY};
        final DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
                .addDqPredicate(PredicateFactory.in(MovesField.WI_MOVE_STAGE, allowedMoveStages))
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inUtrWi.getWiWorkQueue().getWqGkey()))
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_ASSIGNED_CHASS_ID, wiAssignedChassisId));

        List<WorkInstruction> workInstructions = (List<WorkInstruction>) Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        return getUnitControlManager().getNextPositionSlotOnCarriage(chassisEq, inUtrWi, workInstructions);
    }

    public void setAscWi(WorkInstruction inAscWi) {
        _ascWi = inAscWi;
    }

    protected IControlFinder getControlFinder() {
        // Beans are looked up on every call; protected so subclasses can substitute them.
        return (IControlFinder)Roastery.getBean("controlFinder");
    }

    protected UnitControlManager getUnitControlManager() {
        return (UnitControlManager) Roastery.getBean("unitControlManager");
    }

    private WorkInstruction _ascWi;

    private static final Logger LOGGER = Logger.getLogger(PositionOnCarriageCalculatorForOutboundAscMove.class);
}
