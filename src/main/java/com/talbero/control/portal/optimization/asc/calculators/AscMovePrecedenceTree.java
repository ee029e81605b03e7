package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.BasicPrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A precedence tree calculator. Builds the precedence relations among the moves of the model from
 * physical, transport, road sequencing, TZ lane, work queue, twin and time based constraints.
 */
public class AscMovePrecedenceTree extends BasicPrecedenceTree<IAscMove> implements IAscCalculator {

    // The purpose of the next four threshold constants is based on the def to group planned future moves.
    // To allow a better balance between the urgency of moves that are already late and those that are upcoming,
    // we used what we are referrring to as a "grace period". For past due moves, the grace period is
    // TIME_PRECEDENCE_THRESHOLD_FOR_PAST_DUE_MOVES. For upcoming moves, the grace period will be
    // TIME_PRECEDENCE_THRESHOLD_FOR_UPCOMING_MOVES.
    protected static final int TIME_PRECEDENCE_THRESHOLD_FOR_PAST_DUE_MOVES = 200;
    /**
     * These thresholds are in seconds; they are added to a target time through TimeUnit.SECONDS.
     * Road moves and vessel loads use a much tighter 20 seconds than the 200/300 grace periods.
     */
    protected static final int TIME_PRECEDENCE_THRESHOLD_FOR_UPCOMING_MOVES = 300;
    protected static final int TIME_PRECEDENCE_THRESHOLD_FOR_ROAD_MOVES = 20;
    protected static final int TIME_PRECEDENCE_THRESHOLD_FOR_VESSEL_LOADS = 20;

    protected IAscModel _model;
    protected IAscLayout _ascLayout;
    protected Date _snapshotTime;
    /**
     * Read only inside init, so it must be changed through the setter before init is called.
     */
    private boolean _timeBasedConstraintsEnabled = true;

    // =============================================================================================================
    // The following methods have implementations from the interface IAscCalculator:
    // =============================================================================================================

    @Override
    public void init(IAscModel inModel, IAscConfigurationProvider inConfigProvider) {
        // Must be set before the constraints are built, because getToleranceSeconds compares
        // against it.
        _snapshotTime = inModel.getSnapshotTime();
        _model = inModel;
        _ascLayout = inModel.getASCLayout();

        // Add the different moves linking constraints
        addPhysicalConstraints();
        addTransportConstraints();
        // Must follow addTransportConstraints, since it skips pairs that already have a direct
        // relation from that step.
        addStrictSequencingForRoadMovesConstraints(inConfigProvider);
        addTZLanePriorityConstraints();
        addLoadWorkQueueSeqContraints();
        addTwinSequenceConstraints();
        addTimeBasedConstraints();

        // Runs once, after every group of relations has been added.
        reduce();
    }

    // =============================================================================================================
    // The following methods are for producing different types of precedence relations:
    // =============================================================================================================

