package com.talbero.yard.business.decking;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.inventory.util.position.Positionable;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host platform's transfer-zone decking helpers: only what this module calls. Whether a unit's transfer
 * is an ITV inbound one and where the decking is anchored are read from the stored work instructions; the others work on
 * the host's inventory and decking, which are not here, and fail with UnsupportedOperationException.
 */
public final class TransferZoneDeckerUtils {

    private TransferZoneDeckerUtils() {
    }

    /** Stand-in for the host platform's stack status data of a stack, as the transfer-zone decker reads it. */
    public static final class StackStatusData {
        private final boolean _asyncTP;

        /** Creates the data. */
        public StackStatusData(final boolean inAsyncTP) {
            _asyncTP = inAsyncTP;
        }

        /** @return whether the stack is an asynchronous transfer point */
        public boolean isAsyncTP() {
            return _asyncTP;
        }
    }

    /** Not available here: acknowledgeServiceEventForFailToDeck needs the host platform. */
    public static void acknowledgeServiceEventForFailToDeck(final WorkInstruction inWi) {
        throw new UnsupportedOperationException("acknowledgeServiceEventForFailToDeck needs the host platform's services");
    }

    /** Not available here: countNonSplitOutboundWisFromStackBlockBetweenTimes needs the host platform. */
    public static long countNonSplitOutboundWisFromStackBlockBetweenTimes(final long inBlockGkey, final Date inFrom, final Date inTo) {
        throw new UnsupportedOperationException("countNonSplitOutboundWisFromStackBlockBetweenTimes needs the host platform's services");
    }

    /** Not available here: createContextValueObjectListForTzDecking needs the host platform. */
    public static List<ValueObject> createContextValueObjectListForTzDecking(final List<WorkInstruction> inWis, final boolean inIncludeTwins) {
        throw new UnsupportedOperationException("createContextValueObjectListForTzDecking needs the host platform's services");
    }

    /** Not available here: doesDistanceFromStowageBlockInceaseWithIndex needs the host platform. */
    public static boolean doesDistanceFromStowageBlockInceaseWithIndex(final AbstractBin inTz, final AbstractBin inStowageBlock) {
        throw new UnsupportedOperationException("doesDistanceFromStowageBlockInceaseWithIndex needs the host platform's services");
    }

    /** Not available here: getBinLevelBlock needs the host platform. */
    public static AbstractBin getBinLevelBlock(final LocPosition inPosition) {
        throw new UnsupportedOperationException("getBinLevelBlock needs the host platform's services");
    }

    /** Not available here: getChosenSlotsWithDeckingHistoryData needs the host platform. */
    public static List<ChosenSlot> getChosenSlotsWithDeckingHistoryData(final SlotChoiceCompletionEvent inEvent) {
        throw new UnsupportedOperationException("getChosenSlotsWithDeckingHistoryData needs the host platform's services");
    }

    /** Not available here: getListOfPotentiallyBlockingStacksFromListOfStacks needs the host platform. */
    public static List<AbstractBin> getListOfPotentiallyBlockingStacksFromListOfStacks(final AbstractBin inStack, final List<AbstractBin> inStacks, final boolean inStraddle, final boolean inFlag1, final boolean inFlag2, final boolean inFlag3) {
        throw new UnsupportedOperationException("getListOfPotentiallyBlockingStacksFromListOfStacks needs the host platform's services");
    }

    /** Not available here: getMasterWorkInstruction needs the host platform. */
    public static WorkInstruction getMasterWorkInstruction(final UnitYardVisit inUyv) {
        throw new UnsupportedOperationException("getMasterWorkInstruction needs the host platform's services");
    }

    /** Not available here: getPairedRack needs the host platform. */
    public static AbstractBin getPairedRack(final AbstractBin inTp, final StackBlock inTzBlock) {
        throw new UnsupportedOperationException("getPairedRack needs the host platform's services");
    }

    /** Not available here: getPairedStack needs the host platform. */
    public static YardStack getPairedStack(final YardStack inTp, final StackBlock inTzBlock, final boolean inDistanceIncreasesWithIndex) {
        throw new UnsupportedOperationException("getPairedStack needs the host platform's services");
    }

