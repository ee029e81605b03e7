package com.talbero.control.business.asc.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.HousekeepingInfo;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.business.stow2.validator.ISchedulerYardStowValidator;
import com.talbero.yard.business.stow2.validator.IYardStowRequest;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * <p/>
 * This is a component which creates housekeeping candidate moves based on the housekeeping scores of the ufvs.
 * It will also handle cleanup of any existing housekeeping moves based on the fitness of those moves.
 * <p/>
 * A housekeeping move is fit to remain if there is still a UFV which is eligible for that move.
 * To be considered eligible for housekeeping, a UFV must be located in a main stowage block and it must have
 * housekeeping scores which represent an improvement.
 * <p/>
 * A UFV will not be eligible for housekeeping if any of the following is true:
 * <ul>
 * <li> The ufv already has an accepted move.
 * <li> The housekeeping scores do not represent an improvement.
 * <li> The ufv is a reefer which is already in a valid reefer slot.
 * <li> The ufv is a plugged in reefer.
 * <li> There are units stacked above the ufv in its current slot.
 * <li> The unit has moved since housekeeping info was created.
 * <li> The destination fails yard stowage validation.
 * <li> The move would require a move split.
 * </ul>
 * <p/>
 * A minimum score improvement threshold can be set with the PHTSIT parameter in order to filter out moves in which
 * the future score does not represent a sufficient improvement relative to current score. A move will not be eligible
 * for handling if (currentScore - futureScore) is less than the threshold.
 */
public class AscHousekeepingFinderComponent extends AbstractAscModelReaderComponent {

