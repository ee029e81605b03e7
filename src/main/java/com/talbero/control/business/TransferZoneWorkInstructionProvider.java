package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.esb.autodb.util.DoorDirectionCommon;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.AbstractBinHbr;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.DeckingDoorOrientationUtils;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for creating Transfer working instructions.
 *
 */
public class TransferZoneWorkInstructionProvider {

    /**
     * The first WI in the list leads, and the list is copied into _contextWiList, so an empty list
     * fails on get(0). Two WIs start out as twins to be decked together; a single WI may get its
     * twin later from attemptAddingSecondTwin.
     */
    public TransferZoneWorkInstructionProvider(List<WorkInstruction> inWorkInstructionList,
                                               QueueTimeWindow inTimeWindow,
                                               Serializable inFindNearBinGKey,
                                               QueueServerClass inPreferableTransferType,
                                               List<AbstractBin> inPreferredTZsAndTPs,
                                               boolean inHardTzPreference,
                                               Che inCarryChe,
                                               QueueJob.JobUrgency inUrgency) {

        _contextWiList.addAll(inWorkInstructionList);
        _leadingContextWI = _contextWiList.get(0);
        _timeWindow = inTimeWindow;
        _findNearBinGkey = inFindNearBinGKey;
        _preferrableTransferType = inPreferableTransferType;
        _doorConfigForTwins = DeckingDoorOrientationUtils.DoorConfigurationForTwins.UNDEFINED;
        _updatedReservations = new ArrayList();
        _deckingTwins = _contextWiList.size() == 2;
        _twinsToOrFromDifferentBlocks = false;
        _preferredTZsAndTPs = inPreferredTZsAndTPs;
        _hardTzPreference = inHardTzPreference;
        _theCarryChe = inCarryChe;
        _requestUrgency = inUrgency;
        // null means not yet computed; it is filled by the ASH twin path or by adjustTransferType.
        _twinDoorDirectionsDifferent = null;
        // Door directions are considered unless a caller turns this off with
        // setConsiderTwinDoorDirections.
        _considerTwinDoorDirections = true;
    }

    /*
    · · · · · Public methods · · · · ·
  */

    protected List<WorkInstruction> getContextWiList() {
        return _contextWiList;
    }

