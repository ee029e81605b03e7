package com.talbero.control.business.dispatch;

import com.google.common.collect.Lists;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.TransferClaimHelper;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 'Composite Validator' Dispatch Validator Utility class
 */
public class CompositeValidatorUtils extends TransferClaimHelper {

    public static String DISPATCH_VALIDATION_FAILED_ON_WA = "DVFAIL:";

    /**
     * From input inReservationPos, get the containing yard section.
     * From the yard section, get the descendant stacks if any and store each
     * of their gkeys in a list.  This list will be used by this composite validator
     * to determine what WIs are associated with the transfer point given the candidate
     * reservation position.
     * @param inReservationPos position to determine whether or not to collect applicable stack gkeys
     * @return a list of potentially relevant stack gkeys or null if the reservation position is not valid
     */
    public static List<Serializable> getTransferPointStackGkeys(LocPosition inReservationPos) {

        List<Serializable> tpStacksGkeys = new ArrayList<>();

        if (inReservationPos == null) {
            return null;
        }

        AbstractBin reservationBin = inReservationPos.getPosBin();
        YardSection section = getYardSectionFrom(inReservationPos);

        if (section == null) {
            return null;
        }

        // A null or empty result leaves the method returning an empty list; null is returned only
        // for a null position or one with no section.
        List<AbstractBin> stacks = section.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        boolean cantileverTransferPoint = inReservationPos.isCantileverTransferPoint();
        boolean wheeledTransferPoint = inReservationPos.isWheeled();

        // With neither a wheeled nor a cantilever transfer point, the whole section is the
        // transfer point, so every stack in it is relevant.
        boolean isLaneWholeSection = !wheeledTransferPoint && !cantileverTransferPoint;
        if (stacks != null) {
            for (AbstractBin stack : stacks) {

                if (isLaneWholeSection) {
                    /*
                    The entire section represents the transfer point - include all stacks
                     */
                    tpStacksGkeys.add(stack.getPrimaryKey());
                } else {
                    /*
                    Presumably, the reservation position is for a specific stack or slot in a stack.
                     */
                    if (reservationBin.getAbnGkey().equals(stack.getPrimaryKey())) {
                        //reservation bin and stack are the same - store it
                        LOGGER.debug("Reservation position & stack are the same - stack is of interest");
                        tpStacksGkeys.add(stack.getPrimaryKey());
                    }

                    if (cantileverTransferPoint) {
                        /*
                          One stack is the cantilever transfer point, any WI involving its mate would necessarily require
                         lifting the ISO over the stack by the cantilever to procure or re-locate the ISO to the candidate SA.
                        */
                        YardStack reservationStack = YardStack.downcast(reservationBin);
                        // A null adjacent gkey means no mate stack, and only the reservation stack
                        // itself is kept.
                        Long reservationAdjacentStackGkey = YardStack.getAdjacentColumnStackGkey(reservationStack);
                        if (reservationAdjacentStackGkey != null && reservationAdjacentStackGkey.equals(stack.getPrimaryKey())) {
                            tpStacksGkeys.add(stack.getPrimaryKey());
                        }
                    }
                }

            }
        }

        return tpStacksGkeys;
    }

    /**
     * Provided with an UYV object and an optional dispatching WI, attempt to return a 'claim' position to
     * compare against existing claims.  This method will return null if there is no ITV Wi for the UYV
     * associated with the claim, or if the position does not qualify for validation.
     *
     * The 'from' position or the 'to' position of the ITV WI will be returned depending on
     * whether the ITV WI is inbound and on the size of the UYV move chain.
     *
     * @param inUyv uyv to stake reservation claim on behalf of
     * @param inDispatchingWiGkey optional dispatching work instruction for the candidate UYV
     * @return the 'from' or 'to' position of the ITV Wi or null if no ITV exists, candidate claim WI is not to/from a tz
     * position, or if the candidate position is not in a block with ASC, RTG or RMG zones.
     */
    @Nullable
    public static LocPosition getPositionToEvaluate(@Nullable UnitYardVisit inUyv, @Nullable Serializable inDispatchingWiGkey) {
        if (inUyv == null) {
            LOGGER.info("UYV object was null, unable to determine position look up reservation data");
            return null;
        }

        LOGGER.debug("Attempting to get a position to evaluate for dispatch : inputs : " + inUyv.toString() + " : inDispatchingWiGkey = " + inDispatchingWiGkey);
        if (inDispatchingWiGkey != null) {
            WorkInstruction dispatchWi = WorkInstruction.hydrate(inDispatchingWiGkey);
            LocPosition wiToPosition = dispatchWi.getWiToPosition();
            LocPosition wiFromPosition = dispatchWi.getWiFromPosition();
            // Only a WI with both ends known and neither a TZ is rejected; a null end lets
            // evaluation continue. The dispatching WI only gates this check, and the candidate
            // still comes from the UYV's own ITV WI.
            if (wiFromPosition != null && wiToPosition != null && !wiFromPosition.isTransferZone() && !wiToPosition.isTransferZone()) {
                LOGGER.info("Found no candidate position because dispatch wi is not to or from a transfer zone");
                return null;
            }
            LOGGER.debug("From inDispatchingWiGkey we have the WI " + dispatchWi.describeWiInclDispatchStateInfo() + " whose to or from position is a TZ");
        }

        LocPosition candidatePosition = getCandidatePosition(inUyv);
        if (candidatePosition == null) {
            LOGGER.info("Found no candidate position to evaluate claims against using " + inUyv.toString());
            return null;
        }
        if (!candidatePosition.isTransferZone()) {
            LOGGER.info("Candidate position " + candidatePosition + " is not a TZ, cannot be used to check reservation claims against");
            return null;
        }

        //check if the position 'here' can be considered for positioning an ASC, if not, there's no reason to check the claim or claims
        //against this position.
        if (!aycZoneExistsInBlock(getYardBlockFrom(candidatePosition))) {
            LOGGER.info("Candidate position " + candidatePosition + " is not in a block that is being defended by an ASC," +
                    " cannot be used to check reservation claims against");
            return null;
        }

        LOGGER.info("Returning the claim position " + candidatePosition + " for the claim ufv " + inUyv.toString());
        return candidatePosition;
    }

