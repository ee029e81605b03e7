/*
 * Checks an optimizer result model against a fixed set of rules. It reads the per-rgc status list
 * stored on the model, and if that list is absent it runs no checks. Otherwise doAssertProtected
 * first builds the list of available rgcs and then runs each validator in turn. The validators
 * cover: every move being assigned, ongoing moves not being rescheduled, strictly increasing move
 * times, non-decreasing move types per train, che zone boundaries and work zones, finish time
 * spread, start positions and spacing, each railcar platform's moves staying on one rgc, and
 * collisions. Failures are recorded through the inherited assert methods and handed back as a
 * copied collection by getAssertions.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculators;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.util.RgcCollisionFinder;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@code RgcResultsAssertions} is intended to capture the assertions needed to validate that the solution produced by the
 * optimizer is a valid solution.
 */
public class RgcResultsAssertions extends AssertionCollector {

  /**
   * The status list comes from an optional model property through an unchecked cast, and it is
   * null when no plan was produced. The alignment calculator is looked up by name and cast to the
   * concrete class, because the platform check uses its getMovesForRailCarPlatformId.
   */
  public RgcResultsAssertions(final IRgcModel inResultsModel, final IRgcCalculators inCalculators) {
    _model = inResultsModel;
    _calculators = inCalculators;
    _rgcStatusList = (List<RgcStatus>) _model.getOptionalProperty("RGC_STATUS_LIST");
    _railAlignmentCalculator = (RailAlignmentCalculator) inCalculators.getByName(IRailAlignmentCalculator.NAME_KEY);
  }

    /**
     * Supplies this class's logger to the inherited assertion collector.
     */
    @Override
    protected Logger getDefaultLogger() {
        return LOGGER;
    }

    /**
     * Every validator that reads _activeRgcList depends on this method running first. It keeps the
     * order of _rgcStatusList, and validateInitialRgcPositions compares each rgc with the one
     * before it in that order.
     */
    protected void setActiveRgcList() {
        _activeRgcList = new ArrayList<RgcStatus>();
        for (RgcStatus rgc : _rgcStatusList) {
            if (rgc.isAvailable()) {
                _activeRgcList.add(rgc);
            }
        }

    }


    /**
     * Validate the moves are in increasing move time order on all rgcs.
     */
    protected void validateMovesHaveIncreasingMoveTimes() {

        // Holds the previous move's time. It is reset per rgc, so times are compared only within
        // one rgc's sequence.
        Date currentTime;

        for (RgcStatus rgc : _activeRgcList) {

            currentTime = null;

            for (IRgcMove m : rgc.getSequencedMoveList()) {

                if (currentTime == null) {
                    currentTime = m.getEstimatedMoveTime();
                    continue;
                }

                // The comparison is strict, so two moves with the same estimated time fail. For
                // example, times 10:00, 10:05, 10:05 fail on the third move.
                assertTrue("Move times must be increasing", currentTime.before(m.getEstimatedMoveTime()));
                currentTime = m.getEstimatedMoveTime();
            }
        }
    }

    /**
     * Validate that, per train, the move type values in each rgc's sequence never decrease (moves of type NONE are
     * ignored).
     */
    protected void validateLevelingOffConstraintsHonored() {

        // For each rgc, every model train starts at type value 0. Each move's type value is
        // compared with the highest value seen so far for its train on that rgc. For example,
        // values 1, 2, 1 for one train fail on the third move.
        for (RgcStatus rgc : _activeRgcList) {

            List<IRgcMove> moveList = rgc.getSequencedMoveList();
            Map<IRgcTrain, Integer> currentMoveTypeValueMap = new HashMap<IRgcTrain, Integer>();

            for (IRgcTrain train : _model.getTrains()) {
                currentMoveTypeValueMap.put(train, 0);
            }

            for (IRgcMove move : moveList) {
                final IRgcTrain train = move.getRailcar().getTrain();
                final RgcMoveType theMoveType = RailAlignmentUtils.determineMoveType(move);
                if (theMoveType == RgcMoveType.NONE) {
                    continue;
                }

                assertTrue("Move (" + move.getNameKey() + ") not honoring the leveling-off constraint",
                           currentMoveTypeValueMap.get(train) <= theMoveType.getValue());

                // Only the running maximum is kept, so a repeated value such as 2 after 2 passes.
                if (theMoveType.getValue() > currentMoveTypeValueMap.get(train)) {
                    currentMoveTypeValueMap.put(train, theMoveType.getValue());
                }
            }
        }
    }