    /**
     * @return the yard end of the instruction's move, whose bin anchors the transfer-zone decking: its from-position when
     * that is in the yard, else its to-position
     */
    public static LocPosition getPositionForTzDecking(final WorkInstruction inWi) {
        LocPosition from = inWi.getWiFromPosition();
        return from != null && from.isYardPosition() ? from : inWi.getWiToPosition();
    }

    /** Not available here: getPositionForTzDecking needs the host platform. */
    public static LocPosition getPositionForTzDecking(final WorkInstruction inWi, final Boolean inTransferringIntoBlock) {
        throw new UnsupportedOperationException("getPositionForTzDecking needs the host platform's services");
    }

    /** Not available here: getTZContext needs the host platform. */
    public static String getTZContext(final WorkInstruction inWi, final AbstractBin inBlock, final List<AbstractBin> inPreferred, final boolean inFlag) {
        throw new UnsupportedOperationException("getTZContext needs the host platform's services");
    }

    /** Not available here: getTwinPairedStack needs the host platform. */
    public static YardStack getTwinPairedStack(final YardStack inStack) {
        throw new UnsupportedOperationException("getTwinPairedStack needs the host platform's services");
    }

    /** Not available here: getUFVPositionablesInStacks needs the host platform. */
    public static List<Positionable> getUFVPositionablesInStacks(final List inStackGkeys, final MetafieldIdList inFields, final TimeFrame inTimeFrame) {
        throw new UnsupportedOperationException("getUFVPositionablesInStacks needs the host platform's services");
    }

    /** Not available here: getUnladenWiStages needs the host platform. */
    public static Set<WiMoveStageEnum> getUnladenWiStages() {
        throw new UnsupportedOperationException("getUnladenWiStages needs the host platform's services");
    }

    /** Not available here: isAshTwinCarryPossible needs the host platform. */
    public static boolean isAshTwinCarryPossible(final WorkInstruction inWi, final WorkInstruction inTwinWi) {
        throw new UnsupportedOperationException("isAshTwinCarryPossible needs the host platform's services");
    }

    /** Not available here: isGroundedTz needs the host platform. */
    public static boolean isGroundedTz(final AbstractBin inTz) {
        throw new UnsupportedOperationException("isGroundedTz needs the host platform's services");
    }

    /**
     * @return whether the unit comes into the yard: the first instruction of its move chain is a vessel or rail discharge or
     * a receival
     */
    public static boolean isItvInboundTransfer(final UnitYardVisit inUyv) {
        List<WorkInstruction> chain = inUyv.getSortedMoveChain();
        return !chain.isEmpty() && Arrays.asList(WiMoveKindEnum.VeslDisch, WiMoveKindEnum.RailDisch, WiMoveKindEnum.Receival)
                .contains(chain.get(0).getWiMoveKind());
    }

    /** Not available here: isItvInboundTransfer needs the host platform. */
    public static boolean isItvInboundTransfer(final UnitYardVisit inUyv, final Boolean inFlag) {
        throw new UnsupportedOperationException("isItvInboundTransfer needs the host platform's services");
    }

    /** Not available here: isTpACloserToStowageBlockThanTpB needs the host platform. */
    public static boolean isTpACloserToStowageBlockThanTpB(final AbstractBin inTpA, final AbstractBin inTpB, final AbstractBin inStowageBlock) {
        throw new UnsupportedOperationException("isTpACloserToStowageBlockThanTpB needs the host platform's services");
    }

    /** Not available here: isWiFromBlockWithGroundedTz needs the host platform. */
    public static boolean isWiFromBlockWithGroundedTz(final WorkInstruction inWi) {
        throw new UnsupportedOperationException("isWiFromBlockWithGroundedTz needs the host platform's services");
    }

    /** Not available here: populatePositionablesForStack needs the host platform. */
    public static List<IPositionable> populatePositionablesForStack(final AbstractBin inStack, final List<? extends IPositionable> inPositionables, final List<?> inOut) {
        throw new UnsupportedOperationException("populatePositionablesForStack needs the host platform's services");
    }

    /** Not available here: populatePositionablesForStack needs the host platform. */
    public static List<IPositionable> populatePositionablesForStack(final YardStack inStack, final List<? extends IPositionable> inPositionables, final List<String> inOut, final boolean inFlag) {
        throw new UnsupportedOperationException("populatePositionablesForStack needs the host platform's services");
    }