    /**
     * Housekeeping runs only when the config provider enables it, so none of the fields below are
     * populated otherwise.
     */
    @Override
    public boolean isEnabled(IAscModelReaderContext inContext) {
        return inContext.getConfigProvider().isHousekeepingEnabled();
    }

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        // Caches per-run inputs; the optional properties may be absent, and only the stack status
        // provider is checked before use, and only for reefers.
        super.beforeProcess(inContext);
        _snapshotTime = inContext.getModel().getSnapshotTime();
        _workers = inContext.getModel().getWorkers();
        _candidateMoves = inContext.getCandidateMoves();
        _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
        _stackStatusProvider = (IStackStatusProvider) inContext.getOptionalProperty("STACK_STATUS_PROVIDER");
        _yard = (Yard) inContext.getOptionalProperty("YARD_ENTITY");
        _waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
        _yardStowValidator = (ISchedulerYardStowValidator) PortalApplicationContext.getBean("schedulerYardStowValidator");
        // Read once per run so that every move in this pass is compared against the same PHTSIT
        // threshold.
        _preHandleScoreImprovementThreshold = getScoreImprovementThreshold();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) {
        // Must run first: it fills _preExistingHousekeepingMoves, which
        // findOrCreateCandidateMoveForUfv searches so an existing move is reused instead of
        // duplicated.
        createCandidateMovesForPreExistingHousekeepingMoves();

        // Query the ufvs which are eligible for housekeeping, sort the result, and then create a candidate move
        // for each result.
        markTime();
        List<UnitFacilityVisit> ufvs = queryHousekeepingUfvs();
        reportTime(Level.TRACE, "housekeeping query returns " + ufvs.size() + " results");
        // Sorting before acceptance means the cap below keeps the largest score improvements.
        sortHousekeepingMoves(ufvs);
        List<ICandidateMove> allHousekeepingCandidates = new LinkedList<ICandidateMove>();
        for (UnitFacilityVisit ufv : ufvs) {
            ICandidateMove candidateMove = findOrCreateCandidateMoveForUfv(ufv);
            allHousekeepingCandidates.add(candidateMove);
        }

        // Iterate the housekeeping candidate moves and accept or exclude each move, according to the acceptance
        // criteria. Accept up to the first N moves in the (now sorted) list of candidate moves.
        int acceptedHousekeepingMoves = 0;
        // Computed after the pre-existing moves were added as EXCLUDED, so they do not reduce the
        // remaining allowance.
        int maxHousekeepingCount = getMaxHousekeepingMoves();
        for (ICandidateMove m : allHousekeepingCandidates) {
            if (acceptedHousekeepingMoves < maxHousekeepingCount) {
                acceptOrExclude(m);
                if (m.isAccepted()) {
                    // Only accepted moves count toward the cap; excluded moves do not use up a
                    // slot.
                    acceptedHousekeepingMoves++;
                } else if (!m.isExcluded()) {
                    // Reached when acceptCandidateMove declines a move that is not included, so no
                    // move is left in the INCLUDED state.
                    m.setStateExcluded(prependClassName("any moves not explicitly accepted will be excluded"));
                }
            } else {
                // Once we hit the maximum number, exclude all remaining moves
                m.setStateExcluded(prependClassName("we have already accepted "
                                                    + maxHousekeepingCount
                                                    + " housekeeping moves"));
            }
        }

        // Must come after the acceptance loop: a pre-existing move the loop did not accept,
        // including one never matched to a queried ufv, ends up deleted.
        deleteStaleHousekeepingCandidateMoves();
    }

    /**
     * Get the score improvement threshold to be used for preliminary filtering of housekeeping moves.
     *
     * @return the PHTSIT value, or 0 if it is not set
     */
    public Integer getScoreImprovementThreshold() {
        // The parameter must hold a decimal integer, because Integer.valueOf throws
        // NumberFormatException for anything else.
        String phtSitValue = ArgoXpsUtils.getEcParameterValue("PHTSIT");
        if (!StringUtils.isEmpty(phtSitValue)) {
            return (Integer.valueOf(phtSitValue));
        } else {
            return 0;
        }
    }

    /**
     * Selects a candidate move which represents the given housekeeping ufv. If there is an existing
     * candidate move which is already for the given ufv, that move will be included again as the housekeeping move
     * for that ufv. Otherwise, a new candidate move will be created.
     *
     * @param inUfv the ufv for which a housekeeping candidate move is needed
     * @return the candidate move for housekeeping
     */
    protected ICandidateMove findOrCreateCandidateMoveForUfv(UnitFacilityVisit inUfv) {
        Serializable ufvGkey = inUfv.getUfvGkey();
        // Linear scan, matching by ufv gkey; the first pre-existing move for the ufv is reused.
        for (ICandidateMove m : _preExistingHousekeepingMoves) {
            if (ufvGkey.equals(m.getUfvGkey())) {
                // Pre-existing moves start EXCLUDED, so this re-inclusion is what lets them reach
                // acceptCandidateMove.
                m.setStateIncluded("the ufv for this move is still eligible for housekeeping");
                // save the ufv as a property so it does not have to be looked up again
                m.setOptionalProperty(HOUSEKEEPING_UFV, inUfv);
                return m;
            }
        }

        String creationMessage = prependClassName("finds a ufv which is eligible for housekeeping: " + inUfv);
        ICandidateMove candidateMove = getContext().getCandidateMoveFactory().createCandidateMove(creationMessage, CandidateMoveState.INCLUDED);
        // acceptOrExclude asserts this property is present, so every move created here must carry
        // the ufv.
        candidateMove.setOptionalProperty(HOUSEKEEPING_UFV, inUfv);
        _candidateMoves.addCandidateMove(candidateMove);
        return candidateMove;
    }

    /**
     * Set all pre-existing housekeeping candidate moves which were not accepted to deleted.
     */
    protected void deleteStaleHousekeepingCandidateMoves() {
        for (ICandidateMove m : _preExistingHousekeepingMoves) {
            if (!m.isAccepted()) {
                m.setStateDeleted(Level.TRACE, prependClassName("detects a stale housekeeping move which needs to be deleted"));
            }
        }
    }

    /**
     * Finish the population of a canididate move for housekeeping. This move may be accepted according
     * to acceptance criteria.
     *
     * @param inMove an existing candidate move with an associated ufv
     */
    protected void acceptOrExclude(ICandidateMove inMove) {
        // Checks run cheapest first; the database count and yard stow validation come last so most
        // rejections skip them.
        UnitFacilityVisit ufv = (UnitFacilityVisit) inMove.getOptionalProperty(HOUSEKEEPING_UFV);
        assertNotNull("all housekeeping candidate moves should have a unit facility visit", ufv);

        LocPosition lastKnownPosition = ufv.getUfvLastKnownPosition();
        if (lastKnownPosition == null) {
            inMove.setStateExcluded("null lastKnownPosition, a housekeeping move will not be created for " + ufv);
            return;
        } else if (!lastKnownPosition.getPosSlot().equals(ufv.getUfvHousekeepingCurrentSlot())) {
            inMove.setStateExcluded("unit has moved since housekeeping info was created, a housekeeping move will not be created for " + ufv);
            return;
        }

        // Computed again for each move rather than once per run.
        if (findUfvGkeysNotEligibleForHousekeeping().contains(ufv.getUfvGkey())) {
            inMove.setStateExcluded("ufv is not eligible for housekeeping: " + ufv);
            return;
        }

        // reefers which are already in a valid reefer slot, or which are plugged in, are not housekept
        if (AscSchedulerUtils.isReefer(ufv)) {
            assertNotNull(_stackStatusProvider);
            // Stack status is looked up per bin, and whether a slot suits reefers is decided per
            // tier within that status.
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

        // check that the housekeeping scores represent an improvement
        Long currentScore = ufv.getUfvHousekeepingCurrentScore();
        Long futureScore = ufv.getUfvHousekeepingFutureScore();
        // Lower scores are better: a move counts only if the future score is strictly below the
        // current score.
        if (currentScore <= futureScore) {
            inMove.setStateExcluded("housekeeping scores do not represent an improvement");
            return;
        }

        // For example, current 120 and future 80 give an improvement of 40; with PHTSIT at 50 the
        // move is excluded, while at 30 it goes on.
        if (currentScore - futureScore < _preHandleScoreImprovementThreshold) {
            inMove.setStateExcluded("HouseKeeping score difference with the current score of " + currentScore + "" +
                                    "and future score of" + futureScore + "is less than the PHTSIT value " +
                                    "" + _preHandleScoreImprovementThreshold);
            return;
        }

        Yard yard = ContextHelper.getThreadYard();
        String futureSlotString = ufv.getUfvHousekeepingFutureSlot();
        LocPosition targetPosition;
        try {
            // The position is resolved using the unit's basic length; a slot string that cannot be
            // resolved raises BizViolation.
            targetPosition = LocPosition.createYardPosition(yard, futureSlotString, "", ufv.getBasicLength(), true);
        } catch (BizViolation v) {
            // ignore the candidate move
            LOGGER.warn("housekeeping candidate has invalid future slot string: " + ufv, v);
            inMove.setStateExcluded("future slot string refers to invalid position " +
                                    "[" + futureSlotString + "], " +
                                    "a housekeeping move will not be created for " + ufv);
            return;
        }
        AbstractBin targetBin = targetPosition.getPosBin();
        if (!AbstractBin.isBinInstanceOf(targetBin, YardStack.class)) {
            // we only support yard stacks
            inMove.setStateExcluded("target bin is not a yard stack, a housekeeping move will not be created for " + ufv);
            return;
        }

        // check for units stacked above the ufv
        DomainQuery stackdq = QueryUtils
                .createDomainQuery("UnitFacilityVisit")
                .addDqPredicate(PredicateFactory.eq(UnitField.UFV_POS_BIN, lastKnownPosition.getPosBin().getAbnGkey()))
                .addDqPredicate(PredicateFactory.gt(UnitField.UFV_POS_TIER, lastKnownPosition.getPosTier()));

        int count = HibernateApi.getInstance().findCountByDomainQuery(stackdq);
        if (count > 0) {
            inMove.setStateExcluded("units are currently located above this ufv, a housekeeping move will not be created for " + ufv);
            return;
        }


        // The validator takes the bin gkey and tier index from this waypoint, so it must be built
        // first.
        IAscWaypoint endWaypoint = _waypointFactory.createWaypointForLocPosition(targetPosition);
        if (destinationFailsYardStowageValidation(endWaypoint, ufv, inMove)) {
            inMove.setStateExcluded("Destination of housekeeping move failed yard stowage validation " + inMove);
            return;
        }

        // Must precede the next call and the reach check, which read the start and end waypoints
        // set here.
        updateMoveFields(inMove, ufv, endWaypoint);
        updateCandidateMoveFields(inMove, ufv);

        // Every accepted move has to be performed by one worker from start to end.
        if (!isAnySingleWorkerAbleToReachBothWaypoints(_workers, inMove.getStartWaypoint(), inMove.getEndWaypoint())) {
            // we discard moves with a start waypoint and end waypoint which are not both reachable by any
            // single worker
            inMove.setStateExcluded("housekeeping move would require a move split");
            return;
        }

        // this move is good to go. accept it.
        acceptCandidateMove(inMove);
    }

    /**
     * Checks whether the end waypoint for a housekeeping move fails a yard stowage validation request.
     *
     * @param inEndWaypoint The new position to validate
     * @param inUfv         The unit to be moved
     * @param inMove        The housekeeping candidate move
     * @return <code>true</code> if the yard stowage validation fails, <code>false</code> otherwise
     */
    protected boolean destinationFailsYardStowageValidation(@NotNull IAscWaypoint inEndWaypoint, @NotNull UnitFacilityVisit inUfv,
                                                            @NotNull ICandidateMove inMove) {

        // Adds a single request for this ufv and runs validation at once, so each call validates
        // only this destination.
        markTime();
        _yardStowValidator.addRequestForUfv(inUfv.getUfvGkey(), (Long) inEndWaypoint.getBinGkey(), inEndWaypoint.getCoordinates().getTierIndex());
        IYardStowRequest yardStowRequest = _yardStowValidator.runValidation();
        boolean hasFailed = yardStowRequest.isFailure();
        reportTime(Level.TRACE, String.format("Validation Request %s for %s %s", hasFailed ? "failed" : "passed", inMove, yardStowRequest));
        return hasFailed;
    }

    /**
     * Get the ufv gkeys of all ufvs which are not eligible for a housekeeping move. This includes all
     * ufvs which already have accepted moves.
     *
     * @return a set of ufv gkeys
     */
    public Set<Serializable> findUfvGkeysNotEligibleForHousekeeping() {
        // At present this set is just the ufvs with accepted moves.
        return findUfvGkeysForAcceptedMoves();
    }

    /**
     * Populate additional fields on a candidate move.
     *
     * @param inMove the housekeeping candidate move
     * @param inUfv  the unit to be moved
     */
    protected void updateCandidateMoveFields(ICandidateMove inMove, UnitFacilityVisit inUfv) {
        // Audit text has the form "current>future" slots, followed by both scores and the
        // housekeeping time stamp.
        String hkMessage = "housekeeping: " + inUfv.getUfvHousekeepingCurrentSlot() + ">" +
                           inUfv.getUfvHousekeepingFutureSlot() + ", " +
                           "currentScore=" + inUfv.getUfvHousekeepingCurrentScore() + ", " +
                           "futureScore=" + inUfv.getUfvHousekeepingFutureScore() + ", " +
                           "timeStamp=" + inUfv.getUfvHousekeepingTimeStamp();
        inMove.addAuditMessage(hkMessage);

        // record the housekeeping scores and slots on the candidate move
        HousekeepingInfo hkInfo = new HousekeepingInfo();
        hkInfo.setCurrentScore(inUfv.getUfvHousekeepingCurrentScore());
        // The slots are stored as the move's waypoints, not as the ufv's slot strings, so
        // updateMoveFields must have run first.
        hkInfo.setCurrentSlot(inMove.getStartWaypoint());
        hkInfo.setFutureScore(inUfv.getUfvHousekeepingFutureScore());
        hkInfo.setFutureSlot(inMove.getEndWaypoint());
        hkInfo.setTimeStamp(inUfv.getUfvHousekeepingTimeStamp());
        inMove.setOptionalProperty("HOUSEKEEPING_INFO", hkInfo);

    }

    /**
     * Set a candidate move state to ACCEPTED.
     *
     * @param inMove the candidate move to accept; it must currently be included
     */
    protected void acceptCandidateMove(ICandidateMove inMove) {
        // A move in any other state is left unchanged; the caller in doRun then excludes it.
        if (!inMove.isIncluded()) {
            LOGGER.warn("moves can only be accepted if they are currently included");
            return;
        }

        inMove.setStateAccepted(prependClassName("accepts a housekeeping move"));
    }

    /**
     * Set required fields on a move.
     *
     * @param inMove        the housekeeping candidate move
     * @param inUfv         the unit to be moved
     * @param inDestination the destination position
     */
    protected void updateMoveFields(@NotNull ICandidateMove inMove, @NotNull UnitFacilityVisit inUfv, @NotNull LocPosition inDestination) {
        // Converts the position to a waypoint and delegates to the waypoint overload.
        updateMoveFields(inMove, inUfv, _waypointFactory.createWaypointForLocPosition(inDestination));
    }

    /**
     * Set required fields on a move.
     *
     * @param inMove        the housekeeping candidate move
     * @param inUfv         the unit to be moved
     * @param inEndWaypoint the destination waypoint
     */
    protected void updateMoveFields(@NotNull ICandidateMove inMove, @NotNull UnitFacilityVisit inUfv, @NotNull IAscWaypoint inEndWaypoint) {
        // A housekeeping move stays inside the block, so it has no horizontal transfer.
        inMove.setTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
        inMove.setMovePurpose(WaMovePurposeEnum.HOUSEKEEPING);
        inMove.setUfv(inUfv);

        // the start waypoint is based on the ufv's last known position
        LocPosition fromPosition = inUfv.getUfvLastKnownPosition();
        // The start comes from the last known position, which acceptOrExclude has already checked
        // is non-null and unchanged.
        inMove.setStartWaypoint(_waypointFactory.createWaypointForLocPosition(fromPosition));
        inMove.setEndWaypoint(inEndWaypoint);

    }

    /**
     * Query ufvs in the main stowage block which are eligible for a housekeeping move. Ufvs which already
     * have accepted moves are left out.
     *
     * @return a list of ufvs which are eligible for a housekeeping move
     */
    protected List<UnitFacilityVisit> queryHousekeepingUfvs() {
        // this is the set of ufv gkeys for which moves are already accepted.
        // we do not want to create a new housekeeping move for any of these ufvs
        Set<Serializable> ufvsThatAlreadyHaveMoves = findUfvGkeysForAcceptedMoves();

        // Determine the lower bound for units which are eligible for housekeeping: the snapshot
        // time, less the housekeeping staleness time frame.
        Date timeStampLowerBound = getHousekeepingTimeStampLowerBound();
        LOGGER.debug("using lower bound time stamp: " + timeStampLowerBound);

        // Only ufvs in the main stowage block are considered.
        DomainQuery dq = YardBinInventoryQueryManager.getUfvsInYardBinsDq(Arrays.<Serializable>asList(_mainStowageBlock.getAbnGkey()));
        // Strictly after the bound: info stamped exactly at the bound counts as stale.
        dq.addDqPredicate(PredicateFactory.gt(InventoryField.UFV_HOUSEKEEPING_TIME_STAMP, timeStampLowerBound));
        // The NOT IN predicate is added only when the set is non-empty, so an empty IN list is
        // never built.
        if (!ufvsThatAlreadyHaveMoves.isEmpty()) {
            dq.addDqPredicate(PredicateFactoryBase.not(PredicateFactory.in(InventoryField.UFV_GKEY, ufvsThatAlreadyHaveMoves)));
        }
        // These four non-null filters make sure later code can unbox the scores and parse the
        // slots.
        dq.addDqPredicate(PredicateFactory.isNotNull(InventoryField.UFV_HOUSEKEEPING_CURRENT_SCORE));
        dq.addDqPredicate(PredicateFactory.isNotNull(InventoryField.UFV_HOUSEKEEPING_FUTURE_SCORE));
        dq.addDqPredicate(PredicateFactory.isNotNull(InventoryField.UFV_HOUSEKEEPING_CURRENT_SLOT));
        dq.addDqPredicate(PredicateFactory.isNotNull(InventoryField.UFV_HOUSEKEEPING_FUTURE_SLOT));

        return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }

    /**
     * Sort a list of housekeeping units in descending order of the improvement when moving from current to future score.
     *
     * @param inUfvs an unsorted list of units which have current score, future score, current position, and future position.
     */
    protected void sortHousekeepingMoves(List<UnitFacilityVisit> inUfvs) {
        Comparator<UnitFacilityVisit> comparator = new Comparator<UnitFacilityVisit>() {
            @Override
            public int compare(UnitFacilityVisit inUfv1, UnitFacilityVisit inUfv2) {
                final long diff1 = inUfv1.getUfvHousekeepingCurrentScore() - inUfv1.getUfvHousekeepingFutureScore();
                final long diff2 = inUfv2.getUfvHousekeepingCurrentScore() - inUfv2.getUfvHousekeepingFutureScore();
                // Arguments reversed for descending order: improvements of 40 and 10 sort as 40
                // first.
                return Long.compare(diff2, diff1);
            }
        };
        Collections.sort(inUfvs, comparator);
    }

    /**
     * Get the lower bound time stamp for units which are eligible for housekeeping
     *
     * @return the snapshot time less the housekeeping staleness time frame
     */
    protected Date getHousekeepingTimeStampLowerBound() {
        int seconds = getContext().getConfigProvider().getHousekeepingStalenessTimeFrame();
        // The frame is configured in positive seconds and turned into an offset back from the
        // snapshot time; 600 becomes -600. Zero or negative values are passed through unchanged.
        if (seconds > 0) {
            seconds = -seconds;
        }

        return AscSchedulerUtils.getAbsoluteTime(seconds, _snapshotTime);
    }

    /**
     * Creates a candidate move for each pre-existing housekeeping move in the AscMove table.
     */
    protected void createCandidateMovesForPreExistingHousekeepingMoves() {
        Collection<AscMove> ascMoves = findPreExistingHousekeepingMoves();
        for (AscMove m : ascMoves) {
            String creationMessage = prependClassName("found pre-existing housekeeping move in AscMove table: " + m);
            // Every pre-existing move starts EXCLUDED; it ends up accepted, or deleted by
            // deleteStaleHousekeepingCandidateMoves.
            ICandidateMove myMove = getContext().getCandidateMoveFactory().createCandidateMove(m, creationMessage, CandidateMoveState.EXCLUDED);

            // all pre-existing housekeeping moves start excluded; they are included again only if their ufv
            // is still eligible for housekeeping.
            syncCandidateMoveWithAscMove(myMove, m);
            _candidateMoves.addCandidateMove(myMove);
            // Each move is tracked both in the shared collection and here, so the reuse and
            // stale-deletion passes only touch pre-existing moves.
            _preExistingHousekeepingMoves.add(myMove);
        }
    }

    /**
     * Query AscMoves for housekeeping moves.
     *
     * @return a collection of housekeeping AscMoves
     */
    protected Collection<AscMove> findPreExistingHousekeepingMoves() {
        // Only housekeeping moves among the ongoing AscMoves are picked up.
        Collection<Serializable> ongoingGkeys = getAscMoveGkeysForOngoingMoves();
        return getContext().getAscMoveEntityProvider().filterMovesForPurpose(WaMovePurposeEnum.HOUSEKEEPING, ongoingGkeys);
    }

    /**
     * Get the maximum number of housekeeping moves we will attempt in the current time frame. This is the smaller of the
     * maximum housekeeping count and the number of opportunistic moves still allowed after the moves already accepted.
     *
     * @return the maximum number of housekeeping moves, never negative
     */
    protected int getMaxHousekeepingMoves() {
        int acceptedCount = _candidateMoves.filterCount(CandidateMoveState.ACCEPTED);
        int maxOpportunisticCount = getContext().getConfigProvider().getMaximumOpportunisticMoveCount();
        // For example, 10 opportunistic moves allowed with 7 already accepted leaves 3; with 12
        // accepted it is clamped to 0.
        final int allowedMoves = Math.max(0, maxOpportunisticCount - acceptedCount);

        int maxHousekeeping = getContext().getConfigProvider().getMaximumHousekeepingCount();
        // With 3 remaining and a housekeeping maximum of 5, the result is 3.
        return Math.min(allowedMoves, maxHousekeeping);
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    protected ISchedulerYardStowValidator _yardStowValidator;

    /**
     * Minimum current-minus-future score gap from PHTSIT; 0 when the parameter is empty.
     */
    private Integer _preHandleScoreImprovementThreshold;


    /**
     * This is a collection of pre-existing housekeeping candidate moves. They will all be set to either accepted
     * or deleted.
     */
    protected final Collection<ICandidateMove> _preExistingHousekeepingMoves = new LinkedList<ICandidateMove>();

    /**
     * Key for the ufv stored on each housekeeping candidate move.
     */
    private static final String HOUSEKEEPING_UFV = "HOUSEKEEPING_UFV";

    protected StackBlock _mainStowageBlock;
    protected Date _snapshotTime;
    protected ICandidateMoveCollection _candidateMoves;
    protected IStackStatusProvider _stackStatusProvider;

    protected Yard _yard;
    protected AscBinModelWaypointFactory _waypointFactory;
    protected IndexSet<IAscWorker> _workers;

    private static final Logger LOGGER = Logger.getLogger(AscHousekeepingFinderComponent.class);
}