    /**
     * Enforce the physical constraints:
     * 1) The moves of the same unit must be done in order.
     * 2) If the start position of move B is stacked above the start position of move A (or of the twin
     *    companion of move A), then move B takes precedence over move A.
     * 3) If the final position of the last move of unit A is stacked above the start position of another move B
     *    (or is at the same coordinate and B is the first move of its unit), then move B takes precedence over
     *    the last move of unit A.
     */
    protected void addPhysicalConstraints() {

        // 1) The moves for the same unit must be done in order:
        for (IAscUnit unit : _model.getUnits()) {
            List<IAscMove> moves = unit.getMoves();
            // Units with zero or one move give no relation; the guard also keeps it.next() from
            // failing on an empty list.
            if (moves.size() > 1) {
                Iterator<IAscMove> it = moves.iterator();
                IAscMove prevMove = it.next();
                while (it.hasNext()) {
                    IAscMove nextMove = it.next();
                    addPrecedenceRelation(prevMove, nextMove, "these are both moves for the same unit which must be done in order (case 1)");
                    prevMove = nextMove;
                }
            }
        }

        // 2) Their start positions indicate that the move of unit B must be completed before we can start the move for unit A:
        //------------------------------------------------------------------------------------------------------
        //  Rules:
        //  If unit B is stacked above the start location of a move for unit A,
        //  so unit B must be moved before the move of unit A.
        //------------------------------------------------------------------------------------------------------
        for (IAscMove moveA : _model.getMoves()) {
            for (IAscMove moveB : _model.getMoves()) {
                IAscUnit moveATwinUnit = moveA.getTwinUnit();

                // Moves of the same unit are already ordered by case 1 and are not compared again
                // here.
                if (moveA == moveB || moveA.getUnit() == moveB.getUnit()) {
                    continue;
                }

                IAscMove twinMove = null;
                // The twin companion only counts when moveB is not the move of the twin unit itself
                if (moveATwinUnit != null && moveATwinUnit != moveB.getUnit()) {
                    // The twin companion is not used when moveB belongs to the twin unit itself;
                    // otherwise moveB would be made to precede its own twin partner.
                    twinMove = moveA.getOptionalProperty("AYC_TWIN_LIFT_COMPANION");
                }

                if (moveB.getStartWaypoint().isStackedAbove(moveA.getStartWaypoint())) {
                    addPrecedenceRelation(moveB, moveA, "its unit is stacked above the start waypoint of the latter move (case 2)");
                }
                else {
                    // Only checked when moveB is not above moveA itself, so a pair gets at most
                    // one case-2 relation.
                    if (twinMove != null && moveB.getStartWaypoint().isStackedAbove(twinMove.getStartWaypoint())) {
                        addPrecedenceRelation(moveB, moveA, "its twin unit is stacked above the start waypoint of the latter move (case 2)");
                        continue;
                    }
                }
            }
        }

        // 3) if unit A stacked on unit B (last located), so move for unit B should be done firstly.
        //------------------------------------------------------------------------------------------------------
        //  Rules:
        //  If the final position of the last move for unit A is stacked above the start position of a move B,
        //  so move B takes precedence over the last move for unit A.
        //------------------------------------------------------------------------------------------------------
        for (IAscUnit unitA : _model.getUnits()) {
            IAscMove lastMoveForUnitA = unitA.getLastMove();
            // ignore units without the ASC planning (missing containter).
            if (lastMoveForUnitA == null) {
                continue;
            }
            IAscWaypoint lastPosForUnitA = lastMoveForUnitA.getEndWaypoint();
            // A last move that ends in the transfer zone adds no case-3 relations.
            if (lastPosForUnitA.isInTransferZone()) {
                continue;
            }
            for (IAscMove otherMove : _model.getMoves()) {
                if (otherMove.getUnit() == unitA) // Must not compare last move for unitA with another move for it
                {
                    continue;
                }
                // when:
                // a) start position should be stacked below the last move
                // b) start position is at the same coordinate as the end of the last move and it is the
                //    first move for its unit.
                if (lastPosForUnitA.isStackedAbove(otherMove.getStartWaypoint())
                        || (lastPosForUnitA.isSameCoordinate(otherMove.getStartWaypoint()) && otherMove.isFirstMoveForUnit())) {
                    // The other move goes first because unit A will end on top of, or at, its
                    // start position.
                    addPrecedenceRelation(otherMove, lastMoveForUnitA, "its start waypoint is stacked below the end waypoint the latter move (case 3)");
                }
            }
        }
    }

    /**
     * Enforce transport constraints among the moves:
     * if move1 has a lower sequence than move2 and both of them have the same
     * transport id, then move1 precedes move2.
     */
    protected void addTransportConstraints() {
        for (IAscMove m1 : _model.getMoves()) {
            for (IAscMove m2 : _model.getMoves()) {
                // The transport id could be null:
                String m1TransportId = m1.getTransportId();
                String m2TransportId = m2.getTransportId();
                // A null id never matches, so moves without a transport id get no transport
                // relation. Equal sequences, including a move compared with itself, get none
                // either.
                boolean sameTransportId = m1TransportId != null ?
                        (m2TransportId != null ? m1TransportId.equals(m2TransportId) : false) :
                        false;

                if (sameTransportId && m1.getTransportSequence() < m2.getTransportSequence()) {
                    addPrecedenceRelation(m1, m2, "of transport constraints");
                }
            }
        }
    }