    public void setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference inTransferZoneRedeckingPreference) {
        _transferZoneRedeckingPreference = inTransferZoneRedeckingPreference;
    }

    public void setSuppressFailedToDeck(boolean inSuppressFailedToDeck) {
        _suppressFailedToDeck = inSuppressFailedToDeck;
    }

    public void setAvoidStackKeyList(List<Serializable> inBinGkeys) {
        _avoidStackKeyList.addAll(inBinGkeys);
    }

    public void setConsiderTwinDoorDirections(boolean inConsiderTwinDoorDirections) {
        _considerTwinDoorDirections = inConsiderTwinDoorDirections;
    }

    /**
     * Returns the WIs the caller continues with. These are the unchanged context list when no TZ
     * decking applies, or the previous WIs when the TZ leg is already planned. Null comes back
     * when a rail track needs no TZ access or a failed decking was handled; otherwise the result
     * is the transfer WIs created or updated. Throws BizViolation when no TZ slot can be used.
     */
    public List<WorkInstruction> findOrCreateTransferWorkInstruction() throws BizViolation {
        String logMessage = "TZ Decker: " + _leadingContextWI.describeWi();

        if (_contextWiList.size() > 1) {
            logMessage += " and twin";
        }

        if (_theCarryChe != null) {
            logMessage += " " + _theCarryChe.getCheShortName();
        }


        // Determine the position which needs to be filled using transfer zone
        initializeDataForDecking();

        // initializeDataForDecking, just above, sets the stowage, from and to block fields that
        // every later check reads. Without a stowage block there is nothing to deck.
        if (_stowageBlockBin == null) {
            LOGGER.info("Stowage Bin is null, returning without proceeding");
            return _contextWiList;
        }
        // Rail positions are judged by the railcar visit's own position, not by the stowage
        // position.
        if (!_stowagePosition.requiresTransferZoneAccess()) {
            if (!_stowagePosition.isRailPosition()) {
                LOGGER.info("Stowage Position does NOT require Transfer Zone access, returning without proceeding");
                return _contextWiList;
            }

            // For WI plans to / from rail car, check if the transfer path requires transfer zone access.
            //Verify if destination rail track position requires transfer zone access
            RailcarVisit railcarVisit = RailcarVisit.hydrate(_stowagePosition.getPosLocGkey());
            LocPosition railcarVisitRcarvPosition = railcarVisit.getRcarvPosition();
            if (railcarVisitRcarvPosition == null || !railcarVisitRcarvPosition.requiresTransferZoneAccess()) {
                LOGGER.info("Rail Track Position does NOT require Transfer Zone access, returning without proceeding");
                // Unlike the other early exits, this one returns null rather than the context
                // list, so callers must accept a null result.
                return null;
            }
        }

        // If destination block is also a TZ block, we do not need to proceed
        if (isTransferZoneBlock(_stowageBlockBin)) {
            // Check if From and To Blocks are both TZ, then no decking logic is needed.
            // Handling may be necessary for moves to deck from one Transfer Zone block to another Transfer Zone block
            if (_toBlockBin == null) {
                // Covers moves to vessel. _toBlockBin is null.
                LOGGER.trace("To Block Bin is null (To Vessel)");
                // For a move from a TZ stowage block to a vessel, the TZ leg counts as already
                // planned unless the WI comes from the whole TZ block or from an avoided stack.
                if (!isPlannedFromWholeTz() && !isPlannedFromAvoidedStack()) {
                    LOGGER.info("NOT Planned from Whole TZ and NOT Planned from avoided Stack, returning previous WI List");
                    return getPreviousWiList();
                }
            } else {
                // _toBlockBin is not null
                if (!(TransferZoneAssociation.existsTransferZoneAssociation(_toBlockBin, _stowageBlockBin)
                        || _stowageBlockBin.equals(_toBlockBin))) {
                    // Planned to block bin, but TransferZone Association between From and To Blocks does not exist
                    // OR To Block Bin is not the same Stowage Block Bin
                    LOGGER.info("TransferZone Association NOT exists between To Block Bin and Stowage Bin AND To Block Bin is NOT same as Stowage Bin");
                    // Only when the from block is a TZ associated with the stowage block does the
                    // previous plan stand.
                    if (isAssociatedTzBlock(_stowageBlockBin, _fromBlockBin)) {
                        if (!(isPlannedFromWholeTz() || isPlannedFromAvoidedStack())) {
                            LOGGER.trace("NOT Planned from Whole TZ and NOT Planned from avoided Stack, returning previous WI List");
                            return getPreviousWiList();
                        }
                    }
                }
                // Planned to block bin And TransferZone Association between From and To Blocks exists
                // OR To Block Bin is the same as Stowage Block Bin
                else {
                    LOGGER.trace("TransferZone Association exists between To Block Bin and Stowage Bin OR To Block Bin is same as Stowage Bin");
                    // The destination is already inside this TZ setup; only a plan to or from the
                    // whole block or an avoided stack needs a new TP.
                    if (!(isPlannedFromWholeTz() || isPlannedToWholeTz() || isPlannedFromAvoidedStack() || isPlannedToAvoidedStack())) {
                        LOGGER.trace("NOT planned from Whole TZ and NOT planned to Whole TZ and NOT planned from avoided stack and NOT planned to avoided stack, returning context WI List");
                        return _contextWiList;
                    }
                }
            }
        }

        // The dual-cycling shortcut runs before validate; an empty list means no shortcut applied.
        List<WorkInstruction> wiForDualCyclingList = getWiListConsiderDualCycling();
        if (!wiForDualCyclingList.isEmpty()) {
            return wiForDualCyclingList;
        }

        validate();

        // A TP next to the twin's asynchronous TP skips the decker. Tier 1 is used, and no decking
        // score or history is written.
        AbstractBin tpForOpportunisticTwin = getTpForOpportunisticTwin();
        if (tpForOpportunisticTwin != null) {
            List<LocPosition> posList =
                    Arrays.asList(createTzPosition(_leadingContextWI,
                            tpForOpportunisticTwin,
                            tpForOpportunisticTwin.getAbnName() + "." + tpForOpportunisticTwin.getTierName(1L)));
            return createTransferZoneWorkInstructions(posList, false, 0, new ArrayList());
        }

        // Only a single WI may pick up its twin here; the twin is appended as the second entry.
        if (_contextWiList.size() == 1) {
            attemptAddingSecondTwin();
        }
        // For ASH twins only the door-direction difference is worked out and handed to the decker.
        // adjustTransferType is skipped, so _doorConfigForTwins stays UNDEFINED and twin decking
        // is not switched off for differing doors.
        if (_contextWiList.size() > 1
                && _theCarryChe != null
                && CheKindEnum.ASH.equals(_theCarryChe.getCheKindEnum())) {
            WorkInstruction firstTwinWi = getWiForDoorDirectionConsideration(_contextWiList.get(0));
            WorkInstruction secondTwinWi = getWiForDoorDirectionConsideration(_contextWiList.get(1));
            _twinDoorDirectionsDifferent = !DeckingDoorOrientationUtils.doTwinDoorDirectionsCorrespond(firstTwinWi, secondTwinWi);
        } else {
            adjustTransferType();
        }


        // Decking goes ahead unless twins are involved and the door configuration is
        // DISCHARGE_UNDETERMINED. considerTwinDoorDirections sets that for two vessel discharges
        // to or from different blocks with undefined relative doors, and that case ends in the
        // BizViolation of the else branch.
        if ((!_twinsToOrFromDifferentBlocks && !_deckingTwins)
                || !(DeckingDoorOrientationUtils.DoorConfigurationForTwins.DISCHARGE_UNDETERMINED.equals(_doorConfigForTwins))) {

            SlotChoiceCompletionEvent bestCompletionEvent = invokeTzDecking();
            // An event with neither slot name nor stack key that is not a failure means the decker
            // found nothing to do.
            boolean slotNameValid = bestCompletionEvent.getChosenSlotName() != null
                    && !bestCompletionEvent.getChosenSlotName().isEmpty();

            boolean slotKeyValid = bestCompletionEvent.getStackKey() != null;

            if (!slotNameValid && !slotKeyValid && !bestCompletionEvent.isFailedToDeck()) {
                LOGGER.debug("Empty SCCE received. No decking required for given context WIs");
                return _contextWiList;
            }
            // A failure returns null once handled, also when _suppressFailedToDeck leaves the
            // plans as they are.
            if (bestCompletionEvent.isFailedToDeck()) {
                LOGGER.debug("Failed to deck : " + bestCompletionEvent.toString() + " : examining " + _contextWiList.size() + " WIs in" + _contextWiList);
                handleFailedToDeck();
                return null;
            }
            long deckingScore = bestCompletionEvent.getSlotScore();
            // A tier of 0 or less from the event means tier 1.
            long tier = bestCompletionEvent.getTier() > 0 ? bestCompletionEvent.getTier() : 1L;//1 is default tier number
            YardStack bestStack = (YardStack) HibernateApi.getInstance().load(YardStack.class, bestCompletionEvent.getStackKey());
            // The slot name is built with the leading unit's basic length.
            String slotName = bestStack.getBinNameWithTier(
                    LocPosition.getBinNameTypeEnumFromEquipBasicLengthEnum(_leadingContextWI.getWiUfv().getBasicLength()),
                    bestStack.getTierName(tier));//this will be used when decking a single WI
            EquipBasicLengthEnum basicLength = _leadingContextWI.getWiUfv().getBasicLength();
            // Fallback when the name could not be built: the event tier when it is set, otherwise
            // the bare stack name. BASIC20 uses the stack's name and other lengths its alternate
            // name.
            if (slotName == null || slotName.isEmpty()) {
                // No slot name: the tier from the scce is used if provided, otherwise the stack name
                if (bestStack != null) {
                    if (bestCompletionEvent.getTier() > 0) {
                        //Tier number is set in the scce
                        slotName = bestStack.getBinNameWithTier(
                                LocPosition.getBinNameTypeEnumFromEquipBasicLengthEnum(basicLength),
                                bestStack.getTierName(bestCompletionEvent.getTier()));
                    } else {
                        // Tier number is absent in the scce, use the stack name
                        slotName = EquipBasicLengthEnum.BASIC20.equals(basicLength) ? bestStack.getAbnName() : bestStack.getAbnNameAlt();
                    }
                } else {
                    throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND, null, _leadingContextWI.describeWi());
                }
            }
            // Replaces the earlier value; getUpdatedReservations exposes it to the caller.
            _updatedReservations = bestCompletionEvent.getUpdatedReservations();

            List<LocPosition> posList = null;
            if (needConsiderPairedTp(bestStack)) {

                YardStack twinStack = null;
                if (_deckingTwins) {
                    StackBlock stackBlock = bestStack.getOwningBlock();

                    // In a transtainer TZ block both twins share the chosen stack. Elsewhere the
                    // decker must return a paired stack, or twin decking fails with a BizViolation
                    // for the second WI.
                    if (stackBlock != null && stackBlock.isTranstainerTransferZoneBlock()) {
                        twinStack = bestStack;
                    } else {
                        Serializable twinStackKey = bestCompletionEvent.getPairedStackKey();
                        if (_deckingTwins && twinStackKey == null) {
                            throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_FOR_TWIN, null, _contextWiList.get(1).describeWi());
                        }

                        twinStack = YardStack.hydrate(twinStackKey);
                    }
                }

                // A paired stack whose asynchronous status differs from the chosen one is not
                // used; posList stays null and only the leader gets a position.
                if (twinStack != null
                        && bestStack.isAsynchronousTp() == twinStack.isAsynchronousTp()) {

                    //When Paired Stack exists and it has same Asynchronous Tp status as selectedSlot
                    //it is handled according to the context (bestStack) transfer type
                    //so it goes in the same list
                    posList = populateTwinTZPositions(bestStack, slotName, twinStack, tier);
                    // The first entry is always the leading context WI's position, whichever order
                    // populateTwinTZPositions chose. Removing index 1 therefore leaves only the
                    // leader decked, and createTransferZoneWorkInstructions stops after the first
                    // WI, so the second WI keeps its current plan.
                    if (!_deckingTwins && posList.size() > 1) {
                        posList.remove(1);
                    }
                }
            }

            if (posList == null) {
                // no paired position: single position on the best stack
                posList = Collections.singletonList(createTzPosition(_leadingContextWI, bestStack, slotName));
            }

            // Decking history needs the chosen slots, and the flush writes the new and changed WIs
            // before returning.
            List<ChosenSlot> slots = TransferZoneDeckerUtils.getChosenSlotsWithDeckingHistoryData(bestCompletionEvent);
            List<WorkInstruction> tzwiList = createTransferZoneWorkInstructions(posList, true, deckingScore, slots);
            HibernateApi.getInstance().flush();

            return tzwiList;
        } else {
            throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_QC_DISCHARGE_DOOR_DIRECTION_UNDETERMINED,
                    null, _leadingContextWI.describeWi());
        }
    }

    /**
     * Two WIs need a paired position when they are decked as twins, or when the chosen TP is
     * synchronous. In the second case a usable yard door direction from either twin is also
     * needed; UNKNOWN and ANY rule it out.
     */
    private boolean needConsiderPairedTp(YardStack inSelectedTp) {
        // Determine whether a paired position has to be populated. Note, _deckingTwins may have become false
        // if the twin door directions do not correspond.
        boolean needConsiderPairedTp = _contextWiList.size() == 2
                && (_deckingTwins || !inSelectedTp.isAsynchronousTp());

        if (needConsiderPairedTp && !_deckingTwins) {
            // Without decking twins a paired position is only needed when the yard door direction is known
            DoorDirectionEnum yardDoorDir = getYardDoorDirectionForTwins(_contextWiList.get(0), _contextWiList.get(1));
            needConsiderPairedTp = !(DoorDirectionEnum.UNKNOWN.equals(yardDoorDir)
                    || DoorDirectionEnum.ANY.equals(yardDoorDir));
        }

        return needConsiderPairedTp;
    }

    /**
     * Records a TZ decker failure service event per WI, then either leaves the plans, marks vessel
     * discharges for the dispatcher to redeck, or throws. ASH carries go through
     * handleAshFailedToDeck.
     */
    private void handleFailedToDeck() throws BizViolation {
        if (_suppressFailedToDeck) {
            LOGGER.debug("TZ decker failed, caller preferred to suppress FTD; move position is left untouched");
            return;
        }
        // A service event is recorded for each WI before it is handled. A throw ends the loop, so
        // WIs after the throwing one get no event and are not redecked.
        for (WorkInstruction wi : _contextWiList) {
            LOGGER.debug("Examining " + wi.describeWiInclDispatchStateInfo());

            UserMessage message = BasicUserMessage.create(ControlPropertyKeys.TZ_DECKER_FAILED_TO_DECK,
                    new Object[]{wi.getWiFromPosition(), wi.getWiToPosition()});

            ControlUtils.recordServiceEventForTzDeckerFTD(wi.getWiGkey(), ControlUtils.getMessage(message));

            if (_theCarryChe != null && _theCarryChe.isCheOfKind(CheKindEnum.ASH)) {
                handleAshFailedToDeck(wi);
                continue;
            }
            if (wi.getWiMoveKind() == WiMoveKindEnum.VeslDisch) {
                //update wi for the dispatcher to redeck
                ControlUtils.updateWiForXPSRedeck(wi);
            } else {
                String ftdContext = TransferZoneDeckerUtils.getTZContext(_leadingContextWI, _stowageBlockBin,
                        _preferredTZsAndTPs, _hardTzPreference);
                LOGGER.debug(ftdContext);
                throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND, null,
                            _leadingContextWI.describeWi());
            }
        }
    }

    private void handleAshFailedToDeck(WorkInstruction inWi) throws BizViolation {
        if (inWi.getWiMoveKind() == WiMoveKindEnum.VeslDisch) {
            // A single discharge, or twins to the same block, is redecked. Twins to different
            // blocks fail with the first-twin message.
            if ((_contextWiList.size() > 1 && !_twinsToOrFromDifferentBlocks)
                    || _contextWiList.size() == 1) {
                //update wi for the dispatcher to redeck
                ControlUtils.updateWiForXPSRedeck(inWi);
            } else {
                String ftdContext = TransferZoneDeckerUtils.getTZContext(_leadingContextWI, _stowageBlockBin,
                        _preferredTZsAndTPs, _hardTzPreference);
                LOGGER.debug("First twin failed to deck:  " + ftdContext + " dispatcher should retry dispatching second twin");
                throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_FOR_FIRST_TWIN, null,
                        _leadingContextWI.describeWi());
            }
        } else {
            String ftdContext = TransferZoneDeckerUtils.getTZContext(_leadingContextWI, _stowageBlockBin,
                    _preferredTZsAndTPs, _hardTzPreference);
            LOGGER.debug(ftdContext);
            throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND, null,
                    _leadingContextWI.describeWi());
        }
    }


    /**
     * Empty until a decking run sets it from the completion event.
     */
    public Collection<QueueJob> getUpdatedReservations() {
        return _updatedReservations;
    }

    //If TZ Decking is not required return the previous WiList
    private List<WorkInstruction> getPreviousWiList() {
        // One previous WI per context WI, in the same order.
        List<WorkInstruction> transferWiListList = new ArrayList<WorkInstruction>();
        for (WorkInstruction contextWI : _contextWiList) {
            transferWiListList.add(contextWI.getPreviousWorkInstruction());
        }
        return transferWiListList;
    }

    //Returns the next WiList
    private List<WorkInstruction> getNextWiList() {
        List<WorkInstruction> transferWiListList = new ArrayList<WorkInstruction>();
        for (WorkInstruction contextWI : _contextWiList) {
            transferWiListList.add(contextWI.getNextWorkInstruction());
        }
        return transferWiListList;
    }


    /**
     * Builds the TZ position by bin name in the unit's yard with the unit's basic length. If the
     * name resolves to a different bin than the chosen stack, two bins share the name, and the
     * BizFailure names both with their blocks. Level 2 is the block level throughout this class.
     */
    private static LocPosition createTzPosition(WorkInstruction inWI, AbstractBin inYardStack, String inBinName) throws BizViolation {
        UnitYardVisit uyv = inWI.getWiUyv();
        LocPosition tzPosition = LocPosition.createYardPosition(uyv.getUyvYard(), inBinName,
                null, uyv.getUyvUfv().getBasicLength(), true);

        if (inYardStack != null && !inYardStack.getAbnGkey().equals(tzPosition.getPosBin().getAbnGkey())) {
            AbstractBin bestStackBlock = inYardStack.findAncestorBinAtLevel(2L);
            AbstractBin tzBlock = tzPosition.getPosBin().findAncestorBinAtLevel(2L);
            throw BizFailure.create("Encountered duplicate bins: "
                    + inYardStack.getAbnName() + "(gkey " + inYardStack.getAbnGkey() + ") "
                    + "owner block " + bestStackBlock.getAbnName() + "(gkey " + bestStackBlock.getAbnGkey() + ") and "
                    + tzPosition.getPosBin().getAbnName() + "(gkey " + tzPosition.getPosBin().getAbnGkey() + ") "
                    + "owner block " + tzBlock.getAbnName() + "(gkey " + tzBlock.getAbnGkey() + ")");
        }

        return tzPosition;
    }

    /**
     * Lift mode for rack checks is FULL for any other carry CHE or none. An AGV or auto truck uses
     * its own status, or NONE when that is unset.
     */
    private SlotChoiceCompletionEvent invokeTzDecking() throws BizViolation {
        // AGVs and auto trucks use their own lift operational status
        CheLiftOperationalStatusEnum operationalStatusEnum = CheLiftOperationalStatusEnum.FULL;
        if (_theCarryChe != null && _theCarryChe.isAgvOrAutoTruck()) {
            operationalStatusEnum = CheLiftOperationalStatusEnum.NONE;
            if (_theCarryChe.getCheLiftOperationalStatus() != null) {
                operationalStatusEnum = _theCarryChe.getCheLiftOperationalStatus();
            }
        }
        Map<String, Object> rackValidationProperties = new HashMap<String, Object>();
        rackValidationProperties.put("agvLiftMode", operationalStatusEnum);
        // The twin's UFV goes to rack validation only when the two WIs are decked together.
        if (_deckingTwins && _contextWiList.size() > 1 && _contextWiList.get(1) != null) {
            rackValidationProperties.put("twinUFV", _contextWiList.get(1).getWiUfv());
        }

        TransferZoneDeckerInvoker invoker = getTzDeckerInvoker(_contextWiList, _stowageBlockBin.getAbnName(),
                _stowageBlockBin, _timeWindow, _findNearBinGkey, _preferrableTransferType, _preferredTZsAndTPs,
                _avoidStackKeyList, rackValidationProperties);
        invoker.setDeckAsTwins(_deckingTwins);
        invoker.setTpReservationRequired(true);
        invoker.setTransferringIntoBlock(isTransferringIntoStowageBlock());
        invoker.setHardTzPreference(_hardTzPreference);
        invoker.setDoorConfigForTwins(_doorConfigForTwins);
        invoker.setContextChe(_theCarryChe);
        invoker.setUrgency(_requestUrgency);
        invoker.setTwinsToOrFromDifferentBlocks(_twinsToOrFromDifferentBlocks);
        invoker.setTwinDoorDirectionsDifferent(_twinDoorDirectionsDifferent);
        invoker.setNonPreferredStacks(_nonPreferredStacks);
        invoker.setConsiderTwinDoorDirections(_considerTwinDoorDirections);


        if (_theCarryChe != null) {
            LocPosition pos = _theCarryChe.getCheLastKnownLocPos();
            if (pos != null) {
                invoker.setCarryCheLastKnownBin(pos.getPosBin());
            }
        }
        // Set before the decker runs, so isLockObtained reports true even if invoke throws or
        // returns no event.
        _isLockObtained = true;
        // Invoke the decker to populate the completion event on completion of decking
        SlotChoiceCompletionEvent bestCompletionEvent = invoker.invoke();
        // No event at all counts as no solution, unlike an empty event.
        if (bestCompletionEvent == null) {
            throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND, null,
                    _leadingContextWI.describeWi());
        }
        return bestCompletionEvent;
    }

    /**
     * Protected: a subclass may supply another invoker.
     */
    @SuppressWarnings("unused")
    protected TransferZoneDeckerInvoker getTzDeckerInvoker(@NotNull List<WorkInstruction> inWorkInstructions,
                                                           @NotNull String inBlockName,
                                                           @NotNull AbstractBin inStowageBin,
                                                           @Nullable QueueTimeWindow inQueueTimeWindow,
                                                           @Nullable Serializable inFindNearBinGkey, @NotNull QueueServerClass inPreferrableTransferType,
                                                           List<AbstractBin> inPreferredBins,
                                                           List<Serializable> inAvoidStackKeyList,
                                                           Map<String, Object> inRackValidationProperties) {
        return new TransferZoneDeckerInvoker(_contextWiList, _stowageBlockBin.getAbnName(), _stowageBlockBin, _timeWindow,
                _findNearBinGkey, _preferrableTransferType, _preferredTZsAndTPs, _avoidStackKeyList, inRackValidationProperties);
    }


    /**
     * Create Transfer WorkInstruction to move a unit to TZ.
     */
    private List<WorkInstruction> createTransferZoneWorkInstructions(List<LocPosition> inTzPositionList,
                                                                     boolean inTzDeckingInvolved,
                                                                     long inDeckingScore,
                                                                     @NotNull List<ChosenSlot> inChosenSlots) {
        List<WorkInstruction> transferWiList = new ArrayList<WorkInstruction>();

        // Positions pair with context WIs by index. When positions run out, the remaining WIs are
        // left unchanged and get no decking history.
        int posIndex = 0;
        WorkInstruction transferWi;
        for (WorkInstruction contextWi : _contextWiList) {
            if (posIndex >= inTzPositionList.size()) {
                break;
            }
            LocPosition pos = inTzPositionList.get(posIndex);
            // The existing plan already passes the TZ: only its destination is changed to the
            // chosen TP, and no WI is created.
            if (shouldUpdateExistingPlan(contextWi)) {
                LOGGER.debug("Changed destination of " + contextWi.describeWi() + " to TP "
                        + pos.getPosSlot());

                contextWi.setFieldValue(MovesField.WI_POSITION, pos);

                WorkInstruction nextWi = contextWi.getNextWorkInstruction();

                // Into the stowage block the returned WI is the following leg from the TZ; out of
                // it the changed WI itself is returned.
                if (isTransferringIntoStowageBlock()) {
                    if (nextWi != null) {
                        transferWi = nextWi;
                    } else {
                        transferWi = null;
                        LOGGER.error("No transfer plan found following " + contextWi + "; cannot add to transfer WI list");
                    }
                } else {
                    transferWi = contextWi;
                }
            } else {
                WorkQueue transferQueue = null;
                // For an autoshuttle whose context wi goes to a block not associated with the TZ of the chosen
                // position, the context wi keeps its own queue instead of the transfer queue
                if (_theCarryChe != null
                        && _theCarryChe.isAutoShuttle()
                        && isTransferringIntoStowageBlock()
                        && !isAssociatedTzBlock(TransferZoneDeckerUtils.getBinLevelBlock(contextWi.getWiToPosition()),
                        TransferZoneDeckerUtils.getBinLevelBlock(pos))
                ) {
                    LOGGER.debug("createTransferZoneWorkInstructions found different destination (not " + inTzPositionList.get(posIndex).getBlockName()
                            + ") so choosing alternate queue " + contextWi.getWiWorkQueue().toString()
                            + " for WI " + contextWi.describeWi()
                            + " instead of transfer queue " + WorkQueue.getTransferWqName());
                    transferQueue = contextWi.getWiWorkQueue();
                } else {
                    transferQueue = getTransferWorkQueue();
                }

                // The new WI is inserted before the context WI when leaving the stowage block and
                // appended after it when moving into it.
                transferWi = createTransferPlanForWi(contextWi, transferQueue, inTzPositionList.get(posIndex),
                        !isTransferringIntoStowageBlock());

                // Transfer work instructions for rail moves should belong to the special transfer
                // queue type which is tied to the yard from where the move is started or ending.
                if (transferWi != null && (transferWi.getWiFromPosition().isRailPosition() || transferWi.getWiToPosition().isRailPosition())) {
                    // The rail queue is applied only when the leading WI is a rail load or
                    // discharge.
                    updateWiWithRailTransferWorkQueue(transferWi);
                }
            }

            if (transferWi != null) {
                // Mandatory to save this wi
                HibernateApi.getInstance().saveOrUpdate(transferWi);
                transferWiList.add(transferWi);
            }

            if (inTzDeckingInvolved && !inChosenSlots.isEmpty()) {
                // The first chosen slot is marked TZ_DECKING on every pass, and each WI gets its
                // own history record with its own position.
                ChosenSlot cSlot = inChosenSlots.get(0);
                cSlot.setDeckingType(DeckingTypeEnum.TZ_DECKING);
                //create decking history for slot on the new decker path
                TransferZoneDeckerUtils.createTzDeckingHistoryRecord(contextWi.getWiUfv(), pos, inDeckingScore,
                        inChosenSlots, _requestUrgency);
            }

            posIndex++;
        }


        return transferWiList;
    }


    /*
      * Creates a transfer plan for an existing context WI.
      *
      * The context WI is updated for the split and a new transfer WI is created, either before
      * or after the context WI. The new transfer WI is returned.
    */
    public static WorkInstruction createTransferPlanForWi(WorkInstruction inContextWi,
                                                          WorkQueue inTransferQueue,
                                                          LocPosition inTzPos,
                                                          boolean inInsertBeforeContextWi) {
        DoorDirectionEnum origContextWiDd = inContextWi.getWiDoorDirection();
        LocPosition origContextWiToPos = inContextWi.getWiToPosition();
        boolean origContextWiIsDef = inContextWi.getWiIsDefiniteMove();
        // The original door direction, destination and definite flag are read first because
        // processCarryWiForSplit may rewrite them on the context WI. makeXferWiForSplit needs the
        // originals for the appended leg.
        processCarryWiForSplit(inContextWi, inTzPos, inInsertBeforeContextWi);

        WorkInstruction transferWi
                = makeXferWiForSplit(inContextWi, inTransferQueue, inTzPos, inInsertBeforeContextWi,
                origContextWiIsDef, origContextWiDd, origContextWiToPos);

        LOGGER.debug("The newly created plan is " + transferWi.describeWi());

        // Service event records for TZ Decker FTD for this context WI must be acknowledged.
        TransferZoneDeckerUtils.acknowledgeServiceEventForFailToDeck(inContextWi);

        return transferWi;
    }

    /**
     * Sets the transfer WI carrier location Id.
     *
     * @param inFcs
     * @param inTransferWi - only a WI to a rail position without carrier location Id is handled
     */
    public static void updateTransferWiWithCvId(FieldChanges inFcs, WorkInstruction inTransferWi) {
        // Only rail destinations without a carrier location id are filled. A missing UFV or
        // intended outbound carrier visit leaves the changes untouched, and the id is written to
        // inFcs, not to the WI.
        if (inTransferWi != null && inTransferWi.getWiToPosition().isRailPosition()
                && StringUtils.isEmpty(inTransferWi.getWiCarrierLocId())) {
            UnitFacilityVisit transferUfv = inTransferWi.getWiUfv();
            if (transferUfv == null) {
                return;
            }
            CarrierVisit carrierVisit = transferUfv.getUfvIntendedObCv();
            if (carrierVisit == null) {
                return;
            }
            String cvId = carrierVisit.getCvId();
            inFcs.setFieldChange(MovesField.WI_CARRIER_LOC_ID, cvId);
        }
    }

    /**
     * Verify if twin moves are not VESL_LOAD or VESL_DISCH moves
     *
     * @param inWi1
     * @param inWi2
     */
    public static boolean isTwinNonVesselMove(WorkInstruction inWi1, WorkInstruction inWi2) {
        if (inWi1 == null || inWi2 == null) {
            LOGGER.error("One of twin WIs is NULL");
            return false;
        }
        // Only a pair of two vessel discharges or two vessel loads counts as a vessel move; a
        // mixed load and discharge pair is treated as non-vessel.
        boolean isVesselMove = WiMoveKindEnum.VeslDisch.equals(inWi1.getWiMoveKind())
                && WiMoveKindEnum.VeslDisch.equals(inWi2.getWiMoveKind());
        isVesselMove = isVesselMove || (WiMoveKindEnum.VeslLoad.equals(inWi1.getWiMoveKind())
                && WiMoveKindEnum.VeslLoad.equals(inWi2.getWiMoveKind()));
        if (!isVesselMove) {
            return true;
        }

        return false;
    }


    /**
     * Generate a WorkInstruction for a move that is being split, as necessary for TZ Decking.
     *
     * @param inReadOnlyContextWi      The WI for which the move is being split.
     * @param inTransferQueue          Queue to be assigned to the new WI.
     * @param inTzPos                  TZ slot position to incorporate in the new WI.
     * @param inInsertBeforeContextWi  True means we're inserting to the plan before the given
     *                                 context WI; false means we're appending to the plan after
     *                                 the context WI.
     * @param inContextWasDefinite     Setting for the Definite flag on the Move.
     * @param inOrigContextWiDd        Originating door direction.
     * @param inOrigContextWiToPos     Originating position on the context WI.
     * @return                         Newly-created XFER WI.
     */
    @NotNull
    public static WorkInstruction makeXferWiForSplit(WorkInstruction inReadOnlyContextWi,
                                                     WorkQueue inTransferQueue,
                                                     LocPosition inTzPos,
                                                     boolean inInsertBeforeContextWi,
                                                     boolean inContextWasDefinite,
                                                     DoorDirectionEnum inOrigContextWiDd,
                                                     LocPosition inOrigContextWiToPos) {
        FieldChanges xferFcs = new FieldChanges();
        LocPosition tzPlanPos;
        Double tzMoveNumber;
        // Before: the new WI goes to the TP, is numbered ahead of the context WI, keeps its
        // chassis and is almost imminent. After: the new WI goes to the original destination, is
        // numbered behind the context WI, and takes over the original definite flag, since the
        // context WI is made non-definite.
        if (inInsertBeforeContextWi) {
            //Insert the plan to the planning before the given context WI
            LOGGER.debug("Inserted plan to TP " + inTzPos.getPosSlot() + " before " + inReadOnlyContextWi.describeWi());
            tzPlanPos = inTzPos;
            tzMoveNumber = inReadOnlyContextWi.calculateNewWiMoveNumberPrev();
            xferFcs.setFieldChange(MovesField.WI_ASSIGNED_CHASS_ID, inReadOnlyContextWi.getWiAssignedChassId());
            //the inserted transfer plan is always marked almost imminent
            xferFcs.setFieldChange(MovesField.WI_IS_ALMOST_IMMINENT, true);
        } else { //inInsertBeforeContextWi is false
            //Append plan from TZ to the end of the planning starting from the given context WI
            LOGGER.debug("Appended plan from TP " + inTzPos.getPosSlot() + " after " + inReadOnlyContextWi.describeWi());
            tzPlanPos = inOrigContextWiToPos;
            tzMoveNumber = inReadOnlyContextWi.calculateNewWiMoveNumberNext();
            xferFcs.setFieldChange(MovesField.WI_IS_DEFINITE_MOVE, inContextWasDefinite);
        }
        WorkInstruction transferWi;
        // A TBD unit has no yard visit, so its WI is built from the TBD unit with the context move
        // kind. Otherwise the WI takes the next sequence number of the transfer queue.
        if (inReadOnlyContextWi.isForTbdUnit()) {
            transferWi = WorkInstruction.createWorkInstruction(inReadOnlyContextWi.getWiTbdUnit(), tzMoveNumber,
                    inReadOnlyContextWi.getWiMoveKind(), inTransferQueue, tzPlanPos);
        } else {
            transferWi = WorkInstruction.createWorkInstruction(inReadOnlyContextWi.getWiUyv(), tzMoveNumber, inTransferQueue,
                    inTransferQueue.getNextSequenceNbrForNewWi(), tzPlanPos);
        }
        updateTransferWiWithCvId(xferFcs, transferWi);
        // The fetch state is copied for both split directions.
        xferFcs.setFieldChange(MovesField.WI_EC_STATE_FETCH, inReadOnlyContextWi.getWiEcStateFetch());
        transferWi.applyFieldChanges(xferFcs);

        if (!inInsertBeforeContextWi) // appending WI to context WI
        {
            LOGGER.debug("Appended Wi" + transferWi.describeWi() + " inherits Definite=" +
                    transferWi.getWiIsDefiniteMove() + " from its contextWi " + inReadOnlyContextWi.describeWi());
        }

        // Door directions are set after the field changes are applied, since they read the new
        // WI's destination.
        updateXferDoorDirectionsIfNecessary(inReadOnlyContextWi,
                inOrigContextWiDd,
                transferWi);
        return transferWi;
    }

    /**
     * Given a move that is being split into two moves to occur before and following a TP
     * visit by the given carry CHE, update the carry WI according to destination-related
     * changes made by that TP decking.
     *
     * @param inContextWi              Carry WI to process.
     * @param inTzPos                  Position of the selected TP.
     * @param inInsertBeforeContextWi  True means we're inserting to the plan before the given
     *                                 context WI; false means we're appending to the plan after
     *                                 the context WI.
     */
    public static void processCarryWiForSplit(WorkInstruction inContextWi, LocPosition inTzPos, boolean inInsertBeforeContextWi) {
        FieldChanges contextFcs = calcCarryWiFieldChangesForSplit(inContextWi, inTzPos, inInsertBeforeContextWi);
        inContextWi.applyFieldChanges(contextFcs);
        // Flushed at once so the changed context WI is written before the transfer WI is created
        // from it.
        HibernateApi.getInstance().flush();
    }

    /**
     * Given a move that is being split into two moves to occur before and following a TP
     * visit by the given carry CHE, calculate the carry WI changes according to destination-related
     * changes made by that TP decking.
     *
     * @param inContextWi              Carry WI to process.
     * @param inTzPos                  Position of the selected TP.
     * @param inInsertBeforeContextWi  True means we're inserting to the plan before the given
     *                                 context WI; false means we're appending to the plan after
     *                                 the context WI.
     */
    public static FieldChanges calcCarryWiFieldChangesForSplit(WorkInstruction inContextWi,
                                                               LocPosition inTzPos,
                                                               boolean inInsertBeforeContextWi) {
        // Inserting before changes only the pos on carriage. Appending also moves the context WI
        // to the TP and clears its definite flag.
        FieldChanges contextFcs = new FieldChanges();
        // When appending, change the context WI's TO position to the decked TP
        if (!inInsertBeforeContextWi) // appending plan to context WI
        {
            LOGGER.debug("Updating destination of " + inContextWi.describeWi() + " to TP " + inTzPos.getPosSlot());

            //Get the block using the position to
            AbstractBin contextWiBlockBin
                    = TransferZoneDeckerUtils.getBinLevelBlock(inContextWi.getWiToPosition());
            // Blocks are read before the changes are applied, so contextWiBlockBin is the original
            // destination block.
            AbstractBin tzBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(inTzPos);

            DoorDirectionEnum contextWiDoorDirection = inContextWi.getWiDoorDirection();

            contextFcs.setFieldChange(MovesField.WI_POSITION, inTzPos);
            contextFcs.setFieldChange(MovesField.WI_IS_DEFINITE_MOVE, false);

            collectCarryWiFieldChangesForDoorDirection(inContextWi,
                    contextFcs,
                    contextWiBlockBin,
                    contextWiDoorDirection,
                    tzBlockBin);
        }

        collectCarryWiFieldChangesForPosOnCarriage(inContextWi,
                inTzPos,
                contextFcs);
        return contextFcs;
    }

    private static void updateXferDoorDirectionsIfNecessary(
            @NotNull WorkInstruction inReadOnlyContextWi,
            DoorDirectionEnum inOrigContextWiDd,
            @NotNull WorkInstruction inTransferWi) {
        // Choice order: a rail update wins first. Next, a TZ destination takes the unit's door
        // direction. After that a cardinal original direction is copied, and a non-cardinal one is
        // copied only for a leg from an associated TZ into a stack block.
        if (inReadOnlyContextWi.isForTbdUnit()) {
            //TBD unit does not have ufv. No door direction should be set.
            return;
        }
        DoorDirectionEnum transferWiDoorDirection = inTransferWi.getWiDoorDirection();
        AbstractBin transferWiBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(inTransferWi.getWiToPosition());
        // The rail check gets the context WI's door direction as it stands after the split
        // changes, not inOrigContextWiDd.
        if (updateDoorDirectionIfRailPosition(transferWiBlockBin, inTransferWi, inReadOnlyContextWi.getWiDoorDirection())) {
            return;
        } else if (isTransferZoneBlock(transferWiBlockBin)) {
            UnitFacilityVisit ufv = inReadOnlyContextWi.getWiUfv();
            DoorDirectionEnum ufvDoorDirection = ufv.getUfvDoorDirection();
            // UNKNOWN, ANY or no direction on the unit leaves the transfer WI as it is.
            if (ufvDoorDirection == null || DoorDirectionEnum.UNKNOWN.equals(ufvDoorDirection) || DoorDirectionEnum.ANY.equals(ufvDoorDirection)) {
                LOGGER.debug("Incorrect ufv door direction " + ufvDoorDirection);
                return;
            }
            DoorDirectionEnum transferWiDoorDirectionToSet = ufvDoorDirection;
            if (!InventoryControlUtils.isCardinalDoorDirection(ufvDoorDirection)) {
                // ufvDoorDirection is calculated in relation to the last known position block.
                // transferWiBlockBin is TZ block. TZ block orientation can be different from the last known block,
                // so we switch the door direction if it needs to be relative to the TZ block
                AbstractBin ufvBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(ufv.getUfvLastKnownPosition());
                if (isAssociatedTzBlock(ufvBlockBin, transferWiBlockBin)) {
                    if (AbstractBin.isBinInstanceOf(ufvBlockBin, StackBlock.class)) {
                        StackBlock ascBlock = StackBlock.downcast(ufvBlockBin);
                        StackBlock tzBlock = StackBlock.downcast(transferWiBlockBin);
                        CompassDirectionEnum ascBlockDoorDirection = ascBlock.getStkblkDirection();
                        CompassDirectionEnum tzBlockDoorDirection = tzBlock.getStkblkDirection();
                        if (ascBlockDoorDirection != null && tzBlockDoorDirection != null && !ascBlockDoorDirection.equals(tzBlockDoorDirection)) {
                            transferWiDoorDirectionToSet = DoorDirectionCommon.getOppositeDoorDirectionForNonCompassDirection(ufvDoorDirection);
                        }
                    }
                }
            }
            LOGGER.debug("changing transfer WI " + inTransferWi + " door direction from " + transferWiDoorDirection + " to " + transferWiDoorDirectionToSet);
            inTransferWi.updateWiDoorDirection(transferWiDoorDirectionToSet);
        } else if (inOrigContextWiDd == null
                || DoorDirectionEnum.UNKNOWN.equals(inOrigContextWiDd)
                || DoorDirectionEnum.ANY.equals(inOrigContextWiDd)) {
            LOGGER.debug("Incorrect context WI door direction " + inOrigContextWiDd);
        } else if (InventoryControlUtils.isCardinalDoorDirection(inOrigContextWiDd)) {
            LOGGER.debug("changing transfer WI " + inTransferWi + " door direction from " + transferWiDoorDirection + " to " + inOrigContextWiDd);
            inTransferWi.updateWiDoorDirection(inOrigContextWiDd);
        } else {
            AbstractBin contextWiBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(inReadOnlyContextWi.getWiToPosition());
            if (isTransferZoneBlock(contextWiBlockBin)
                    && AbstractBin.isBinInstanceOf(transferWiBlockBin, StackBlock.class)
                    && isAssociatedTzBlock(transferWiBlockBin, contextWiBlockBin)) {
                LOGGER.debug("changing transfer WI " + inTransferWi + " door direction from " + transferWiDoorDirection + " to " + inOrigContextWiDd);
                inTransferWi.updateWiDoorDirection(inOrigContextWiDd);
            }
        }
    }


    private static void collectCarryWiFieldChangesForDoorDirection(@NotNull WorkInstruction inReadOnlyContextWi,
                                                                   @NotNull FieldChanges inContextWiFcs,
                                                                   AbstractBin inStowBlockBin,
                                                                   DoorDirectionEnum inContextWiDoorDirection,
                                                                   AbstractBin inTzBlockBin) {

        if (inReadOnlyContextWi.isForTbdUnit()) {
            //TBD unit does not have ufv. No door direction should be set.
            return;
        }

        LocPosition fromPos = inReadOnlyContextWi.getWiFromPosition();

        // Only moves from a known non-rail position are adjusted; from rail or from no position
        // the door direction is left unchanged.
        if (fromPos != null && !fromPos.isRailPosition()) {
            if (!isAssociatedTzBlock(inStowBlockBin, inTzBlockBin)) {
                // If it's not from rail and not associated with TZ, then we do NOT change the context WI's door direction
                return;
            }
            if (InventoryControlUtils.isCardinalDoorDirection(inContextWiDoorDirection)) {
                // A compass direction is kept as it is
                return;
            }

            // Both blocks must be stack blocks for the swap; a non-stack stowage block leaves the
            // direction unchanged.
            StackBlock stowBlock = StackBlock.downcast(inStowBlockBin);
            if (stowBlock == null) {
                LOGGER.debug("inStowBlockBin was not a stack block - " + inStowBlockBin.toString());
                return;
            }
            StackBlock tzBlock = StackBlock.downcast(inTzBlockBin);
            CompassDirectionEnum ascBlockDoorDirection = stowBlock.getStkblkDirection();
            CompassDirectionEnum tzBlockDoorDirection = tzBlock.getStkblkDirection();
            if (ascBlockDoorDirection != null && tzBlockDoorDirection != null && !ascBlockDoorDirection.equals(tzBlockDoorDirection)) {
                //      The TZ orientation can be different compared to the orientation of the stowage ASC block.
                //      In this case we swap the door direction to the opposite of the originally calculated value
                DoorDirectionEnum contextWiDoorDirectionToSet = DoorDirectionCommon.getOppositeDoorDirectionForNonCompassDirection(inContextWiDoorDirection);
                LOGGER.debug("changing context WI  " + inReadOnlyContextWi + " door direction from " + inContextWiDoorDirection + " to " + contextWiDoorDirectionToSet);
                inContextWiFcs.setFieldChange(MovesField.WI_DOOR_DIRECTION, contextWiDoorDirectionToSet);
            }
        }
    }

    protected static void collectCarryWiFieldChangesForPosOnCarriage(@NotNull WorkInstruction inReadOnlyContextWi,
                                                                     LocPosition inToPos,
                                                                     @NotNull FieldChanges inCarryFcs) {
        if (inReadOnlyContextWi.isForTbdUnit()) {
            //TBD unit does not have ufv. No pos on carriage should be set.
            return;
        }
        if (!(WiMoveKindEnum.VeslDisch.equals(inReadOnlyContextWi.getWiMoveKind()) ||
                WiMoveKindEnum.RailDisch.equals(inReadOnlyContextWi.getWiMoveKind()) ||
                WiMoveKindEnum.YardMove.equals(inReadOnlyContextWi.getWiMoveKind()))) {
            //Only discharge and yard moves are handled
            return;
        }

        if (inToPos == null || !inToPos.isTransferZone()) {
            //If the new destination is not a TZ Position, we don't need to update anything,.
            return;

        } else {
            //If the new destination is a TFER ZONE position, we will set the FROM position on carriage
            LocPosition fromPos = inReadOnlyContextWi.getWiFromPosition();
            if (fromPos == null) {
                LOGGER.error("fromPos is unexpectedly null for " + inReadOnlyContextWi.describeWi());
                return;
            }
            // The slot string is checked by parsing it into a throwaway LocPosition; only the
            // copied string is written.
            String fromPosOnCarriage = fromPos.getPosSlotOnCarriage();
            try {
                LocPosition tempPos = new LocPosition();
                tempPos.updatePosSlotOnCarriage(fromPosOnCarriage);

                // Update WI with Pos On Carriage
                inCarryFcs.setFieldChange(UnitField.WI_POS_SLOT_ON_CARRIAGE, fromPosOnCarriage);
                LOGGER.debug("Specifying pos on carriage - " + fromPosOnCarriage + ", " + inReadOnlyContextWi.describeWi());
            } catch (BizViolation inBizViolation) {
                // IF BizViolation is thrown, we know that the string is not a Pos On Carriage, so we will set the POC field to null.
                inCarryFcs.setFieldChange(UnitField.WI_POS_SLOT_ON_CARRIAGE, null);
                LOGGER.error("Invalid pos on carriage, setting to null - " + fromPosOnCarriage + ", " + inReadOnlyContextWi.describeWi());
            }
        }
    }

    /**
     * Updates the door direction of a rail transfer WI with the given door direction.
     *
     * @param inTransferWiBlockBin
     * @param inTransferWi
     * @param inDoorDirection
     * @return false:
     * - if Door direction is not known or
     * - work instruction has non-rail related move or
     * - the destination is neither a rail position nor a TZ while the unit is on a rail track
     * true: door direction has been set on the transfer WI
     */
    private static boolean updateDoorDirectionIfRailPosition(AbstractBin inTransferWiBlockBin,
                                                             @NotNull WorkInstruction inTransferWi,
                                                             DoorDirectionEnum inDoorDirection) {
        if (inDoorDirection == null
                || DoorDirectionEnum.UNKNOWN.equals(inDoorDirection)
                || DoorDirectionEnum.ANY.equals(inDoorDirection)) {
            return false;
        }

        WiMoveKindEnum wiMoveKind = inTransferWi.getWiMoveKind();
        if (!WiMoveKindEnum.RailLoad.equals(wiMoveKind)
                && !WiMoveKindEnum.RailDisch.equals(wiMoveKind)) {
            return false;
        }

        // get the ufv from transfer wi
        UnitFacilityVisit ufv = inTransferWi.getWiUfv();

        //now get the last known position from the ufv
        LocPosition ufvPosition = ufv.getUfvLastKnownPosition();

        //Update only if the new destination is a rail position, or a TZ while the unit is on a rail track.
        if (!inTransferWi.getWiToPosition().isRailPosition()
                && (!isTransferZoneBlock(inTransferWiBlockBin) || !ufvPosition.isRailPosition())) {
            return false;
        }

        LOGGER.debug("changing transfer WI " + inTransferWi + " door direction from " + inTransferWi.getWiDoorDirection() + " to " + inDoorDirection);
        inTransferWi.updateWiDoorDirection(inDoorDirection);

        return true;
    }

    private void initializeDataForDecking() {

        // decide which wi in the context wi list requires TZ decking
        WorkInstruction wiRequiringTzDecking = getWiRequiringTzDecking();
        // On the first run the block fields are not set yet, so _transferringIntoStowageBlock is
        // still null for the lookups here and in getWiRequiringTzDecking. It is cached only once
        // isTransferringIntoStowageBlock runs after these fields exist.
        LOGGER.info("Work Instruction requiring tz decking " + wiRequiringTzDecking.describeWi());

        //  get the position used for the decking call (method in the Util)
        _stowagePosition = TransferZoneDeckerUtils.getPositionForTzDecking(wiRequiringTzDecking, _transferringIntoStowageBlock);
        _stowageBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(_stowagePosition);

        LOGGER.trace("Stowage Block Bin: " + _stowageBlockBin);

        // Get the from and to block for the context wi
        _fromBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(wiRequiringTzDecking.getWiFromPosition());
        LOGGER.trace("From Block Bin: " + _fromBlockBin);

        _toBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(wiRequiringTzDecking.getWiToPosition());
        LOGGER.trace("To Block Bin: " + _toBlockBin);


        if (TransferZoneRedeckingPreference.AVOID_CURRENT.equals(_transferZoneRedeckingPreference)) {
            //caller wants to re-decide and chose another slot for the same container
            //add current bin to the exclusion list
            if (wiRequiringTzDecking.getWiToPosition().isTransferZone()) {
                _avoidStackKeyList.add(wiRequiringTzDecking.getWiToPosition().getPosBin().getAbnGkey());
            }
            LOGGER.trace("Avoided Stack Key List size: " + _avoidStackKeyList.size());
        }
    }


    //Checks if any of the input WIs required TZ Decking
    private WorkInstruction getWiRequiringTzDecking() {
        // For an ASH twin pair split between an associated and a non-associated block, the primary
        // WI is always decked.
        populateDeckedAndTransitionWis();
        WorkInstruction primaryWi = _mapDeckedAndTransitionWIs.get(PRIMARY_WI);
        if (primaryWi != null) {
            // If this is an AutoShuttle inbound move for twins going to two different blocks
            // then pick the wi going to the associated block
            return primaryWi;
        }
        WorkInstruction chosenWi = _leadingContextWI;
        // Otherwise the first WI needing TZ access whose destination is not already an associated
        // TZ of its stowage block is chosen. The leader is the default.
        for (WorkInstruction testWi : _contextWiList) {
            LocPosition position = TransferZoneDeckerUtils.getPositionForTzDecking(testWi, _transferringIntoStowageBlock);
            if (position != null && position.requiresTransferZoneAccess()) {
                AbstractBin stowageBlock = TransferZoneDeckerUtils.getBinLevelBlock(position);
                AbstractBin toBlock = TransferZoneDeckerUtils.getBinLevelBlock(testWi.getWiToPosition());
                if (!isAssociatedTzBlock(stowageBlock, toBlock)) {
                    chosenWi = testWi;
                    break;
                }
            }
        }
        return chosenWi;
    }

    // Checks if stowageBlock belongs to tzBlock, i.e. there is a TransferZoneAssociation
    // between tzBlock and stowage block AND tz block is a transfer zone.
    // Returns true in that case, false otherwise.
    private static boolean isAssociatedTzBlock(@Nullable AbstractBin inStowageBlockBin,
                                               @Nullable AbstractBin inTzBlockBin) {

        if (inStowageBlockBin == null) {
            return false;
        }
        if (inTzBlockBin == null) {
            return false;
        }
        // Argument order matters: stowage block first and TZ second, and only the second must be a
        // TZ block.
        if (!isTransferZoneBlock(inTzBlockBin)) {
            return false;
        }
        return TransferZoneAssociation.existsTransferZoneAssociation(inStowageBlockBin, inTzBlockBin);
    }

    private static boolean isTransferZoneBlock(@NotNull AbstractBin inBin) {
        // Only yard blocks can be TZ blocks; any other bin gives false.
        if (AbstractBin.isBinInstanceOf(inBin, AbstractYardBlock.class)) {
            AbstractYardBlock absYardBlock = (AbstractYardBlock) HibernateApi.getInstance().downcast(inBin, AbstractYardBlock.class);
            return absYardBlock.isTransferZoneBlock();
        }
        return false;
    }

    /**
     * Rules: a stowage block is needed, and at least one of from and to block. A same-block move
     * is allowed only within a TZ block. A move from a TZ block to no block is allowed only from
     * the whole TZ or from an avoided stack.
     */
    private void validate() throws BizViolation {
        if (_stowageBlockBin == null) {
            throw BizViolation.create(ControlPropertyKeys.TZWI_UNDETERMINED_STOWAGE_BLOCK,
                    null, _stowagePosition.getPosName(), describeWi(_leadingContextWI, true));
        }

        if (_fromBlockBin == null && _toBlockBin == null) {
            throw BizViolation.create(ControlPropertyKeys.TZWI_INVALID_FROM_AND_TO_LOCS,
                    null, describeWi(_leadingContextWI, true));
        }

        if (_fromBlockBin != null && _fromBlockBin.equals(_toBlockBin)
                && !isTransferZoneBlock(_fromBlockBin)) {
            throw BizViolation.create(ControlPropertyKeys.TZWI_NA_FOR_INTRA_MOVES,
                    null, describeWi(_leadingContextWI, true));
        }

        if (_fromBlockBin != null && isTransferZoneBlock(_fromBlockBin)
                && _toBlockBin == null && (!isPlannedFromWholeTz() && !isPlannedFromAvoidedStack())) {
            // Handling may be necessary for moves from Transfer Zone to Transfer Zone
            // Moves to vessel. _toBlockBin is null
            throw BizViolation.create(ControlPropertyKeys.TZWI_FROM_TZ_TO_NULL,
                    null, describeWi(_leadingContextWI, true));
        }
    }


    /**
     * Only the leading WI is checked: its from bin is the block itself rather than a TP in it.
     */
    private boolean isPlannedFromWholeTz() {
        // Is the _leadingContextWI moving from whole tz block to some TP
        AbstractBin fromBin = _leadingContextWI.getWiFromPosition().getPosBin();
        return fromBin != null && fromBin.equals(_fromBlockBin);
    }

    /**
     * Any context WI counts; bins are matched by primary key against the avoided gkeys.
     */
    private boolean isPlannedToAvoidedStack() {
        for (WorkInstruction wi : _contextWiList) {
            // Is the context WI's destination a Stack BIN whose gkey is in the _avoidStackKeyList
            AbstractBin toBin = wi.getWiToPosition().getPosBin();
            if (_avoidStackKeyList.contains(toBin.getPrimaryKey())) {
                return true;
            }
        }
        return false;
    }

    private boolean isPlannedFromAvoidedStack() {
        for (WorkInstruction wi : _contextWiList) {
            // Is the context WI's from destination a Stack BIN whose gkey is in the _avoidStackKeyList
            AbstractBin fromBin = wi.getWiFromPosition().getPosBin();
            if (_avoidStackKeyList.contains(fromBin.getPrimaryKey())) {
                return true;
            }
        }
        return false;
    }

    private boolean isPlannedToBlockedStack() {
        for (WorkInstruction wi : _contextWiList) {
            // Is the context WI's destination a Stack BIN whose stack status is blocked
            AbstractBin toBin = wi.getWiToPosition().getPosBin();
            if (AbstractBin.isBinInstanceOf(toBin, YardStack.class)) {
                YardStack toStack = (YardStack) HibernateApi.getInstance().downcast(toBin, YardStack.class);
                String stackStatusString = toStack.getStackStatusChars();
                if (stackStatusString != null) {
                    if (StackStatusUtils.isTempBlocked(stackStatusString.charAt(0))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the leading WI is checked: its to bin is the block itself rather than a TP in it.
     */
    private boolean isPlannedToWholeTz() {
        // Is the _leadingContextWI moving to the whole tz block
        AbstractBin toBin = _leadingContextWI.getWiToPosition().getPosBin();
        return toBin != null && toBin.equals(_toBlockBin);
    }

    private boolean isTransferringIntoStowageBlock() {
        if (_transferringIntoStowageBlock != null) {
            return _transferringIntoStowageBlock;
        }
        // Cached on first call. Example: from block A with stowage block B gives true, a move into
        // B; from B with stowage block B gives false, a move out of the stowage block. A move with
        // no from block counts as into.
        _transferringIntoStowageBlock = _fromBlockBin == null || !_fromBlockBin.equals(_stowageBlockBin);
        return _transferringIntoStowageBlock;
    }


    // Check if the existing work instruction planning is sufficient. e.g. if the block move job from non-tz to tz,
    // or import truck from tz to block
    private boolean shouldUpdateExistingPlan(WorkInstruction inWorkInstruction) {
        // The transition WI of an ASH twin pair only has its plan changed.
        populateDeckedAndTransitionWis();
        if ((_mapDeckedAndTransitionWIs != null) && (_mapDeckedAndTransitionWIs.get(TRANSITION_WI) != null)) {
            if (_mapDeckedAndTransitionWIs.get(TRANSITION_WI).equals(inWorkInstruction)) {
                // For an AutoShuttle inbound move with twins going to two different blocks, the transition WI
                // only gets its existing plan to the TZ updated and no new plan is created
                LOGGER.debug("For autoshuttle inbound move with twins to different block ONLY updating existing plans to TZ");

                return true;
            }
        }
        LocPosition stowagePosition = TransferZoneDeckerUtils.getPositionForTzDecking(inWorkInstruction, _transferringIntoStowageBlock);
        AbstractBin stowageBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(stowagePosition);

        // get the exact bin level block based on blockToPos
        // The blockToPos could be upstairs block. We want to extract the nested block at the right level represented by bin level
        AbstractBin toBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(inWorkInstruction.getWiToPosition());

        // A destination that is an associated TZ, or the TZ stowage block itself, already covers
        // the TZ leg.
        if (isAssociatedTzBlock(stowageBlockBin, toBlockBin)) {
            LOGGER.info("Should update existing plan To Block is a TZ associated with Stowage Block");
            return true;
        }

        if (toBlockBin != null && isTransferZoneBlock(toBlockBin) && (stowageBlockBin != null) && stowageBlockBin.equals(toBlockBin)) {
            LOGGER.info("Should update existing plan To Block is a TZ and To Block Bin is same as Stowage Block");
            return true;
        }

        LOGGER.info("Should NOT update existing plan");
        return false;
    }

    private String describeWi(WorkInstruction inWi, boolean inDescribeAll) {
        String descr = inWi.describeWi();
        if (_deckingTwins && inDescribeAll) {
            descr += " and twin";
        }
        return descr;
    }

    private WorkQueue getTransferWorkQueue() {
        // The queue belongs to the leading WI's yard, so both twins share it.
        Serializable yardGkey = _leadingContextWI.getWiUyv().getUyvYard().getYrdGkey();
        return WorkQueue.findOrCreateWorkQueue(yardGkey,
                WorkQueue.getTransferWqName());
    }

    private void updateWiWithRailTransferWorkQueue(WorkInstruction inWorkInstruction) {
        // The queue change follows the leading WI's move kind, whichever WI is passed in.
        Serializable yardGkey = _leadingContextWI.getWiUyv().getUyvYard().getYrdGkey();
        // Transfer work instructions for rail moves should belong to the special transfer
        // queue type which is tied to the yard from where the move is originating.
        if (WiMoveKindEnum.RailLoad.equals(_leadingContextWI.getWiMoveKind())
                || WiMoveKindEnum.RailDisch.equals(_leadingContextWI.getWiMoveKind())) {
            WorkQueue railTransferWq = WorkQueue.findOrCreateWorkQueue(yardGkey,
                    WorkQueue.getRailTransferWqName());
            inWorkInstruction.updateWiWorkQueue(railTransferWq);
        }
    }

    /*
    * Adds the paired WI of the leading context WI to the context list when both can be decked together.
    * Twins too heavy for an ASH twin carry are decked as singles.
    * */
    private void attemptAddingSecondTwin() {
        WorkInstruction twinWI = getPairedWorkInstruction();
        if (twinWI == null) {
            return;
        }
        // Vessel discharges are not checked for twin carry weight
        if (!_leadingContextWI.isVesselDisch() && isTwinCarryTooHeavyForAsh(_leadingContextWI, twinWI)) {
            LogUtils.forceLogAtInfo(LOGGER, "Containers are too heavy for ash twin carry. " +
                    "Transfer zone decking as singles: " + _leadingContextWI.describeWi() + " and its twin " + twinWI.describeWi());
            // Too heavy: the WIs are decked as singles, and the decker is steered away from the
            // lane of the twin's TP, taken from the twin's previous WI.
            _deckingTwins = false;

            // avoid the stacks in the lane of the twin's TP
            LocPosition twinWiTpPos = twinWI.getPreviousWiPosition();
            if (twinWiTpPos != null && twinWiTpPos.isTransferZone()) {
                YardStack tpStack = (YardStack) HibernateApi.getInstance().downcast(twinWiTpPos.getPosBin(), YardStack.class);
                AbstractBin tzBin = twinWiTpPos.getPosBin().findAncestorBinAtLevel(2L);
                StackBlock tzBlock = StackBlock.downcast(tzBin);
                _nonPreferredStacks = getStacksInSameLaneAs(tpStack, tzBlock);
            }
            return;
        }

        //check if the stowage block has only Transtainer Transfer Zone association, and if so, check if the Twins to/from the same Row.
        // If not, the twin is not added.
        if (getArgoYardUtils().hasOnlyTranstainerTransferZoneAssociation(_stowageBlockBin)
                && !TransferZoneDeckerUtils.twinsToOrFromSameRow(_leadingContextWI, twinWI, _transferringIntoStowageBlock)) {
            // For a transtainer-only stowage block, twins from different rows are not paired.
            return;
        }

        _contextWiList.add(twinWI);
        boolean twinsToOrFromSameBlock
                = TransferZoneDeckerUtils.twinsToOrFromSameBlock(_leadingContextWI, twinWI, _transferringIntoStowageBlock);
        // An ASH move into the stowage block always decks together and records whether the blocks
        // differ. Otherwise twins are decked together only for the same block; different blocks
        // are flagged for adjustTransferType.
        if (isTransferringIntoStowageBlock()
                && _theCarryChe != null
                && CheKindEnum.ASH.equals(_theCarryChe.getCheKindEnum())) {
            _deckingTwins = true;
            _twinsToOrFromDifferentBlocks = !twinsToOrFromSameBlock;
        } else {
            boolean okToDeckTwins = twinsToOrFromSameBlock;
            if (okToDeckTwins) {
                _deckingTwins = true;
            } else {
                _twinsToOrFromDifferentBlocks = true;
            }
        }
    }

    private boolean isTwinCarryTooHeavyForAsh(WorkInstruction inWi, WorkInstruction inTwinWI) {
        // check only grounded tz.
        return TransferZoneDeckerUtils.isWiFromBlockWithGroundedTz(inWi)
                && !TransferZoneDeckerUtils.isAshTwinCarryPossible(inWi, inTwinWI);
    }

    // separate method for testing
    protected WorkInstruction getPairedWorkInstruction() {
        return ControlUtils.getPairedWIConsiderCompleted(_leadingContextWI, false);
    }

    // If another WI dispatched to the same carry CHE uses a TP of a row associated TZ related to this move,
    // create the transfer plans at a TP usable for dual cycling with that WI.
    // An empty list is returned when no such TP is found.
    protected List<WorkInstruction> getWiListConsiderDualCycling() throws BizViolation {
        List<WorkInstruction> theList = new ArrayList();
        // Needs the automation license and the shortcut setting, plus a carry CHE.
        if (!performanceShortcutsEnabledBySettings()) {
            LOGGER.debug("getWiListConsiderDualCycling: bypassed because CONTROL_TZ_DECKER_PERFORMANCE_SHORTCUTS is OFF");
            return theList;
        }
        AbstractBin theTZ = null;
        if (_theCarryChe != null ) {
            IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
            WorkInstruction otherOutboundWI = null;
            WorkInstruction otherInboundWI = null;
            // Outbound: look at other WIs of the same CHE that are planned or being carried.
            // Inbound: look at WIs of its ITV receive work assignments.
            if (!TransferZoneDeckerUtils.isItvInboundTransfer(_leadingContextWI.getWiUyv(), _transferringIntoStowageBlock)) {
                List<WorkInstruction> otherDispatchedWiList
                        = controlFinder.findWisDispatchedToItvOrChe(_theCarryChe,
                        Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY));

                for (WorkInstruction otherWi : otherDispatchedWiList) {
                    // The context WIs themselves are skipped.
                    boolean disregardOtherWi = false;
                    for (WorkInstruction givenWI : _contextWiList) {
                        if (givenWI.equals(otherWi)) {
                            disregardOtherWi = true;
                            break;
                        }
                    }
                    if (disregardOtherWi) {
                        continue;
                    }
                    LocPosition toPosition = otherWi.getWiToPosition();

                    // theTZ is set even for a WI that is then skipped. It only matters together
                    // with otherWIBin, and both then come from the WI that matched.
                    if (toPosition.isTransferZone()) {
                        theTZ = TransferZoneDeckerUtils.getBinLevelBlock(toPosition);
                        TZBlockAssociationEnum tzEnum = TransferZoneAssociation.getTZAssociationEnum(theTZ);
                        // Java precedence groups the last two tests together. The WI is kept only
                        // when the TZ is row-associated, the move leaves the stowage block, and
                        // the TZ is the from block or associated with it.
                        if (!(TZBlockAssociationEnum.ROWHIGH.equals(tzEnum)
                                || TZBlockAssociationEnum.ROWLOW.equals(tzEnum))
                                || isTransferringIntoStowageBlock()
                                || (!theTZ.equals(_fromBlockBin))
                                && !TransferZoneAssociation.existsTransferZoneAssociation(_fromBlockBin, theTZ)) {
                            continue;
                        }
                        otherInboundWI = otherWi;
                        break;
                    }
                }
            } else {
                // get wa from ITV and from wa get WIs
                List<WorkAssignment> waList = controlFinder.findWorkAssignmentForChe(_theCarryChe,
                        new WaStatusEnum[]{WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING, WaStatusEnum.SENT,
                                WaStatusEnum.ACCEPTED, WaStatusEnum.PENDING_REJECTION, WaStatusEnum.PENDING_DISPATCH},
                        WaMovePurposeEnum.ITV_RECEIVE);
                for (WorkAssignment wa : waList) {
                    for (WorkInstruction otherWi : controlFinder.findWorkInstructionsForWorkAssignment(wa)) {
                        boolean disregardOtherWi = false;
                        for (WorkInstruction givenWI : _contextWiList) {
                            if (givenWI.equals(otherWi)) {
                                disregardOtherWi = true;
                                break;
                            }
                        }
                        if (disregardOtherWi) {
                            continue;
                        }
                        LocPosition fromPosition = otherWi.getWiFromPosition();

                        if (fromPosition.isTransferZone()) {
                            theTZ = TransferZoneDeckerUtils.getBinLevelBlock(fromPosition);
                            TZBlockAssociationEnum tzEnum = TransferZoneAssociation.getTZAssociationEnum(theTZ);
                            // Same grouping as the outbound case: keep only a row-associated TZ on
                            // a move into the stowage block whose TZ is the to block or associated
                            // with it.
                            if (!(TZBlockAssociationEnum.ROWHIGH.equals(tzEnum)
                                    || TZBlockAssociationEnum.ROWLOW.equals(tzEnum))
                                    || (!isTransferringIntoStowageBlock())
                                    || (!theTZ.equals(_toBlockBin))
                                    && !TransferZoneAssociation.existsTransferZoneAssociation(_toBlockBin, theTZ)) {
                                continue;
                            }
                            otherOutboundWI = otherWi;
                            break;
                        }
                    }
                }
            }



            AbstractBin otherWIBin = null;
            // Outbound pairs with the other WI's TP of origin, inbound with its TP of destination;
            // only one of the two can be found.
            if (otherOutboundWI != null) {
                LOGGER.debug("Found an outbound WI, dispatched to same AGV, may be used for dual cycling: " + otherOutboundWI.describeWi());
                otherWIBin = otherOutboundWI.getWiFromPosition().getPosBin();
            }
            if (otherInboundWI != null) {
                LOGGER.debug("Found an inbound WI, dispatched to same AGV, may be used for dual cycling: " + otherInboundWI.describeWi());
                //The TZ position of the other inbound WI is already set
                otherWIBin = otherInboundWI.getWiToPosition().getPosBin();
            }

            // Requires a stack TP and a stack-block TZ.
            if (otherWIBin != null && AbstractBin.isBinInstanceOf(otherWIBin, YardStack.class) && theTZ != null && AbstractBin.isBinInstanceOf(theTZ, StackBlock.class)) {
                YardStack tpStack = (YardStack) HibernateApi.getInstance().downcast(otherWIBin, YardStack.class);
                StackBlock tzBlock = (StackBlock) HibernateApi.getInstance().downcast(theTZ, StackBlock.class);
                YardStack tpToUse = getTPForDualCycling(tpStack, tzBlock);
                if (tpToUse != null) {
                    boolean distancesIncreaseWithTpIndex = TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(theTZ, _stowageBlockBin);
                    MoveKindAllowed moveKindsAllowed = getArgoYardUtils().findMoveKindAllowedForBin(tpToUse);
                    // A TP with no move kind rule, or one that excludes the leading move kind, is
                    // not used.
                    if (moveKindsAllowed != null && moveKindsAllowed.isMoveKindAllowed(_leadingContextWI.getWiMoveKind())) {
                        List<LocPosition> posList;
                        // Tier 1 is used directly; twins take the TP's paired stack as the second
                        // position.
                        if (_contextWiList.size() < 2) {
                            posList = Collections.singletonList(
                                    createTzPosition(_leadingContextWI, tpToUse, tpToUse.getAbnName() + ".1"));
                        } else {
                            // For twins, the paired stack of the TP is used for the second position
                            AbstractBin twinStack
                                    = TransferZoneDeckerUtils.getPairedStack(tpToUse, tzBlock, distancesIncreaseWithTpIndex);
                            posList = populateTwinTZPositions(tpToUse, tpToUse.getAbnName() + ".1", twinStack, 1);
                        }
                        // Created without decking history or score.
                        theList = createTransferZoneWorkInstructions(posList, false, 0, new ArrayList());
                        HibernateApi.getInstance().flush();
                    } else {
                        LOGGER.debug("Found WI dispatched to same AGV for dual cycling but MoveKindAllowed doesn't match");
                    }
                } else {
                    String tpName = tpStack != null ? tpStack.getAbnName() : "NULL";
                    LOGGER.debug("Could not find TP for dual cycling; other WI TP: " + tpName);
                }
            }
        }
        return theList;
    }


    //
    // Finds a TP next to the asynchronous TP of the twin, so that the single leading context WI
    // can be opportunistically twinned. Returns null if no usable TP is found.
    //
    protected AbstractBin getTpForOpportunisticTwin() {
        // Returns null when the license or shortcut setting is off, for a transtainer-only stowage
        // block, when a twin pair is already present, or for an ITV inbound transfer.
        if (!performanceShortcutsEnabledBySettings()) {
            LOGGER.debug("getTpForOpportunisticTwin: bypassed because CONTROL_TZ_DECKER_PERFORMANCE_SHORTCUTS is OFF");
            return null;
        }

        if (getArgoYardUtils().hasOnlyTranstainerTransferZoneAssociation(_stowageBlockBin)) {
            return null;
        }
        AbstractBin tpForOpportunisticBin = null;

        if (_contextWiList.size() == 1
                && !TransferZoneDeckerUtils.isItvInboundTransfer(_leadingContextWI.getWiUyv(), isTransferringIntoStowageBlock())) {
            WorkInstruction twinWi = ControlUtils.getPairedWIConsiderCompleted(_leadingContextWI, true);
            if (twinWi != null
                    && !isTwinCarryTooHeavyForAsh(_leadingContextWI, twinWi)) {

                LOGGER.debug("Testing twin " + twinWi.describeWi() + " as possible opportunistically twinned");
                // A completed twin is judged by where it went, a pending one by where it is.
                LocPosition twinPos = (twinWi.isWiMoveComplete() ? twinWi.getWiToPosition() : twinWi.getWiFromPosition());
                // only a twin at an asynchronous TP is considered
                if (twinPos.isTransferZone() && twinPos.isAsynchronousTp()) {
                    AbstractBin twinTpBin = twinPos.getPosBin();
                    AbstractBin tzBin = twinTpBin.findAncestorBinAtLevel(2L);
                    LOGGER.debug("Twin from position is " + twinTpBin.getAbnName());
                    // The twin's TZ must be associated with this stowage block, and its bin must
                    // sit at level 4, below the block (2) and section (3) levels used in this
                    // class.
                    if (TransferZoneAssociation.existsTransferZoneAssociation(_stowageBlockBin, tzBin)) {
                        if (twinTpBin.getBinLevel() == 4) {
                            StackBlock tzBlock = StackBlock.downcast(tzBin);
                            // A twin not yet moved with no twin-with on either WI was lifted as non-twin,
                            // so a rack may be used regardless of reversed twin positions
                            boolean nonTwinLift = false;
                            if (!twinWi.isWiMoveComplete()
                                    && (TwinWithEnum.NONE.equals(twinWi.getFieldValue(MovesField.WI_TWIN_WITH))
                                    || TwinWithEnum.NONE.equals(_leadingContextWI.getFieldValue(MovesField.WI_TWIN_WITH)))) {
                                nonTwinLift = true;
                            }
                            boolean doorDirectionsCorrespond
                                    = DeckingDoorOrientationUtils.doTwinDoorDirectionsCorrespond(twinWi, _leadingContextWI);
                            // A rack needs a non-synchronous preferred type and corresponding
                            // doors. It also needs one of these: the twin was lifted as a
                            // non-twin, no position swap is needed, or both WIs share one ITV work
                            // assignment.
                            boolean allowsRack = !_preferrableTransferType.isSynchronous()
                                    && doorDirectionsCorrespond
                                    && (nonTwinLift
                                    || !needReverseTwinPositions(twinWi, _leadingContextWI, twinTpBin)
                                    || isSameAgvForBothWis(twinWi, _leadingContextWI));

                            if (allowsRack) {
                                // Ensure the UFVs can be carried on a rack
                                UnitManager um = (UnitManager) Roastery.getBean("unitManager");
                                // Only the leading WI's unit is checked for rack suitability.
                                if (!um.isUnitRackSuitable(_leadingContextWI.getWiUfv(), new HashMap<>())) {
                                    allowsRack = false;
                                }
                            }
                            if (allowsRack) {
                                // the paired rack of the twin TP is used
                                tpForOpportunisticBin = TransferZoneDeckerUtils.getPairedRack(twinTpBin, tzBlock);
                            } else {
                                LOGGER.debug("Direct Interchange TP required for _Opportunistic Twin_ decking");
                                // We will choose a synchronous TP corresponding to the twin TP stack
                                YardStack twinTpStack = YardStack.downcast(twinTpBin);
                                // Without a rack, a synchronous TP of the same lane is used; an
                                // empty list leaves no TP.
                                List<YardStack> dicTpList = getAllSynchronousTPCorrespondingTo(twinTpStack, tzBlock);
                                if(!dicTpList.isEmpty()){
                                    tpForOpportunisticBin = dicTpList.get(0);
                                    // A choice is made only with differing door directions and at
                                    // least two synchronous candidates; otherwise the first
                                    // candidate is used.
                                    if(!doorDirectionsCorrespond && dicTpList.size() > 1){

                                        YardStack otherdicTp = dicTpList.get(1);
                                        // After this swap tpForOpportunisticBin is the candidate
                                        // closer to the stowage block and otherdicTp the farther
                                        // one. The closer one is kept when the inner TP is needed;
                                        // otherwise the farther one is used.
                                        if (TransferZoneDeckerUtils.isTpACloserToStowageBlockThanTpB(otherdicTp, tpForOpportunisticBin, _stowageBlockBin)) {
                                            tpForOpportunisticBin= dicTpList.get(1);
                                            otherdicTp=dicTpList.get(0);
                                        }
                                        // decide if the inner DIC TP is needed, otherwise the outer one is used
                                        boolean needInnerDicTp = innerDirectInterchangeTpRequiredForOpportunisticallyDeckedTwin(twinWi, tzBin, false);
                                        if(!needInnerDicTp){
                                            tpForOpportunisticBin = otherdicTp;
                                            LOGGER.debug("Need use outer DIC TP " + tpForOpportunisticBin.getAbnName());
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                if (tpForOpportunisticBin != null) {
                    LOGGER.debug("Found TP " + tpForOpportunisticBin.getAbnName()
                            + " as TP for opportunistic twin");
                } else {
                    LOGGER.debug("No TP for opportunistically twinned move found");
                }
            }
        }
        // Final checks for a stack TP: a temp-block in the first status character, or a rule not
        // allowing the leading move kind, rejects it.
        if (tpForOpportunisticBin != null && AbstractBin.isBinInstanceOf(tpForOpportunisticBin, YardStack.class)) {
            YardStack tpStack = YardStack.downcast(tpForOpportunisticBin);
            String stackStatusString = tpStack.getStackStatusChars();
            if (stackStatusString != null && StackStatusUtils.isTempBlocked(stackStatusString.charAt(0))) {
                // If the TP is temp-blocked, then we won't use it
                LOGGER.debug("Selected TP is temp-blocked. Won't use it.");
                tpForOpportunisticBin = null;
            } else {
                //use the opportunistic TP only in case its MoveKindAllowed matches
                MoveKindAllowed moveKindsAllowed = getArgoYardUtils().findMoveKindAllowedForBin(tpForOpportunisticBin);
                if (moveKindsAllowed == null || !moveKindsAllowed.isMoveKindAllowed(_leadingContextWI.getWiMoveKind())) {
                    LOGGER.debug("Selected TP does not accept required move kind. Won't use it.");
                    tpForOpportunisticBin = null;
                }
            }
        }
        return tpForOpportunisticBin;
    }

    private boolean isSameAgvForBothWis(WorkInstruction inTwinWorkInstruction, WorkInstruction inLeadingContextWI) {
        // Same only when both have an ITV work assignment and it is the same one.
        if (inTwinWorkInstruction.getWiItvWorkAssignment() != null && inLeadingContextWI.getWiItvWorkAssignment() != null) {
            return inTwinWorkInstruction.getWiItvWorkAssignment().equals(inLeadingContextWI.getWiItvWorkAssignment());
        }
        return false;
    }

    /**
     * Decides whether the inner direct interchange TP is required for the opportunistically decked twin,
     * based on whether the doors face the TZ and on the relative door direction of the leading context WI.
     *
     * @return true if the inner direct interchange TP is required, false if the outer one should be used
     */
    private boolean innerDirectInterchangeTpRequiredForOpportunisticallyDeckedTwin(@NotNull WorkInstruction inTwinWi,
                                                                                   @NotNull AbstractBin inTzBlock,
                                                                                    boolean inDoorDirectionsCorrespond) {
        if(inDoorDirectionsCorrespond){
            return true;
        }

        // An UNKNOWN or ANY yard direction falls back to the inner TP.
        DoorDirectionEnum yardDoorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(_leadingContextWI);
        if(DoorDirectionEnum.UNKNOWN.equals(yardDoorDir) || DoorDirectionEnum.ANY.equals(yardDoorDir)){
            // this should't happen for two twins
            return true;
            }
        boolean doorFacingTz =  DeckingDoorOrientationUtils.isDoorDirFacingTZ(StackBlock.downcast(inTzBlock), StackBlock.downcast(_stowageBlockBin), yardDoorDir);
        TwinRelativeDoorDirections twinRelativeDoorDirs = new TwinRelativeDoorDirections(_leadingContextWI, inTwinWi);

        boolean isInward = twinRelativeDoorDirs.isFirstTwinInward();
        LOGGER.debug("Decked WI " + _leadingContextWI.describeWi() + " door facing TZ: " + doorFacingTz + "; is inward " +  isInward);
        // Doors facing the TZ use the inner TP when the leading twin is inward. Doors facing away
        // use it when the leading twin is outward.
        if (doorFacingTz){
            return isInward;
        } else {
            return ! isInward;
        }
    }
    /**
     * Find a TP to be used for dual cycling with the given TP.
     * For an asynchronous TP or when decking twins, a corresponding synchronous TP is used;
     * otherwise the outer asynchronous TP in the same lane is used, or the given TP if there is none.
     *
     * @param inTP
     * @param inTZ
     * @return
     */
    private YardStack getTPForDualCycling(@NotNull YardStack inTP,  @NotNull StackBlock inTZ) {
        if (inTP.isAsynchronousTp() || (_deckingTwins)) {
            return getSynchronousTPCorrespondingTo(inTP, inTZ);
        } else {
            YardStack theTP =  getAsynchronousTPCorrespondingTo(inTP, inTZ);
            if (theTP == null) {
                theTP = inTP;
            }
            return theTP;}
    }

    private YardStack getSynchronousTPCorrespondingTo(@NotNull YardStack inTP, @NotNull StackBlock inTZ) {
        // A synchronous TP is its own match. Otherwise the result is the first synchronous stack
        // among those that may block it, or null.
        if (!inTP.isAsynchronousTp()) {
            return inTP;
        } else {
            List<YardStack> dicTpList = getAllSynchronousTPCorrespondingTo(inTP, inTZ);
            if (!dicTpList.isEmpty()) {
                return dicTpList.get(0);
            }
            return null;
        }
    }
    
    private List<YardStack> getAllSynchronousTPCorrespondingTo(@NotNull YardStack inTP, @NotNull StackBlock inTZ) {
        List<YardStack> tpList = new ArrayList<>();
        if (!inTP.isAsynchronousTp()) {
            return tpList;
        } else {
            // Candidates are the potentially blocking stacks of inTP in the TZ, kept in the order
            // returned, synchronous ones only.
            List<AbstractBin> stacks = inTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
            boolean isStraddleTZ = YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(inTZ.getAyblkBlockType());
            boolean distanceIncreasesWithIndex = TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(inTZ, _stowageBlockBin);
            List<AbstractBin> blockingStacks
                    = TransferZoneDeckerUtils.getListOfPotentiallyBlockingStacksFromListOfStacks(
                    inTP, stacks, isStraddleTZ, false, true, distanceIncreasesWithIndex);
            for(AbstractBin st :blockingStacks) {
                if (AbstractBin.isBinInstanceOf(st, YardStack.class)) {
                    YardStack yStack = (YardStack) HibernateApi.getInstance().downcast(st, YardStack.class);
                    if (!yStack.isAsynchronousTp()) {
                        tpList.add(yStack);
                    }
                }
            }
            return tpList;
        }
    }

    private YardStack getAsynchronousTPCorrespondingTo(@NotNull YardStack inTP, @NotNull StackBlock inTZ) {
        if (inTP.isAsynchronousTp()) {
            return inTP;
        } else {
            boolean isStraddleTZ = YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(inTZ.getAyblkBlockType());
            boolean distanceIncreasesWithIndex = TransferZoneDeckerUtils.doesDistanceFromStowageBlockInceaseWithIndex(inTZ, _stowageBlockBin);

            List<AbstractBin> stacksInLane = new ArrayList<>();
            AbstractBin sectionBin = inTP.findAncestorBinAtLevel(3L);
            // Straddle TZ: the lane is the TP's section. Other TZs: the lane is every stack with
            // the TP's column index.
            if (isStraddleTZ) {
                stacksInLane = sectionBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
            } else {
                List<AbstractBin> stacks = inTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                for (AbstractBin aBin : stacks) {
                    if (AbstractBin.isBinInstanceOf(aBin, YardStack.class)) {
                        YardStack stack = YardStack.downcast(aBin);
                        if (stack.getAstColIndex() != null && stack.getAstColIndex().equals(inTP.getAstColIndex())) {
                            stacksInLane.add(stack);
                        }
                    }
                }
            }

            YardStack outerRack = null;
            long outIndex = 0;
            for (AbstractBin aBin: stacksInLane ) {
                if (aBin.equals(inTP)) {
                    continue;
                }
                YardStack stack = YardStack.downcast(aBin);
                if (stack.isAsynchronousTp()) {
                    long stackIndex =  stack.getAstColIndex();
                    // A non-straddle lane is a column, so its stacks are ordered by their
                    // section's row index. A straddle lane is ordered by column index.
                    if (!isStraddleTZ) {
                        sectionBin = stack.findAncestorBinAtLevel(3L);
                        YardSection section = (YardSection) Roastery.getHibernateApi().downcast(sectionBin, YardSection.class);
                        stackIndex = section.getAsnRowIndex();
                    }
                    // Keeps the lane's asynchronous TP farthest from the stowage block. Example
                    // with row indices 2, 5 and 3 and distance increasing with index: 2 is taken
                    // first, 5 replaces it and 3 does not. With distance decreasing, 2 is kept,
                    // and a stack with an equal index replaces the current pick.
                    boolean isFurtherRack = outerRack == null
                            || distanceIncreasesWithIndex == (stackIndex > outIndex);
                    if (isFurtherRack) {
                        outerRack = stack;
                        outIndex = stackIndex;
                    }
                }
            }
            return outerRack;
        }
    }

    // Returns the gkeys of the stacks in the same lane as the given TP
    public List<Serializable> getStacksInSameLaneAs(@NotNull YardStack inTP, @NotNull StackBlock inTZ) {
        boolean isStraddleTZ = YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(inTZ.getAyblkBlockType());
        List<Serializable> stacksInLane = new ArrayList<>();
        List<AbstractBin> stacks = new ArrayList<>();
        // Same lane rule as getAsynchronousTPCorrespondingTo; the TP's own gkey is included.
        if (isStraddleTZ) {
            AbstractBin sectionBin = inTP.findAncestorBinAtLevel(3L);
            stacks = sectionBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
            // Every descendant stack of the section is listed here, not only YardStacks.
            stacksInLane = stacks.stream().map(AbstractBinHbr::getAbnGkey).collect(Collectors.toList());
        } else {
            stacks = inTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
            for (AbstractBin aBin: stacks) {
                if (AbstractBin.isBinInstanceOf(aBin, YardStack.class)) {
                    YardStack stack = YardStack.downcast(aBin);
                    if (stack.getAstColIndex() != null && stack.getAstColIndex().equals(inTP.getAstColIndex())) {
                        stacksInLane.add(stack.getAbnGkey());
                    }
                }
            }
        }
        return stacksInLane;
    }

    /**
     * Determine if twins should reverse positions per relative door directions and spatial location.
     *
     * @param inFirstTwin     The first twin
     * @param inSecondTwin    The second twin
     * @param inTpStack       The TP stack relative to TZ decker request along with twins
     */
    protected boolean needReverseTwinPositions(WorkInstruction inFirstTwin, WorkInstruction inSecondTwin, AbstractBin inTpStack) {

        if (!doorRelatedTwinPositionSwappingEnabledBySettings()) {
            LOGGER.debug("needReverseTwinPositions: bypassed because CONTROL_TZ_DECKER_TWIN_DOOR_DIRECTIONS is OFF");
            return false;
        }

        if (inFirstTwin == null && inSecondTwin == null) {
            return false;
        }
        WorkInstruction theFirstTwin = inFirstTwin;
        WorkInstruction theSecondTwin = inSecondTwin;

        // For vessel loads, a leg currently going to the TZ is replaced by its next WI, the leg
        // from the TZ, for the door check.
        if (inFirstTwin != null && WiMoveKindEnum.VeslLoad.equals(inFirstTwin.getWiMoveKind())) {
            if (theFirstTwin.getWiToPosition().isTransferZone()) {
                theFirstTwin = theFirstTwin.getNextWorkInstruction();
            }
            if (theSecondTwin.getWiToPosition().isTransferZone()) {
                theSecondTwin = theSecondTwin.getNextWorkInstruction();
            }
        }

        boolean twinPositionNeedsToBeReversed = false;
        // The TZ block is the level 2 ancestor of the given stack; with no stack nothing is
        // reversed.
        if (inTpStack != null) {
            AbstractBin tzBlockAbn = inTpStack.findAncestorBinAtLevel(2L);
            twinPositionNeedsToBeReversed = twinsPositionShouldBeReversed(theFirstTwin, theSecondTwin, tzBlockAbn);
        }
        return twinPositionNeedsToBeReversed;
    }


    private List<LocPosition> populateTwinTZPositions(@NotNull AbstractBin inTzStack,
                                                      String inBinName,
                                                      AbstractBin inTwinTzStack,
                                                      long inTier) throws BizViolation {

        boolean twinPositionNeedsToBeReversed = false;

        List<LocPosition> posList = new ArrayList<LocPosition>();

        if (inTzStack != null || inTwinTzStack != null) {
            // One of the inTzStack, inTwinTzStack have to not be null for the remainder of this code to be valid
            AbstractBin binToFindTzBlock = (inTzStack != null) ? inTzStack : inTwinTzStack;
            // With a single context WI only one position is produced: on the twin stack when not
            // reversed, on the given stack when reversed.
            twinPositionNeedsToBeReversed =  _contextWiList.size() > 1 && needReverseTwinPositions(_leadingContextWI, _contextWiList.get(1), binToFindTzBlock);
            AbstractBin tzBlock = inTzStack != null ? inTzStack.findAncestorBinAtLevel(2L) : null;
            TZBlockAssociationEnum tzEnum = TransferZoneAssociation.getTZAssociationEnum(tzBlock);
            if (TZBlockAssociationEnum.ROWHIGH.equals(tzEnum) || TZBlockAssociationEnum.ROWLOW.equals(tzEnum)) {
                // for row associated TZs the order is also flipped when the twin TP is closer to the block
                boolean theTpIsCloserToBlockThanTwinTp = TransferZoneDeckerUtils.isTpACloserToStowageBlockThanTpB(inTzStack, inTwinTzStack, _stowageBlockBin);
                if ( theTpIsCloserToBlockThanTwinTp) {
                    LOGGER.debug("populateTwinTZPositions: not reversing position because " + inTzStack + " is closer than " + inTwinTzStack + " to block " + _stowageBlockBin);
                } else {
                    LOGGER.debug("populateTwinTZPositions: reversing position because " + inTwinTzStack + " is closer than " + inTzStack + " to block " + _stowageBlockBin);
                    // For a row-associated TZ the door-based result is flipped when the given
                    // stack is not the closer one, so the two rules combine like an exclusive or.
                    // Example: no door reversal and the twin stack closer gives reversed, so the
                    // leading WI goes to the given stack. Door reversal with the twin stack closer
                    // gives not reversed.
                    twinPositionNeedsToBeReversed = !twinPositionNeedsToBeReversed;
                }
            }
        }

        if (inTwinTzStack != null) {
            if (!twinPositionNeedsToBeReversed) {
                // leading context WI goes to the twin stack, the second WI to the given stack
                posList.add(createTzPosition(_leadingContextWI,
                        inTwinTzStack,
                        inTwinTzStack.getAbnName() + "." + inTwinTzStack.getTierName(inTier)));

                if (_contextWiList.size() > 1) {
                    posList.add(createTzPosition(_contextWiList.get(1),
                            inTzStack,
                            inBinName));
                }
            } else {
                // leading context WI goes to the given stack, the second WI to the twin stack
                posList.add(createTzPosition(_leadingContextWI,
                        inTzStack,
                        inBinName));

                if (_contextWiList.size() > 1) {
                    posList.add(createTzPosition(_contextWiList.get(1),
                            inTwinTzStack,
                            inTwinTzStack.getAbnName() + "." + inTwinTzStack.getTierName(inTier)));
                }
            }
        }

        return posList;
    }


    // If there are exactly two context WIs, consider their door directions to decide the door configuration
    // passed to the decker and whether both WIs are decked together.
    private void adjustTransferType() {
        //Only twins are considered
        if (_contextWiList.size() == 1
                || _contextWiList.get(0) == null
                || _contextWiList.get(1) == null) {
            return;
        }

        // For moves from an associated block into the TZ, the door checks use the leg that leaves
        // the TZ.
        WorkInstruction firstTwinWi = getWiForDoorDirectionConsideration(_contextWiList.get(0));
        WorkInstruction secondTwinWi = getWiForDoorDirectionConsideration(_contextWiList.get(1));

        // twins to or from different blocks are considered for inbound moves,
        // and for outbound moves when the dispatcher didn't set the transfer type
        if ((_twinsToOrFromDifferentBlocks && _considerTwinDoorDirections) &&
                (TransferZoneDeckerUtils.isItvInboundTransfer(_leadingContextWI.getWiUyv(),
                        _transferringIntoStowageBlock) ||
                        (_preferrableTransferType == null
                                || QueueServerClass.getUndefinedTransferTypeRequest().equals(
                                _preferrableTransferType)))) {
            LOGGER.debug(_leadingContextWI.describeWi()
                    + " either inbound or outbound dispatched by an external scheduler or manual dispatch and it has a twin companion from or to different yard block: preferred transfer type is detected by TZ Decker");

            considerTwinDoorDirections(firstTwinWi, secondTwinWi);
        } else if (_deckingTwins) {
            LOGGER.debug(_leadingContextWI.describeWi()
                    + " is outbound and dispatched by AGV scheduler and it has a twin companion from or to different yard block: preferred transfer type is detected by AGV Scheduler");
        } else {
            LOGGER.debug(_leadingContextWI.describeWi()
                    + " has a twin companion from or to different yard block: decking only one WI;  preferred transfer type is not changed by TZ Decker and is set by dispatcher");
        }

        // handling of twins with different door directions: only one WI will be decked
          if(_twinDoorDirectionsDifferent==null){
              // Computed here if the ASH path or considerTwinDoorDirections has not set it yet.
              // Differing doors end twin decking even when the branch above did not run, unless
              // the discharge-undetermined case applies first.
              _twinDoorDirectionsDifferent=!DeckingDoorOrientationUtils.doTwinDoorDirectionsCorrespond(firstTwinWi, secondTwinWi);
              }
         if (_twinDoorDirectionsDifferent && _considerTwinDoorDirections) {
            considerTwinDoorDirections(firstTwinWi, secondTwinWi, true);
            LOGGER.debug("Door directions different, only one WI decked " + _leadingContextWI.describeWi());
        }
    }


    /**
     * If fromPos is a stowage block, then return the next WI, since we are moving
     * TO tz and will determine the preferred transfer type from the next WI TO location,
     * not the from location of the existing context WI. If there is no next WI,
     * then just return the existing context WI.
     *
     * @param inWi
     * @return
     */
    private static WorkInstruction getWiForDoorDirectionConsideration(@NotNull WorkInstruction inWi) {

        if (inWi == null) {
            LOGGER.error("Null work instruction in getWiForDoorDirectionConsideration");
            return null;
        }

        LocPosition fromPos = inWi.getWiFromPosition();
        LocPosition toPos = inWi.getWiToPosition();

        if (fromPos.isYardPosition()
                && !fromPos.isTransferZone()
                && toPos.isTransferZone()) {
            AbstractBin fromBlock = TransferZoneDeckerUtils.getBinLevelBlock(fromPos);
            AbstractBin toBlock = TransferZoneDeckerUtils.getBinLevelBlock(toPos);
            if (TransferZoneAssociation.existsTransferZoneAssociation(fromBlock, toBlock)) {
                WorkInstruction nextWi = inWi.getNextWorkInstruction();
                if (nextWi != null) {
                    LOGGER.debug(inWi.describeWi() + " from ASC block to TZ, considering the next "
                            + nextWi.describeWi() + " for door direction");
                    return nextWi;
                }
                LOGGER.debug(inWi.describeWi() + " from ASC block to TZ, no next WI exists");
            }
        }
        return inWi;
    }


    /**
     * Determines the door configuration for twins from the door directions of both twins.
     */
    private void considerTwinDoorDirections(WorkInstruction inWi1, WorkInstruction inWi2) {
        if (inWi1 == null || inWi2 == null) {
            return;
        }
        // Reuses the cached difference when it is set.
        if(_twinDoorDirectionsDifferent==null){
            _twinDoorDirectionsDifferent=!DeckingDoorOrientationUtils.doTwinDoorDirectionsCorrespond(inWi1, inWi2);
        }


        considerTwinDoorDirections(inWi1, inWi2, _twinDoorDirectionsDifferent);
    }

    private void considerTwinDoorDirections(WorkInstruction inWi1, WorkInstruction inWi2, boolean inDoorDirectionsDifferent) {
        if (inWi1 == null || inWi2 == null) {
            return;
        }
        TwinRelativeDoorDirections twinRelativeDoorDirs = new TwinRelativeDoorDirections(inWi1, inWi2);

        boolean twinsToOrFromDifferentBlocks = !TransferZoneDeckerUtils.twinsToOrFromSameBlock(inWi1, inWi2, _transferringIntoStowageBlock);

        if (twinsToOrFromDifferentBlocks
                && twinRelativeDoorDirs.areDoorsUndefined()
                && WiMoveKindEnum.VeslDisch.equals(inWi1.getWiMoveKind())
                && WiMoveKindEnum.VeslDisch.equals(inWi2.getWiMoveKind())) {

            // With twins involved, this value makes findOrCreateTransferWorkInstruction throw
            // instead of decking.
            _doorConfigForTwins = DeckingDoorOrientationUtils.DoorConfigurationForTwins.DISCHARGE_UNDETERMINED;
            return;
        }

        // Differing doors stop twin decking. The result is INWARD only when both twins are inward
        // and OUTWARD otherwise; for example, first inward and second outward gives OUTWARD.
        if (inDoorDirectionsDifferent) {
            boolean doorDirInward
                    = twinRelativeDoorDirs.isFirstTwinInward() && twinRelativeDoorDirs.isSecondTwinInward();

            _deckingTwins = false;
            if (doorDirInward) {
                LOGGER.debug("Door directions inward. Only one WI decked");
                _doorConfigForTwins = DeckingDoorOrientationUtils.DoorConfigurationForTwins.INWARD;
                return;
            } else {
                LOGGER.debug("Door directions outward. Only one WI decked");
                _doorConfigForTwins = DeckingDoorOrientationUtils.DoorConfigurationForTwins.OUTWARD;
                return;
            }
        }

        // Same doors, different blocks: non-vessel inbound moves need the synchronous transfer
        // type. Otherwise the result is OUTWARD when the first twin is known to be outward, and
        // INWARD in every other case, including undefined directions. Same block with same doors
        // keeps the configuration as it was.
        if (twinsToOrFromDifferentBlocks) {
            if (isTwinNonVesselMove(inWi1, inWi2)
                    && TransferZoneDeckerUtils.isItvInboundTransfer(_leadingContextWI.getWiUyv(), _transferringIntoStowageBlock)) {
                LOGGER.trace("Yard twin move to different blocks: Asynchronous transfer type should be requested");
                _doorConfigForTwins = DeckingDoorOrientationUtils.DoorConfigurationForTwins.REQUIRES_SYNCHRONOUS_TRANSFER_TYPE;
            } else if (!twinRelativeDoorDirs.isUndefined() && !twinRelativeDoorDirs.isFirstTwinInward()) {
                LOGGER.trace("Twins to or from different blocks, same door direction, current twin door outward. ");
                _doorConfigForTwins = DeckingDoorOrientationUtils.DoorConfigurationForTwins.OUTWARD;
            } else {
                LOGGER.trace("Twins to or from different blocks, same door direction, current twin door inward. ");
                _doorConfigForTwins = DeckingDoorOrientationUtils.DoorConfigurationForTwins.INWARD;
            }
        }
    }


    /**
     * Get the yard door direction from the given twins. If the first WI has unknown door direction,
     * then try the second WI.
     */
    private DoorDirectionEnum getYardDoorDirectionForTwins(WorkInstruction inFirstTwin, WorkInstruction inSecondTwin) {
        // The second twin is asked only when the first gives UNKNOWN or ANY; the result may still
        // be one of them.
        DoorDirectionEnum yardDoorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(inFirstTwin);
        if (DoorDirectionEnum.UNKNOWN.equals(yardDoorDir) || DoorDirectionEnum.ANY.equals(yardDoorDir)) {
            yardDoorDir = DeckingDoorOrientationUtils.getYardDoorDirectionForWi(inSecondTwin);
        }
        return yardDoorDir;
    }

    // This method will determine if twins need to be in reverse order than they've been fed from stacks,
    // based on whether the doors face the TZ and on the relative door directions of the twins.
    private boolean twinsPositionShouldBeReversed(WorkInstruction inFirstTwin, WorkInstruction inSecondTwin, AbstractBin inTzBin) {
        if (inFirstTwin == null || inSecondTwin == null) {
            return false;
        }
        StackBlock stowageBlock = AbstractBin.isBinInstanceOf(_stowageBlockBin, StackBlock.class) ? StackBlock.downcast(_stowageBlockBin) : null;
        StackBlock tzBlock = AbstractBin.isBinInstanceOf(inTzBin, StackBlock.class) ? StackBlock.downcast(inTzBin) : null;
        // Both blocks must be stack blocks. Doors facing the TZ reverse when the first twin is
        // inward, and doors facing away when it is outward. Undefined relative doors never
        // reverse.
        if (stowageBlock != null && tzBlock != null) {
            DoorDirectionEnum yardDoorDir = getYardDoorDirectionForTwins(inFirstTwin, inSecondTwin);
            LOGGER.debug("Yard door direction " + yardDoorDir);
            boolean doorFacingTz =  DeckingDoorOrientationUtils.isDoorDirFacingTZ(tzBlock, stowageBlock, yardDoorDir);
            LOGGER.debug("Doors facing TZ " + doorFacingTz);
            TwinRelativeDoorDirections twinRelativeDoorDirs = new TwinRelativeDoorDirections(inFirstTwin, inSecondTwin);
            if (!twinRelativeDoorDirs.isUndefined()) {
                LOGGER.debug("Twin door directions: first inward " + twinRelativeDoorDirs.isFirstTwinInward()
                        + " second inward " + twinRelativeDoorDirs.isSecondTwinInward());
                if (doorFacingTz) {
                    return twinRelativeDoorDirs.isFirstTwinInward();
                }
                return !twinRelativeDoorDirs.isFirstTwinInward();
            }
            LOGGER.debug("Twin relative door directions: UNDEFINED");
            return false;
        }

        return false;
    }


    protected boolean performanceShortcutsEnabledBySettings() {
        boolean performanceShortcutEnabled
                = ControlConfig.CONTROL_TZ_DECKER_PERFORMANCE_SHORTCUTS.isOn(ContextHelper.getThreadUserContext());
        // Needs both the setting and the automation license. Overridable.
        return ControlUtils.isAutomationLicensed(ContextHelper.getThreadUserContext()) && performanceShortcutEnabled;
    }

    protected boolean doorRelatedTwinPositionSwappingEnabledBySettings() {
        boolean positionsSwappingEnabled
                = ControlConfig.CONTROL_TZ_DECKER_TWIN_DOOR_DIRECTIONS.isOn(ContextHelper.getThreadUserContext());
        return ControlUtils.isAutomationLicensed(ContextHelper.getThreadUserContext()) && positionsSwappingEnabled;
    }

    private void populateDeckedAndTransitionWis() {
        // PRIMARY WI: the twin whose next WI goes to a block associated with the TZ it is planned to
        // TRANSITION WI: the twin whose next WI goes to a block not associated with that TZ

        if (_mapDeckedAndTransitionWIs != null && !_mapDeckedAndTransitionWIs.isEmpty()) {
            // Only a non-empty map counts as computed. When no primary or transition WI was found,
            // the checks run again on the next call.
            return;
        }
        _mapDeckedAndTransitionWIs = new HashMap<>();

        // If this is not a twin Autoshuttle move, then return
        if (_contextWiList.size() < 2) {
            return;
        }
        // A carry CHE of another kind stops here; with no carry CHE the checks go on.
        if (_theCarryChe != null && !CheKindEnum.ASH.equals(_theCarryChe.getCheKindEnum())) {
            return;
        }

        // If both WIs go to associated blocks or both don't, return

        WorkInstruction primaryWi = null;
        WorkInstruction transitionWi = null;

        AbstractBin theTZ = null;
        Boolean plannedToAssociatedBlock = null;
        // Every WI must go to a stack in one and the same TZ and have a next WI with a block; any
        // miss leaves the map empty.
        for (WorkInstruction wi : _contextWiList) {
            LocPosition toPos = wi.getWiToPosition();
            AbstractBin theTp = toPos.getPosBin();
            if (!AbstractBin.isBinInstanceOf(theTp, YardStack.class)) {
                return;
            }
            AbstractBin aTz = TransferZoneDeckerUtils.getBinLevelBlock(toPos);
            if (!(getArgoYardUtils().isBlockTransferZone(aTz))) {
                return;
            }
            if (theTZ == null) {
                theTZ = aTz;
            } else if (!theTZ.equals(aTz)) {
                return;
            }
            WorkInstruction nextWi = wi.getNextWorkInstruction();
            if (nextWi == null) {
                return;
            }
            AbstractBin nextBin = nextWi.getWiToPosition().getPosBin();
            if (nextBin == null) {
                return;
            }
            AbstractBin nextToBlock = nextBin.findAncestorBinAtLevel(2L);

            if (nextToBlock == null) {
                return;
            }
            // Each WI is classified by whether its next leg's block is associated with the TZ.
            if (isAssociatedTzBlock(nextToBlock, aTz)) {
                primaryWi = wi;
                // A second WI of the same kind means both are alike, so the map stays empty.
                if (plannedToAssociatedBlock == null) {
                    plannedToAssociatedBlock = Boolean.TRUE;
                } else if (Boolean.TRUE.equals(plannedToAssociatedBlock)) {
                    return;
                }
            } else {
                transitionWi = wi;
                if (plannedToAssociatedBlock == null) {
                    plannedToAssociatedBlock = Boolean.FALSE;
                } else if (Boolean.FALSE.equals(plannedToAssociatedBlock)) {
                    return;
                }
            }
        }

        // Reached only with one primary and one transition WI when the list holds two WIs.
        LOGGER.trace("Detected inbound Autoshuttle move for twins going to two different blocks");

        if (primaryWi != null) {
            LOGGER.debug("Primary " + primaryWi.describeWi());
            _mapDeckedAndTransitionWIs.put(PRIMARY_WI, primaryWi);
        }
        if (transitionWi != null) {
            LOGGER.debug("Transition " + transitionWi.describeWi());
            _mapDeckedAndTransitionWIs.put(TRANSITION_WI, transitionWi);
        }
    }

    /**
     * True once invokeTzDecking has handed over to the decker, whatever came back.
     */
    public boolean isLockObtained() {
        return _isLockObtained;
    }

    @NotNull
    private static IArgoYardUtils getArgoYardUtils() {
        return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    }

    /*
       · · · · · Member variables · · · · ·
     */

    private static final Logger LOGGER = Logger.getLogger(TransferZoneWorkInstructionProvider.class);

    private AbstractBin _fromBlockBin;

    private AbstractBin _toBlockBin;

    private AbstractBin _stowageBlockBin;

    private LocPosition _stowagePosition;

    /**
     * Leading WI first; at most its twin is appended by attemptAddingSecondTwin.
     */
    private List<WorkInstruction> _contextWiList = new ArrayList<>();

    private WorkInstruction _leadingContextWI;

    // Whether the context WIs are decked together as twins
    private boolean _deckingTwins;

    private boolean _twinsToOrFromDifferentBlocks;

    private final QueueTimeWindow _timeWindow;

    // Slot reservations updated by the TZ decker
    private Collection<QueueJob> _updatedReservations;

    /**
     * null until computed for a twin pair.
     */
    private Boolean _twinDoorDirectionsDifferent;

    private boolean _considerTwinDoorDirections;

    private boolean _suppressFailedToDeck = false;

    private Serializable _findNearBinGkey;

    private final QueueServerClass _preferrableTransferType;

    /**
     * UNDEFINED until considerTwinDoorDirections sets it; it is passed to the decker.
     */
    private DeckingDoorOrientationUtils.DoorConfigurationForTwins _doorConfigForTwins;

    private final List<AbstractBin> _preferredTZsAndTPs;

    private boolean _hardTzPreference;

    private TransferZoneRedeckingPreference _transferZoneRedeckingPreference;

    /**
     * Gkeys of stacks the decker should not choose. They are also matched against context WI bins
     * to force redecking.
     */
    private final List<Serializable> _avoidStackKeyList = new ArrayList<>();

    private final Che _theCarryChe;

    private boolean _isLockObtained = false;

    /**
     * null until isTransferringIntoStowageBlock caches it.
     */
    private Boolean _transferringIntoStowageBlock = null;

    /**
     * Gkeys of the twin TP's lane when a heavy twin is decked as a single; null otherwise.
     */
    private List<Serializable> _nonPreferredStacks = null;

    private final QueueJob.JobUrgency _requestUrgency;

    /**
     * null until populateDeckedAndTransitionWis runs; the keys are PRIMARY_WI and TRANSITION_WI.
     */
    private Map<String, WorkInstruction> _mapDeckedAndTransitionWIs = null;

    private static final String PRIMARY_WI = "PRIMARY_WI";

    private static final String TRANSITION_WI = "TRANSITION_WI";
}
