/*
 * Supplies the shared run sequence and helper logic for ASC model reader components, which examine
 * candidate moves and their work instructions against a model snapshot. run stores the reader
 * context, runs preconditionsCheck, reads the configuration provider, then wraps the subclass's
 * doRun between an entry log with a pushed time mark and afterProcess, which pops that mark to log
 * the elapsed time. The helpers depend on that stored context: its candidate move collection,
 * snapshot time, and optional properties such as the block cache, waypoint factory and yard bin
 * model. They decide exchange-lane and transfer-zone membership, derive transfer and completion
 * times from chassis move events, equipment events or job step projections with stale-projection
 * fallbacks, and write audit messages, exclusions and optional properties onto candidate moves.
 * Assertion failures are rethrown, so a failed check ends the run.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IAscMoveRequestDataProvider;
import com.talbero.control.business.api.IAscMoveValidationResult;
import com.talbero.control.business.api.IAscMoveValidator;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.CachedAscMoveValidatorDataProvider;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.IYcTwinLiftFeasibilityRequest;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.services.business.IServicesFinder;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply doRun and getLogger and may override the precondition, before and after hooks.
 * Extending AssertionCollector gives the assertTrue, assertNotNull and fail helpers used below,
 * and handleAssertionError turns their failures into thrown errors.
 */