    /** Not available here: populateStackStatusData needs the host platform. */
    public static Map<Serializable, StackStatusData> populateStackStatusData(final List<AbstractBin> inStacks) {
        throw new UnsupportedOperationException("populateStackStatusData needs the host platform's services");
    }

    /** Not available here: setTzDeckingLockForBin needs the host platform. */
    public static void setTzDeckingLockForBin(final AbstractBin inBin) {
        throw new UnsupportedOperationException("setTzDeckingLockForBin needs the host platform's services");
    }

    /** Not available here: setTzDeckingLockForLocPosition needs the host platform. */
    public static void setTzDeckingLockForLocPosition(final LocPosition inPosition) {
        throw new UnsupportedOperationException("setTzDeckingLockForLocPosition needs the host platform's services");
    }

    /** Not available here: setTzDeckingLockForBlock needs the host platform. */
    public static void setTzDeckingLockForBlock(final StackBlock inBlock) {
        throw new UnsupportedOperationException("setTzDeckingLockForBlock needs the host platform's services");
    }

    /** Not available here: getRailcarVisitPositionBin needs the host platform. */
    public static AbstractBin getRailcarVisitPositionBin(final LocPosition inPosition) {
        throw new UnsupportedOperationException("getRailcarVisitPositionBin needs the host platform's services");
    }

    /** Not available here: getEventTypeForTzDeckerFailToDeck needs the host platform. */
    public static EventType getEventTypeForTzDeckerFailToDeck(final WorkInstruction inWi) {
        throw new UnsupportedOperationException("getEventTypeForTzDeckerFailToDeck needs the host platform's services");
    }

    /** Not available here: twinsToOrFromSameBlock needs the host platform. */
    public static boolean twinsToOrFromSameBlock(final WorkInstruction inWi, final WorkInstruction inTwinWi, final Boolean inTransferringIntoBlock) {
        throw new UnsupportedOperationException("twinsToOrFromSameBlock needs the host platform's services");
    }

    /** Not available here: twinsToOrFromSameRow needs the host platform. */
    public static boolean twinsToOrFromSameRow(final WorkInstruction inWi, final WorkInstruction inTwinWi, final Boolean inTransferringIntoBlock) {
        throw new UnsupportedOperationException("twinsToOrFromSameRow needs the host platform's services");
    }

    /** Not available here: dispatchedListWisRequiresTzRedecking needs the host platform. */
    public static boolean dispatchedListWisRequiresTzRedecking(final List<ValueObject> inWis, final QueueServerClass inTransferType) throws BizViolation {
        throw new UnsupportedOperationException("dispatchedListWisRequiresTzRedecking needs the host platform's services");
    }

    /** Not available here: getReservationForWiInStack needs the host platform. */
    public static QueueJob getReservationForWiInStack(final IPositionable inPositionable, final Map<Serializable, List<QueueJob>> inReservations) {
        throw new UnsupportedOperationException("getReservationForWiInStack needs the host platform's services");
    }

    /** Not available here: getWIPositionablesToAndFromStacks needs the host platform. */
    public static List<Positionable> getWIPositionablesToAndFromStacks(final List<Serializable> inStackGkeys, final MetafieldIdList inFields,
                                                                       final TimeFrame inTimeFrame) {
        throw new UnsupportedOperationException("getWIPositionablesToAndFromStacks needs the host platform's services");
    }

    /** Not available here: populateJobsForStack needs the host platform. */
    public static List<QueueJob> populateJobsForStack(final AbstractBin inStack, final List<QueueJob> inJobs) {
        throw new UnsupportedOperationException("populateJobsForStack needs the host platform's services");
    }

    /** Not available here: createTzDeckingHistoryRecord needs the host platform. */
    public static void createTzDeckingHistoryRecord(final UnitFacilityVisit inUfv, final LocPosition inPosition, final long inTime,
                                                    final List<ChosenSlot> inSlots, final QueueJob.JobUrgency inUrgency) {
        throw new UnsupportedOperationException("createTzDeckingHistoryRecord needs the host platform's services");
    }
}
