/*
 * Detects collisions between planned RGC paths, where each path is a list of line segments with
 * time on x (as the log message shows) and position on y. The constructor reads the status list
 * from the model's optional properties. It keeps the available statuses in their listed order and
 * maps each worker to its planned segments. findCollisions compares each active RGC's segments
 * with those of its neighbours in that list. It counts every segment that comes within the minimum
 * separation distance, and it computes the count only once.
 */
package com.talbero.control.portal.optimization.rgc.util;

import com.talbero.control.portal.optimization.rgc.RgcStatus;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RgcCollisionFinder {

    public RgcCollisionFinder(IRgcModel inRgcModel) {
        _rgcStatusList = (List<RgcStatus>) inRgcModel.getOptionalProperty("RGC_STATUS_LIST");

        // Without a status list, the active list and line map stay null, and findCollisions
        // returns -1 without checking anything.
        if (_rgcStatusList == null) {
            LOGGER.debug("No planning was performed");
        } else {
            // Keeps only the statuses whose isAvailable is true, in their original order, because
            // neighbour lookup goes by position in this list.
            setActiveRgcList();

            //Assumes at least one status element exists
            _minSeparationDistanceInCM = _rgcStatusList.get(0).getMinSeparationDistance();

            //Get only the planned lines from the RgcStatuses
            _lineMap = new HashMap<IRgcWorker, List<LineSegment>>();
            // Segments are mapped for every status, available or not, so getAllLines and
            // getLinesForWorker also cover unavailable RGCs; a worker listed twice keeps the later
            // list.
            for (RgcStatus rgc : _rgcStatusList) {
                IRgcWorker worker = rgc.getWorker();
                _lineMap.put(worker, rgc.getLineList());
            }
        }
    }

    /**
     * Returns -1 when no planning was done. Otherwise it counts each segment that is too close to
     * one neighbour, so one close encounter between two RGCs can be counted once from each side.
     */
    public int findCollisions() {
        if (_activeRgcList == null) {
            LOGGER.debug("No collisions to check because planning was not performed");
            return -1;
        }
        // Only the first call runs the check; later calls return the stored count.
        if (!_alreadyRun.compareAndSet(false, true)) {
            return _collisionCount;
        }

        for (RgcStatus rgc : _activeRgcList) {

            //Get the line for this RGC
            IRgcWorker w = rgc.getWorker();
            List<LineSegment> myLines = _lineMap.get(w);

            //Check for intersection between this line and the two lines above and below.
            for (RgcStatus other : findOtherWorkers(rgc)) {
                List<LineSegment> linesToAvoid = _lineMap.get(other.getWorker());

                for (LineSegment p : myLines) {
                    // The RGC with the larger id counts as the lower one: for RGC 3 against RGC 2
                    // the flag is true, so RGC 3's endpoints are tested against RGC 2's upper band
                    // edge.
                    if (intersects(p, linesToAvoid, rgc.getId() > other.getId())) {
                        LOGGER.debug("Collision detected around time: " + p.getCoordinate(0).x + " between RGC" + rgc.getId() + " and RGC" + other.getId());
                        _collisionCount++;
                    }
                }
            }
        }
        return _collisionCount;
    }

    /**
     * Returns true at the first other segment that overlaps the test segment in time and either is
     * crossed by it from band edge to band edge or has a test endpoint on the wrong side of the
     * facing edge.
     */
    private boolean intersects(LineSegment inTest, Collection<LineSegment> inOtherLines, boolean inTestIsBelow) {
        for (LineSegment other : inOtherLines) {

            //If the domain of the test line is not part of this line domain, then move on
            double t1 = other.getCoordinate(0).x, y1 = other.getCoordinate(0).y;
            double t2 = other.getCoordinate(1).x, y2 = other.getCoordinate(1).y;
            // Skips the other segment when it ends before the test segment starts, or starts after
            // the test segment ends. For example, 10..20 against a test of 25..30 is
            // skipped.
            if ((t2 < inTest.getCoordinate(0).x) ||
                    (t1 > inTest.getCoordinate(1).x)) {
                continue;
            }

            //Check if the test line intersects with any part of the other line (boxed in with the minimum distances)
            LineSegment upperBound = new LineSegment(t1, y1 + _minSeparationDistanceInCM - 1E-6, t2, y2 + _minSeparationDistanceInCM - 1E-6);
            LineSegment lowerBound = new LineSegment(t1, y1 - _minSeparationDistanceInCM + 1E-6, t2, y2 - _minSeparationDistanceInCM + 1E-6);
            // JTS returns null when segments do not meet, so two non-null results mean the test
            // segment crosses the whole band.
            if (inTest.intersection(upperBound) != null && inTest.intersection(lowerBound) != null) {
                return true;
            }

            //Check if a vertical line from t1 or t2 falls on the test line
            if ((t1 <= inTest.getCoordinate(0).x && inTest.getCoordinate(0).x <= t2)) {
                if (inTestIsBelow && inTest.getCoordinate(0).y < upperBound.getCoordinate(0).y && inTest.getCoordinate(0).y < upperBound.getCoordinate(1).y) {
                    return true;
                } else if (!inTestIsBelow && inTest.getCoordinate(0).y > lowerBound.getCoordinate(0).y && inTest.getCoordinate(0).y > lowerBound.getCoordinate(1).y) {
                    return true;
                }
            }
            if ((t1 <= inTest.getCoordinate(1).x && inTest.getCoordinate(1).x <= t2)) {
                if (inTestIsBelow && inTest.getCoordinate(1).y < upperBound.getCoordinate(0).y && inTest.getCoordinate(1).y < upperBound.getCoordinate(1).y) {
                    return true;
                } else if (!inTestIsBelow && inTest.getCoordinate(1).y > lowerBound.getCoordinate(0).y && inTest.getCoordinate(1).y > lowerBound.getCoordinate(1).y) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first and last active RGC get one neighbour, middle ones get both, and a single active
     * RGC gets none; first and last are matched by id, middle ones by indexOf.
     */
    private Collection<RgcStatus> findOtherWorkers(RgcStatus inRgc) {
        List<RgcStatus> otherWorkers = new LinkedList<RgcStatus>();
        if (inRgc.getId() == _activeRgcList.get(0).getId() && _activeRgcList.size() > 1) {
            otherWorkers.add(_activeRgcList.get(1));
        } else if (inRgc.getId() == _activeRgcList.get(_activeRgcList.size() - 1).getId() && _activeRgcList.size() > 1) {
            otherWorkers.add(_activeRgcList.get(_activeRgcList.size() - 2));
        } else if (_activeRgcList.size() > 2) {
            int currentIdx = _activeRgcList.indexOf(inRgc);
            otherWorkers.add(_activeRgcList.get(currentIdx - 1));
            otherWorkers.add(_activeRgcList.get(currentIdx + 1));
        }
        return otherWorkers;
    }

    public int getCollisionCount() {
        return _collisionCount;
    }

    public List<LineSegment> getLinesForWorker(IRgcWorker inWorker) {
        return _lineMap.get(inWorker);
    }

    public Collection<LineSegment> getAllLines() {
        List<LineSegment> allLines = new LinkedList<LineSegment>();
        for (List<LineSegment> myList : _lineMap.values()) {
            allLines.addAll(myList);
        }
        return allLines;
    }

    private void setActiveRgcList(){
        _activeRgcList = new ArrayList<RgcStatus>();
        Iterator rgcIter = _rgcStatusList.iterator();
        while (rgcIter.hasNext()){
            RgcStatus rgc = (RgcStatus)rgcIter.next();
            if (rgc.isAvailable()){
                _activeRgcList.add(rgc);
            }
        }

    }

    /**
     * Read from the first status, available or not, and applied to every pair.
     */
    private double _minSeparationDistanceInCM;
    private int _collisionCount;
    private final AtomicBoolean _alreadyRun = new AtomicBoolean();
    private Map<IRgcWorker, List<LineSegment>> _lineMap;
    private List<RgcStatus> _rgcStatusList;
    List<RgcStatus> _activeRgcList;


    private static final Logger LOGGER = Logger.getLogger(RgcCollisionFinder.class);
}