    /**
     * Validate that twin moves are done together.
     */
    protected void validateTwinMovesAreDoneTogether() {

        // A twin move must be followed directly by its twin. thisIsTheExpectedTwin stops the
        // second move of the pair from requiring its own twin to come next. For example, with A
        // and B as twins of each other, A sets the expectation to B, B passes the equals check and
        // is then skipped as a new starter, and the flag is reset for the following move.
        for (RgcStatus rgc : _activeRgcList) {

            final List<IRgcMove> moveList = rgc.getSequencedMoveList();
            IRgcMove expectedTwin = null;
            boolean thisIsTheExpectedTwin = false;

            for (IRgcMove move : moveList) {

                if (expectedTwin != null) {
                    assertTrue("Twin moves should be together", expectedTwin.equals(move));
                    expectedTwin = null;
                    thisIsTheExpectedTwin = true;
                }

                if (move.isTwinMove() && !thisIsTheExpectedTwin) {
                    expectedTwin = move.getTwinMove();
                }

                thisIsTheExpectedTwin = false;
            }
        }
    }

    /**
     * Validate that every move is assigned to a rgc.
     */
    protected void validateEveryMoveIsAssigned() {

        // This checks all moves in the model, not only those on active rgcs.
        for (IRgcMove move : _model.getRgcMoves()) {
            assertNotNull("Move is unassigned " + move.getNameKey(), move.getAssignedWorker());
        }
    }

    /**
     * Validate that a move that is already ongoing on a rgc isn't in that rgc's sequenced move list again.
     */
    protected void validateThatOngoingMovesAreNotRescheduled() {

        for (RgcStatus rgc : _activeRgcList) {

            // Only rgcs with an ongoing move are checked, and that move must not appear in their
            // sequenced list.
            final IRgcMove ongoingMove = rgc.getWorker().getOngoingMove();

            if (ongoingMove != null) {
                List<IRgcMove> moveList =  rgc.getSequencedMoveList();
                assertFalse("Move " + ongoingMove.getNameKey() + " is and ongoing move and should not be rescheduled", moveList.contains(ongoingMove));
            }
        }

    }

    /**
         * When more than one rgc is active, validate that no rgc trajectory crosses or lies outside the boundaries of
         * its che zone.
         */
        protected void validateCheZonesHonored() {
            // Runs only when there are two or more active rgcs. With one rgc, its che zone
            // boundaries are not checked here.
            if(_activeRgcList.size()>1) {
                for (RgcStatus rgc : _activeRgcList) {
                    final double cheZoneStartDistanceAlongTrack = rgc.getCheZoneStartDistanceAlongTrack();
                    final double cheZoneEndDistanceAlongTrack = rgc.getCheZoneEndDistanceAlongTrack();

                    // Each boundary is a horizontal segment at a fixed y (distance along track),
                    // moved outward by EPSILON and spanning x from -84600 to 86400. A trajectory
                    // that touches the boundary line itself still counts as inside.
                    final LineSegment startSegment = new LineSegment(-84600, cheZoneStartDistanceAlongTrack - EPSILON, 86400, cheZoneStartDistanceAlongTrack - EPSILON);
                    final LineSegment endSegment = new LineSegment(-84600, cheZoneEndDistanceAlongTrack + EPSILON, 86400, cheZoneEndDistanceAlongTrack + EPSILON);

                    // The start boundary is passed as the first segment, below which no trajectory
                    // may begin. The end boundary is passed as the second segment, above which
                    // none may begin.
                    assertFalse("Che zone should not be violated rgc: (" + rgc.getWorker().getNameKey() + ") startChe: " + rgc.getCheZoneStartDistanceAlongTrack() + " endChe: " + rgc.getCheZoneEndDistanceAlongTrack(), findCheZoneViolations(startSegment, endSegment, rgc));
                }
            }
        }

    /**
     * Validate the time differences in job finish time of every rgc is reasonable: the span between the earliest
     * and the last finishing rgc, relative to the last finish time, must be less than 100%.
     */
    protected void validateMoveFinishWithinReasonableTime() {

        // The extremes start at opposite limits, so the first rgc sets both of them.
        double minFinishTime = Double.MAX_VALUE;
        double maxFinishTime = -Double.MAX_VALUE;

        for (RgcStatus rgc : _activeRgcList) {

            if (rgc.getFinishTime() < minFinishTime) {
                minFinishTime = rgc.getFinishTime();
            }

            if (rgc.getFinishTime() > maxFinishTime) {
                maxFinishTime = rgc.getFinishTime();
            }
        }

        // The spread is divided by the latest finish. For example, finishes 50 and 100 give 0.5
        // and pass, while 0 and 100 give 1.0 and fail. With no active rgcs the extremes stay at
        // their limits, the difference overflows to negative infinity, the ratio becomes positive
        // infinity, and the check fails.
        final double percentageDiff = (maxFinishTime - minFinishTime) / maxFinishTime;
        assertTrue("The different between finish times should be less than 100% (" + (percentageDiff * 100) + "%) ", percentageDiff < 1.0);
    }

