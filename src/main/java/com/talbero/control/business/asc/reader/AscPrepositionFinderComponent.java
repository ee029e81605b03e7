/*
 * Builds pre-position crane moves inside the stowage block for units due to be handled soon, keeps
 * the number accepted within a limit, and reconciles them with pre-position moves already stored.
 * beforeProcess caches the context, model and absolute time window. doRun then loads the stored
 * pre-positions, builds excluded candidates from gate appointments and flagged work-instruction
 * moves, sorts them by estimated move time, and runs each through eligibility, distance and
 * decking checks until the limit is reached. Candidates are matched to stored moves by unit key,
 * and each match is removed from the shared _existingPrepositions set, so whatever remains at the
 * end is recreated as a deleted candidate.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pre-position component finds candidate pre-position moves, updates the start point of any following
 * Work Assignment moves, and deletes any pre-positions that are no longer valid.
 * <p/>
 * Candidate pre-position moves are generated from two possible sources:
 * <ul>
 * <li>Inventory containers with UFV_DLV_TIME_APPNTMNT values within the pre-position time window, specified by the
 * startTimeFrame and endTimeFrame fields of the configuration provider.</li>
 * <li>Work assignment candidate moves that have the ELIGIBLE_PREPOSITION_MOVE_FLAG optional property set to true.</li>
 * </ul>
 */
public class AscPrepositionFinderComponent extends AbstractAscModelReaderComponent {

    /**
     * The component takes part only when the configuration switches pre-positioning on.
     */
    @Override
    public boolean isEnabled(IAscModelReaderContext inContext) {
        return inContext.getConfigProvider().isPrepositionEnabled();
    }

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        // Caches everything the later steps read, so it must run before doRun; the later steps use
        // these fields instead of going back to the context.
        super.beforeProcess(inContext);
        _candidateMoves = inContext.getCandidateMoves();
        _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
        _yard = (Yard) inContext.getOptionalProperty("YARD_ENTITY");
        _waypointFactory = (AscBinModelWaypointFactory) inContext.getOptionalProperty("WAYPOINT_FACTORY");
        _layout = inContext.getModel().getASCLayout();
        _workers = inContext.getModel().getWorkers();
        _snapshotTime = inContext.getModel().getSnapshotTime();

        // The configured window bounds are made absolute against the snapshot time. Both the gate
        // appointment query and the per-move time check read these cached values through their
        // getters.
        _prepositionTimeFrameStart = AscSchedulerUtils.getAbsoluteTime(inContext.getConfigProvider().getPrepositionTimeFrameStart(), _snapshotTime);
        _prepositionTimeFrameEnd = AscSchedulerUtils.getAbsoluteTime(inContext.getConfigProvider().getPrepositionTimeFrameEnd(), _snapshotTime);

        // Transfer zone waypoints from every block in the layout are gathered into one list, in
        // block order, for the nearest-transfer-point search.
        _tzWaypoints = new LinkedList<IAscTransferWaypoint>();