    /**
     * Enforce strict sequencing for road moves.
     *
     * @param inConfigProvider Configuration
     */
    protected void addStrictSequencingForRoadMovesConstraints(IAscConfigurationProvider inConfigProvider) {

        // Verify whether strict road moves sequencing should be enabled
        if (!inConfigProvider.isStrictSequencingForRoadMovesEnabled()) {
            return;
        }

        // Group road moves by truck
        Map<String, List<IAscMove>> roadMovesGroupByTruckMap = _model.getMoves().getCollection()
                .stream()
                .filter(IAscMove::isTransportTypeRoad)
                .sorted(Comparator.comparing(IAscMove::getTransportSequence))
                .collect(Collectors.groupingBy(IAscMove::getTransportId, Collectors.toList()));

        // Handle empty case
        if (roadMovesGroupByTruckMap.isEmpty()) {
            return;
        }

        // Order truck moves by interchange time, trucks with the same interchange time are kept apart by their id
        Map<String, List<IAscMove>> truckMoveMapOrderedByInterchangeTime = new TreeMap<>(
                Comparator.comparing((String key) -> roadMovesGroupByTruckMap.get(key).get(0).getTransportInterchangeTime())
                        .thenComparing(Comparator.naturalOrder()));
        truckMoveMapOrderedByInterchangeTime.putAll(roadMovesGroupByTruckMap);

        // Flatten moves list
        List<IAscMove> orderedRoadMoves = truckMoveMapOrderedByInterchangeTime
                .values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Iterate road moves and create precedence relations
        IAscMove prevMove = orderedRoadMoves.get(0);
        for (int idx = 1; idx < orderedRoadMoves.size(); idx++) {

            // Get next move
            IAscMove nextMove = orderedRoadMoves.get(idx);

            // Check if we already have a precedence relation between the two moves (truck continuity constraints)
            if (!hasDirectPrecedenceRelation(prevMove, nextMove)) {
                addPrecedenceRelation(prevMove, nextMove, "of strict sequencing for road moves");
            }

            // Update previous move
            prevMove = nextMove;
        }
    }

    /**
     * Enforces the TZLANE priority constraints:
     * If move m1 has a mandatory slave list L and for each m2 \in L, m1 precedes m2 to every possible sequence.
     */
    protected void addTZLanePriorityConstraints() {
        for (IAscMove m1 : _model.getMoves()) {
            // The list elements are treated as moves without a check; only the List type itself is
            // verified.
            if (m1.containsOptionalProperty("TZLANE_PRIORITY", List.class)) {
                List<IAscMove> moveList = m1.getOptionalProperty("TZLANE_PRIORITY");
                for (IAscMove m2 : moveList) {
                    addPrecedenceRelation(m1, m2, "of TZLanePriority constraints");
                }
            }
        }
    }

    /**
     * Enforces the twin move sequence constraints:
     * If move m1 has a twin companion move m2, m1 precedes m2.
     */
    protected void addTwinSequenceConstraints() {
        for (IAscMove m1 : _model.getMoves()) {
            IAscMove m2 = (IAscMove)m1.getOptionalProperty("TWIN_COMPANION");
            if (m2 != null) {
                addPrecedenceRelation(m1, m2, "of twin move sequence constraints");
            }
        }
    }

    /**
     * If move m1 has WorkQueuePriority avariable
     * and move m2 is of the same move kind as m1
     * and move m2 does NOT have WorkQueuePriority avariable.
     * Then: m1 must be executed before m2.
     */
    protected void addLoadWorkQueueSeqContraints() {
        for (IAscMove m1 : _model.getMoves()) {
            for (IAscMove m2 : _model.getMoves()) {
                if (m1 == m2) {
                    continue;
                }
                // Only a move with priority is placed before a move without it; two priority moves
                // get no relation between them.
                if (!isWorkQueuePriority(m1) || isWorkQueuePriority(m2)) {
                    continue;
                }
                WiMoveKindEnum moveKind1 = m1.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND");
                WiMoveKindEnum moveKind2 = m2.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND");
                // Add constraint if both moves are of the same kind.
                if (isSameMoveKind(moveKind1, moveKind2)) {
                    addPrecedenceRelation(m1, m2, "of WorkQueuePriority constraints");
                }
            }
        }
    }

    /**
     * Adds a precedence relation between every two moves of the same kind whose target times are
     * significantly apart, the earlier move preceding the later one.
     */
    protected void addTimeBasedConstraints() {
        if (!_timeBasedConstraintsEnabled) {
            return;
        }
        // Both orders of every pair are tested. Since the tolerance is never negative, at most one
        // direction can hold, so this step alone never creates a two-move cycle.
        for (IAscMove m1 : _model.getMoves()) {
            for (IAscMove m2 : _model.getMoves()) {
                if (m1 == m2) {
                    continue;
                }
                if (isMoveDeadlineSignificantlyBefore(m1, m2)) {
                    addPrecedenceRelation(m1, m2, "of time based constraints");
                }
            }
        }
    }