    /**
     * True if at least one ASC, RTG or RMG has a zone in the block; CHEs of other kinds, such as
     * AGVs, do not count.
     */
    private static boolean aycZoneExistsInBlock(@NotNull AbstractBin inBlockBin) {
        IArgoControlManager manager = (IArgoControlManager) Roastery.getBean("controlManager");
        // Lists.newArrayList copies the ASC result so the RTG and RMG results can be appended to
        // it.
        List<Che> ches = Lists.newArrayList(manager.getChesWithZonesInBlock(inBlockBin, CheKindEnum.ASC));
        ches.addAll(manager.getChesWithZonesInBlock(inBlockBin, CheKindEnum.RTG));
        ches.addAll(manager.getChesWithZonesInBlock(inBlockBin, CheKindEnum.RMG));
        return !ches.isEmpty();
    }

    @Nullable
    private static StackBlock getYardBlockFrom(@NotNull LocPosition inLocPosition) {
        if (AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), StackBlock.class)) {
            return (StackBlock) HibernateApi.getInstance().downcast(inLocPosition.getPosBin(), StackBlock.class);
        }
        if (AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardStack.class)) {
            // A stack's parent is its section and the section's parent is the block, so a stack
            // needs two levels up and a section one.
            return (StackBlock) HibernateApi.getInstance().downcast(inLocPosition.getPosBin().getAbnParentBin().getAbnParentBin(), StackBlock.class);
        }
        if (AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardSection.class)) {
            return (StackBlock) HibernateApi.getInstance().downcast(inLocPosition.getPosBin().getAbnParentBin(), StackBlock.class);
        }
        // Any other bin type, such as a block itself, yields null.
        return null;
    }

    /**
     * Gets the candidate position for the UYV based on its ITV work instruction
     * @param inUyv the uyv with regard to positioning
     * @return the candidate position to compute claims against
     */
    @Nullable
    private static LocPosition getCandidatePosition(@NotNull UnitYardVisit inUyv) {
        WorkInstruction itvWi = findItvWorkInstructionIfAny(inUyv);
        if (itvWi == null) {
            LOGGER.warn("No ITV work instructions exists for the UYV: " + inUyv);
            return null;
        }
        List<WorkInstruction> sortedMoveChain = inUyv.getSortedMoveChain();
        LOGGER.debug("itv WI being used to determine the final candidate position is " + itvWi.describeWiInclDispatchStateInfo() + " : inUyv.getSortedMoveChain().size() = " + sortedMoveChain.size());
        // Any stage outside PLANNED, FETCH_UNDERWAY and CARRY_READY counts as inbound, including a
        // null stage, since contains(null) on this list is false.
        boolean isInbound = !_unladen_wi_stages.contains(itvWi.getWiMoveStage());
        LocPosition position = null;
        if (isInbound) {
            // A one-element chain means itvWi is that same element (findItvWorkInstructionIfAny
            // returns plans.get(0)), so this stage check is on the ITV WI itself.
            if (sortedMoveChain.size() == 1) {
                //inbound WI with no further work instructions in the move chain; no position while the carry is underway
                if (!WiMoveStageEnum.CARRY_UNDERWAY.equals(sortedMoveChain.get(0).getWiMoveStage())) {
                    position = itvWi.getWiFromPosition();
                    LOGGER.debug("ITV " + itvWi.describeWi() + " was determined to be inbound, and the move chain for the UYV is size 1," +
                            " returning the WI from position as the candidate");
                }
            } else {
                // Once further WIs follow in the chain, the ITV WI's destination is the position
                // claimed.
                position = itvWi.getWiToPosition();
                LOGGER.debug("ITV " + itvWi.describeWi() + " was determined to be inbound, and the move chain for the UYV is size > 1," +
                        " returning the WI to position as the candidate");
            }
        } else {
            LOGGER.debug("ITV " + itvWi.describeWi() + " was not determined to be inbound, returning the from position");
            // For PLANNED, FETCH_UNDERWAY or CARRY_READY the pick-up point is claimed.
            position = itvWi.getWiFromPosition();
        }
        return position;
    }

    /**
     * Get the intended ITV WI. A unit may have many active WIs & WAs - this method gets the
     * current ITV WI. The way it does this is to look for a WI that is not complete and has an incomplete
     * ITV WA, and if none exists, it will compute the candidate dispatchable AGV WI as a fall back (if any).
     * @param inUyv UYV visit object to find work instructions for
     * @return the ITV WI (the 1st encountered) in the complete unit move plan or null if one is not encountered
     */
    @Nullable
    public static WorkInstruction findItvWorkInstructionIfAny(@NotNull UnitYardVisit inUyv) {
        List<WorkInstruction> plans = inUyv.getSortedMoveChain();
        LOGGER.debug("Found these WI plans for " + inUyv.toString() + " : " + plans);
        // An empty chain returns null without trying the AGV fallback.
        if (plans.isEmpty()) {
            return null;
        }
        // A single WI is returned as the ITV WI without checking completion or its ITV WA.
        if (plans.size() == 1) {
            return plans.get(0);
        }

        //attempt to find an ITV WI that may or may not be dispatched
        // the goal here is to find the itv WI for the unit regardless of when the wi is dispatched
        for (WorkInstruction wi : plans) {
            LOGGER.debug("Evaluating " + wi.describeWiInclDispatchStateInfo());
            // Completed WIs are skipped even if their ITV WA is still incomplete.
            if (wi.isWiMoveComplete()) {
                LOGGER.debug("Ignoring COMPLETE WI " + wi.describeWiInclDispatchStateInfo());
                continue;
            }
            WorkAssignment wiItvWorkAssignment = wi.getWiItvWorkAssignment();
            StringBuilder itvWaDebug = new StringBuilder("Evaluating itv WA for the WI.");
            if (wiItvWorkAssignment != null) {
                itvWaDebug.append(wiItvWorkAssignment.describeWa());
            } else {
                itvWaDebug.append(" (null)");
            }
            LOGGER.debug(itvWaDebug.toString());
            // The first incomplete WI in sorted chain order that has an incomplete ITV WA wins,
            // whether or not it has been dispatched.
            if (wiItvWorkAssignment != null && wiItvWorkAssignment.isWorkAssignmentIncomplete()) {
                //if a wa has been assigned to the WI that is not complete, assume it may or may not be dispatched
                // this represents a WI that has been confirmed to be an itv WI
                return wi;
            }
            LOGGER.debug("itv WA for the WI ignored either because it is null or it's complete");
        }

        /* If we've made it here, then no incomplete ITV WA was found - fall back to the WI of the plans that is
         * dispatchable to an AGV
         */
        LOGGER.debug("Matched no WIs ... falling back to finding a WI dispatchable an AGV given the WI plans for the UYV");
        IControlManager manager = (IControlManager) Roastery.getBean("controlManager");
        // Fallback result may be null when no WI in the chain is dispatchable to an AGV.
        WorkInstruction dispatchableWi = manager.findWorkInstructionDispatchableToCheKind(plans, CheKindEnum.AGV);
        LOGGER.debug("Returning this WI as the dispatchable one " + dispatchableWi);
        return dispatchableWi;
    }

    @Nullable
    public static YardSection getYardSectionFrom(@NotNull LocPosition inLocPosition) {
        // Only section or stack bins resolve; for any other bin getTransferPointStackGkeys returns
        // null.
        if (AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardSection.class)) {
            return (YardSection) HibernateApi.getInstance().downcast(inLocPosition.getPosBin(), YardSection.class);
        }
        //for a YardStack, the parent bin is taken as the YardSection
        if (AbstractBin.isBinInstanceOf(inLocPosition.getPosBin(), YardStack.class)) {
            return (YardSection) HibernateApi.getInstance().downcast(inLocPosition.getPosBin().getAbnParentBin(), YardSection.class);
        }
        return null;
    }

    public static String describeOccupants(@NotNull List<IPositionable> inOccupants) {
        StringBuilder sb = new StringBuilder();
        for (IPositionable occupant : inOccupants) {
            sb.append("Occupant [gkey=" + occupant.getKey() + ", type=" + occupant.getType().name() + ", ufv gkey=" + occupant.getUfvGkey() + ", bin=" + occupant.getPosBinName() + ", slot=" + occupant.getPosSlot() + "]");
            if (occupant.isWorkInstruction()) {
                // Each WI occupant is hydrated by its key to add dispatch-state details.
                sb.append("[WI details : " + WorkInstruction.hydrate(occupant.getKey()).describeWiInclDispatchStateInfo() + "]");
            }
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Stages that getCandidatePosition treats as not inbound, using the ITV WI's from position.
     */
    private static List<WiMoveStageEnum> _unladen_wi_stages = Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY);
    private static final Logger LOGGER = Logger.getLogger(CompositeValidatorUtils.class);

}