    /**
     * Validate that the optimization didn't assign work outside of the che zone of a rgc machine.
     */
    protected void validateAssignedWorkZonesAreWithCheZone() {

        // Both limits are inclusive, so a work zone exactly equal to the che zone passes.
        for (RgcStatus rgc : _activeRgcList) {

            assertTrue("Work assigned to rgc worker  (" + rgc.getWorker().getNameKey() + ") outside of its che range workStart: " + rgc.getWorkZoneStartDistanceAlongAnchorLineString() + " workEnd: " + rgc.getWorkZoneEndDistanceAlongAnchorLineString(),
                    rgc.getCheZoneStartDistanceAlongTrack() <= rgc.getWorkZoneStartDistanceAlongAnchorLineString() &&
                            rgc.getCheZoneEndDistanceAlongTrack() >= rgc.getWorkZoneEndDistanceAlongAnchorLineString());
        }
    }

    /**
     * Validate that the rgc starts within its che range.
     *
     * Also we validate the rgc starts at reasonable minimums separation distances from the prior rgc.
     */
    protected void validateInitialRgcPositions() {

        // A start position is the y of the first coordinate of an rgc's first trajectory segment.
        // This needs at least one active rgc and at least one segment for each rgc checked.
        double priorDistanceAlongTrack = _activeRgcList.get(0).getLineList().get(0).getCoordinate(0).y;
        assertTrue("Rgc worker  (" + _activeRgcList.get(0).getWorker().getNameKey() + ") is not starting within its specified che zone", _activeRgcList.get(0).isWithinCheZone(priorDistanceAlongTrack));

        RgcStatus priorRgc = _activeRgcList.get(0);
        double currentDistanceAlongTrack;
        for (RgcStatus rgc : _activeRgcList) {

            // The first rgc was already checked above, so the loop begins with the second one.
            if (_activeRgcList.indexOf(rgc) == 0) {
                continue;
            }

            currentDistanceAlongTrack = rgc.getLineList().get(0).getCoordinate(0).y;
            // The gap to the previous rgc must be at least the first rgc's minimum separation,
            // with EPSILON tolerance. For example, prior 10, current 25 and separation 15 give 15
            // + 1e-6 >= 15, which passes. A rgc positioned before the previous one gives a
            // negative gap and fails.
            assertTrue("Rgc worker  (" + rgc.getWorker().getNameKey() + ") is starting within the minimum separation distance of worker (" + priorRgc.getWorker().getNameKey() + ") ", currentDistanceAlongTrack - priorDistanceAlongTrack + RgcResultsAssertions.EPSILON >= _activeRgcList.get(0).getMinSeparationDistance());

            assertTrue("Rgc worker  (" + rgc.getWorker().getNameKey() + ") is not starting within its specified che zone", rgc.isWithinCheZone(currentDistanceAlongTrack));

            priorRgc = rgc;
            priorDistanceAlongTrack = currentDistanceAlongTrack;
        }
    }

    /**
     * Validate that every move on every platform of every railcar is assigned to the same rgc.
     */
    protected void validateAllMovesOnAPlatformAssignedToSingleRgc() {

        // For each railcar platform, the first move found in any active rgc fixes foundRgc. After
        // that, moves are counted only if that same rgc holds them. moveCount reaches 0 only when
        // every move on the platform is in foundRgc. For example, three moves all on one rgc give
        // 3 - 3 = 0.
        final IndexSet<IRgcRailcar> listOfRailCars = _model.getRailCars();
        int moveCount;

        for (IRgcRailcar railcar : listOfRailCars) {

            for (Long platformId : railcar.getPlatformCentroidMap().keySet()) {

                List<IRgcMove> listOfMovesPerPlatform = _railAlignmentCalculator.getMovesForRailCarPlatformId(railcar.getRailcarId(), platformId);
                // Platforms for which the calculator returns no list are skipped.
                if (listOfMovesPerPlatform == null) {
                    continue;
                }

                RgcStatus foundRgc = null;
                moveCount = listOfMovesPerPlatform.size();

                for (IRgcMove move : listOfMovesPerPlatform) {
                    if (foundRgc == null) {

                        for (RgcStatus rgc : _activeRgcList) {
                            if (rgc.getSequencedMoveList().contains(move)) {
                                moveCount--;
                                foundRgc = rgc;
                                break;
                            }
                        }

                    } else if (foundRgc.getSequencedMoveList().contains(move)) {
                        moveCount--;
                    }
                }

                if (foundRgc != null) {
                    assertTrue("Move(s) on platform  (" + platformId + ") of railcar (" + railcar.getRailcarId() + ") not all assigned to rgc (" + foundRgc.getWorker().getNameKey() + ")",
                            moveCount == 0);
                }

                // This also fails when none of the platform's moves is on any active rgc.
                assertNotNull("No moves on platform  (" + platformId + ") of railcar (" + railcar.getRailcarId() + ") are assigned.",
                              foundRgc);
            }
        }
    }