    /**
     * Indicates whether the given move target time is significantly before the other
     * move target time. It returns false if the two moves are of different move kind.
     *
     * @param inBefore before move.
     * @param inAfter  after move.
     * @return {@code true} if the first move target time is significantly before the second move target time,
     * otherwise {@code false}.
     */
    protected boolean isMoveDeadlineSignificantlyBefore(IAscMove inBefore, IAscMove inAfter) {
        if (inBefore != null && inAfter != null) {
            // The target time must exist
            Date dateBefore = inBefore.getTargetTime();
            if(dateBefore == null) {
                return false;
            }
            Date dateAfter = inAfter.getTargetTime();
            if (dateAfter == null) {
                return false;
            }

            // The move kind must exist
            WiMoveKindEnum beforeMoveKind = inBefore.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND");
            if (beforeMoveKind == null) {
                return false;
            }
            WiMoveKindEnum afterMoveKind = inAfter.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND");
            if (afterMoveKind == null) {
                return false;
            }

            // If they aren't in the same kind
            if (!isSameMoveKind(beforeMoveKind, afterMoveKind)) {
                return false;
            }

            // Normal case
            int toleranceSeconds = getToleranceSeconds(dateBefore);

            // For truck moves
            if (inBefore.isTransportTypeRoad() && inAfter.isTransportTypeRoad()) {
                // Checked before the vessel-load rule, which applies last; both set 20 seconds
                // under the current constants.
                toleranceSeconds = TIME_PRECEDENCE_THRESHOLD_FOR_ROAD_MOVES;
            }

            // For vessel loads
            if (WiMoveKindEnum.VeslLoad.equals(beforeMoveKind) && !WiMoveKindEnum.VeslLoad.equals(afterMoveKind)) {
                // Since the kinds already passed isSameMoveKind, the later move here can only be a
                // vessel discharge. A load followed by a load keeps the normal tolerance.
                toleranceSeconds = getThresholdForVesselLoads();
            }

            // Add tolerance time
            return new Date(dateBefore.getTime() + TimeUnit.SECONDS.toMillis(toleranceSeconds)).before(dateAfter);
        } else {
            return false;
        }
    }