public abstract class AbstractAscModelReaderComponent extends AssertionCollector
        implements IAscModelReaderComponent {

    /**
     * Template method; the order of steps matters. The context is stored first because
     * preconditionsCheck and every helper reach it through getContext. The config provider is read
     * only after the precondition check passes. beforeProcess pushes the time mark that
     * afterProcess pops. A BizViolation from preconditionsCheck or doRun propagates out of this
     * method, so the steps after it do not run.
     */
    @Override
    public void run(IAscModelReaderContext inContext) throws BizViolation {

        _context = inContext;

        preconditionsCheck(inContext);

        _configProvider = _context.getConfigProvider();

        beforeProcess(inContext);
        doRun(inContext);
        afterProcess(inContext);
    }

    /**
     * Default is always enabled; a subclass overrides this to let the caller skip the component
     * for a given context.
     */
    @Override
    public boolean isEnabled(IAscModelReaderContext inContext) {
        return true;
    }

    /**
     * Performs the component's actual work. By the time this is called, getContext and
     * getConfigProvider return the values for this run.
     */
    protected abstract void doRun(IAscModelReaderContext inContext)
            throws BizViolation;

    /**
     * Used for the entry and timing messages and several warnings, so they appear under the
     * subclass's own logger rather than the shared static LOGGER.
     */
    protected abstract Logger getLogger();

    /**
     * Default performs no checks. An override that throws BizViolation stops run before the config
     * provider is read and before beforeProcess or doRun are reached.
     */
    protected void preconditionsCheck(IAscModelReaderContext inContext)
            throws BizViolation {

    }

    protected void beforeProcess(IAscModelReaderContext inContext) {

        // Logged at debug, while the matching finish message in afterProcess is logged at TRACE.
        getLogger().debug("entering: " + getClass().getSimpleName());

        // This mark is paired with the reportTime call in afterProcess; an override of either hook
        // that drops its call leaves the pair unbalanced.
        markTime();
    }

    protected void afterProcess(IAscModelReaderContext inContext) {
        // Pops the mark pushed in beforeProcess and logs the elapsed milliseconds at TRACE level.
        reportTime(Level.TRACE, "finished: " + getClass().getSimpleName());

    }

    /**
     * After the superclass handling, the error is rethrown, so any assertion helper that routes
     * its failure here ends the current run instead of letting it continue with bad data.
     */
    @Override
    protected void handleAssertionError(AssertionError inError) {
        super.handleAssertionError(inError);
        throw inError;
    }

    /**
     * Returns the context stored by the latest run call; before the first run it is null.
     */
    protected final IAscModelReaderContext getContext() {
        return _context;
    }

    /**
     * Holds the provider read from the context during run; null before the first run.
     */
    protected IAscConfigurationProvider getConfigProvider() {
        return _configProvider;
    }

    // --------------------------------------------------------------------------
    /**
     * Marks the time point just before beginning
     */
    protected void markTime() {
        // LinkedList.push adds at the head and reportTime polls from the head, so marks pair
        // last-in-first-out and nested timings each report their own interval.
        _markedTimes.push(System.currentTimeMillis());
    }

    /**
     * Reports the time elapsed since the preceding invocation of markTime() with
     * the given message.
     *
     * @param inLevel
     *            The logging level to report the time
     * @param inMessage
     *            The message to be reported with the timing
     */
    protected void reportTime(Level inLevel, String inMessage) {
        // poll returns null when no mark is pending, and then nothing is logged at all.
        Long markTime = _markedTimes.poll();
        if (markTime != null) {
            // For example, a mark of 1000 ms and a current time of 1250 ms give elapsed 250 and a
            // message ending in "[elapsed time: 250ms]".
            long elapsed = System.currentTimeMillis() - markTime;
            inMessage = "timer: " + inMessage + " [elapsed time: " + elapsed + "ms]";
            getLogger().log(inLevel, inMessage);
        }
    }

    /**
     * Both bins are resolved to yard stacks through the block cache, and the second stack must
     * belong to the first stack's block. In a straddle block whose transfer zone association is
     * ROWHIGH or ROWLOW, sharing a lane means the two stacks' sections have the same row index; in
     * every other case only the identical bin counts as the same lane. A null argument or a bin
     * the cache cannot map to a stack gives false.
     */
    public boolean areAbstractBinsInTheSameExchangeLane( @NotNull AbstractBin inAbstractBinOne, @NotNull AbstractBin inAbstractBinTwo) {

        if (inAbstractBinOne != null && inAbstractBinTwo != null) {
            // The block cache is taken from the context's optional property "ASC_BLOCK_CACHE" and
            // is dereferenced without a null check.
            IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");

            YardStack yardStackOne = blockCache.getYardStack(inAbstractBinOne.getAbnGkey());
            YardStack yardStackTwo = blockCache.getYardStack(inAbstractBinTwo.getAbnGkey());

            if (yardStackOne == null || yardStackTwo == null) {
                return false;
            }

            // Membership is tested against the list of stacks the cache holds for the first
            // stack's owning block, not by comparing block references directly.
            StackBlock stackBlock = yardStackOne.getOwningBlock();
            if (!blockCache.getYardStacksInBlock(stackBlock).contains(yardStackTwo)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("areAbstractBinsInSameExchangeLane(): the yardStack " + yardStackOne + " is not in the same block as " + yardStackTwo);
                }
                return false;
            }

            TZBlockAssociationEnum tzBlockAssociationEnum = blockCache.getTzBlockAssociation(stackBlock);
            // For example, in a straddle block associated ROWLOW, two different stacks whose
            // sections both have row index 4 are in the same lane and this returns true.
            if (stackBlock.isStraddleBlock() && (TZBlockAssociationEnum.ROWHIGH.equals(tzBlockAssociationEnum) || TZBlockAssociationEnum.ROWLOW.equals(tzBlockAssociationEnum))) {
                return yardStackOne.getYardSection().getAsnRowIndex().equals(yardStackTwo.getYardSection().getAsnRowIndex());
            }
            // Outside that straddle case, two different bins in the same block are treated as
            // different lanes.
            return inAbstractBinOne.getAbnGkey().equals(inAbstractBinTwo.getAbnGkey());

        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("areAbstractBinsInTheSameExchangeLane(): at least one argument to the method is null");
            }
            return false;
        }
    }



    public boolean areWaypointsInSameExchangeLane(IAscWaypoint inAscWaypointOne, IAscWaypoint inAscWaypointTwo) {
        if (inAscWaypointOne != null && inAscWaypointTwo != null) {

            // Each waypoint's bin gkey is loaded as an AbstractBin; a gkey with no stored bin
            // yields null, which the called method turns into false.
            AbstractBin aBinOne = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inAscWaypointOne.getBinGkey());
            AbstractBin aBinTwo = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inAscWaypointTwo.getBinGkey());

            return areAbstractBinsInTheSameExchangeLane(aBinOne, aBinTwo);
        } else {
            return false;
        }
    }

    /**
     * Compares the transfer zone waypoints of the two moves; if either move has none, the moves
     * cannot share a lane and the result is false.
     */
    public boolean areMovesUsingSameExchangeLane(IAscMove inMoveOne, IAscMove inMoveTwo){

        IAscWaypoint waypointForFirstMove = inMoveOne.getTZWaypointForMove();
        IAscWaypoint waypointForSecondMove = inMoveTwo.getTZWaypointForMove();

        if (waypointForFirstMove != null && waypointForSecondMove != null) {
            return areWaypointsInSameExchangeLane(waypointForFirstMove, waypointForSecondMove);
        }
        else {
            return false;
        }
    }


    /**
     * Intrastack purposes always get NO_TRANSFER whatever the positions. Otherwise the from
     * position is checked first: neither asynchronous gives SYNC_SOFT, an asynchronous from
     * position gives ASYNC_PUT_HARD even when the to position is asynchronous too, and only an
     * asynchronous to position gives ASYNC_FETCH_SOFT.
     */
    @NotNull
    protected ControlHorizTransferTypeEnum calculateTransferType(@NotNull LocPosition inFromPosition,
                                                                 @NotNull LocPosition inToPosition,
                                                                 WaMovePurposeEnum inMovePurpose) {

        if (!AscMove.isIntrastack(inMovePurpose)) {

            if (!inFromPosition.isAsynchronousTp() && !inToPosition.isAsynchronousTp()) {

                return ControlHorizTransferTypeEnum.SYNC_SOFT;

            } else if (inFromPosition.isAsynchronousTp()) {

                return ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;

            } else {

                return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
            }

        } else {
            return ControlHorizTransferTypeEnum.NO_TRANSFER;
        }
    }

    /**
     * Collects the AscMove entity gkeys of candidate moves that are both ONGOING and have an
     * AscMove entity; combining the two predicates means getAscMoveEntity is only called on moves
     * that passed the entity check. The set drops duplicate gkeys.
     */
    protected Collection<Serializable> getAscMoveGkeysForOngoingMoves() {

        Set<Serializable> gkeys = new HashSet<>();

        for (ICandidateMove ongoingMove : getContext().getCandidateMoves().filter(Predicates.and(ICandidateMove.ONGOING, ICandidateMove.HAS_ASC_MOVE_ENTITY))) {
            gkeys.add(ongoingMove.getAscMoveEntity().getAscmoveGkey());
        }

        return gkeys;
    }

    /**
     * Returns a set of ufv gkeys for all accepted ASC valid moves in the current model.
     */
    protected Set<Serializable> findUfvGkeysForAcceptedMoves() {

        // A HashSet, so several accepted moves on the same unit visit contribute one gkey.
        Set<Serializable> ufvGkeys = new HashSet<>();

        for (ICandidateMove move : getContext().getCandidateMoves().filter(CandidateMoveState.ACCEPTED)) {
            Serializable ufvGkey = move.getUfvGkey();
            // A null gkey is logged and skipped rather than added, so the returned set never holds
            // null.
            if (ufvGkey != null) {
                ufvGkeys.add(move.getUfvGkey());
            } else {
                getLogger().warn("found an ACCEPTED candidate move with a null ufv gkey: " + move);
            }
        }

        return ufvGkeys;
    }


    /**
     * Returns a set of ufv gkeys for all deferred ASC valid moves in the current model.
     */
    protected Set<Serializable> findUfvGkeysForDeferredMoves() {

        // Same rules as the accepted variant, applied to DEFERRED moves: duplicates collapse and
        // null gkeys are logged and left out.
        Set<Serializable> ufvGkeys = new HashSet<>();

        for (ICandidateMove move : getContext().getCandidateMoves().filter(CandidateMoveState.DEFERRED)) {
            Serializable ufvGkey = move.getUfvGkey();
            if (ufvGkey != null) {
                ufvGkeys.add(move.getUfvGkey());
            } else {
                getLogger().warn("found an DEFERRED candidate move with a null ufv gkey: " + move);
            }
        }

        return ufvGkeys;
    }

    protected String prependClassName(String inMessage) {
        // The result is the runtime subclass's simple name, a single space, then the message.
        return this.getClass().getSimpleName() + " " + inMessage;
    }

    protected Comparator<ICandidateMove> getAscendingEmtComparator() {
        // Moves without a work instruction sort after those with one, and two such moves compare
        // as equal; among moves with work instructions, the existing rule for estimated move times
        // then applies. For example, moves with times T+2, T+1, no time and no work instruction
        // sort as T+1, T+2, no time, no work instruction.
        return new Comparator<ICandidateMove>() {
            @Override
            public int compare(ICandidateMove inMove1, ICandidateMove inMove2) {

                if (!inMove1.hasWorkInstruction()) {
                    // Only inMove1 lacks a work instruction here when inMove2 has one, so inMove1
                    // sorts later; when neither has one they tie.
                    return inMove2.hasWorkInstruction() ? 1 : 0;

                }

                if (!inMove2.hasWorkInstruction()) {
                    // inMove1 is known to have a work instruction at this point, so this branch
                    // always yields -1, placing inMove1 first.
                    return inMove1.hasWorkInstruction() ? - 1 : 0;
                }

                // A move without an estimated move time sorts after one with a time, and two
                // such moves compare as equal.
                Date emt1 = inMove1.getWiEstimatedMoveTime();
                Date emt2 = inMove2.getWiEstimatedMoveTime();
                if (emt1 == null) {
                    return emt2 == null ? 0 : 1;
                } else if (emt2 == null) {
                    return -1;
                }
                return emt1.compareTo(emt2);
            }
        };
    }

    protected Comparator<ICandidateMove> getDescendingTierComparator() {
        // Orders by the tier of the cached from position, highest first. A missing from position
        // is treated like a missing tier.
        return new Comparator<ICandidateMove>() {
            @Override
            public int compare(ICandidateMove inMove1, ICandidateMove inMove2) {

                LocPosition locPos1 = inMove1.getWiFromPositionCached();
                LocPosition locPos2 = inMove2.getWiFromPositionCached();

                Long tier1 = locPos1 == null ? null : locPos1.getPosTier();
                Long tier2 = locPos2 == null ? null : locPos2.getPosTier();

                // higher tiers sort first; moves without a tier sort before any tier
                if (tier1 == null) {
                    return tier2 != null ? -1 : 0;
                }

                if (tier2 == null) {
                    return 1;
                }

                // The arguments are swapped relative to natural order to make the sort descending;
                // for example tiers 3 and 1 give a negative result, so tier 3 sorts first.
                return Long.compare(tier2, tier1);
            }
        };
    }

    /**
     * A null visit counts as outside the transfer zone; otherwise the unit visit's last known
     * position is tested.
     */
    protected boolean isUfvInTransferZone(UnitFacilityVisit inUfv) {
        if (inUfv == null) {
            return false;
        }
        return isPositionInTransferZone(inUfv.getUfvLastKnownPosition());
    }

    /**
     * A null CHE counts as outside; otherwise its last known position is tested.
     */
    protected boolean isCheInTransferZone(Che inChe) {
        if (inChe == null) {
            return false;
        }
        return isPositionInTransferZone(inChe.getCheLastKnownLocPos());
    }

    protected boolean isPositionInTransferZone(@Nullable LocPosition inLocPosition) {
        if (inLocPosition == null) {
            return false;
        }
        // Only the blocks the cache lists as transfer zone blocks are checked, so a position in an
        // ordinary stowage block gives false.
        IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
        List<StackBlock> tzList = blockCache.getTransferZoneBlocks();
        return AscSchedulerUtils.isPositionInBlock(inLocPosition, tzList);
    }

    @Nullable
    protected Date findTransferTimeForInboundItv(WorkInstruction inAscWi,
                                                 ICandidateMove inAscMove) {
        Date arrivalTimeInTp;
        // The decoupled setting is read directly here rather than through the cached
        // isDecoupledOperation flag.
        if (ArgoXpsUtils.isDecoupledTruckOperation() && doesWiHaveAssignedChassis(inAscWi)) {
            arrivalTimeInTp = findTransferTimeForInboundChassis(inAscMove, inAscWi);
        } else {
            arrivalTimeInTp = findTransferTimeForItvFromEvent(inAscWi, "AYDR");
            if (arrivalTimeInTp == null) {
                arrivalTimeInTp = findTransferTimeFromAtRowProjection(inAscWi, CheJobStepStateEnum.ATROWTODROPCNTR);
            }
        }
        return arrivalTimeInTp;
    }

    /**
     * Finds the transfer time for an outbound ITV work instruction.
     */
    @Nullable
    protected Date findTransferTimeForOutboundItv(WorkInstruction inItvWi, ICandidateMove inAscMove) {
        Date arrivalTimeInTp = null;
        if (ArgoXpsUtils.isDecoupledTruckOperation() && doesWiHaveAssignedChassis(inItvWi)) {
            arrivalTimeInTp = findTransferTimeForOutboundChassis(inAscMove, inItvWi);
        } else if ("AGV_MOVE_COMPONENT".equals(inAscMove.getComponentId())) {
            //  If this is an AGV, prefer transfer time from move time
            Date moveTime = getEstimatedMoveTime(inItvWi);
            // Without an estimated move time, the AGV case falls back to the same event and
            // projection sources as other components.
            if (moveTime != null) {
                arrivalTimeInTp = findTransferTimeForItvFromMoveTime(inItvWi, moveTime);
            } else {
                arrivalTimeInTp = findTransferTimeForItvFromEventOrRowProjection(inItvWi);
            }
        } else {
            arrivalTimeInTp = findTransferTimeForItvFromEventOrRowProjection(inItvWi);
        }
        return arrivalTimeInTp;
    }

    /**
     * Uses the first event of type "AYCO" and falls back to the ATROWTOCOLLECTCNTR job step
     * projection; null when neither yields a time.
     */
    protected Date findTransferTimeForItvFromEventOrRowProjection(WorkInstruction inItvWi) {
        Date arrivalTimeInTp;
        arrivalTimeInTp = findTransferTimeForItvFromEvent(inItvWi, "AYCO");
        if (arrivalTimeInTp == null) {
            arrivalTimeInTp = findTransferTimeFromAtRowProjection(inItvWi, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        }
        return arrivalTimeInTp;
    }

    protected Date findTransferTimeForItvFromMoveTime(WorkInstruction inItvWi, Date inMoveTime) {
        Date arrivalTimeInTp;
        // The configured offset is in seconds, as it is applied with addSeconds.
        double ladenAgvDriveTime = getConfigProvider().getAhtArrivalTimeOffsetFromMoveTime();
        // The double is cast to int before subtracting, which truncates toward zero; for example
        // an offset of 90.7 with move time T gives T minus 90 seconds.
        arrivalTimeInTp = DateUtils.addSeconds(inMoveTime, -(int) (ladenAgvDriveTime));
        LOGGER.debug(String.format("AGV %s with move time %s, AGV laden drive time %s, and AGV planned fetch time %s",
                inItvWi.describeWi(), inMoveTime, ladenAgvDriveTime, arrivalTimeInTp));
        return arrivalTimeInTp;
    }

    protected ICandidateMoveCollection getCandidateMovesFromContext() {
        return getContext().getCandidateMoves();
    }

    protected Date getEstimatedMoveTime(WorkInstruction inItvWi) {
        // The estimate is worked out by ControlUtils relative to the snapshot time of the current
        // model.
        return ControlUtils.findEstimatedMoveTime(getContext().getModel().getSnapshotTime(), inItvWi);
    }

    protected boolean doesWiHaveAssignedChassis(WorkInstruction inItvWi) {
        String assignedChassis = inItvWi.getWiAssignedChassId();
        // Both a null and an empty chassis id count as no assigned chassis.
        return !Strings.isNullOrEmpty(assignedChassis);
    }

    protected Date findTransferTimeForInboundChassis(ICandidateMove inCandidateMove, WorkInstruction inItvWi) {
        // Inbound chassis moves never use the estimated move time branch of the shared method.
        return findTransferTimeForChassis(inCandidateMove, inItvWi, false);
    }

    protected Date findTransferTimeForOutboundChassis(ICandidateMove inCandidateMove, WorkInstruction inItvWi) {
        // Outbound chassis moves use the work instruction's estimated move time less the outbound
        // offset when that time is known.
        return findTransferTimeForChassis(inCandidateMove, inItvWi, true);
    }

    protected boolean isPositionAnywhereInBlock(LocPosition inPosition) {
        // Unlike isPositionInTransferZone, this tests against every block the cache holds, not
        // only transfer zone blocks.
        IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
        List<StackBlock> blocks = blockCache.getAllBlocks();
        return AscSchedulerUtils.isPositionInBlock(inPosition, blocks);
    }

    @Nullable
    protected TruckVisitDetails getTvDetails(WorkInstruction inWi) {
        if (inWi.getWiTvGkey() == null) {
            return null;
        }

        CarrierVisit truckVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, inWi.getWiTvGkey());
        if (truckVisit != null) {
            return TruckVisitDetails.resolveFromCv(truckVisit);
        }
        return null;
    }


    // --------------------------------------------------------------------------
    /**
     * @param inIsOutboundMove whether the candidate move is an outbound move
     */
    private Date findTransferTimeForChassis(ICandidateMove inCandidateMove, WorkInstruction inItvWi, boolean inIsOutboundMove) {

        Date arrivalTimeInTp = null;
        UnitManager um = (UnitManager) Roastery.getBean("unitManager");
        UnitFacilityVisit chsUfv = null;
        try {
            chsUfv = um.findActiveUfvForUnitDigits(inItvWi.getWiAssignedChassId());
        } catch (Exception e) {
            LOGGER.debug("Exception caught finding UFV for UTR WI assigned chassis" + e);
        }

        if (chsUfv != null && isUfvInTransferZone(chsUfv)) {

            // LATEST MOVE EVENT for chassis is arrival event for UTR WI
            MoveEvent arrivalEvent = MoveEvent.getLastRecordedYardMove(chsUfv);
            // The chassis's most recent recorded yard move is taken as its arrival; with none, the
            // time is null and later branches fall back to the snapshot.
            Date arrivalEventTime = arrivalEvent != null ? arrivalEvent.getEventTime() : null;
            // this is gonna be an inbound or outbound chassis move . in either case, we still use UTRs arrival time
            ITruck utrTruck = new BasicTruck("UTR:" + inItvWi.getWiAssignedChassId());
            // When no move event exists the truck's arrival time is set to the snapshot time,
            // although the value returned below in that case is a minute earlier.
            utrTruck.setTruckTpArrivalTime(arrivalEventTime != null ? arrivalEventTime : _context.getModel().getSnapshotTime());
            inCandidateMove.getSnapshotMove().setOptionalProperty("ASSIGNED_UTR_CHASSIS", utrTruck);

            // Starts with this work instruction's EMT; it can be replaced below for rail loads.
            Date wiEMT = inItvWi.getWiEstimatedMoveTime();

            // For a rail load whose destination is not yet a rail position, the EMT of the next
            // work instruction is used when one exists, otherwise the original EMT is kept.
            if (inItvWi.getWiMoveKind().equals(WiMoveKindEnum.RailLoad) && !inItvWi.getWiToPosition().isRailPosition()) {
                WorkInstruction railCarWi = inItvWi.getNextWorkInstruction();
                wiEMT = railCarWi == null ? wiEMT : railCarWi.getWiEstimatedMoveTime();
            }


            //  For an outbound chassis move, the transfer time is the EMT less the outbound chassis offset
            if (inIsOutboundMove && wiEMT != null) {

                // The offset in seconds is converted to milliseconds; for example an EMT T with
                // the default 360 s offset gives T minus 360000 ms. This branch returns at once,
                // after the truck property above has already been set.
                return new Date(wiEMT.getTime() - TimeUnit.MILLISECONDS.convert(getWiEmtOffsetSecondsForOutboundChassis(inItvWi), TimeUnit.SECONDS));
            } else if (arrivalEvent != null) {
                LOGGER.debug("UTR WI [" + inItvWi.toString() + "] using time of last recorded yard move " + arrivalEvent.getEventTime());
                arrivalTimeInTp = arrivalEvent.getEventTime();
            } else {
                LOGGER.debug("UTR WI [" + inItvWi.toString() + "] no move event found for chassis - use one minute in past");
                Date snapshotTime = _context.getModel().getSnapshotTime();
                // The fallback is 60000 ms before the snapshot time, so the arrival lies in the
                // past relative to the snapshot.
                arrivalTimeInTp = new Date(snapshotTime.getTime() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
            }

        } else {
            LOGGER.debug("UTR WI [" + inItvWi.toString() + "]  chassis not in TZ");
        }
        return arrivalTimeInTp;
    }

    //  Offset in seconds subtracted from the EMT of an outbound chassis move
    protected Long getWiEmtOffsetSecondsForOutboundChassis(@NotNull WorkInstruction inItvWi) {
        return TimeUnit.SECONDS.convert(6, TimeUnit.MINUTES);
    }

    /**
     * Returns null when the work instruction has no ITV work assignment. With one, the projection
     * for the given job step state is chosen, its start time is the result, and a start time older
     * than the stale threshold is replaced by the stale default. When no projection exists, the
     * result is one minute before the snapshot if the assignment's CHE is in a transfer zone,
     * otherwise null.
     */
    protected Date findTransferTimeFromAtRowProjection(WorkInstruction inItvWi, CheJobStepStateEnum inJobStepStateEnum) {
        Date arrivalTimeInTp = null;
        // This debug line is written on every call, before any projection lookup.
        LOGGER.debug("WI (gkey=" + inItvWi.getWiGkey() + ") - no arrival event found - use job step projection as transfer time");

        WorkAssignment itvWa = inItvWi.getWiItvWorkAssignment();
        if (itvWa != null) {

            List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(itvWa.getWorkassignmentGkey(), inJobStepStateEnum);
            JobStepProjection jsp = null;

            //  With several projections, the second of a twin takes the second projection
            if (jsps.size() == 1) {
                // A single projection is used regardless of the dispatch order.
                jsp = jsps.get(0);
            } else if (jsps.size() > 1) {
                // With two or more projections, only a work instruction dispatched as TWIN_SECOND
                // takes the second one; every other dispatch order takes the first, and any beyond
                // the second are ignored.
                JobExecutionOrderEnum dispatch = AbstractJobExecutionOrderEnum.convertFrom(inItvWi.getWiItvDispatchOrder());
                if (JobExecutionOrderEnum.TWIN_SECOND.equals(dispatch)) {
                    jsp = jsps.get(1);
                } else {
                    jsp = jsps.get(0);
                }
            }

            // jsp stays null only when the query returned no projections.
            if (jsp == null) {
                Che workAssignmentChe = itvWa.getWorkassignmentChe();
                if (workAssignmentChe != null && isCheInTransferZone(workAssignmentChe)) {
                    LOGGER.debug("findTransferTimeFromAtRowProjection, cannot locate agv/utr job step projection for " + itvWa + " - use one minute in past");
                    Date snapshotTime = _context.getModel().getSnapshotTime();
                    // One minute before the snapshot, the same fallback as for a chassis with no
                    // move event.
                    arrivalTimeInTp = new Date(snapshotTime.getTime() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
                    return arrivalTimeInTp;
                } else {
                    return null;
                }
            }

            arrivalTimeInTp = jsp.getStartTime();
            Date snapshotTime = _context.getModel().getSnapshotTime();
            // For example, with snapshot time S the threshold is S minus 30 s: a projected start
            // of S minus 45 s is stale and becomes S plus 3 minutes, while S minus 10 s is kept.
            Date staleProjectionThreshold = getStaleProjectionThreshold(snapshotTime);

            // A projection without a start time is logged as a warning and yields null rather than
            // a default.
            if (arrivalTimeInTp == null) {
                LOGGER.warn("findTransferTimeFromAtRowProjection, the job step projection contains a null Date: " + jsp);
                return null;
            }

            if (arrivalTimeInTp.before(staleProjectionThreshold)) {
                //  Projected transfer times that are stale (more than 30 seconds old) should send the move to 3 minutes in the future
                Date defaultTransTime = getDefaultTransferTimeForStaleProjections();
                LOGGER.warn("findTransferTimeFromAtRowProjection, transfer time from job step projections is too old to be valid; using default time [snapshotTime="
                        + snapshotTime + " jobstepTime=" + arrivalTimeInTp + " jsp=" + jsp + " defaultTime=" + defaultTransTime + "]");
                arrivalTimeInTp = defaultTransTime;

            } else {
                LOGGER.debug("findTransferTimeFromAtRowProjection, transfer time from job step projections: " + jsp);
            }
        }
        return arrivalTimeInTp;
    }

    /**
     * Uses the end time of the last job step projection of the ITV work assignment. It returns
     * null when there is no assignment, no last projection, or a null end time, and replaces an
     * end time older than 30 s before the snapshot with the stale default of snapshot plus 3
     * minutes.
     */
    @Nullable
    protected Date findCompletionTimeProjection(WorkInstruction inItvWi) {
        Date timeOfCompletion = null;
        LOGGER.debug("WI (gkey=" + inItvWi.getWiGkey() + ") - no arrival event found - use job step projection as transfer time");

        WorkAssignment itvWa = inItvWi.getWiItvWorkAssignment();
        if (itvWa != null) {
            // Unlike the transfer time lookup, this uses the last job step regardless of state and
            // has no CHE-in-zone fallback.
            JobStepProjection jsp = JobStepProjection.findLastJobStep(itvWa);
            if (jsp == null) {
                LOGGER.warn("findCompletionTimeProjection, the job step projection could not be found: " + itvWa.describeWa());
                return null;
            }

            timeOfCompletion = jsp.getEndTime();
            Date snapshotTime = _context.getModel().getSnapshotTime();
            Date staleProjectionThreshold = getStaleProjectionThreshold(snapshotTime);

            if (timeOfCompletion == null) {
                LOGGER.warn("findCompletionTimeProjection, the job step projection contains a null Date: " + jsp);
                return null;
            }

            if (timeOfCompletion.before(staleProjectionThreshold)) {
                //  Projected transfer times that are stale (more than 30 seconds old) should send the move to 3 minutes in the future
                Date defaultTransTime = getDefaultTransferTimeForStaleProjections();
                LOGGER.warn("findCompletionTimeProjection, end time from job step projection is too old to be valid; using default time [snapshotTime="
                        + snapshotTime + " jobstepTime=" + timeOfCompletion + " jsp=" + jsp + " defaultTime=" + defaultTransTime + "]");
                timeOfCompletion = defaultTransTime;

            } else {
                LOGGER.debug("findCompletionTimeProjection, end time from job step projection: " + jsp);
            }
        }
        return timeOfCompletion;
    }

    /**
     * Returns the time of the first event of the given type recorded for the ITV work assignment of the WI.
     */
    protected Date findTransferTimeForItvFromEvent(WorkInstruction inItvWi, String inEventType) {

        // This may be null. It is read only in the debug log, which is reached once an
        // event with a timestamp has been found.
        StackBlock mainStowageBlock = (StackBlock) _context.getOptionalProperty("MAIN_STOWAGE_BLOCK");

        // Left null unless an event with a timestamp is found.
        Date arrivalTimeInTp = null;
        WorkAssignment itvWa = inItvWi.getWiItvWorkAssignment();

        if (itvWa == null) {
            LOGGER.warn("findTransferTimeForItvFromEvent, cannot find itv work assignment for " + inItvWi);
            return null;
        }

        Che waChe = itvWa.getWorkassignmentChe();
        // An assignment without a CHE returns null without querying any events.
        if (waChe != null) {
            EcEvent event = null;
            List<EcEvent> events = EcEvent.findByWaAndEventType(itvWa.getWorkassignmentGkey(), inEventType);

            // A null or empty event list both leave the result null.
            if (events != null && !events.isEmpty()) {
                event = events.get(0);
            }
            if (event != null) {
                arrivalTimeInTp = event.getEceventTimestamp();
                if (arrivalTimeInTp != null) {
                    LOGGER.debug("ITV " + waChe.getCheShortName() + " already at ASC block " + (mainStowageBlock != null ? mainStowageBlock.getAbnName() : null)
                            + " [gkey=" + (mainStowageBlock != null ? mainStowageBlock.getAbnGkey() : null) + "] - using arrival time [" + arrivalTimeInTp
                            + "] as transfer time");
                }
            }
        }
        return arrivalTimeInTp;
    }

    /**
     * For example, a snapshot time of 100000 ms gives a threshold of 70000 ms; any projected time
     * before it counts as stale.
     */
    protected Date getStaleProjectionThreshold(@NotNull Date inSnapshotTime) {
        //  Projected transfer times that are stale (more than a specified time before snapshot time) are not to be trusted
        long snapshotTimeLessBuffer = inSnapshotTime.getTime() - TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
        return new Date(snapshotTimeLessBuffer);
    }

    /**
     * Snapshot time plus 180000 ms, used by both projection lookups to replace stale times.
     */
    protected Date getDefaultTransferTimeForStaleProjections() {
        Date snapshotTime = _context.getModel().getSnapshotTime();
        return new Date(snapshotTime.getTime() + TimeUnit.MINUTES.toMillis(3));
    }

    /**
     * Both ready-move defaults pass 5 to AscSchedulerUtils.getAbsoluteTime against the snapshot
     * time, while the unknown-case default passes 900, so unknown cases fall later by the same
     * unit.
     */
    protected Date getDefaultTransferTimeForReadyInboundMove() {
        Date snapshotTime = _context.getModel().getSnapshotTime();
        return AscSchedulerUtils.getAbsoluteTime(5, snapshotTime);
    }

    protected Date getDefaultTransferTimeForReadyOutboundMove() {
        Date snapshotTime = _context.getModel().getSnapshotTime();
        return AscSchedulerUtils.getAbsoluteTime(5, snapshotTime);
    }

    protected Date getDefaultTransferTimeForUnknownCases() {
        Date snapshotTime = _context.getModel().getSnapshotTime();
        return AscSchedulerUtils.getAbsoluteTime(900, snapshotTime);
    }

    /**
     * Builds a yard position in the chosen stack at the chosen tier, using the unit visit's basic
     * length. Every validation failure logs a warning and returns null: a null slot choice, a
     * missing slot name or stack key, a tier below 1, no thread yard, no unit visit on the work
     * instruction, or a stack key the block cache does not know.
     */
    protected LocPosition convertSlotChoiceToLocPosition(WorkInstruction inWi, SlotChoiceCompletionEvent inSlotChoice) {

        if (inSlotChoice == null) {
            LOGGER.warn("slot choice should not be null: " + inWi);
            return null;
        }
        // Tier 0 and negative tiers are rejected, so the smallest accepted tier is 1.
        if (inSlotChoice.getChosenSlotName() == null || inSlotChoice.getStackKey() == null ||
                inSlotChoice.getTier() < 1) {
            LOGGER.warn("slot choice has invalid data [" + inSlotChoice + "]");
            return null;
        }

        Yard yard = ContextHelper.getThreadYard();
        if (yard == null) {
            LOGGER.warn("yard cannot be null");
            return null;
        }

        UnitFacilityVisit ufv = inWi.getWiUfv();
        if (ufv == null) {
            LOGGER.warn("ufv on work instruction cannot be null: " + inWi);
            return null;
        }

        IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
        // The stack is resolved through the block cache rather than loaded from the database.
        YardStack yardStack = blockCache.getYardStack(inSlotChoice.getStackKey());
        if (yardStack == null) {
            LOGGER.warn("cannot load transfer point yard stack: " + inSlotChoice);
            return null;
        }

        return LocPosition.createYardPosition(ContextHelper.getThreadYard(), yardStack, "", ufv.getBasicLength(), inSlotChoice.getTier());
    }

    /**
     * Every outcome adds an audit message to the move. The container counts as in the transfer
     * zone only when its unit visit has a last known position with a bin inside a transfer zone
     * block; only then is UTR_MOVE_POSITION set to the work instruction's destination, and on
     * false the property is left as it was.
     */
    protected boolean isContainerInTransferZone(@NotNull WorkInstruction inWorkInstruction, @NotNull ICandidateMove inMove) {
        UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
        if (ufv == null) {
            inMove.addAuditMessage("isContainerInTransferZone=false, there is no ufv associated with the work instruction, " + inWorkInstruction);
            return false;
        }

        LocPosition lastKnownPosition = ufv.getUfvLastKnownPosition();
        // A position without a bin is rejected here with its own audit message before the zone
        // test.
        if (lastKnownPosition != null && lastKnownPosition.getPosBin() != null) {

            if (!isUfvInTransferZone(ufv)) {
                inMove.addAuditMessage("isContainerInTransferZone=false, ufv is not in transfer zone, " + ufv + ", last known position=" + lastKnownPosition);
                return false;
            }
            inMove.addAuditMessage("isContainerInTransferZone=true, ufv is in transfer zone, " + ufv + ", last known position=" + lastKnownPosition);
            inMove.setOptionalProperty(UTR_MOVE_POSITION, inWorkInstruction.getWiToPosition());
            return true;

        } else {
            inMove.addAuditMessage("isContainerInTransferZone=false, the ufv last known location is null or does not have a bin, " + lastKnownPosition);
            return false;
        }
    }
    
    /**
     * The decoupled setting is read once per component instance and cached in the Boolean field;
     * later calls return the cached value without re-reading it.
     */
    protected boolean isDecoupledOperation() {
    		if (_isDecoupledOperation == null) {
    			_isDecoupledOperation = ArgoXpsUtils.isDecoupledTruckOperation();
    			LOGGER.trace("ArgoXpsUtils.isDecoupledTruckOperation = " + _isDecoupledOperation);
    		}
    		return _isDecoupledOperation;
    }

    /**
     * Delegates the decision to the ascMoveValidator bean, passing a data provider built from the
     * work instruction and the block cache. The result and its audit text are always recorded;
     * only a true result stores the validator's outbound destination as UTR_MOVE_POSITION.
     */
    protected boolean isChassisInTransferZoneToCollect(@NotNull ICandidateMove inMove, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
        IAscMoveValidator ascMoveValidator = (IAscMoveValidator) Roastery.getBean("ascMoveValidator");
        IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
        IAscMoveRequestDataProvider request = new CachedAscMoveValidatorDataProvider(inWorkInstruction, blockCache);
        IAscMoveValidationResult result = ascMoveValidator.isChassisInTransferZoneToCollect(request);
        inMove.addAuditMessage("isChassisInTransferZoneToCollect: " + result.isTrue()+ " - " + result.getAuditMessage());
        if (result.isTrue()) {
            inMove.setOptionalProperty(UTR_MOVE_POSITION, result.getDestinationForOutboundMove());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same flow as the chassis check, but asks the validator about a coupled UTR; on false the
     * move's UTR_MOVE_POSITION is not touched.
     */
    protected boolean isCoupledUtrInTransferZoneToCollect(@NotNull ICandidateMove inMove, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
        IAscMoveValidator ascMoveValidator = (IAscMoveValidator) Roastery.getBean("ascMoveValidator");
        IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
        IAscMoveRequestDataProvider request = new CachedAscMoveValidatorDataProvider(inWorkInstruction, blockCache);
        IAscMoveValidationResult result = ascMoveValidator.isCoupledUtrInTransferZoneToCollect(request);
        inMove.addAuditMessage("isCoupledUtrInTransferZoneToCollect: " + result.isTrue()+ " - " + result.getAuditMessage());
        if (result.isTrue()) {
            inMove.setOptionalProperty(UTR_MOVE_POSITION, result.getDestinationForOutboundMove());
            return true;
        } else {
            return false;
        }
    }

    /**
     * All four conditions must hold: an active ITV work assignment, a CHE on it, a CHE job step
     * state equal to the expected one, and a last known position with a bin inside a transfer
     * zone. Failures are audited at TRACE, success at the default level.
     */
    protected boolean isCoupledUtrConfirmedInTransferZone(@NotNull ICandidateMove inMove, @NotNull WorkInstruction inWorkInstruction, @NotNull CheJobStepStateEnum inExpectedJobStepState) {

        WorkAssignment utrWa = getActiveWorkAssignmentForWi(inWorkInstruction);
        if (utrWa == null) {
            inMove.addAuditMessage(Level.TRACE, "isCoupledUtrConfirmedInTransferZone=false, itvWorkAssignment is null " + inWorkInstruction);
            return false;
        }

        Che utr = utrWa.getWorkassignmentChe();
        if (utr == null) {
            inMove.addAuditMessage(Level.TRACE, "isCoupledUtrConfirmedInTransferZone=false, workAssignmentChe is null " + utrWa);
            return false;
        }

        CheJobStepStateEnum utrJobStepState = utr.getCheJobStepStateEnum();
        if (!inExpectedJobStepState.equals(utrJobStepState)) {
            inMove.addAuditMessage(Level.TRACE, "isCoupledUtrConfirmedInTransferZone=false, unexpected job step state, " + "expecting " + inExpectedJobStepState.getName() + ", found " + utrJobStepState + ", " + utrWa);
            return false;
        }


        LocPosition utrLastKnownPosition =  utr.getCheLastKnownLocPos();
        if (utrLastKnownPosition != null && utrLastKnownPosition.getPosBin() != null) {
            
            if (!isCheInTransferZone(utr)) {
                inMove.addAuditMessage(Level.TRACE, "isCoupledUtrConfirmedInTransferZone=false, utr last known position is not in the block " + utr + ", " + utrLastKnownPosition);
                return false;
            }
            inMove.addAuditMessage("isCoupledUtrConfirmedInTransferZone=true, the utr was CONFIRMED in the transfer zone " + utr + ", " + utrLastKnownPosition);
            // Unlike the collect checks, a confirmed UTR clears UTR_MOVE_POSITION to null instead
            // of storing a destination.
            inMove.setOptionalProperty(UTR_MOVE_POSITION, null);
            return true;

        } else {
            inMove.addAuditMessage(Level.TRACE, "isCoupledUtrConfirmedInTransferZone=false, utr last known position is null or has no bin " + utr + ", " + utrLastKnownPosition);
            return false;
        }
    }


    // --------------------------------------------------------------------------
    /**
     * Excludes the candidate move when its from or to position is null, or when it is planned to the yard stack
     * it is currently stowed in. Returns true when the move was excluded.
     */
    protected boolean excludeIfFromAndToPositionAreEqual(@NotNull ICandidateMove inMove) {

        WorkInstruction wi = inMove.getWorkInstruction();
        LocPosition wiToPosition = inMove.getWiToPositionCached();
        LocPosition wiFromPosition = inMove.getWiFromPositionCached();

        // Either cached position being null marks the move excluded and reports it as excluded.
        if ((wiToPosition == null) || (wiFromPosition == null)) {
            inMove.setStateExcluded("filter work instruction, the from or to position is null [from pos=" + wiFromPosition 
                    + ", to pos=" + wiToPosition + "]");
            return true;
        }

        if (wiFromPosition.getPosBin() == null) {
            inMove.addAuditMessage("The from position does not have an associated bin [wi gkey=" + wi.getWiGkey() 
                    + ", from pos=" + wiFromPosition + ", to pos=" + wiToPosition + "]");
            return false;
        }

        AbstractBin fromBin = wiFromPosition.getPosBin();
        AbstractBin toBin = wiToPosition.getPosBin();
        if (AbstractBin.isBinInstanceOf(fromBin, YardStack.class)){

            YardStack owningToYardStack = YardStack.downcast(fromBin);
            // A downcast that returns null also falls through to the excluding branch, as does a
            // destination bin equal to the source stack.
            if (owningToYardStack != null && !owningToYardStack.equals(toBin)) {

                return false;
            } else {
                inMove.setStateExcluded("the WI destination is planned to the same Yard Stack as where it is current stowed; " 
                        + "to yard stack gkey=" + owningToYardStack + ", to pos=" + wiToPosition + "; "
                        + "from yard stack gkey=" + fromBin.getAbnGkey() + ", from pos=" + wiFromPosition + "]");

                return true;
            }

        } else {
            return false;
        }
    }

    /**
     * Derives the move purpose from the work instruction of the candidate move.
     */
    @NotNull
    protected WaMovePurposeEnum findMovePurposeFromWi(ICandidateMove inMove) {

        assertTrue(inMove.hasWorkInstruction());

        if (inMove.isWiOutbound()) {
            return WaMovePurposeEnum.TRANSFER_OUT;
        } else if (inMove.isWiInbound()) {
            return WaMovePurposeEnum.TRANSFER_IN;
        } else if (isIntraSplitMove(inMove)) {
            return WaMovePurposeEnum.SPLIT_INTRASTACK;
        } else {
            return WaMovePurposeEnum.INTRASTACK;
        }

    }

    /**
     * Returns true if the move kind is not allowed for the unit to the given position.
     */
    protected boolean isHoldForUnit(UnitFacilityVisit inUfv, WiMoveKindEnum inMoveKind, LocPosition inWiToPos) {

        if (inUfv == null) {
            return false;
        } else {
            Unit unit = inUfv.getUfvUnit();
            if (unit == null) {
                return false;
            }

            return !InventoryUtil.isMoveKindAllowed(inMoveKind, unit, inWiToPos);
        }
    }

    protected IAscWaypoint createWaypointForValidSlot(ChosenSlot inChosenSlot) {

        // The factory comes from the context property "WAYPOINT_FACTORY"; the chosen tier is cast
        // to int before building the waypoint.
        AscBinModelWaypointFactory waypointFactory = (AscBinModelWaypointFactory) _context.getOptionalProperty("WAYPOINT_FACTORY");
        return waypointFactory.createWaypointForBinGkey(inChosenSlot.getStackKey(), (int) inChosenSlot.getTier());
    }

    /**
     * Copies the persisted AscMove state onto the candidate move: context, entity, unit visit,
     * purpose, transfer type and time horizon. The start and end waypoints are rebuilt from the
     * origin and destination yard stack gkeys and tiers. A null AscMove fails the assertion and
     * ends the run.
     */
    protected void syncCandidateMoveWithAscMove(ICandidateMove inMove, AscMove inAscMove) {

        assertNotNull("syncCandidateMoveWithAscMove: requires non-null AscMove", inAscMove);

        inMove.setModelReaderContext(getContext());
        inMove.setAscMoveEntity(inAscMove);
        inMove.setTimeHorizon(inAscMove.getAscmoveTimeHorizon());
        inMove.setUfv(inAscMove.getUfv());
        AscBinModelWaypointFactory waypointFactory = (AscBinModelWaypointFactory) _context.getOptionalProperty("WAYPOINT_FACTORY");
        inMove.setStartWaypoint(waypointFactory.createWaypointForBinGkey(
                inAscMove.getAscmoveOriginYardStackGkey(), inAscMove.getAscmoveOriginTier().intValue()));
        inMove.setEndWaypoint(waypointFactory.createWaypointForBinGkey(
                inAscMove.getAscmoveDestYardStackGkey(), inAscMove.getAscmoveDestTier().intValue()));
        inMove.setMovePurpose(inAscMove.getAscmovePurpose());
        inMove.setTransferType(inAscMove.getAscmoveTransferType());
        inMove.setTimeHorizon(inAscMove.getAscmoveTimeHorizon());
    }

    /**
     * Returns the first stack the range yields. For ROWLOW the bay indexes are scanned from first
     * to last, otherwise from last to first, with cells always ascending within a bay. For
     * example, bays 2 to 4 and cells 1 to 2 are tried as (2,1), (2,2), (3,1)... for ROWLOW and as
     * (4,1), (4,2), (3,1)... otherwise.
     */
    protected YardStack findValidYardStack(IAscBlockRange inRange, TZBlockAssociationEnum inTzEnum) {
        YardBinModel ybm = (YardBinModel) getContext().getOptionalProperty("YARD_BIN_MODEL_ENTITY");
        // The block is looked up by the range's block name in the yard bin model stored under
        // "YARD_BIN_MODEL_ENTITY".
        StackBlock block = StackBlock.findStackBlock(ybm, inRange.getBlockName());

        if (TZBlockAssociationEnum.ROWLOW.equals(inTzEnum)) {
            for (int row = inRange.getFirstBayIndex(); row <= inRange.getLastBayIndex(); row++) {
                for (int col = inRange.getFirstCellIndex(); col <= inRange.getLastCellIndex(); col++) {
                    YardStack stack = AscSchedulerUtils.findYardStack(block, row, col);
                    if (stack != null) {
                        return stack;
                    }
                }
            }
        } else {
            for (int row = inRange.getLastBayIndex(); row >= inRange.getFirstBayIndex(); row--) {
                for (int col = inRange.getFirstCellIndex(); col <= inRange.getLastCellIndex(); col++) {
                    YardStack stack = AscSchedulerUtils.findYardStack(block, row, col);
                    if (stack != null) {
                        return stack;
                    }
                }
            }
        }

        // no valid stacks found
        fail("could not locate any valid yard stacks in block range: " + inRange);
        // Reached only after fail, which rethrows through handleAssertionError.
        return null;
    }

    /**
     * If the related UTR work instruction already starts in a transfer zone, its from position is
     * returned unchanged. Otherwise the closest transfer waypoint to the move's cached from
     * position is found, limited by the UTR move kind and worker reach, and turned into a tier 1
     * yard position using the UTR unit's basic length; null when no waypoint qualifies.
     */
    protected LocPosition findNearestTpForOutboundUtrMove(ICandidateMove inMove) {

        WorkInstruction utrWi = inMove.getRelatedUtrWi();
        if (isPositionInTransferZone(utrWi.getWiFromPosition())) {
            return utrWi.getWiFromPosition();
        } else {
            IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
            Yard yard = blockCache.getYard();
            AscBinModelWaypointFactory waypointFactory = (AscBinModelWaypointFactory) _context.getOptionalProperty("WAYPOINT_FACTORY");

            WiMoveKindEnum moveKind = utrWi.getWiMoveKind();
            IAscLayout layout = getContext().getModel().getASCLayout();
            IAscWaypoint startWaypoint = waypointFactory.createWaypointForLocPosition(inMove.getWiFromPositionCached());
            IAscWaypoint targetWp = findClosestTransferPoint(layout, startWaypoint, moveKind, getContext().getModel().getWorkers());

            if (targetWp != null) {
                EquipBasicLengthEnum basicLen = utrWi.getWiUfv().getBasicLength();
                return LocPosition.createYardPosition(yard, YardStack.hydrate(targetWp.getBinGkey()), "", basicLen, 1L);
            } else {
                return null;
            }
        }
    }

    /**
     * Scans every transfer zone waypoint of every block. A waypoint must allow the move kind and,
     * when workers are given, be reachable together with the start waypoint by one worker. Among
     * those, the smallest distanceTo wins, and the strict comparison keeps the earlier one on a
     * tie. Null workers skip the reach test; no qualifying waypoint gives null.
     */
    public IAscWaypoint findClosestTransferPoint(IAscLayout inLayout, IAscWaypoint inWaypoint, WiMoveKindEnum inMoveKind, IndexSet<IAscWorker> inAscWorkers) {

        double minDistance = Double.POSITIVE_INFINITY;
        IAscWaypoint closestWaypoint = null;

        for (IAscBlock b : inLayout.getBlocks()) {
            for (IAscTransferWaypoint tzWaypoint : b.getTransferZoneWaypoints()) {
                if (tzWaypoint.isMoveKindAllowed(inMoveKind)) {

                    boolean canWorkerAccessMove = true;
                    if (inAscWorkers != null) {

                        canWorkerAccessMove = isAnySingleWorkerAbleToReachBothWaypoints(inAscWorkers, inWaypoint, tzWaypoint);
                    }

                    if (canWorkerAccessMove) {

                        double testDistance = inWaypoint.distanceTo(tzWaypoint);
                        if (testDistance < minDistance) {
                            minDistance = testDistance;
                            closestWaypoint = tzWaypoint;
                        }
                    }
                }
            }
        }
        return closestWaypoint;
    }


    /**
     * One worker must reach both waypoints; two different workers each reaching one do not count.
     * Unavailable workers are skipped, and an empty collection gives false.
     */
    protected boolean isAnySingleWorkerAbleToReachBothWaypoints(@NotNull Iterable<IAscWorker> inWorkers, @NotNull IAscWaypoint inWaypoint1, @NotNull IAscWaypoint inWaypoint2) {
        for (IAscWorker worker : inWorkers) {
            if (worker.isAscWorkerAvailable() && worker.isAccessible(inWaypoint1) && worker.isAccessible(inWaypoint2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the ITV work assignment only when it has some active status, otherwise null.
     */
    protected WorkAssignment getActiveWorkAssignmentForWi(@NotNull WorkInstruction inWorkInstruction) {
        WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
        if (itvWa != null && itvWa.hasSomeActiveStatus()) {
            return itvWa;
        } else {
            return null;
        }
    }

    /**
     * Does nothing unless the work instruction has a truck visit gkey. TRANSPORT_ID is that gkey
     * as a string; TRANSPORT_SEQUENCE is set only for a positive transaction sequence.
     */
    protected void setTransportDetailsIfAvailable(ICandidateMove inMove) {

        WorkInstruction wi = inMove.getWorkInstruction();
        if (wi.getWiTvGkey() != null) {

            inMove.setOptionalProperty("TRANSPORT_ID", wi.getWiTvGkey().toString());
            int tranSeq = -1;
            if (wi.getWiTranGkey() != null) {
                TruckTransaction tran = (TruckTransaction) HibernateApi.getInstance().get(TruckTransaction.class, wi.getWiTranGkey());
                // A missing transaction or a missing sequence number both become -1, which fails
                // the positive check below.
                tranSeq = tran != null ? (tran.getTranSeqNbr() != null ? tran.getTranSeqNbr().intValue() : -1) : -1;
            } else {
                getLogger().debug("WI [gkey=" + wi.getWiGkey() + "] has no Truck Transaction gkey");
            }
            // A sequence of 0 is also treated as absent.
            if (tranSeq > 0) {
                inMove.setOptionalProperty("TRANSPORT_SEQUENCE", tranSeq);
            }
        }

    }


    // --------------------------------------------------------------------------
    /**
     * Create Control service event for schedule error
     *
     * @param inEntity
     *            Entity for which message is for.
     * @param inReason
     *            Message text.
     */
    protected void recordServiceEventsForSchedulerErrors(Entity inEntity, String inReason) {

        // Uses CHE_SCHEDULE_ERROR as the event type.
        recordServiceEventsForSchedulerErrors(inEntity, inReason, EventEnum.CHE_SCHEDULE_ERROR);
    }


    // --------------------------------------------------------------------------
    /**
     * Create Control service event for schedule error
     *
     * @param inEntity
     *            Entity for which message is for.
     * @param inReason
     *            Message text.
     */
    protected void recordServiceEventsForSchedulerErrors(Entity inEntity, String inReason, EventEnum inEventEnum) {

        // Reads the workers from the protected _ascModel field rather than from the context's
        // model. With no workers, nothing is recorded; otherwise the worker at index 1 supplies
        // the CHE gkey.
        IndexSet<IAscWorker> workers = _ascModel.getWorkers();
        if (!workers.isEmpty()) {
            IAscWorker worker = workers.getByIndex(1);
            recordServiceEventsForSchedulerErrors(inEntity, inReason, (Long) worker.getGkey(), inEventEnum);
        }
    }


    /**
     * Create Control service event for schedule error
     */
    protected void recordServiceEventsForSchedulerErrors(Entity inEntity, String inReason, Long inCheGkey, EventEnum inEventEnum) {

        // The entity's primary key and the CHE gkey are cast to Long and added to the current
        // model's monitoring event collector together with the reason and event type.
        _context.getModel().getMonitoringEventCollector().addEvent(inEntity.getEntityName(), (Long) inEntity.getPrimaryKey(), inReason, inCheGkey, inEventEnum);
    }


    // --------------------------------------------------------------------------
    /**
     * Returns boolean indicating whether ITV is null for the current candidate move.
     *
     * @param inMove is the candidate move.
     */
    protected boolean isItvNullForMove(ICandidateMove inMove) {

        if (inMove.getRelatedAgvWi() == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("isItvNullForMove(): cannot get the itv because move.getRelatedAgvWi() returned null for move " + inMove);
            }
            return true;
        }

        if (inMove.getRelatedAgvWi().getWiItv() == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("isItvNullForMove(): cannot get the itv because move.getRelatedAgvWi().getWiItv() returned null for move " + inMove);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns true when the WI is not a yard shift and its next or previous WI is not a yard shift either.
     */
    protected boolean isIntraSplitMove(ICandidateMove inMove) {
        WorkInstruction ascWi = inMove.getWorkInstruction();
        if (!WiMoveKindEnum.YardShift.equals(ascWi.getWiMoveKind())) {
            WorkInstruction nextAscWi = ascWi.getNextWorkInstruction();
            if (nextAscWi != null && !WiMoveKindEnum.YardShift.equals(nextAscWi.getWiMoveKind())) {
                return true;
            }
            WorkInstruction prevAscWi = ascWi.getPreviousWorkInstruction();
            if (prevAscWi != null && !WiMoveKindEnum.YardShift.equals(prevAscWi.getWiMoveKind())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps the two moves in an AscMoveTwinLiftFeasibilityRequest.
     */
    protected IYcTwinLiftFeasibilityRequest getTwinLiftFeasibilityRequest(@NotNull ICandidateMove inMove1, @NotNull ICandidateMove inMove2) {
        return new AscMoveTwinLiftFeasibilityRequest(inMove1, inMove2);
    }

    /**
     * Uses the stowage block end of the move: the end waypoint for inbound moves, the start
     * waypoint for outbound ones. Intrastack moves and a missing waypoint throw
     * IllegalArgumentException; the result is the first bay index of the waypoint's coordinates.
     */
    protected int getBayIndexInStowageBlock(ICandidateMove inMove) {

        if (!inMove.isWiInbound() && !inMove.isWiOutbound()){
            throw new IllegalArgumentException("Move should be Inbound or Outbound: " + inMove);
        }
        IAscWaypoint stowageBlockWaypoint = inMove.isWiInbound() ? inMove.getEndWaypoint() : inMove.getStartWaypoint();
        if (stowageBlockWaypoint == null){
            throw new IllegalArgumentException("StowageBlockWaypoint is null for move: " + inMove);
        }

        return stowageBlockWaypoint.getCoordinates().getFirstBayIndex();
    }

    /**
     * Walks from the position's bin to its parent section and that section's parent block, and
     * returns the section's row index only when the block gkey equals the context's block gkey. A
     * null position, a null bin, a bin that is not a yard stack, or another block gives an empty
     * result.
     */
    public OptionalInt getBayIndexForPositionInStowageBlock(LocPosition inLocPosition) {

        if (inLocPosition == null) {
            LOGGER.info("LocPosition is null, no bay index");
            return OptionalInt.empty();
        }
        AbstractBin yardStack = inLocPosition.getPosBin();

        if(yardStack == null) {
            LOGGER.debug("LocPosition has null bin: " + inLocPosition);
            return OptionalInt.empty();
        }

        if(!AbstractBin.isBinInstanceOf(yardStack, YardStack.class)){
            LOGGER.debug("bin is not a YardStack: " + yardStack);
            return OptionalInt.empty();
        }

        AbstractBin yardSection = yardStack.getAbnParentBin();
        AbstractBin stackBlock = yardSection.getAbnParentBin();

        if(!stackBlock.getAbnGkey().equals(getContext().getBlockGkey())) {
            LOGGER.debug("LocPosition is not in this stack block: " + inLocPosition);
            return OptionalInt.empty();
        }
        return OptionalInt.of(YardSection.downcast(yardSection).getAsnRowIndex().intValue());
    }

    /**
     * Static, so it can be used without a component instance; it looks up the "servicesFinder"
     * bean.
     */
    @NotNull
    public static IServicesFinder getServicesFinder() {
        return  (IServicesFinder) Roastery.getBean("servicesFinder");
    }

    //  True if the WI destination bin is the main stowage block
    protected boolean isWiPlannedToMainStowageBlock(@NotNull LocPosition inWiToPosition, @NotNull StackBlock inMainStowageBlock) {
        // A position without a bin is not planned to the block; otherwise the bin's gkey must
        // equal the block's gkey.
        return inWiToPosition.getPosBin() != null && inMainStowageBlock.getAbnGkey().equals(inWiToPosition.getPosBin().getAbnGkey());
    }

    /**
     * Stack of pending start times for markTime and reportTime, kept per component instance.
     */
    private Deque<Long> _markedTimes = new LinkedList<>();

    /**
     * Class-level logger shared by the helpers, separate from the subclass logger returned by
     * getLogger.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractAscModelReaderComponent.class);

    /**
     * Read only by the two-argument-plus-event overload of recordServiceEventsForSchedulerErrors.
     */
    protected IAscModel _ascModel;
    /**
     * Set by run from the context after the precondition check.
     */
    private IAscConfigurationProvider _configProvider;
    /**
     * Null until isDecoupledOperation first runs, then holds the cached setting.
     */
    private Boolean _isDecoupledOperation;

    /**
     * Optional-property key written by the transfer zone checks: a destination for collect and
     * container checks, null for a confirmed coupled UTR.
     */
    protected static final String UTR_MOVE_POSITION = "UTR_MOVE_POSITION";

    /**
     * Replaced at the start of each run; every helper that reads the context or snapshot time
     * depends on it.
     */
    private IAscModelReaderContext _context;
}
