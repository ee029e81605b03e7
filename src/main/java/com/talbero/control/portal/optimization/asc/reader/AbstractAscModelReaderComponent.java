package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicates;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.util.IAscBlockCache;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An abstract IAscModelReaderComponent implementation with some utility methods.
 */
public abstract class AbstractAscModelReaderComponent extends AssertionCollector
                                                      implements IAscModelReaderComponent {
    /**
     * Call this method to execute the IAscModelReaderComponent (i.e. read / "extract"
     * information from the optimization model to execute external actions.
     *
     * @param inContext The context this run will use to read the model and apply changes.
     * @throws BizViolation If a violation occurs.
     */
    @Override
    public void run(IAscModelReaderContext inContext) throws BizViolation {
        // The context is stored before any hook runs, so getContext() is already valid inside
        // preconditionsCheck, beforeProcess, doRun and afterProcess.
        _context = inContext;

        // A failing precondition throws before beforeProcess, so no timer mark is pushed and
        // nothing is logged as entering.
        preconditionsCheck(inContext);

        beforeProcess(inContext);
        // afterProcess runs only when doRun returns normally, so a BizViolation or an
        // AssertionError from doRun leaves the timer mark pushed by beforeProcess unreported.
        doRun(inContext);
        afterProcess(inContext);
    }

    /**
     * By default, an IAscModelReaderComponent will always be enabled.  Subclassees can override this
     * behavior when appropriate (for example, to prevent execution in simulation mode).
     *
     * @param inContext The runtime context.
     * @return True if the component is enabled for the current context.
     */
    @Override
    public boolean isEnabled(IAscModelReaderContext inContext) {
        // run() never consults this itself, so the caller must check isEnabled before calling run.
        return true;
    }

    /**
     * The actual implementation of the read and apply ASC updates to the APPDB.
     *
     * @param inContext The runtime context of the solution-to-e-tas / e-tas-to-solution process.
     * @throws BizViolation
     */
    protected abstract void doRun(IAscModelReaderContext inContext) throws BizViolation;

    /**
     * Returns the Logger to use for this component.
     *
     * @return The non-null Logger to notify.
     */
    protected abstract Logger getLogger();

    /**
     * The main implementation of isEnabled() should ensure that this component
     * is applicable to the current runtime context.  Since isEnabled() is allowed
     * to return FALSE (disabling the behavior of this component), the preconditionsCheck()
     * can be used to enforce component-specific requirements (fail the "run" with
     * a PRE-specific error message if a precondition is not met).
     *
     * @param inContext The runtime context.
     *
     * @throws BizViolation if the precondition failed and the entire run should be aborted.
     */
    protected void preconditionsCheck(IAscModelReaderContext inContext) throws BizViolation {
        // default is to do nothing specific
    }

    /**
     * Called by run() before doRun() does any work.
     *
     * @param inContext The context for this run().
     */
    protected void beforeProcess(IAscModelReaderContext inContext) {
        // By default, notify the Logger.
        getLogger().debug("entering: " + getClass().getSimpleName());
        markTime();
    }

    /**
     * Called by run() after doRun() has completed its work.
     *
     * @param inContext The context for this run().
     */
    protected void afterProcess(IAscModelReaderContext inContext) {
        // By default, notify the Logger.
        reportTime(Level.DEBUG, "finished: " + getClass().getSimpleName());
    }

    /**
     * Let AssertionError be handled (propagated back to caller).
     *
     * @param inError The AssertionError to "handle".
     */

    @Override
    protected void handleAssertionError(AssertionError inError) {
        super.handleAssertionError(inError);

        // ALWAYS perform a simple throw() after delegating an AssertionError to the handler.
        throw inError;
    }

    /**
     * Returns the IAscModelReaderContext object set before doRun is called.
     *
     * @return <p>The IAscModelReaderContext object used for the current run.</p>
     */
    protected final IAscModelReaderContext getContext() {
        // This is null until run() has been called on this instance.
        return _context;
    }

    protected void markTime() {
        // push and poll both work on the head of the deque, so marks behave as a stack. Nested
        // markTime/reportTime pairs are matched innermost first.
        _markedTimes.push(System.currentTimeMillis());
    }

    protected void reportTime(Level inLevel, String inMessage) {
        // poll returns null on an empty deque, so a reportTime with no matching markTime logs
        // nothing at all.
        Long markTime = _markedTimes.poll();
        if (markTime != null) {
            long elapsed = System.currentTimeMillis() - markTime;
            inMessage = "timer: " + inMessage + " [elapsed time: " + elapsed + "ms]";
            getLogger().log(inLevel, inMessage);
        }
    }

    /**
     * Returns the transfer type for the specified pair of LocPositions.  The transfer type determines
     * whether the ASC_MOVE's synchronization status should be "in a transfer zone" (hard or soft).
     *
     * @param inFromPosition The FROM position.
     * @param inToPosition   The TO position.
     * @param inUfv          The UFV
     * @return The computed value.
     */
    @NotNull
    protected ControlHorizTransferTypeEnum calculateTransferType(@NotNull LocPosition inFromPosition,
                                                                 @NotNull LocPosition inToPosition,
                                                                 WaMovePurposeEnum inMovePurpose,
                                                                 UnitFacilityVisit inUfv) {
        ControlHorizTransferTypeEnum retVal;
        // Intrastack moves get NO_TRANSFER whatever the rack flags of either position.
        if (!AscMove.isIntrastack(inMovePurpose)) {
            if (!inFromPosition.isRack() && !inToPosition.isRack()) {
                retVal = ControlHorizTransferTypeEnum.SYNC_SOFT;
            } else if (inFromPosition.isRack()) {
                // A null UFV is treated as a non-reefer and yields ASYNC_PUT_HARD.
                if (inUfv != null && AscSchedulerUtils.isReefer(inUfv)) {
                    LOGGER.debug("Reefer in rack has transfer type SYNC_SOFT");
                    retVal = ControlHorizTransferTypeEnum.SYNC_SOFT;
                } else {
                    retVal = ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
                }
            } else {
                // Reached only when just the TO position is a rack.
                retVal = ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
            }
        } else {
            retVal = ControlHorizTransferTypeEnum.NO_TRANSFER;
        }

        return retVal;
    }

    /**
     * Returns a collection of AscMove GKEYs that correspond to ongoing moves reported in the
     * run's ICandidateMoves.
     *
     * @return The non-null collection of GKEYs.
     */
    protected Collection<Serializable> getAscMoveGkeysForOngoingMoves() {
        // The set removes duplicate gkeys. The result is empty, not null, when no move is both
        // ongoing and backed by an AscMove entity.
        Set<Serializable> gkeys = new HashSet<Serializable>();
        for (ICandidateMove ongoingMove : getContext().getCandidateMoves().filter(
            Predicates.and(ICandidateMove.ONGOING, ICandidateMove.HAS_ASC_MOVE_ENTITY))) {
            gkeys.add(ongoingMove.getAscMoveEntity().getAscmoveGkey());
        }
        return gkeys;
    }

    /**
     * Given a set of ASC candidat moves, it returns the gkeys of UFV objects referenced for
     * moves that should be accepted (i.e. the GTN would like an action to be taken).
     *
     * @return The non-null collection of GKEYs.
     */
    protected Set<Serializable> findUfvGkeysForAcceptedMoves() {
        Set<Serializable> ufvGkeys = new HashSet<Serializable>();
        for (ICandidateMove move : getContext().getCandidateMoves().filter(CandidateMoveState.ACCEPTED)) {
            Serializable ufvGkey = move.getUfvGkey();
            // Moves with a null UFV gkey are logged and skipped. A UFV shared by several accepted
            // moves appears only once.
            if (ufvGkey != null) {
                ufvGkeys.add(move.getUfvGkey());
            } else {
                getLogger().warn("found an ACCEPTED candidate move with a null ufv gkey: " + move);
            }
        }
        return ufvGkeys;
    }

    /**
     * Given a set of ASC candidat moves, it returns the gkeys of UFV objects referenced for
     * moves that are being DEFERRED (i.e. moves that the algorithm would like to delay for another horizon).
     *
     * @return The non-null collection of GKEYs.
     */
    protected Set<Serializable> findUfvGkeysForDeferredMoves() {
        Set<Serializable> ufvGkeys = new HashSet<Serializable>();
        for (ICandidateMove move : getContext().getCandidateMoves().filter(CandidateMoveState.DEFERRED)) {
            Serializable ufvGkey = move.getUfvGkey();
            // Same null handling and de-duplication as for accepted moves.
            if (ufvGkey != null) {
                ufvGkeys.add(move.getUfvGkey());
            } else {
                getLogger().warn("found an DEFERRED candidate move with a null ufv gkey: " + move);
            }
        }
        return ufvGkeys;
    }

    protected String prependClassName(String inMessage) {
        // The result is the simple class name, a single space, and then the message unchanged.
        return this.getClass().getSimpleName() + " " + inMessage;
    }

    /**
     * This Comparator sorts candidate moves such that the most urgent moves are at the beginning of the list.
     */
    protected static final Comparator<ICandidateMove> ASCENDING_EMT_CANDIDATE_MOVE_COMPARATOR =
        new Comparator<ICandidateMove>() {
            @Override
            public int compare(ICandidateMove inMove1, ICandidateMove inMove2) {
                // Moves without a work instruction sort after those with one, and two such moves
                // compare as equal.
                if (!inMove1.hasWorkInstruction()) {
                    return inMove2.hasWorkInstruction() ? 1 : 0;
                } else if (!inMove2.hasWorkInstruction()) {
                    return inMove1.hasWorkInstruction() ? -1 : 0;
                } else {
                    // A move without an estimated move time sorts after one with a time, and two
                    // such moves compare as equal. An earlier time sorts first.
                    Date emt1 = inMove1.getWorkInstruction().getWiEstimatedMoveTime();
                    Date emt2 = inMove2.getWorkInstruction().getWiEstimatedMoveTime();
                    if (emt1 == null) {
                        return emt2 == null ? 0 : 1;
                    } else if (emt2 == null) {
                        return -1;
                    }
                    return emt1.compareTo(emt2);
                }
            }
        };

    /**
     * Determines whether the work instruction involves a manned ITV: either its carry or fetch CHE
     * is a non-automated ITV, or it has an assigned chassis.
     *
     * @param inWorkInstruction The workInstruction to check for ITV move validity.
     * @return True if the work instruction is an ITV move.
     */
    protected boolean isUtrWorkInstruction(WorkInstruction inWorkInstruction) {
        if (inWorkInstruction != null) {
            // Grab the fields we are going to use.
            String carryCheId = inWorkInstruction.getWiMoveHistory() != null ? inWorkInstruction.getWiMoveHistory()
                .getMvhsCarryCheId() : null;
            String fetchCheId = inWorkInstruction.getWiMoveHistory() != null ? inWorkInstruction.getWiMoveHistory()
                .getMvhsFetchCheId() : null;
            Yard wiYard = inWorkInstruction.getWiUyv() != null ? inWorkInstruction.getWiUyv().getUyvYard() : null;

            // If the carry or fetch CHE of the work instruction is a non-automated ITV, the move
            // requires the assistance of that ITV.
            if (carryCheId != null && !carryCheId.trim().isEmpty() && wiYard != null) {
                Che che = Che.findCheByShortName(carryCheId, wiYard);
                // Only a manned ITV counts. Automated ITVs and CHEs that cannot be found fall
                // through to the next check.
                if (che != null && che.isItv() && !che.isAutomatedChe()) {
                    return true;
                }
            }
            if (fetchCheId != null && !fetchCheId.trim().isEmpty() && wiYard != null) {
                Che che = Che.findCheByShortName(fetchCheId, wiYard);
                if (che != null && che.isItv() && !che.isAutomatedChe()) {
                    return true;
                }
            }
            // A work instruction with an assigned chassis also counts as an ITV move.
            String assignedChassis = inWorkInstruction.getWiAssignedChassId();
            // A non-blank assigned chassis id alone makes this true, even when neither CHE
            // resolves.
            if (assignedChassis != null && !assignedChassis.trim().isEmpty()) {
                return true;
            }
        }
        // A null work instruction also ends up here and returns false.
        return false;
    }

    protected boolean isUfvInTransferZone(UnitFacilityVisit inUfv) {
        if (inUfv == null) {
            return false;
        }

        LocPosition position = inUfv.getUfvLastKnownPosition();
        if (position == null) {
            return false;
        }

        // The context must carry an IAscBlockCache under "ASC_BLOCK_CACHE". A null UFV or a null
        // position returns false before the cache is read.
        IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
        List<StackBlock> tzList = blockCache.getTransferZoneBlocks();
        return AscSchedulerUtils.isPositionInBlock(position, tzList);
    }

    protected boolean isCheInTransferZone(Che inChe) {
        if (inChe == null) {
            return false;
        }

        LocPosition position = inChe.getCheLastKnownLocPos();
        if (position == null) {
            return false;
        }

        // Same cache requirement as the UFV check. A null CHE or a CHE with no last known position
        // returns false first.
        IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
        List<StackBlock> tzList = blockCache.getTransferZoneBlocks();
        return AscSchedulerUtils.isPositionInBlock(position, tzList);
    }

    /**
     * Retrieve the transfer time for a pair of inbound ITV move. They must have the same transfer
     * point.
     *
     * @param inAscWi - One of the ASC work instruction associated with the ITV moves.
     * @return The transfer time for the inbound ITV moves.
     */
    @Nullable
    protected Date findTransferTimeForInboundItv(WorkInstruction inAscWi) {
        StackBlock mainStowageBlock = (StackBlock) _context.getOptionalProperty("MAIN_STOWAGE_BLOCK");

        // Get a work assignment for the ITV move
        WorkAssignment itvWa = inAscWi.getWiItvWorkAssignment();
        if (itvWa == null) {
            LOGGER.warn("findTransferTimeForInboundItv, cannot find ITV work assignment for " + inAscWi);
            return null;
        }

        // Transfer time now is either when then ITV arrives at the ASC block OR the start time of the JSP when the move
        // reach the ATROW_TO_DROP_CONTR state
        Date arrivalTimeInTp = null;
        Che waChe = itvWa.getWorkassignmentChe();
        if (waChe != null) {

            // Check if the ITV already at TP
            EcEvent event = null;
            // Only the first AYDR event is used. Its timestamp takes precedence over any job step
            // projection.
            List<EcEvent> events = EcEvent.findByWaAndEventType(itvWa.getWorkassignmentGkey(), "AYDR");
            if (events != null && !events.isEmpty()) {
                event = events.get(0);
            }
            if (event != null) {
                arrivalTimeInTp = event.getEceventTimestamp();
                if (arrivalTimeInTp != null) {
                    // mainStowageBlock is dereferenced whenever the work assignment has a CHE, so
                    // MAIN_STOWAGE_BLOCK must then be set on the context.
                    LOGGER.debug("ITV " + waChe.getCheShortName() + " already at ASC block " + mainStowageBlock.getAbnName() +
                        " [gkey=" + mainStowageBlock.getAbnGkey() + "] - using arrival time [" + arrivalTimeInTp + "] as transfer time");

                } else {
                    LOGGER.debug("ITV " + waChe.getCheShortName() + " already at ASC block " + mainStowageBlock.getAbnName() +
                        " [gkey=" + mainStowageBlock.getAbnGkey() + "] - but event has NULL timestamp - use job step projection as transfer time");

                }
            } else {
                LOGGER.debug("ITV " + waChe.getCheShortName() + " at ASC block " + mainStowageBlock.getAbnName() +
                    " [gkey=" + mainStowageBlock.getAbnGkey() + "] - no arrival event found - use job step projection as transfer time");

            }
        }

        // The projection is the fallback when there is no CHE, no arrival event, or an event
        // without a timestamp.
        if (arrivalTimeInTp == null) {
            CheJobStepStateEnum itvJobStepStateOfInterest = CheJobStepStateEnum.ATROWTODROPCNTR;
            // The list is used without a null check, so the finder is relied on to return a list,
            // possibly an empty one. An empty list ends with a null return.
            List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(itvWa.getWorkassignmentGkey(),
                itvJobStepStateOfInterest);

            JobStepProjection jsp = null;
            if (jsps.size() == 1) {
                jsp = jsps.get(0);
            } else if (jsps.size() > 1) {
                // With several projections, a TWIN_SECOND dispatch order picks the second entry
                // and any other order picks the first. At least two entries exist at this point,
                // so index 1 is in range.
                JobExecutionOrderEnum dispatch = AbstractJobExecutionOrderEnum.convertFrom(inAscWi.getWiItvDispatchOrder());
                if (JobExecutionOrderEnum.TWIN_SECOND.equals(dispatch)) {
                    jsp = jsps.get(1);
                } else {
                    // For first or single the selection entails getting the assignment in the first position.
                    jsp = jsps.get(0);
                }
            }

            // If no job step projection was found, log it and give up.
            if (jsp == null) {
                LOGGER.warn("findTransferTimeForInboundItv, cannot locate job step projection for " + itvWa);
                return null;
            }

            // Use the start time of the job step projection as the transfer time.
            arrivalTimeInTp = jsp.getStartTime();
            if (arrivalTimeInTp == null) {
                LOGGER.error("findTransferTimeForInboundItv, the job step projection contains a null Date: " + jsp);
                return null;
            }

            LOGGER.debug("findTransferTimeForInboundItv, transfer time from job step projections: " + arrivalTimeInTp + " " + jsp);
        }

        return arrivalTimeInTp;
    }


    /**
     * Retrieve the transfer time for a pair of outbound ITV move. They must have the same transfer
     * point.
     *
     * @param inItvWi - One of the work instruction associated with the ITV
     * @return The time for the outbound ITV move to arrive at the TP.
     */
    @Nullable
    protected Date findTransferTimeForOutboundItv(WorkInstruction inItvWi) {
        StackBlock mainStowageBlock = (StackBlock) _context.getOptionalProperty("MAIN_STOWAGE_BLOCK");

        // Get a work assignment for the ITV move
        WorkAssignment itvWa = inItvWi.getWiItvWorkAssignment();
        if (itvWa == null) {
            LOGGER.warn("findTransferTimeForOutboundItv, cannot find agv work assignment for " + inItvWi);
            return null;
        }

        // Transfer time now is either when then ITV arrives at the ASC block OR the start time of the JSP when the move
        // reach the ATROW_TO_COLLECT_CONTR state
        Date arrivalTimeInTp = null;
        Che waChe = itvWa.getWorkassignmentChe();
        if (waChe != null) {
            waChe.getCheJobStepStateEnum();

            // Check if the ITV already at TP
            EcEvent event = null;
            // Mirrors the inbound lookup, but uses the AYCO event and the ATROWTOCOLLECTCNTR
            // state.
            List<EcEvent> events = EcEvent.findByWaAndEventType(itvWa.getWorkassignmentGkey(), "AYCO");
            if (events != null && !events.isEmpty()) {
                event = events.get(0);
            }
            if (event != null) {
                arrivalTimeInTp = event.getEceventTimestamp();
                if (arrivalTimeInTp != null) {
                    LOGGER.debug("ITV " + waChe.getCheShortName() + " already at ASC block " + mainStowageBlock.getAbnName() +
                        " [gkey=" + mainStowageBlock.getAbnGkey() + "] - using arrival time [" + arrivalTimeInTp + "] as transfer time");

                } else {
                    LOGGER.debug("ITV " + waChe.getCheShortName() + " already at ASC block " + mainStowageBlock.getAbnName() +
                        " [gkey=" + mainStowageBlock.getAbnGkey() + "] - but event has NULL timestamp - use job step projection as transfer time");

                }
            } else {
                LOGGER.debug("ITV " + waChe.getCheShortName() + " at ASC block " + mainStowageBlock.getAbnName() +
                    " [gkey=" + mainStowageBlock.getAbnGkey() + "] - no arrival event found - use job step projection as transfer time");

            }
        }

        if (arrivalTimeInTp == null) {
            CheJobStepStateEnum itvJobStepStateOfInterest = CheJobStepStateEnum.ATROWTOCOLLECTCNTR;
            List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(itvWa.getWorkassignmentGkey(),
                itvJobStepStateOfInterest);

            JobStepProjection jsp = null;
            if (jsps.size() == 1) {
                jsp = jsps.get(0);
            } else if (jsps.size() > 1) {
                // Same twin selection as the inbound case: TWIN_SECOND takes index 1 and
                // everything else takes index 0.
                JobExecutionOrderEnum dispatch = AbstractJobExecutionOrderEnum.convertFrom(inItvWi.getWiItvDispatchOrder());
                if (JobExecutionOrderEnum.TWIN_SECOND.equals(dispatch)) {
                    jsp = jsps.get(1);
                } else {
                    // For first or single the selection entails getting the assignment in the first position.
                    jsp = jsps.get(0);
                }
            }

            // If no job step projection was found, log it and give up.
            if (jsp == null) {
                LOGGER.warn("findTransferTimeForOutboundItv, cannot locate agv/utr job step projection for " + itvWa);
                return null;
            }

            // Use the start time of the job step projection as the transfer time.
            arrivalTimeInTp = jsp.getStartTime();
            if (arrivalTimeInTp == null) {
                LOGGER.warn("findTransferTimeForOutboundItv, the job step projection contains a null Date: " + jsp);
                return null;
            }

            LOGGER.debug("findTransferTimeForOutboundItv, transfer time from job step projections: " + jsp);
        }

        return arrivalTimeInTp;
    }

    /**
     * Get a default transfer time that is a short offset (5) after the external context snapshot time.
     *
     * @return The default transfer time a move that is already at TP.
     */
    protected Date getDefaultTransferTimeForReadyInboundMove() {
        Date snapshotTime = _context.getModel().getSnapshotTime();
        // The snapshot time anchors the result, so repeated calls within one run return the same
        // time.
        return AscSchedulerUtils.getAbsoluteTime(5, snapshotTime);
    }

    /**
     * Get a default transfer time that is a longer offset (15 * 60) after the external context snapshot time.
     *
     * @return The default transfer time for cases that are not specified.
     */
    protected Date getDefaultTransferTimeForUnknownCases() {
        Date snapshotTime = _context.getModel().getSnapshotTime();
        // 15 * 60 = 900 offset units, which is 180 times the offset of 5 used for moves already at
        // the transfer point.
        return AscSchedulerUtils.getAbsoluteTime(15 * 60, snapshotTime);
    }

    /**
     * Converts the outcome of a TZ decker call into an APPDB-based LocPosition oject.
     *
     * @param inWi         The work instruction associated with the slot choice.
     * @param inSlotChoice The slot choice.
     * @return The non-null LocPosition object, or null if the slot choice is null or
     * its contents are incomplete or invalid (e.g. cannot load the block or stack associated w/ the slot choice.
     */

    protected LocPosition convertSlotChoiceToLocPosition(WorkInstruction inWi,
                                                         SlotChoiceCompletionEvent inSlotChoice) {
        // Check parameters.
        if (inSlotChoice == null) {
            LOGGER.warn("slot choice should not be null: " + inWi);
            return null;
        }
        // Tiers are counted from 1, so a tier of 0 or below is rejected before any lookup.
        if (inSlotChoice.getChosenSlot() == null || inSlotChoice.getStackKey() == null || inSlotChoice.getTier() < 1) {
            LOGGER.warn("slot choice has invalid data [" + inSlotChoice + "]");
            return null;
        }
        Yard yard = ContextHelper.getThreadYard();
        if (yard == null) {
            LOGGER.warn("yard cannot be null");
            return null;
        }
        UnitYardVisit uyv = inWi.getWiUyv();
        if (uyv == null) {
            LOGGER.warn("uyv on work instruction cannot be null: " + inWi);
            return null;
        }

        // See if we can actually retrieve the specified stack.
        IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
        // An unknown stack key yields null here and the slot choice is rejected.
        YardStack yardStack = blockCache.getYardStack(inSlotChoice.getStackKey());
        if (yardStack == null) {
            LOGGER.warn("cannot load transfer point yard stack: " + inSlotChoice);
            return null;
        }

        // If the tier does not return a valid tier name, reject the slot choice.
        String tierName = yardStack.getTierName(inSlotChoice.getTier());
        // A tier that the stack cannot name, for example one above its height, is rejected.
        if (tierName == null) {
            LOGGER.warn("tier name could not be determined for the transfer point: " + inSlotChoice);
            return null;
        }

        // Everything seems reasonable.  Create and return the LocPosition object.
        try {
            return AscSchedulerUtils.createLocPosition(ContextHelper.getThreadYard(), inWi.getWiUyv(), yardStack, tierName);
        } catch (BizViolation inBizViolation) {
            String message = "Failed trying to create a LocPosition based on the slot choice returned from the TZ Decker [" + inBizViolation.toString() + "]";
            LOGGER.warn(message, inBizViolation);
            return null;
        }
    }

    /**
     * Every markTime should be paired with a reportTime, because unmatched marks stay on this
     * per-instance deque.
     */
    private Deque<Long> _markedTimes = new LinkedList<Long>();

    private IAscModelReaderContext _context;

    private static final Logger LOGGER = Logger.getLogger(AbstractAscModelReaderComponent.class);
}