    /**
     * Indicates whether or not the given move kinds groups the same type of moves according to their dependency.
     * @param inBeforeMoveKind First move kind
     * @param inAfterMoveKind second move kind.
     * @return {@code true} if both move kinds are of the same kind, otherwise {@code false}.
     */
    protected boolean isSameMoveKind(@NotNull WiMoveKindEnum inBeforeMoveKind, @NotNull WiMoveKindEnum inAfterMoveKind) {
        // If one of the moves doesn't have move kind, return false
        if(inBeforeMoveKind ==null || inAfterMoveKind == null) {
            return false;
        }

        // If both are the same, return true.
        if(inBeforeMoveKind.equals(inAfterMoveKind)) {
            return true;
        }

        // If both are vessel moves, return true.
        if(isMoveKindVessel(inBeforeMoveKind) && isMoveKindVessel(inAfterMoveKind)) {
            return true;
        }

        // If both are gate moves, return true.
        if(isMoveKindGate(inBeforeMoveKind) && isMoveKindGate(inAfterMoveKind)) {
            return true;
        }

        // If both are rail moves, return true.
        if(isMoveKindRail(inBeforeMoveKind) && isMoveKindRail(inAfterMoveKind)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the tolerance configured for all kinds of confirmed or planned future moves. The tolerance configured
     * corresponds to either the tolerance configured for past due moves or the one configured for planned future
     * moves.
     *
     * @param inReferenceDate The reference date used to identify that the move has been confirmed (e.g. Move target
     *                        time, intended work instruction execution time, ...etc)
     * @return The tolerance depending of the given reference date (move target time, ..etc) and the snapshot time.
     */
    protected int getToleranceSeconds(Date inReferenceDate) {
        // A reference date equal to the snapshot time counts as upcoming and gets 300 seconds.
        // _snapshotTime must be set by init, since Date.before throws on null.
        return inReferenceDate.before(_snapshotTime) ?
                TIME_PRECEDENCE_THRESHOLD_FOR_PAST_DUE_MOVES :
                TIME_PRECEDENCE_THRESHOLD_FOR_UPCOMING_MOVES;
    }

    /**
     * Returns the tolerance for Vessel loads
     * @return The tolerance for Vessel loads
     */
    protected int getThresholdForVesselLoads() {
        return TIME_PRECEDENCE_THRESHOLD_FOR_VESSEL_LOADS;
    }

    /**
     * Checks if the provided move kind is a terminal vessel move.
     *
     * @param inMoveKind The move kind
     * @return {@code true} if the move kind is one of the vessel ones, otherwise {@code false}.
     */
    protected boolean isMoveKindVessel(@NotNull WiMoveKindEnum inMoveKind) {
        return WiMoveKindEnum.VeslLoad.equals(inMoveKind) || WiMoveKindEnum.VeslDisch.equals(inMoveKind);
    }

    /**
     * Checks if the provided move kind is a gate 'Delivery' or 'Receival' move.
     *
     * @param inMoveKind The move kind
     * @return {@code true} if the move kind is one of the gate ones, otherwise {@code false}.
     */
   protected boolean isMoveKindGate(@NotNull WiMoveKindEnum inMoveKind) {
        return WiMoveKindEnum.Delivery.equals(inMoveKind) || WiMoveKindEnum.Receival.equals(inMoveKind);
    }

    /**
     * Checks if the provided move kind is a rail move (RAIL_LOAD or RAIL_DISCH)
     *
     * @param inMoveKind The move kind
     * @return {@code true} if the move kind is one of the rail ones, otherwise {@code false}.
     */
    protected boolean isMoveKindRail(@NotNull WiMoveKindEnum inMoveKind) {
        return WiMoveKindEnum.RailLoad.equals(inMoveKind) || WiMoveKindEnum.RailDisch.equals(inMoveKind);
    }

    /**
     * Returns whether this move has the work queue priority.
     *
     * @param inMove The move to be checked.
     * @return {@code true} if the move has work queue priotity, otherwise {@code false}.
     */
    protected boolean isWorkQueuePriority(IAscMove inMove) {
        return Boolean.TRUE.equals(inMove.getOptionalProperty("WORK_QUEUE_PRIORITY"));
    }

    /**
     * Adds the given precedence relation unless the successor move is already in progress,
     * in which case the relation is ignored and a warning is logged.
     *
     * @param inBefore The direct predecessor
     * @param inAfter  The direct successor
     */
    @Override
    public void addPrecedenceRelation(@NotNull IAscMove inBefore, @NotNull IAscMove inAfter) {
        // Ignore moves in progress unless they are before
        if (inAfter.isMoveInProgress()) {
            // We still can accept cases when the going move is before
            LOGGER.warn("illegal precedence relationship for the going move was ignored: ["
              + inBefore +
              " followed by "
              + inAfter);
        } else {
            // Call super
            super.addPrecedenceRelation(inBefore, inAfter);
        }
    }

    /**
     * Adds the given precedence relation, writing a justification.
     *
     * @param inBefore the direct predecesor (from which constraints are inherited).
     * @param inAfter  the direct successor (from which constraints are started).
     * @param inReason a justification for this constraint
     */
    protected void addPrecedenceRelation(@NotNull IAscMove inBefore, @NotNull IAscMove inAfter, String inReason) {
        // The guard keeps String.format from running when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s has precedence over %s because %s", inBefore, inAfter, inReason));
        }
        addPrecedenceRelation(inBefore, inAfter);
    }

    /**
     * Flags the detected cycle and logs the relation that is not added.
     *
     * @param inBefore the direct predecessor
     * @param inAfter  the direct successor
     */
    @Override
    protected void handleDetectedCycle(@NotNull IAscMove inBefore, @NotNull IAscMove inAfter) {
        // The flag is set, and the relation that would close the cycle is not added.
        _cycleDetected = true;
        LOGGER.warn("detects cycle in precedence relationships (constraint will not be added) ["
                + inBefore +
                " followed by "
                + inAfter + "]");
    }

    /**
     * Returns this for chaining; it has effect only when called before init.
     */
    public AscMovePrecedenceTree setTimeBasedConstraintsEnabled(boolean inEnabled) {
        this._timeBasedConstraintsEnabled = inEnabled;
        return this;
    }

    // ------------------------------------------------------------------------------------------------------------
    // Members:
    // ------------------------------------------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(AscMovePrecedenceTree.class);
}