        for (IAscBlock b : _layout.getBlocks()) {
            _tzWaypoints.addAll(b.getTransferZoneWaypoints());
        }
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) {
        // The order below matters. Stored pre-positions must be loaded first, because candidate
        // creation matches and removes them from _existingPrepositions, and the stale ones can
        // only be deleted after every candidate has had its chance to claim one.
        _ascModel = inContext.getModel();

        findExistingPrepositionsInDatabase();

        // run this analysis on all candidate moves (work instruction moves and gate appointments)
        List<ICandidateMove> possibleMovesSorted = findCandidatePrepositions();

        // next we process those moves sorted by the preposition move start time
        Collections.sort(possibleMovesSorted, new Comparator<ICandidateMove>() {
            @Override
            public int compare(ICandidateMove inMove1, ICandidateMove inMove2) {
                // Every candidate is asserted to carry this Date, so the cast holds and earlier
                // estimated move times sort first.
                Date date1 = (Date) inMove1.getOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME);
                Date date2 = (Date) inMove2.getOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME);

                return date1.compareTo(date2);
            }
        });

        // Candidates are visited earliest first, so when the limit is smaller than the number of
        // candidates, the earliest eligible ones take the places.
        int acceptedPrepositionCount = 0;
        int maxPrepositionMoves = getMaxPrepositionMoves();

        for (ICandidateMove candidateMove : possibleMovesSorted) {

            // Only included candidates count toward the limit. With a limit of 2 and five
            // candidates where the second fails a check, the first, third and fourth are tried,
            // the second is deleted as excluded, and the fifth is deleted for the limit once two
            // have been accepted.
            if (acceptedPrepositionCount < maxPrepositionMoves) {
                maybeIncludePrepositionMove(candidateMove);

                if (candidateMove.isIncluded()) {
                    acceptPrepositionMove(candidateMove);
                    acceptedPrepositionCount++;
                } else {
                    // An excluded candidate is not left behind in the excluded state; it is marked
                    // deleted so it does not persist.
                    candidateMove.setStateDeleted(Level.TRACE, "excluded prepositions will be deleted");
                }
            } else {
                candidateMove.setStateDeleted("cannot exceed the maximum preposition move limit: " + maxPrepositionMoves);
            }
        }

        // Must come last, once every candidate has had its chance to claim a stored pre-position
        // through findAndSetExistingAscMove.
        deleteStalePrepositionMoves();
    }

    /**
     * @return the maximum number of preposition moves that can be accepted in this snapshot:<br/>
     * {@code min(max(0, maximum_opportunistic_move_count - accepted_move_count), maximum_preposition_count)}
     */
    protected int getMaxPrepositionMoves() {
        // Worked example: with a maximum of 10 opportunistic moves, 7 already accepted and a
        // pre-position maximum of 5, this gives min(max(0, 3), 5) = 3. With 12 already accepted,
        // max(0, -2) = 0, so no pre-position can be accepted.
        int acceptedCount = _candidateMoves.filterCount(CandidateMoveState.ACCEPTED);
        int maxOpportunisticCount = getContext().getConfigProvider().getMaximumOpportunisticMoveCount();

        // number of allowed moves is the difference between the maximum opportunistic move count
        // and the moves already accepted
        int allowedMoves = Math.max(0, maxOpportunisticCount - acceptedCount);

        int maxPrepositions = getContext().getConfigProvider().getMaximumPrepositionCount();
        return Math.min(allowedMoves, maxPrepositions);
    }

    /**
     * Override this method to build a custom criteria for pre-positioning reefer inventory.
     *
     * @param inUfv - the unit to check for reefer criteria
     * @return true if the inUfv is a reefer; false otherwise
     */
    protected boolean excludePrepositionIfReefer(@NotNull UnitFacilityVisit inUfv) {
        // The default treats every reefer unit as excluded; subclasses can narrow this.
        return AscSchedulerUtils.isReefer(inUfv);
    }


    /**
     * Includes the candidate pre-position move if it passes all checks, otherwise excludes it.
     *
     * @param inMove the candidate pre-position move
     */
    protected void maybeIncludePrepositionMove(ICandidateMove inMove) {

        // first we exclude certain units (reefers and hazmat), that are not elegible for pre-position.
        UnitFacilityVisit ufv = (UnitFacilityVisit) inMove.getOptionalProperty(PREPOSITION_UFV);

        // The checks run from the cheapest to the most costly, ending with the decker call. The
        // first failure marks the move excluded and returns, so a later check never sees a unit
        // that failed an earlier one.
        if (excludePrepositionIfReefer(ufv)) {
            inMove.setStateExcluded(EXCLUDE_REASON_REEFERS);
            return;
        }

        if (AscSchedulerUtils.isHazmat(ufv)) {
            inMove.setStateExcluded("prepositions are not created for hazmat containers");
            return;
        }

        // The set of ineligible unit keys is rebuilt on each call, so moves accepted earlier in
        // the same loop are taken into account.
        if (findUfvGkeysNotEligibleForPreposition().contains(ufv.getUfvGkey())) {
            inMove.setStateExcluded("cannot create preposition, ufv is not eligible for preposition: " + ufv);
            return;
        }

        Date startTime = getPrepositionTimeFrameStart();
        Date endTime = getPrepositionTimeFrameEnd();

        // The window check is inclusive: a time equal to either bound passes, because only times
        // strictly before the start or strictly after the end fail.
        Date prepositionTime = (Date) inMove.getOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME);
        if (prepositionTime.before(startTime) || prepositionTime.after(endTime)) {
            inMove.setStateExcluded("preposition time is not within the specified time window: " + prepositionTime);
            return;
        }

        // A null result means no transfer zone allowed this move kind and unit; such a move has no
        // end of the block to head for.
        IAscWaypoint mostLikelyTransferPoint = findMostLikelyTransferPoint(inMove);

        if (mostLikelyTransferPoint == null) {
            inMove.setStateExcluded(prependClassName("could not identify the most likely transfer point"));
            return;
        }

        inMove.addAuditMessage(Level.DEBUG, prependClassName("finds most likely transfer point: " + mostLikelyTransferPoint));

        if (mostLikelyTransferPoint.isInCantileverBlock()) {
            inMove.setStateExcluded(prependClassName("preposition moves are not generated if the likely " +
                    "transfer point is a cantilever block"));
            return;
        }

        IAscWaypoint startWaypoint = (IAscWaypoint) inMove.getOptionalProperty(PREPOSITION_START_WAYPOINT);
        // next we test to see if the generated move is long enough to be worth the effort of the crane move
        //  work with the worst case scenario, which is the container end bays outside the end bay limit
        int endBaysForDecking = getContext().getConfigProvider().getPrepositionEndBaysForDecking();
        int minBaysForMove = getContext().getConfigProvider().getPrepositionMinBaysForMove();
        boolean isMoveLongEnough;

        // measure the move towards the end of the block the transfer point is associated with
        if (TZBlockAssociationEnum.ROWHIGH.equals(mostLikelyTransferPoint.getCoordinates().getTzAssociation())) {
            // Row-high example: last bay 40 and 3 end bays give a worst-case bay of 38. A start
            // bay of 30 moves 8 bays, which passes a minimum of 5.
            int lastBayIndex = _layout.getStowageBlock().getLastBayIndex();
            int worstCaseBayIndex = (lastBayIndex - endBaysForDecking) + 1;
            isMoveLongEnough = worstCaseBayIndex - startWaypoint.getCoordinates().getBayIndex() >= minBaysForMove;
        } else {
            // Other example: first bay 1 and 3 end bays give a worst-case bay of 3. A start bay of
            // 6 moves only 3 bays, which fails a minimum of 5.
            int firstBayIndex = _layout.getStowageBlock().getFirstBayIndex();
            int worstCaseBayIndex = (firstBayIndex + endBaysForDecking) - 1;
            isMoveLongEnough = startWaypoint.getCoordinates().getBayIndex() - worstCaseBayIndex >= minBaysForMove;
        }

        if (!isMoveLongEnough) {
            inMove.setStateExcluded(prependClassName("preposition move will not move far enough to be worth the effort"));
            return;
        }

        // A null range means the crane ranges left no place to deck the unit; that case is
        // excluded and also logged as a warning, unlike the other exclusions.
        IAscBlockRange range = findDeckingRange(inMove, mostLikelyTransferPoint);

        if (range != null) {
            inMove.addAuditMessage(prependClassName("will redeck preposition into this range: " + range));
            ChosenSlot slot = findDeckingSolution(inMove, range);

            if (slot == null || slot.isFailToDeck()) {
                inMove.setStateExcluded("failed to deck preposition move");
                return;
            }

            // The slot is stored twice: as an optional property that updateMoveFields later reads
            // for the end waypoint, and as the snapshot decking slot on the move itself.
            inMove.setOptionalProperty(PREPOSITION_CHOSEN_SLOT, slot);
            slot.setDeckingType(DeckingTypeEnum.INTRABLOCK_PREPOSITION);
            inMove.setSnapshotDeckingChosenSlot(slot);
            inMove.setStateIncluded(prependClassName("preposition move passes all checks"));
        } else {
            String reason = "Failed to deck viable preposition move " + inMove.getDisplayName() +
                    ", could not find suitable decking range based on requirement to deck near " +
                    mostLikelyTransferPoint.describeWaypoint();
            inMove.setStateExcluded(reason);
            LOGGER.warn(reason);
        }
    }

    /**
     * @return UfvGkeys for ufvs that are already the target of an accepted or deferred move
     */
    protected Set<Serializable> findUfvGkeysNotEligibleForPreposition() {
        // The two key sets are merged into one set, so a unit that is the target of both an
        // accepted and a deferred move appears only once.
        Set<Serializable> notEligibleUfvGkeys = new HashSet<Serializable>();

        notEligibleUfvGkeys.addAll(findUfvGkeysForAcceptedMoves());
        notEligibleUfvGkeys.addAll(findUfvGkeysForDeferredMoves());

        return notEligibleUfvGkeys;
    }

    protected ChosenSlot findDeckingSolution(ICandidateMove inMove, IAscBlockRange inRange) {
        // The intra-block decker is asked about one unit only. The bay and cell bounds come from
        // the range, and the tier bounds are not passed.
        IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");

        UnitFacilityVisit ufv = (UnitFacilityVisit) inMove.getOptionalProperty(PREPOSITION_UFV);
        ChosenSlot slot = null;

        // markTime and reportTime bracket the decker call so its duration is logged at trace
        // level.
        markTime();

        try {
            List<Serializable> ufvKeyList = new ArrayList<Serializable>();
            ufvKeyList.add(ufv.getUfvGkey());

            Map<Serializable, List<ChosenSlot>> cSlotMap = controlManager.findIntraBlockDeckingSolution(ufvKeyList,
                    _mainStowageBlock.getPrimaryKey(),
                    inRange.getFirstBayIndex(),
                    inRange.getLastBayIndex(),
                    inRange.getFirstCellIndex(),
                    inRange.getLastCellIndex(),
                    null,
                    TimeFrame.IMMINENT,
                    true,
                    false,
                    false,
                    false,
                    0L,
                    -1.0,
                    false,
                    false, false);

            // The result map is keyed by unit key. A null map or an empty list leaves slot null,
            // which the caller treats as a failure to deck.
            List<ChosenSlot> slots = (cSlotMap != null ? cSlotMap.get(ufv.getUfvGkey()) : null);

            if (slots != null && !slots.isEmpty()) {
                // The first slot returned is used; the whole list is handed back to it so the
                // penalties and alternatives appear in its decking details.
                slot = slots.get(0);
                // add the penalties and alternative slots to the decking details
                slot.addPenaltiesAndAlternativeSlotsToDeckingDetails(slots);
            }
        } catch (BizViolation b) {
            // A BizViolation does not escape: it is logged, added to the move's audit trail, and
            // null is returned so the caller excludes the move.
            String failMessage = prependClassName("cannot deck preposition move: " + b.toString());
            LOGGER.warn(failMessage, b);
            inMove.addAuditMessage(Level.WARN, failMessage);
        }

        reportTime(Level.TRACE, prependClassName("called the intrablock decker"));

        return slot;
    }

    /**
     * Starts from the default range and narrows it to the crane handling ranges. A null result
     * makes the caller exclude the move.
     */
    @Nullable
    protected IAscBlockRange findDeckingRange(ICandidateMove inMove, IAscWaypoint inMostLikelyTransferPoint) {
        IAscWaypoint startWaypoint = (IAscWaypoint) inMove.getOptionalProperty(PREPOSITION_START_WAYPOINT);
        IAscBlockRange deckingRange = findDefaultDeckingRange(inMove, inMostLikelyTransferPoint);
        LOGGER.debug("Calculated default decking range as " + deckingRange);


        // The decking range is narrowed to the CHE range of the crane(s) working the block.
        if (_workers.size() == 1) {
            // with one crane working this block, its CHE range must overlap the decking range
            IAscWorker worker = Iterables.getOnlyElement(_workers);
            // With one crane, the decking range becomes the part of the default range inside that
            // crane's range over the stowage block. No overlap means that crane could not deck
            // there, so the result is null.
            IAscBlockRange intersection = worker.getRangeOverStowageBlock().createIntersectionMaybeNull(deckingRange);
            if (intersection == null) {
                LOGGER.warn("One crane working the block (" + _workers.getByIndex(1) + ") but its CHE range does not "
                        + "overlap with the decking range calculated (" + deckingRange + "), returning null");
                deckingRange = null;
            } else {
                deckingRange = intersection;
            }

        } else if (_workers.size() == 2) {

            // with two cranes working this block, if only one of them can access the start waypoint, the decking
            // range becomes the intersection of that crane's CHE range with the decking range, or failing that the
            // intersection of the two cranes' CHE ranges
            List<IAscWorker> canAccessStartWayPoint = Lists.newArrayList(Iterables.filter(_workers, canAccess(startWaypoint)));

            // Narrowing happens only when exactly one of the two cranes can reach the start
            // waypoint. When both or neither can, the default range is kept. With any other number
            // of workers, including none, the default range is returned unchanged.
            if (canAccessStartWayPoint.size() == 1) {
                IAscWorker workerCanAceessStartWaypoint = canAccessStartWayPoint.get(0);
                LOGGER.debug("Only 1 crane (" + workerCanAceessStartWaypoint + ") of the 2 on the block can access the start waypoint (" +
                        startWaypoint + ")");
                IAscBlockRange intersectionWithDeckingRange = workerCanAceessStartWaypoint.getRangeOverStowageBlock().createIntersectionMaybeNull(deckingRange);
                if (intersectionWithDeckingRange != null) {
                    LOGGER.debug("The crane that can access the start waypoint (" + canAccessStartWayPoint.get(0) +
                            " has an intersection with its  CHE range (" + workerCanAceessStartWaypoint.getRangeOverStowageBlock() +
                            ") & the decking range, using this intersection as the new decking range (" + intersectionWithDeckingRange + ")");
                    deckingRange = intersectionWithDeckingRange;
                } else {
                    // Falls back to the zone both cranes share over the layout, so either crane
                    // could complete the move.
                    IAscBlockRange intersectionOfTwoCraneCheRanges = AscSchedulerUtils.findCheZoneIntersectionMaybeNull(_layout, _workers);
                    if (intersectionOfTwoCraneCheRanges != null) {
                        LOGGER.debug("Using the intersection of the 2 cranes CHE ranges as the new decking range (" + intersectionOfTwoCraneCheRanges + ")");
                        deckingRange = intersectionOfTwoCraneCheRanges;
                    } else {
                        LOGGER.warn("Only 1 crane could access the origin, and its CHE range does not intersect the default decking " +
                                "range of " + deckingRange + ", nor does it intersect the CHE range of the 2nd crane : returning null");
                        deckingRange = null;
                    }
                }

            }

        }
        // The result may be the default range, a narrowed range, or null.
        return deckingRange;
    }

    protected IAscBlockRange findDefaultDeckingRange(ICandidateMove inMove, IAscWaypoint inMostLikelyTransferPoint) {
        // The range starts at least minBaysMove bays from the start bay, toward the end of the
        // block the transfer point belongs to, and covers every cell and tier of the stowage
        // block.
        int minBaysMove = getContext().getConfigProvider().getPrepositionMinBaysForMove();

        IAscWaypoint startWaypoint = (IAscWaypoint) inMove.getOptionalProperty(PREPOSITION_START_WAYPOINT);
        int startBay = startWaypoint.getCoordinates().getBayIndex();

        IAscBlock stowageBlock = _layout.getStowageBlock();

        TZBlockAssociationEnum tzAssociation = inMostLikelyTransferPoint.getCoordinates().getTzAssociation();

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Pre-position min bays decking preferernce is " + minBaysMove);
        }

        // the range lies towards the end of the block the transfer point is associated with
        if (TZBlockAssociationEnum.ROWHIGH.equals(tzAssociation)) {
            // Example: start bay 30, minimum 5 and last bay 40 give bays 35 to 40. A start bay of
            // 38 clamps to bays 40 to 40 instead of running past the block end.
            int rangeEndIndex = stowageBlock.getLastBayIndex();
            int rangeStartIndex = Math.min(startBay + minBaysMove, rangeEndIndex);

            return stowageBlock.getSubRange(
                    rangeStartIndex,
                    rangeEndIndex,
                    stowageBlock.getFirstCellIndex(),
                    stowageBlock.getLastCellIndex(),
                    stowageBlock.getFirstTierIndex(),
                    stowageBlock.getLastTierIndex());

        }

        // Example: start bay 20, minimum 5 and first bay 1 give bays 1 to 15. A start bay of 3
        // clamps to bays 1 to 1.
        int rangeStartIndex = stowageBlock.getFirstBayIndex();
        int rangeEndIndex = Math.max(startBay - minBaysMove, rangeStartIndex);

        return stowageBlock.getSubRange(
                rangeStartIndex,
                rangeEndIndex,
                stowageBlock.getFirstCellIndex(),
                stowageBlock.getLastCellIndex(),
                stowageBlock.getFirstTierIndex(),
                stowageBlock.getLastTierIndex());

    }

    /**
     * Wraps the worker's accessibility test as a Guava predicate so that findDeckingRange can
     * filter the workers with Iterables.filter.
     */
    protected Predicate<IAscWorker> canAccess(final IAscWaypoint inWaypoint) {
        return new Predicate<IAscWorker>() {
            @Override
            public boolean apply(IAscWorker inWorker) {
                return inWorker.isAccessible(inWaypoint);
            }
        };
    }


    /**
     * Return the transfer point that is closest to the start point for the pre-position move
     *
     * @param inMove the move to find the transfer point for
     * @return transfer point closest to the start point
     */
    protected IAscWaypoint findMostLikelyTransferPoint(ICandidateMove inMove) {
        // All three properties are guaranteed by assertCandidateMoveProperties, which
        // findCandidatePrepositions runs on every candidate.
        IAscWaypoint startWaypoint = (IAscWaypoint) inMove.getOptionalProperty(PREPOSITION_START_WAYPOINT);
        WiMoveKindEnum moveKind = (WiMoveKindEnum) inMove.getOptionalProperty(PREPOSITION_MOVE_KIND);
        UnitFacilityVisit ufv = (UnitFacilityVisit) inMove.getOptionalProperty(PREPOSITION_UFV);

        // async transfer points only take rack suitable units
        UnitManager um = (UnitManager) Roastery.getBean("unitManager");
        boolean ufvIsRackSuitable = um.isUnitRackSuitable(ufv, null);

        inMove.addAuditMessage(prependClassName("unit is rack suitable=" + ufvIsRackSuitable));

        // Starting at positive infinity means the first transfer zone that passes the filters
        // always becomes the first choice.
        double minDistance = Double.POSITIVE_INFINITY;
        IAscWaypoint mostLikelyTransferPoint = null;

        // A zone must accept the move kind, and an async zone also needs a rack-suitable unit. The
        // comparison is strict, so on equal distances the zone found first in _tzWaypoints order
        // wins.
        for (IAscTransferWaypoint tz : _tzWaypoints) {
            // Ignore TZs that don't apply to this move kind...
            if (!tz.isMoveKindAllowed(moveKind)) {
                continue;
            }

            if (tz.isAsyncTransferPoint() && !ufvIsRackSuitable) {
                continue;
            }

            double testDistance = startWaypoint.distanceTo(tz);
            if (testDistance < minDistance) {
                minDistance = testDistance;
                mostLikelyTransferPoint = tz;
            }
        }

        // When every zone was filtered out, the reason is recorded in the move's audit trail and
        // null is returned.
        if (mostLikelyTransferPoint == null) {
            inMove.addAuditMessage("cannot find transfer point for move: " + inMove);
        }

        return mostLikelyTransferPoint;
    }

    protected void acceptPrepositionMove(ICandidateMove inMove) {
        // The fields must be set before the move is accepted, and the end waypoint must exist
        // before updateFollowingMove copies it to the following move.
        updateMoveFields(inMove);

        inMove.setStateAccepted("preposition move has been accepted");

        updateFollowingMove(inMove);
    }

    /**
     * If the candidate move inPrepositionMove has a following move that is not read-only, modify the start point
     * of that following move to the preposition's end point.
     *
     * @param inPrepositionMove the accepted preposition move
     */
    protected void updateFollowingMove(ICandidateMove inPrepositionMove) {
        // If the property is absent or the following move is read-only, the following move keeps
        // its own start point.
        ICandidateMove followingMove = (ICandidateMove) inPrepositionMove.getOptionalProperty(PREPOSITION_FOLLOWING_MOVE);

        if (followingMove != null && !followingMove.isAscMoveReadOnly()) {
            followingMove.setStartWaypoint(inPrepositionMove.getEndWaypoint());
        }
    }


    protected List<ICandidateMove> findCandidatePrepositions() {
        // Road-move candidates are added first and work-instruction candidates after; doRun
        // re-sorts them by time, so this order only matters for equal times.
        List<ICandidateMove> moves = new ArrayList<ICandidateMove>();

        moves.addAll(findCandidatePrepositionsFromRoadMoves());
        moves.addAll(findCandidatePrepositionsFromWorkInstructions());

        // check that every candidate carries the required properties
        for (ICandidateMove m : moves) {
            // Every candidate is checked here, before any check in maybeIncludePrepositionMove
            // casts and dereferences these properties.
            assertCandidateMoveProperties(m);
        }

        return moves;
    }

    /**
     * all candidate moves should contain the following properties:<br/>
     * PREPOSITION_START_WAYPOINT<br/>
     * PREPOSITION_UFV<br/>
     * PREPOSITION_MOVE_KIND<br/>
     * PREPOSITION_ESTIMATED_MOVE_TIME<br/>
     * moves must be in the excluded state<br/>
     *
     * @param inMove the candidate move to check for required properties
     */
    protected void assertCandidateMoveProperties(ICandidateMove inMove) {
        // Each property must be present and of the stated type. The move must not carry a work
        // instruction of its own and must still be excluded, which is the state both creators give
        // it.
        assertTrue("required property: " + PREPOSITION_ESTIMATED_MOVE_TIME,
                inMove.containsOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME, Date.class));

        assertTrue("required property: " + PREPOSITION_MOVE_KIND,
                inMove.containsOptionalProperty(PREPOSITION_MOVE_KIND, WiMoveKindEnum.class));

        assertTrue("required property: " + PREPOSITION_UFV,
                inMove.containsOptionalProperty(PREPOSITION_UFV, UnitFacilityVisit.class));

        assertTrue("required property: " + PREPOSITION_START_WAYPOINT,
                inMove.containsOptionalProperty(PREPOSITION_START_WAYPOINT, IAscWaypoint.class));

        assertFalse("preposition move cannot have work instruction", inMove.hasWorkInstruction());

        assertTrue("preposition must be excluded", inMove.isExcluded());
    }

    protected List<ICandidateMove> findCandidatePrepositionsFromWorkInstructions() {
        // Boolean.TRUE.equals treats a missing or non-Boolean flag as false. The filtered moves
        // are copied into a list before the loop, and the loop then adds new candidates to the
        // same collection.
        List<ICandidateMove> movesEligibleForPreposition = Lists.newLinkedList(_candidateMoves.filter(new Predicate<ICandidateMove>() {
            @Override
            public boolean apply(ICandidateMove inMove) {
                return Boolean.TRUE.equals(inMove.getOptionalProperty("ELIGIBLE_PREPOSITION_MOVE_FLAG"));
            }
        }));

        List<ICandidateMove> prepositionMoves = new ArrayList<ICandidateMove>(movesEligibleForPreposition.size());

        for (ICandidateMove wiMove : movesEligibleForPreposition) {
            // The flagged move itself is not changed; a separate pre-position candidate is created
            // for the unit of its work instruction.
            WorkInstruction wi = wiMove.getWorkInstruction();
            UnitFacilityVisit ufv = wi.getWiUfv();
            Date wiEstimatedMoveTime = wiMove.getWiEstimatedMoveTime();
            WiMoveKindEnum wiMoveKind = wi.getWiMoveKind();

            // the preposition starts from the work instruction move's cached from-position
            IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(wiMove.getWiFromPositionCached());

            // The candidate joins the shared collection before it is matched to a stored
            // pre-position, so every candidate is tracked whatever the later checks decide.
            ICandidateMove preposition = createCandidateMove(ufv, "creating preposition for wi " + wi,
                    CandidateMoveState.EXCLUDED);

            _candidateMoves.addCandidateMove(preposition);
            findAndSetExistingAscMove(preposition);

            preposition.setOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME, wiEstimatedMoveTime);
            preposition.setOptionalProperty(PREPOSITION_MOVE_KIND, wiMoveKind);
            preposition.setOptionalProperty(PREPOSITION_UFV, ufv);
            preposition.setOptionalProperty(PREPOSITION_START_WAYPOINT, startWaypoint);
            // The work instruction's key is kept so that updateMoveFields can link the accepted
            // pre-position to it.
            preposition.setOptionalProperty(PREPOSITION_RELATED_WI_GKEY, wi.getWiGkey());

            prepositionMoves.add(preposition);
        }

        return prepositionMoves;
    }

    protected List<ICandidateMove> findCandidatePrepositionsFromRoadMoves() {
        // Each unit returned by the appointment query becomes one excluded candidate, starting
        // from its last known position.
        List<ICandidateMove> roadMoves = new LinkedList<ICandidateMove>();
        Collection<UnitFacilityVisit> ufvs = queryForGateAppointmentUfvs();

        for (UnitFacilityVisit ufv : ufvs) {
            ICandidateMove cMove = createCandidateMove(ufv, "possible preposition for gate appointment " + ufv,
                    CandidateMoveState.EXCLUDED);

            _candidateMoves.addCandidateMove(cMove);
            findAndSetExistingAscMove(cMove);
            roadMoves.add(cMove);

            IAscWaypoint startWaypoint = _waypointFactory.createWaypointForLocPosition(ufv.getUfvLastKnownPosition());

            // The delivery appointment time acts as the estimated move time, and the move kind is
            // always Receival.
            cMove.setOptionalProperty(PREPOSITION_ESTIMATED_MOVE_TIME, ufv.getUfvDlvTimeAppntmnt());
            cMove.setOptionalProperty(PREPOSITION_MOVE_KIND, WiMoveKindEnum.Receival);
            cMove.setOptionalProperty(PREPOSITION_UFV, ufv);
            cMove.setOptionalProperty(PREPOSITION_START_WAYPOINT, startWaypoint);
        }

        return roadMoves;
    }

    protected Collection<UnitFacilityVisit> queryForGateAppointmentUfvs() {
        Date startTime = getPrepositionTimeFrameStart();
        Date endTime = getPrepositionTimeFrameEnd();

        // Only units in the bins of the main stowage block are considered.
        DomainQuery dq =
                YardBinInventoryQueryManager.getUfvsInYardBinsDq(Arrays.asList((Serializable) _mainStowageBlock.getAbnGkey()));

        // These bounds are strict, so an appointment exactly at either end of the window is not
        // returned, although the later window check in maybeIncludePrepositionMove would accept
        // it.
        dq.addDqPredicate(PredicateFactory.gt(InventoryField.UFV_DLV_TIME_APPNTMNT, startTime));
        dq.addDqPredicate(PredicateFactory.lt(InventoryField.UFV_DLV_TIME_APPNTMNT, endTime));

        // The query runs through the Hibernate API at the moment of this call.
        return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }

    protected Date getPrepositionTimeFrameStart() {
        // Set once in beforeProcess; subclasses can override these getters to change the window.
        return _prepositionTimeFrameStart;
    }

    protected Date getPrepositionTimeFrameEnd() {
        return _prepositionTimeFrameEnd;
    }

    protected ICandidateMove createCandidateMove(UnitFacilityVisit inUfv, String inReason, CandidateMoveState inMoveState) {
        // Creation goes through the context's candidate move factory.
        return getContext().getCandidateMoveFactory().createCandidateMove(inUfv, inReason, inMoveState);
    }

    protected void findAndSetExistingAscMove(ICandidateMove inMove) {
        // Takes the first stored pre-position for the same unit and removes it from the set. Each
        // stored move can therefore be claimed by at most one candidate, and the ones never
        // claimed are the stale ones deleted at the end.
        Long ufvGkey = inMove.getUfvGkey();
        Iterator<AscMove> it = _existingPrepositions.iterator();
        while (it.hasNext()) {
            AscMove moveEntity = it.next();
            if (ufvGkey.equals(moveEntity.getAscmoveUfvGkey())) {

                it.remove();
                syncCandidateMoveWithAscMove(inMove, moveEntity);

                return;
            }
        }
    }

    protected void updateMoveFields(ICandidateMove inMove) {
        // A slot is present only when maybeIncludePrepositionMove included the move, which is the
        // only path to acceptPrepositionMove.
        ChosenSlot slot = (ChosenSlot) inMove.getOptionalProperty(PREPOSITION_CHOSEN_SLOT);
        assertNotNull("chosen slot should not be null", slot);
        IAscWaypoint startWaypoint = (IAscWaypoint) inMove.getOptionalProperty(PREPOSITION_START_WAYPOINT);

        inMove.setStartWaypoint(startWaypoint);
        // The end waypoint comes from the chosen decking slot. The move stays inside the block, so
        // there is no horizontal transfer and no interchange time.
        inMove.setEndWaypoint(createWaypointForValidSlot(slot));
        inMove.setTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
        inMove.setTransportInterchangeTime(null);

        inMove.setMovePurpose(WaMovePurposeEnum.PREPOSITION);
        // Road-move candidates do not set this property here; work-instruction candidates carry
        // the key of their work instruction.
        inMove.setAscMoveRelatedWiGkey((Long) inMove.getOptionalProperty(PREPOSITION_RELATED_WI_GKEY));
    }

    /**
     * Deletes the existing prepositions that were not matched by any candidate move.
     */
    protected void deleteStalePrepositionMoves() {
        // Whatever findAndSetExistingAscMove did not remove had no matching candidate this time,
        // so it is recreated as a deleted candidate.
        for (AscMove moveEntity : _existingPrepositions) {
            _candidateMoves.addCandidateMove(getContext().getCandidateMoveFactory().
                    createCandidateMove(moveEntity, prependClassName("preposition is no longer advised, and will be deleted"),
                            CandidateMoveState.DELETED));
        }
    }

    protected void findExistingPrepositionsInDatabase() {
        // Only stored moves with the PREPOSITION purpose, among the keys for ongoing moves, are
        // loaded.
        IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
        Collection<Serializable> ongoingMoveGkeys = getAscMoveGkeysForOngoingMoves();

        _existingPrepositions.addAll(moveEntityProvider.filterMovesForPurpose(WaMovePurposeEnum.PREPOSITION, ongoingMoveGkeys));
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Fields set in beforeProcess and shared by the steps of doRun.
     */
    protected Date _snapshotTime;
    protected ICandidateMoveCollection _candidateMoves;

    protected StackBlock _mainStowageBlock;
    protected Yard _yard;

    protected AscBinModelWaypointFactory _waypointFactory;
    protected IAscLayout _layout;
    protected IndexSet<IAscWorker> _workers;

    /**
     * Absolute bounds of the pre-position window, derived from the configured values and the
     * snapshot time.
     */
    private Date _prepositionTimeFrameStart;
    private Date _prepositionTimeFrameEnd;

    /**
     * Transfer zone waypoints from every block, searched for the nearest transfer point.
     */
    private Collection<IAscTransferWaypoint> _tzWaypoints;
    /**
     * Stored pre-positions: filled at the start of doRun, drained as candidates claim them, and
     * the leftovers deleted at the end.
     */
    protected final Set<AscMove> _existingPrepositions = new HashSet<AscMove>();

    /**
     * Keys of the optional properties that carry pre-position data on each candidate between
     * creation, the checks and acceptance.
     */
    protected static final String PREPOSITION_START_WAYPOINT = "PREPOSITION_START_WAYPOINT";
    protected static final String PREPOSITION_UFV = "PREPOSITION_UFV";
    protected static final String PREPOSITION_MOVE_KIND = "PREPOSITION_MOVE_KIND";
    protected static final String PREPOSITION_ESTIMATED_MOVE_TIME = "PREPOSITION_ESTIMATED_MOVE_TIME";
    protected static final String PREPOSITION_CHOSEN_SLOT = "PREPOSITION_CHOSEN_SLOT";
    protected static final String PREPOSITION_RELATED_WI_GKEY = "PREPOSITION_RELATED_WI_GKEY";
    /**
     * Read by updateFollowingMove to find the move whose start point follows the pre-position.
     */
    protected static final String PREPOSITION_FOLLOWING_MOVE = "PREPOSITION_FOLLOWING_MOVE";

    /**
     * Exclusion reason used when excludePrepositionIfReefer rejects a unit.
     */
    protected static final String EXCLUDE_REASON_REEFERS = "prepositions are not created for reefers";

    private static final Logger LOGGER = Logger.getLogger(AscPrepositionFinderComponent.class);
}
