/*
 * Detects overlapping work between workers by turning each worker's move steps into line segments
 * on a plane with seconds from the snapshot time on x and bay coordinate on y. The constructor
 * takes a copy of the model through copySerializableObject, zeroes each move's time shift there,
 * and builds every segment once into the per-worker map. findCollisions counts segments that cross
 * another worker's segments and caches the total. The accessors return the same segments for
 * drawing.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class CarmgCollisionFinder {

  public CarmgCollisionFinder(IAscModel inModel) {
    _model = AscSchedulerUtils.copySerializableObject(inModel);

    // Time shifts are reset on the copied model's moves, not on inModel's, before the lines are
    // built from the copy.
    for (final IAscMove move : _model.getMoves()) {
      move.getMutator().setTimeShift(0L, TimeUnit.SECONDS);
    }

    _snapshotTime = inModel.getSnapshotTime();
    _lineMap = new HashMap<>();
    for (final IAscWorker w : inModel.getWorkers()) {
      _lineMap.put(w, new LinkedList<>());
    }
    buildLines();
  }

  public boolean collisionsExist() {
    return findCollisions()>0;
  }

  public int findCollisions() {
    // Only the first call counts; every later call, including through collisionsExist, returns the
    // stored total. getCollisionCount returns 0 until this has run.
    if (!_alreadyRun.compareAndSet(false, true)) {
      // use the cached value
      return _collisionCount;
    }

    for (final IAscWorker w : _model.getWorkers()) {

      final List<LineString> myLines = _lineMap.get(w);
      // Pairs of workers are ordered, so one crossing is counted from each side: workers A and B
      // with one crossing segment each give a count of 2.
      for (final IAscWorker other : findOtherWorkers(w)) {

        final List<LineString> linesToAvoid = _lineMap.get(other);

        for (final LineString p : myLines) {
          // A segment adds at most 1 per other worker, however many of that worker's segments it
          // crosses.
          if (overlaps(p, linesToAvoid)) {
            _collisionCount++;
          }
        }
      }
    }
    return _collisionCount;
  }

  private static boolean overlaps(LineString inTest, Collection<LineString> inOtherLines) {
    for (final LineString other : inOtherLines) {
      if (inTest.intersects(other)) {
        return true;
      }
    }

    return false;
  }

  private Collection<IAscWorker> findOtherWorkers(IAscWorker inWorker) {
    final List<IAscWorker> otherWorkers = new LinkedList<>();
    for (final IAscWorker w : _model.getWorkers()) {
      if (w != inWorker) {
        otherWorkers.add(w);
      }
    }
    return otherWorkers;
  }

  private void buildLines() {
    final GeometryFactory factory = new GeometryFactory();
    for (final IAscWorker w : _model.getWorkers()) {
      final List<LineString> lineList = _lineMap.get(w);

      // Each worker's lines are raised by 0.01 times its zero-based index, for example 0.02 for
      // index 2.
      final double workerPositionOffset = OFFSET * w.getZeroBasedIndex();

      for (final IAscMove m : w.getAssignedMoves()) {
        for (final IAscMoveStep step : m.getMoveSteps()) {
          if ("Idle".equals(step.getOperationType().getNameKey())) {
            // idle steps are not actual steps
            continue;
          }

          final int startTime = AscSchedulerUtils.getRelativeTimeSeconds(step.getStartTime(), _snapshotTime);
          final int endTime = AscSchedulerUtils.getRelativeTimeSeconds(step.getEndTime(), _snapshotTime);
          if (startTime == endTime) {
            // an instantaneous step can't physically intersect with anything
            continue;
          }

          final double startPos = step.getStartWaypoint().getCoordinates().getBayCoord();
          final double endPos = step.getEndWaypoint().getCoordinates().getBayCoord();

          final Coordinate[] coordinates = new Coordinate[2];

          // we're going to blit onto a real number plane which loses fidelity when created from integers,
          //      offset the start and end point(s) to avoid any false positive intersections
          coordinates[0] = new Coordinate(startTime+OFFSET, startPos+workerPositionOffset);
          // Worked example: a step from 10 s to 20 s moving from bay 3 to bay 5 for worker index 2
          // becomes the segment (10.01, 3.02) to (19.99, 5.02), so steps that only meet at a
          // shared whole second do not touch.
          coordinates[1] = new Coordinate(endTime-OFFSET, endPos+workerPositionOffset);

          final LineString line = factory.createLineString(coordinates);

          lineList.add(line);

          LOGGER.trace(w.getNameKey()+" adding line: "+line+" for "+step);
        }
      }
    }
  }

  public int getCollisionCount() {
    return _collisionCount;
  }

  /**
   * Returns the map's own list, so the caller shares it with this finder; null for a worker that
   * is not in the map.
   */
  public List<LineString> getLinesForWorker(IAscWorker inWorker) {
    return _lineMap.get(inWorker);
  }

  /**
   * Builds a new list on each call, in the map's iteration order, which HashMap does not fix.
   */
  public Collection<LineString> getAllLines() {
    final List<LineString> allLines = new LinkedList<>();
    for (final List<LineString> myList : _lineMap.values()) {
      allLines.addAll(myList);
    }
    return allLines;
  }


  private static final Logger LOGGER = Logger.getLogger(CarmgCollisionFinder.class);

  private final IAscModel _model;
  private final Date _snapshotTime;
  private int _collisionCount;
  private final AtomicBoolean _alreadyRun = new AtomicBoolean();
  private final Map<IAscWorker, List<LineString>> _lineMap;
  private static final double OFFSET = 0.01;
}