    /**
     * setActiveRgcList must run before the validators, which read the list it builds. The twin
     * check is left out here and runs only through doOptionalAsserts.
     */
    protected void doAssertProtected() {

        if (_rgcStatusList == null) {
            LOGGER.debug("No assertions, due to no plan generated");
            return;
        }

        setActiveRgcList();

        validateEveryMoveIsAssigned();
        validateThatOngoingMovesAreNotRescheduled();
        validateMovesHaveIncreasingMoveTimes();
        validateLevelingOffConstraintsHonored();
        validateCheZonesHonored();
        validateMoveFinishWithinReasonableTime();
        validateAssignedWorkZonesAreWithCheZone();
        validateInitialRgcPositions();
        validateAllMovesOnAPlatformAssignedToSingleRgc();
        validateNoCollisions();
    }

    protected void validateNoCollisions() {

        // The collision count comes from a finder built over the whole model, and any count above
        // zero fails.
        final RgcCollisionFinder collisionFinder = new RgcCollisionFinder(_model);
        int collisionCount = collisionFinder.findCollisions();
        assertTrue("collisions detected (" + collisionCount + ")", collisionCount == 0);
    }

    /** Return true if any trajectory of the rgc intersects a che zone boundary or starts outside of it.
     * @param inUpperLineSegment upper line in scope.
     * @param inLowerLineSegment lower line in scope.
     * @param inRgc rgc.
     * @return boolean true if a violation is detected.
     */
    public boolean findCheZoneViolations(LineSegment inUpperLineSegment, LineSegment inLowerLineSegment, RgcStatus inRgc) {

        // Two passes over the trajectories. The first flags any trajectory that intersects the
        // first segment or starts below its y. The second flags any trajectory that intersects the
        // second segment or starts above its y. For example, for a zone from 100 to 200, a
        // trajectory starting at y 99 is flagged in the first pass. The start is taken as the
        // segment's first coordinate.
        Coordinate intersection;
        for (LineSegment rgcTrajectory : inRgc.getLineList()) {

            intersection = inUpperLineSegment.intersection(rgcTrajectory);

            if (intersection != null || rgcTrajectory.getCoordinate(0).y < inUpperLineSegment.getCoordinate(0).y) {
                return true;
            }
        }

        for (LineSegment rgcTrajectory : inRgc.getLineList()) {

            intersection = inLowerLineSegment.intersection(rgcTrajectory);

            if (intersection != null || rgcTrajectory.getCoordinate(0).y > inLowerLineSegment.getCoordinate(0).y) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks that are not part of doAssertProtected. These run only when a caller invokes this
     * method.
     */
    public void doOptionalAsserts() {
        validateTwinMovesAreDoneTogether();
    }

  /**
   * Returns a new list, so changes made by the caller do not reach the collector's own failure
   * list.
   */
  public Collection<Throwable> getAssertions() {
    return new ArrayList<Throwable>(getFailures());
  }

  private static final Logger LOGGER = Logger.getLogger(RgcResultsAssertions.class);

  /**
   * Tolerance used both to shift the che zone boundary lines and in the start separation check.
   */
  private final static double EPSILON = 1.0e-6;
  protected final IRgcModel _model;
  protected final IRgcCalculators _calculators;
  /**
   * Null when the model has no status list, in which case doAssertProtected returns before any
   * check.
   */
  protected List<RgcStatus> _rgcStatusList;
  protected List<RgcStatus> _activeRgcList;
  protected RailAlignmentCalculator _railAlignmentCalculator;


}
