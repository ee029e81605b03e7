package com.talbero.control.business.model;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.portal.DefaultWQInterleavingStrategyValuesProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {



    private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);
    private DefaultWQInterleavingStrategyValuesProvider _defaultWQInterleavingStrategyValuesProvider;

    // Characters of the interleaving strategy telling which work queue the next WI set comes from
    private enum InterleavingStrategyEnum {
        PRIMARY('P'),
        SECONDARY('S');

        private final Character _strategy;

        InterleavingStrategyEnum(Character inStrategy) {
            _strategy = inStrategy;
        }

        public Character getValue() {
            return _strategy;
        }
    }

    /**
     * For automated devices only. Yard cranes and ITVs.
     * For yard cranes, validates that the work instruction is an ASC-suitable plan.
     * For ITVs, validates that the work instruction is an ITV-suitable plan and that the ITV can drive to its position.
     * Otherwise walks the move chain to find another work instruction.
     *
     * @return A dispatchable work instruction. If none is found, returns null
     */
    @Nullable
    protected WorkInstruction findWorkInstructionDispatchableToChe(@Nullable final WorkInstruction inCandidateWorkInstruction, @NotNull final Che inChe) {
        WorkInstruction dispatchableWi = inCandidateWorkInstruction;
        final Set<Long> validatedWi = new HashSet<Long>(); //Keep track of the work instructions we already visited
        LocPosition pos = null;
        boolean found = false;
        while (!found && dispatchableWi != null) {
            //Be careful of getting caught in a endless cycle
            if (validatedWi.contains(dispatchableWi.getWiGkey())) {
                return null;
            }
            LOGGER.debug("Evaluating [" + dispatchableWi.describeWi() + ", move stage=" + dispatchableWi.getWiMoveStage() + "] " +
                    "and [" + inChe.getCheShortName() + "]");

            // A completed move ends the search and returns null rather than walking the chain any
            // further.
            if(dispatchableWi.isWiMoveComplete()){
                LOGGER.warn(dispatchableWi.describeWi() + " is already "+dispatchableWi.getWiMoveStage().getName()+", no attempt will be made further to iterate through the chain");
                dispatchableWi = null;
                break;
            }
            if (inChe.isItv()) {
                pos = getWiPositionForAhtToDriveTo(dispatchableWi);
                if (pos == null) {
                    LOGGER.warn("Could not determine the destination position an ITV for " + dispatchableWi.describeWi());
                }

                //Validate that the ITV can drive to the position.
                if (ControlUtils.isItvSuitablePlan(dispatchableWi) && (pos == null || !pos.isYardPosition() || ControlUtils.canAgvDriveToThisPos(pos) || pos.isQcPlatformPosition())) {
                    LOGGER.debug("Found a WI dispatchable to the che [" + dispatchableWi.describeWi() + ", " + ControlUtils.describeChe(inChe) + "]");
                    found = true;
                }else{
                    validatedWi.add(dispatchableWi.getWiGkey());
                    StringBuilder message =new StringBuilder(dispatchableWi.describeWi() + " will not be dispatched to " + inChe + (pos!= null ? ", because ["+pos.getPosName()+"]" +" is not a TZ position [is yard position="+pos.isYardPosition()+", is tz="+pos.isTransferZone()+"], an APRON [is Apron="+pos.isApron()+"], or QC platform [is qc platform="+pos.isQcPlatformPosition()+"].":"."));
                    // For ITVs, the search moves forward in the chain first and only falls back to
                    // the previous WI when there is no next one.
                    WorkInstruction nextWi = dispatchableWi.getNextWorkInstruction();
                    if (nextWi != null) {
                        message.append("Using the next WI in the chain: ").append(nextWi.describeWi());
                        LOGGER.warn(message);
                        dispatchableWi = nextWi;
                    } else {
                        WorkInstruction previousWi = dispatchableWi.getPreviousWorkInstruction();
                        message.append("Using the previous WI in the chain: ").append(previousWi == null ? "NULL" : previousWi.describeWi());
                        LOGGER.warn(message);
                        dispatchableWi = previousWi;
                    }
                }
            } else if (inChe.isAutomatedYardCrane()) {
                if (!ControlUtils.isAscSuitablePlan(dispatchableWi)) {

                    // A plan that is not ASC-suitable and is still waiting to be carried or put is
                    // replaced by the previous WI. Otherwise the search moves on to the next WI.
                    if (!dispatchableWi.isBeingCarriedByAutomatedItv() && !dispatchableWi.isCarryOrPutComplete()) {
                        WorkInstruction previousWi = dispatchableWi.getPreviousWorkInstruction();
                        validatedWi.add(dispatchableWi.getWiGkey());
                        LOGGER.warn(dispatchableWi.describeWi() + " will not be dispatched to " + inChe + ", because it is not ASC-suitable." +
                                " Using the previous work instruction in the move chain: " + (previousWi == null ? "null" : previousWi.describeWi()));
                        dispatchableWi = previousWi;
                    } else {
                        //WI is being carried or its carry/put is complete. Try the next WI in the chain
                        WorkInstruction nextWi = dispatchableWi.getNextWorkInstruction();
                        validatedWi.add(dispatchableWi.getWiGkey());
                        LOGGER.warn(dispatchableWi.describeWi() + " will not be dispatched to " + inChe + ", using the next work instruction in the move chain: " + (nextWi == null ? "null" : nextWi.describeWi()));
                        dispatchableWi = nextWi;

                    }

                } else {
                    LOGGER.debug("Found " + dispatchableWi.describeWi() + " dispatchable to " + inChe);
                    found = true;
                }
            } else {
                // Devices that are neither ITVs nor automated yard cranes get the candidate back
                // unchanged, without any validation.
                break;
            }
        }
        // This is null when the chain runs out in either direction, on a cycle, or when the move
        // is complete.
        return dispatchableWi;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<StackBlock> findPreferredTzBlocksForWi(WorkInstruction inWorkInstruction) {
        if (inWorkInstruction == null) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - null WI");
            return null;
        }
        TransferLocationEnum preferredTrLoc = inWorkInstruction.getWiUfv().getUfvPreferredTransferLocation();
        if (preferredTrLoc == null || TransferLocationEnum.NONE.equals(preferredTrLoc)) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - Preferred Transfer Location is [" + preferredTrLoc + "]");
            return null;
        }

        // If the wi is being carried or located in the TZ, use its to position (or the next WI position if that is a TZ), else the from position
        LocPosition position = inWorkInstruction.getWiFromPosition();
        // A WI that is carried or already in the TZ is decked by its destination. If that
        // destination is itself a TZ, the position after the next move is used instead.
        if(inWorkInstruction.isBeingCarried()|| isLocatedInTz(inWorkInstruction)){
            position =inWorkInstruction.getWiToPosition();
            if(position.isTransferZone()){
                position=inWorkInstruction.getNextWiPosition();
            }
        }
        if (position == null) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - Position to use for decking is null");
            return null;
        }

        // Move up the chain to find the Stowage Block
        AbstractBin bin = position.getPosBin();
        if (bin == null) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - Position does not have a valid bin");
            return null;
        }
        // The stowage block is the ancestor bin at level 2. Without one there is nothing to look
        // up associations for.
        AbstractBin stowageBin = bin.findAncestorBinAtLevel(2L); //The stowage Block level is at 2
        if (stowageBin == null) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - Stowage Block is null");
            return null;
        }
        List<TransferZoneAssociation> tzs;

        // Twin vessel loads only take associations matching the preferred transfer location. Other
        // WIs take every association of the stowage block.
        if(isTwinLoad(inWorkInstruction)){
            tzs = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(stowageBin, AgvModelHelper.convertToTZBlockAssociationEnum(preferredTrLoc));
        }else {
             tzs = TransferZoneAssociation.findAllTZAssociationsForStowageBin(stowageBin.getAbnGkey());
        }


        if (tzs == null || tzs.isEmpty()) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - Stowage Block does not have any TZ Associations");
            return null;
        }

        List<StackBlock> preferredTzs = new ArrayList<StackBlock>();
        for (TransferZoneAssociation tzAssociation : tzs) {
            AbstractBin tzBlockBin = tzAssociation.getTzaTransferZoneBin();
            StackBlock tzBlock = null;
            // Only stack blocks are returned. If no association points at one, the result is an
            // empty list rather than null.
            if (AbstractBin.isBinInstanceOf(tzBlockBin, StackBlock.class)) {
                tzBlock = (StackBlock) HibernateApi.getInstance().downcast(tzBlockBin, StackBlock.class);
                if (tzBlock != null) {
                    preferredTzs.add(tzBlock);
                }
            }
        }
        LOGGER.debug("Found preferred TZ Blocks " + preferredTzs);
        return preferredTzs;
    }

    private boolean isTwinLoad(@NotNull WorkInstruction inWi) {
        // A vessel load counts as a twin load when any twin partner is set.
        return WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind()) && !TwinWithEnum.NONE.equals(inWi.getWiTwinWith());
    }

    /*
    * Interleaves the WIs of the secondary work queue into the primary work queue by the given ratios.
     */
    @Override
    public void mergeWorkQueuesWithRatio(@NotNull WorkQueue inPrimaryWorkQueue, @NotNull WorkQueue inSecondaryWorkQueue,
            @NotNull WorkInstruction inStartingWI, int inFirstRatio, int inSecondRatio, @NotNull MessageCollector inOutMessageCollector) {

        // Ratios are reset before any use, including the divisor of the count below.
        inFirstRatio = resetBargeRatio(inFirstRatio, true);
        inSecondRatio = resetBargeRatio(inSecondRatio, false);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Starting work instruction interleaving with first barge's ratio %s to second barge's ratio %s", inFirstRatio, inSecondRatio));
        }

        List<WorkInstruction> primaryBargeWIs = ControlUtils.findPlannedNotDispatchedWIsForWorkQueue(inPrimaryWorkQueue);
        // If either queue has no planned, undispatched WIs, a failure is reported and nothing is
        // changed.
        if (primaryBargeWIs.isEmpty()) {
            inOutMessageCollector.appendMessage(BizFailure.create(String.format("No work instructions found in the primary barge's workQueue with WQGkey: %s", inPrimaryWorkQueue.getWqGkey())));
            return;
        }

        List<WorkInstruction> secondaryBargeWIs = ControlUtils.findPlannedNotDispatchedWIsForWorkQueue(inSecondaryWorkQueue);
        if (secondaryBargeWIs.isEmpty()) {
            inOutMessageCollector.appendMessage(BizFailure.create(String.format("No work instructions found in the secondary barge's workQueue with WQGkey: %s", inSecondaryWorkQueue.getWqGkey())));
            return;
        }

        // Twins are grouped into sets so they stay adjacent and move together. The starting index
        // counts sets, not WIs.
        List<Set<WorkInstruction>> primariesWithTwins = ControlUtils.getListOfWorkInstructionsWithTwinSet(primaryBargeWIs);
        Optional<Set<WorkInstruction>> foundWISet = Iterables.tryFind(primariesWithTwins, new Predicate<Set<WorkInstruction>>() {
            @Override
            public boolean apply(Set<WorkInstruction> inWorkInstructions) {
                return inWorkInstructions.contains(inStartingWI);
            }
        });

        int startingIndex = -1;
        if(foundWISet.isPresent()){
            startingIndex = primariesWithTwins.indexOf(foundWISet.get());
        }

        if (startingIndex < 0) {
            inOutMessageCollector.appendMessage(BizFailure.create(String.format("Starting work instruction with WI-Gkey: %s is not found in the primary barge's workQueue ", inStartingWI.getWiGkey())));
            return;
        }


        Iterator<Set<WorkInstruction>> primaryIterator = primariesWithTwins.iterator();
        LOGGER.info(String.format("Starting WI index: %s  and starting WI Sequence: %s",inStartingWI.toString(),inStartingWI.getWiSequence()));

        List<WorkInstruction> mixedWorkInstructions = new ArrayList<WorkInstruction>(primaryBargeWIs.size() + secondaryBargeWIs.size());

        // Sets before the starting set are kept as they are, with no resequencing and no save.
        // They are only appended so that the first interleaved set continues numbering from the
        // last of them.
        for (int i = 0; (i < startingIndex) && primaryIterator.hasNext(); i++) {
            Set<WorkInstruction> twinSet = primaryIterator.next();
            mixedWorkInstructions.addAll(twinSet);
        }

        _defaultWQInterleavingStrategyValuesProvider = new DefaultWQInterleavingStrategyValuesProvider(ContextHelper.getThreadUserContext(), inFirstRatio, inSecondRatio);

        String interleavingStrategy = _defaultWQInterleavingStrategyValuesProvider.getResultingInterleavingStrategy();
        // Nothing has been saved yet at this point, so returning leaves both work queues
        // untouched.
        if (StringUtils.isBlank(interleavingStrategy)) {
            inOutMessageCollector.appendMessage(BizFailure.create("Default WQ Interleaving Strategy Extension is either not present or not returning value from the algorithm provided in your groovy extension"));
            return;
        }

        // This is only used in the log line below. With 10 primary WIs, 6 secondary WIs, starting
        // index 2 and ratios 3 and 1, it gives (10+6-2+1)/4 = 3 by integer division.
        int encodeTimes = (primaryBargeWIs.size() + secondaryBargeWIs.size()- startingIndex+1)/(inFirstRatio+inSecondRatio);
        LOGGER.info(String.format("Interleaving Strategy: %s  to be used to encode %s times for total of %s containers", interleavingStrategy, encodeTimes, encodeTimes*(inFirstRatio+inSecondRatio)));


        char[] strategies = interleavingStrategy.toCharArray();
        List<Set<WorkInstruction>> secondariesWithTwins = ControlUtils.getListOfWorkInstructionsWithTwinSet(secondaryBargeWIs);
        Iterator<Set<WorkInstruction>> secondaryIterator = secondariesWithTwins.iterator();

        //Interleave the WI sets per the strategy while both work queues have WIs left
        while (primaryIterator.hasNext() && secondaryIterator.hasNext()){
            for (char strategy : strategies) {

                // When either queue runs out partway through the strategy, this stops the pass,
                // and the outer loop ends as well. Leftovers are appended below.
                if (primaryIterator.hasNext() && secondaryIterator.hasNext()) {
                    // Only 'P' takes a primary set. Any other character in the strategy takes a
                    // secondary set.
                    boolean isPrimaryEncode = (strategy == InterleavingStrategyEnum.PRIMARY.getValue());
                    Set<WorkInstruction> currentWISet = isPrimaryEncode ? primaryIterator.next() : secondaryIterator.next();
                    updateAndAddWorkInstruction(mixedWorkInstructions, currentWISet, inPrimaryWorkQueue, isPrimaryEncode);
                }
                else{
                    break;
                }
            }
        }

        //Append the remaining primary WIs
        while (primaryIterator.hasNext()) {
            updateAndAddWorkInstruction(mixedWorkInstructions, primaryIterator.next(), inPrimaryWorkQueue, true);
        }
        //Append the remaining secondary WIs
        while (secondaryIterator.hasNext()) {
            // Leftover secondary sets still move into the primary work queue.
            updateAndAddWorkInstruction(mixedWorkInstructions, secondaryIterator.next(), inPrimaryWorkQueue, false);
        }

        // Flushes the resequenced and moved WIs before returning.
        HibernateApi.getInstance().flush();

    }

    /**
     * Assigns new sequence numbers to a set of work instructions, moves them to the primary work queue if needed
     * and appends them to the given list.
     */
    private void updateAndAddWorkInstruction(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull Set<WorkInstruction> inWorkInstructionSet,
            @NotNull WorkQueue inPrimaryWorkQueue, boolean inIsWIFromPrimaryWQ) {

        // One FieldChanges object is shared by every WI in the set.
        FieldChanges wiChanges = new FieldChanges();
        //Start the Sequence from last item or from beginning.
        long newSequenceNo = inWorkInstructions.isEmpty() ? 1 : (inWorkInstructions.get(inWorkInstructions.size() - 1).getWiSequence() + 1);

        int twinIndex =0;
        for(WorkInstruction workInstruction : inWorkInstructionSet) {
            // The increment grows with each member of the set. For a twin pair after a last
            // sequence of 9, the pair gets 10 and 11, and the next set starts at 12.
            newSequenceNo+=twinIndex;

            // The old value is read before the set below, so the recorded change keeps the
            // previous sequence.
            FieldChange sequenceNoUpdate = new FieldChange(MovesField.WI_SEQUENCE, workInstruction.getWiSequence(), newSequenceNo);
            wiChanges.setFieldChange(sequenceNoUpdate);
            workInstruction.setFieldValue(MovesField.WI_SEQUENCE, newSequenceNo);

            // Only the secondary WQ WIs need to be moved to the primary WQ
            if (!inIsWIFromPrimaryWQ) {
                FieldChange wiWorkQueuePKeyUpdate = new FieldChange(MovesField.WI_WQ_PKEY, workInstruction.getWiWqPkey(), inPrimaryWorkQueue.getWqPkey());
                FieldChange wiWorkQueueChange = new FieldChange(MovesField.WI_WORK_QUEUE, workInstruction.getWiWorkQueue(), inPrimaryWorkQueue);
                wiChanges.setFieldChange(wiWorkQueuePKeyUpdate);
                wiChanges.setFieldChange(wiWorkQueueChange);
                workInstruction.setFieldValue(MovesField.WI_WQ_PKEY, inPrimaryWorkQueue.getWqPkey());
                workInstruction.setFieldValue(MovesField.WI_WORK_QUEUE, inPrimaryWorkQueue);
            }
            recordWorkInstructionFieldChanges(workInstruction, wiChanges);
            inWorkInstructions.add(workInstruction);
            twinIndex++;
            // Each WI is saved individually as it is processed; the flush happens in the caller.
            HibernateApi.getInstance().save(workInstruction);
        }
    }

    /**
     * Logs the field changes for the given work instruction by recording a UNIT_PROPERTY_UPDATE event.
     */
    private void recordWorkInstructionFieldChanges(@NotNull WorkInstruction inWorkInstruction, @NotNull FieldChanges inWiChanges) {
        Container container = inWorkInstruction.getContainer();
        // WIs without a container or an active unit get no event. Their sequence changes are still
        // applied by the caller.
        if(container == null) {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Couldn't find container for the work instruction %s", inWorkInstruction.toString()));
            }
            return;
        }
        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), container);
        if(unit == null) {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Couldn't find unit for the work instruction %s", inWorkInstruction.toString()));
            }
            return;
        }
        ServicesManager sm = (ServicesManager)Roastery.getBean("servicesManager");
        try {
            sm.recordEvent(EventEnum.UNIT_PROPERTY_UPDATE, "Interleaving work instructions event", null, null, unit, inWiChanges, ArgoUtils.timeNow(), inWorkInstruction);
        } catch(BizViolation inBizViolation) {
            LOGGER.error(String.format("Error recording a unit property update for Unit %s", unit.toString()), inBizViolation);
        }
    }


}
