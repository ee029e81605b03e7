/*
 * Builds housekeeping candidate moves for the ASC model, each one moving a unit to a
 * better-scoring slot within the main stowage block. beforeProcess caches the snapshot time,
 * workers, candidate collection and optional context properties; doRun then uses them in a fixed
 * order. Pre-existing housekeeping AscMove rows are first loaded as excluded candidates. Eligible
 * unit facility visits are then queried, sorted by score improvement, and matched to a reused or
 * new candidate. Candidates are accepted one by one up to a computed cap, and the rest are
 * excluded. Finally, pre-existing moves left unaccepted are marked deleted.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlField;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.BasicCandidateMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.control.portal.optimization.asc.util.HousekeepingInfo;
import com.talbero.control.portal.optimization.asc.util.IStackStatusProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AscHousekeepingFinderComponent extends AbstractAscModelReaderComponent {

    /**
     * Housekeeping runs only when the configuration provider reports it enabled.
     */
    public boolean isEnabled(IAscModelReaderContext inContext) {
        return inContext.getConfigProvider().isHousekeepingEnabled();
    }

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        // The fields cached here are read by every later step of doRun, so this must run first.
        // The main stowage block in particular is dereferenced by both the AscMove query and the
        // ufv query.
        super.beforeProcess(inContext);
        _snapshotTime = inContext.getModel().getSnapshotTime();
        _workers = inContext.getModel().getWorkers();
        _candidateMoves = inContext.getCandidateMoves();
        _mainStowageBlock = (StackBlock)inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
        _stackStatusProvider = (IStackStatusProvider)inContext.getOptionalProperty("STACK_STATUS_PROVIDER");
        _yard = (Yard)inContext.getOptionalProperty("YARD_ENTITY");
        _waypointFactory = (AscBinModelWaypointFactory)inContext.getOptionalProperty("WAYPOINT_FACTORY");
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) {
        // Pre-existing moves must be loaded before candidates are matched to ufvs, because
        // findOrCreateCandidateMoveForUfv reuses a loaded move for the same ufv instead of
        // creating a duplicate.
        createCandidateMovesForPreExistingHousekeepingMoves();
        markTime();
        List<UnitFacilityVisit> ufvs = queryHousekeepingUfvs();
        reportTime(Level.DEBUG, "housekeeping query returns " + ufvs.size() + " results");
        // Sorting before the acceptance loop means the cap keeps the largest score improvements
        // and excludes the smaller ones.
        sortHousekeepingMoves(ufvs);
        List<ICandidateMove> allHousekeepingCandidates = new LinkedList<ICandidateMove>();
        for (UnitFacilityVisit ufv : ufvs) {
            allHousekeepingCandidates.add(findOrCreateCandidateMoveForUfv(ufv));
        }
        int acceptedHousekeepingMoves = 0;
        // The cap is computed once, before any housekeeping move is accepted in this loop, so
        // moves accepted here do not lower it further.
        int maxHousekeepingCount = getMaxHousekeepingMoves();
        for (ICandidateMove m : allHousekeepingCandidates) {
            if (acceptedHousekeepingMoves < maxHousekeepingCount) {
                // acceptOrExclude can leave a move still included, for example when
                // acceptCandidateMove returns early. The branch below turns any such leftover into
                // an excluded move, so every candidate ends the loop either accepted or excluded.
                acceptOrExclude(m);
                if (m.isAccepted()) {
                    acceptedHousekeepingMoves++;
                } else if (!m.isExcluded()) {
                    m.setStateExcluded(prependClassName("any moves not explicitly accepted will be excluded"));
                }
            } else {
                // When the cap is zero, every candidate takes this branch, including reused
                // pre-existing moves.
                m.setStateExcluded(prependClassName("we have already accepted " + maxHousekeepingCount + " housekeeping moves"));
            }
        }

        // This runs after the acceptance loop, so it can tell which pre-existing moves were
        // accepted in this snapshot.
        deleteStaleHousekeepingCandidateMoves();
    }

    /**
     * Each ufv is compared to the ufv gkey of every pre-existing move by a linear scan, so the
     * cost grows with the number of ufvs times the number of pre-existing moves.
     */
    protected ICandidateMove findOrCreateCandidateMoveForUfv(UnitFacilityVisit inUfv) {
        Serializable ufvGkey = inUfv.getUfvGkey();
        for (ICandidateMove m : _preExistingHousekeepingMoves) {
            if (ufvGkey.equals(m.getAscMoveEntity().getAscmoveUfvGkey())) {
                // reuse the pre-existing move for this ufv instead of creating a new one
                m.setStateIncluded("the ufv for this move is still eligible for housekeeping");
                // The ufv is stored under this key so acceptOrExclude can read it back. This also
                // refreshes it to the instance from the current query.
                m.setOptionalProperty(HOUSEKEEPING_UFV, inUfv);
                return m;
            }
        }

        String creationMessage = prependClassName("finds a ufv which is eligible for housekeeping: " + inUfv);
        AscMove ascMove = createAscMove();
        ICandidateMove candidateMove = new BasicCandidateMove(ascMove, creationMessage, CandidateMoveState.INCLUDED);
        candidateMove.setOptionalProperty(HOUSEKEEPING_UFV, inUfv);
        // New candidates join the shared collection immediately, but their AscMove is only saved
        // if it is later accepted.
        _candidateMoves.addCandidateMove(candidateMove);
        return candidateMove;
    }

    protected AscMove createAscMove() {
        AscMove move = new AscMove();
        // Every housekeeping move created here is given the imminent time horizon.
        move.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
        return move;
    }

    /**
     * A pre-existing move is kept only if it was accepted this time. That covers moves whose ufv
     * no longer qualifies, moves excluded by acceptOrExclude, and moves cut off by the cap.
     */
    protected void deleteStaleHousekeepingCandidateMoves() {
        // pre-existing housekeeping moves that were not accepted in this snapshot are stale
        for (ICandidateMove m :  _preExistingHousekeepingMoves) {
            if (!m.isAccepted()) {
                m.setStateDeleted(prependClassName("detects a stale housekeeping move which needs to be deleted"));
            }
        }
    }

    /**
     * Checks run from cheapest to most expensive, and the first failing check excludes the move
     * and returns. The database count of units stacked above, and the entity updates, happen only
     * if every earlier check passes.
     */
    protected void acceptOrExclude(ICandidateMove inMove) {
        UnitFacilityVisit ufv = (UnitFacilityVisit) inMove.getOptionalProperty(HOUSEKEEPING_UFV);
        assertNotNull("all housekeeping candidate moves should have a unit facility visit", ufv);
        LocPosition lastKnownPosition = ufv.getUfvLastKnownPosition();
        if (lastKnownPosition == null) {
            inMove.setStateExcluded("null lastKnownPosition, a housekeeping move will not be created for " + ufv);
            return;
        }
        // The stored housekeeping current slot must equal the unit's live slot. Otherwise the
        // scores were computed for a position the unit no longer occupies.
        if (!lastKnownPosition.getPosSlot().equals(ufv.getUfvHousekeepingCurrentSlot())) {
            inMove.setStateExcluded("unit has moved since housekeeping info was created, a housekeeping move will not be created for " + ufv);
            return;
        }
        if (findUfvGkeysNotEligibleForHousekeeping().contains(ufv.getUfvGkey())) {
            inMove.setStateExcluded("ufv is not eligible for housekeeping: " + ufv);
            return;
        }
        // For a reefer, the stack status of its current bin and its tier decide whether it already
        // sits in a valid reefer slot. If not, being plugged in still blocks the move.
        if (AscSchedulerUtils.isReefer(ufv)) {
            assertNotNull(_stackStatusProvider);
            String status = _stackStatusProvider.getStackStatus(lastKnownPosition.getPosBin().getAbnGkey());
            long tier = lastKnownPosition.getPosTier();
            if (StackStatusUtils.isReeferSlot(status, tier)) {
                inMove.setStateExcluded("housekeeping moves are not created for reefers when already in a valid reefer slot");
                return;
            } else if (AscSchedulerUtils.isReeferPlugged(ufv)) {
                inMove.setStateExcluded("plugged-in reefers will not be housekept");
                return;
            }
        }
        // The query guarantees both scores are non-null, so unboxing here does not fail for
        // queried ufvs.
        Long currentScore = ufv.getUfvHousekeepingCurrentScore();
        Long futureScore = ufv.getUfvHousekeepingFutureScore();
        // A lower score is better: current 10 with future 4 passes, while current 4 with future 4,
        // or 4 with 10, is excluded.
        if (currentScore <= futureScore) {
            inMove.setStateExcluded("housekeeping scores do not represent an improvement");
            return;
        }
        // The target is resolved against the thread's yard, not the cached yard field that is
        // written into the entity.
        Yard yard = ContextHelper.getThreadYard();
        String futureSlotString = ufv.getUfvHousekeepingFutureSlot();
        LocPosition targetPosition;
        try {
            // createYardPosition throws BizViolation for an unparseable slot string. That is
            // logged and turned into an exclusion, so one bad record does not abort the run.
            targetPosition = LocPosition.createYardPosition(yard, futureSlotString, "", ufv.getBasicLength(), true);
        } catch (BizViolation v) {
            LOGGER.warn("housekeeping candidate has invalid future slot string: " + ufv, v);
            inMove.setStateExcluded("future slot string refers to invalid position [" + futureSlotString + "], a housekeeping move will not be created for " + ufv);
            return;
        }
        AbstractBin targetBin = targetPosition.getPosBin();
        if (!AbstractBin.isBinInstanceOf(targetBin, YardStack.class)) {
            inMove.setStateExcluded("target bin is not a yard stack, a housekeeping move will not be created for " + ufv);
            return;
        }

        // exclude the unit if any other units are stacked above it
        DomainQuery stackdq = QueryUtils.createDomainQuery("UnitFacilityVisit")
                .addDqPredicate(PredicateFactory.eq(UnitField.UFV_POS_BIN, lastKnownPosition.getPosBin().getAbnGkey()))
                .addDqPredicate(PredicateFactory.gt(UnitField.UFV_POS_TIER, lastKnownPosition.getPosTier()));
        // Any unit in the same bin at a higher tier counts. A count of 1 or more means the unit
        // cannot be lifted directly.
        int count = HibernateApi.getInstance().findCountByDomainQuery(stackdq);
        if (count > 0) {
            inMove.setStateExcluded("units are currently located above this ufv, a housekeeping move will not be created for " + ufv);
            return;
        }

        // The entity is filled in before updateCandidateMoveFields, which refreshes the waypoints.
        // The reachability check below reads those refreshed waypoints.
        updateAscMoveEntity(inMove, ufv, targetPosition);
        updateCandidateMoveFields(inMove, ufv);
        // At least one worker must reach both start and end, because housekeeping moves are not
        // split between workers.
        if (!AscSchedulerUtils.isAnySingleWorkerAbleToReachBothWaypoints(_workers, inMove.getStartWaypoint(), inMove.getEndWaypoint())) {
            inMove.setStateExcluded("housekeeping move would require a move split");
        } else {
            acceptCandidateMove(inMove);
        }
    }

    /**
     * Currently delegates to findUfvGkeysForAcceptedMoves, so a ufv is ineligible when it already
     * belongs to an accepted move.
     */
    public Set<Serializable> findUfvGkeysNotEligibleForHousekeeping() {
        return findUfvGkeysForAcceptedMoves();
    }

    /**
     * Called only on moves that passed every eligibility check, just before the reachability
     * check.
     */
    protected void updateCandidateMoveFields(ICandidateMove inMove, UnitFacilityVisit inUfv) {
        String hkMessage = "housekeeping: " +
                inUfv.getUfvHousekeepingCurrentSlot() + ">" + inUfv.getUfvHousekeepingFutureSlot() +
                ", currentScore=" + inUfv.getUfvHousekeepingCurrentScore() +
                ", futureScore=" + inUfv.getUfvHousekeepingFutureScore() +
                ", timeStamp=" + inUfv.getUfvHousekeepingTimeStamp();
        inMove.addAuditMessage(hkMessage);
        // Waypoints are refreshed before HousekeepingInfo reads the start and end waypoints as its
        // current and future slots.
        inMove.updateWaypoints();
        HousekeepingInfo hkInfo = new HousekeepingInfo();
        hkInfo.setCurrentScore(inUfv.getUfvHousekeepingCurrentScore());
        hkInfo.setCurrentSlot(inMove.getStartWaypoint());
        hkInfo.setFutureScore(inUfv.getUfvHousekeepingFutureScore());
        hkInfo.setFutureSlot(inMove.getEndWaypoint());
        hkInfo.setTimeStamp(inUfv.getUfvHousekeepingTimeStamp());
        // The info object is attached under a string key, separate from the HOUSEKEEPING_UFV key.
        inMove.setOptionalProperty("HOUSEKEEPING_INFO", hkInfo);
    }

    /**
     * Only an included move can be accepted. Otherwise it is logged and left unchanged, and doRun
     * then excludes it.
     */
    protected void acceptCandidateMove(ICandidateMove inMove) {
        if (!inMove.isIncluded()) {
            LOGGER.warn("moves can only be accepted if they are currently included");
            return;
        }
        AscMove ascMove = inMove.getAscMoveEntity();
        // Saving happens only on acceptance, so candidates that end up excluded never have a new
        // AscMove row written by this component.
        HibernateApi.getInstance().save(ascMove);
        inMove.setStateAccepted(prependClassName("accepts a housekeeping move"));
    }

    protected void updateAscMoveEntity(ICandidateMove inMove, UnitFacilityVisit inUfv, LocPosition inDestination) {
        AscMove ascMove = inMove.getAscMoveEntity();
        assertNotNull("housekeeping candidates should have an asc move entity", ascMove);
        ascMove.setAscmoveYard(_yard);
        // Every housekeeping move is tagged with the main stowage block's gkey.
        // findPreExistingHousekeepingMoves filters on that same block and purpose in later
        // snapshots.
        ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
        // the move purpose indicates that this is a housekeping move
        ascMove.setAscmoveTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
        ascMove.setAscmovePurpose(WaMovePurposeEnum.HOUSEKEEPING);
        ascMove.setAscmoveUfvGkey(inUfv.getUfvGkey());
        // The last known position was already checked as non-null in acceptOrExclude before this
        // method is reached.
        LocPosition locPosition = inUfv.getUfvLastKnownPosition();
        ascMove.setAscmoveOriginYardStackGkey(locPosition.getPosBin().getAbnGkey());
        ascMove.setAscmoveOriginTier(locPosition.getPosTier());
        ascMove.setAscmoveDestYardStackGkey(inDestination.getPosBin().getAbnGkey());
        ascMove.setAscmoveDestTier(inDestination.getPosTier());
    }

    /**
     * Queries for Housekeeping moves, selecting moves that have timestamps which tell you if they've even been looked
     * at by the Housekeeping process.  Also excludes ones represented by accepted moves.
     *
     * @return a list of {@link UnitFacilityVisit} entities
     */
    protected List<UnitFacilityVisit> queryHousekeepingUfvs() {
        // select all ufvs in the main stowage block except those which already have a move
        Set<Serializable> ufvsThatAlreadyHaveMoves = findUfvGkeysForAcceptedMoves();
        // Only ufvs whose housekeeping timestamp is newer than this bound are selected, so records
        // older than the staleness window are ignored.
        Date timeStampLowerBound = getHousekeepingTimeStampLowerBound();
        LOGGER.debug("using lower bound time stamp: " + timeStampLowerBound);
        // The search is restricted to ufvs located in the single main stowage block.
        DomainQuery dq = YardBinInventoryQueryManager.getUfvsInYardBinsDq(Arrays.asList(new Serializable[]{_mainStowageBlock.getAbnGkey()}));
        dq.addDqPredicate(PredicateFactory.gt(InventoryField.UFV_HOUSEKEEPING_TIME_STAMP, timeStampLowerBound));
        // The NOT IN predicate is added only when there are gkeys to exclude.
        if (!ufvsThatAlreadyHaveMoves.isEmpty()) {
            dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(InventoryField.UFV_GKEY, ufvsThatAlreadyHaveMoves)));
        }

        // These four non-null predicates are what allow acceptOrExclude and the comparator to
        // unbox scores and read slots without null checks.
        dq.addDqPredicate(PredicateFactory.isNotNull(InventoryField.UFV_HOUSEKEEPING_CURRENT_SCORE));
        dq.addDqPredicate(PredicateFactory.isNotNull(InventoryField.UFV_HOUSEKEEPING_FUTURE_SCORE));
        dq.addDqPredicate(PredicateFactory.isNotNull(InventoryField.UFV_HOUSEKEEPING_CURRENT_SLOT));
        dq.addDqPredicate(PredicateFactory.isNotNull(InventoryField.UFV_HOUSEKEEPING_FUTURE_SLOT));

        return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }

    /**
     * Sorts {@link UnitFacilityVisit} entities in order of their HK priority, largest score improvement first.
     *
     * @param inUfvs list of {@link UnitFacilityVisit} entities
     */
    protected void sortHousekeepingMoves(List<UnitFacilityVisit> inUfvs) {
        Comparator<UnitFacilityVisit> comparator = new Comparator<UnitFacilityVisit>() {
            public int compare(UnitFacilityVisit inUfv1, UnitFacilityVisit inUfv2) {
                // The difference is the improvement, current minus future: current 10 with future
                // 4 gives 6.
                long diff1 = inUfv1.getUfvHousekeepingCurrentScore() - inUfv1.getUfvHousekeepingFutureScore();
                long diff2 = inUfv2.getUfvHousekeepingCurrentScore() - inUfv2.getUfvHousekeepingFutureScore();
                // The arguments are reversed so larger improvements come first. With diffs 6 and
                // 2, the ufv with 6 sorts ahead.
                return Long.compare(diff2, diff1);
            }
        };
        Collections.sort(inUfvs, comparator);
    }

    /**
     * Gets the lower bound on {@link UnitFacilityVisit#getUfvHousekeepingTimeStamp} for creating housekeeping candidate
     * moves.  This is based on the configured housekeeping staleness time frame, taken as a time frame in the past
     * relative to the snapshot time, so the offset ends up being negative.
     *
     * @return a {@link Date} object
     */
    protected Date getHousekeepingTimeStampLowerBound() {
        int seconds = getContext().getConfigProvider().getHousekeepingStalenessTimeFrame();
        // A positive staleness frame is negated, so 3600 becomes -3600 and the bound lands one
        // hour before the snapshot time. Zero or a negative value is passed through unchanged.
        if (seconds > 0) {
            seconds = -seconds;
        }
        return AscSchedulerUtils.getAbsoluteTime(seconds, _snapshotTime);
    }

    /**
     * Finds all pre-existing housekeeping moves in the {@link com.talbero.control.business.asc.AscMove} table, creates
     * candidate moves for them, and sets them to be {@link CandidateMoveState#EXCLUDED}.
     * <p/>
     * By default, all pre-existing housekeeping moves should not be attempted.
     */
    protected void createCandidateMovesForPreExistingHousekeepingMoves() {
        Collection<AscMove> ascMoves = findPreExistingHousekeepingMoves();
        for (AscMove m : ascMoves) {
            String creationMessage = prependClassName("found pre-existing housekeeping move in AscMove table: " + m);
            // Loaded moves start EXCLUDED and are only revived if findOrCreateCandidateMoveForUfv
            // matches their ufv to a queried ufv.
            ICandidateMove myMove = new BasicCandidateMove(m, creationMessage, CandidateMoveState.EXCLUDED);
            _candidateMoves.addCandidateMove(myMove);
            // This list is what findOrCreateCandidateMoveForUfv and
            // deleteStaleHousekeepingCandidateMoves iterate over.
            _preExistingHousekeepingMoves.add(myMove);
        }
    }

    /**
     * Finds all pre-existing housekeeping moves.
     *
     * @return a collection of {@link AscMove} entities
     */
    protected Collection<AscMove> findPreExistingHousekeepingMoves() {
        // Ongoing moves are skipped, so they are never loaded as candidates or marked deleted
        // here.
        Collection<Serializable> ongoingGkeys = getAscMoveGkeysForOngoingMoves();
        DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, _mainStowageBlock.getAbnGkey()));
        dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.HOUSEKEEPING));
        // leave out moves that are already ongoing
        if (!ongoingGkeys.isEmpty()) {
            dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ControlField.ASCMOVE_GKEY, ongoingGkeys)));
        }
        return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }

    /**
     * Housekeeping moves are limited to what remains of the opportunistic move allowance after the moves already
     * accepted, and further capped by the configured maximum housekeeping count.
     *
     * @return an integer
     */
    protected int getMaxHousekeepingMoves() {
        // The count covers every accepted move already in the shared collection, not only
        // housekeeping ones.
        int acceptedCount = _candidateMoves.filterCount(CandidateMoveState.ACCEPTED);
        int maxOpportunisticCount = getContext().getConfigProvider().getMaximumOpportunisticMoveCount();
        // For example, an opportunistic maximum of 10 with 7 accepted leaves 3. With 12 accepted
        // the result would be -2, which is floored at 0.
        int allowedMoves = Math.max(0, maxOpportunisticCount - acceptedCount);
        int maxHousekeeping = getContext().getConfigProvider().getMaximumHousekeepingCount();
        // Continuing the example, with a housekeeping maximum of 5 the cap is min(3, 5) = 3.
        return Math.min(allowedMoves, maxHousekeeping);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Filled by createCandidateMovesForPreExistingHousekeepingMoves, read when matching ufvs and
     * when marking stale moves.
     */
    protected final Collection<ICandidateMove> _preExistingHousekeepingMoves = new LinkedList<ICandidateMove>();
    /**
     * Property key linking a candidate move to the ufv it would relocate. It is set on every
     * reused or new candidate and asserted present in acceptOrExclude.
     */
    private static final String HOUSEKEEPING_UFV = "HOUSEKEEPING_UFV";

    /**
     * Read from the "MAIN_STOWAGE_BLOCK" context property. Its gkey scopes both queries and is
     * written into each accepted AscMove.
     */
    protected StackBlock _mainStowageBlock;
    protected Date _snapshotTime;
    protected ICandidateMoveCollection _candidateMoves;
    /**
     * Used only for reefers, to read the stack status of the unit's current bin.
     */
    protected IStackStatusProvider _stackStatusProvider;
    protected Yard _yard;
    protected AscBinModelWaypointFactory _waypointFactory;
    /**
     * Workers from the model, used to check that a single worker can cover a whole move.
     */
    protected IndexSet<IAscWorker> _workers;
    private static final Logger LOGGER = Logger.getLogger(AscHousekeepingFinderComponent.class);
}
