package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcRange;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * <p>The RgcCheZoneCalculator class computes the CHE zones of the RGC workers along the anchor line string.</p>
 *
 * <p>The #initialize() method creates a map of each worker to the minimum and maximum distance of its accessible ranges.</p>
 */
public class RgcCheZoneCalculator extends AbstractRgcCalculator implements IRgcCheZoneCalculator {

    @Override
    public void setRgcModel(IRgcModel inModel)
    {
        _model = inModel;
    }

    @Override
    public void init(IRgcModel inModel, IRgcSchedulerConfigurationProvider inConfigProvider) {
        super.init(inModel, inConfigProvider);
    }

    @Override
    public void initialize() {
        // The anchor must be set first, because computeCheZones measures every distance along it.
        setAnchorLineString();
        computeCheZones();
    }

    @Override
    public void setAnchorLineString() {
        _anchorLineString = _model.getAnchorLineString();
    }

    @Override
    public Map<IRgcWorker,List<Double>> getCheZoneMap() {
        return _cheZoneMap;
    }

    /**
     * <p>Compute the range of all worker RGCs along the anchor line string</p>
     */
    @Override
    public void computeCheZones() {

        final GeometryFactory theGeometryFactory = new GeometryFactory();

        // 1. Populate map of rgc worker to its minimum and maximum distance along the anchor lineString

        for(IRgcWorker theCurrentRgcWorker : _model.getWorkers()) {
            Collection<IRgcRange> theAccessibleRanges = theCurrentRgcWorker.getAccessibleRanges();

            List<Geometry> theTzPolygons = new ArrayList<>();

            for(IRgcRange theCurrentRange:theAccessibleRanges) {
                theTzPolygons.addAll(theCurrentRange.getStackPolygons());
            }

            //Get min and max of ranges in each TZ polygon to calculate the overall che zones distances
            // RTG 1, <MIN TZ DISTANCE, MAX TZ DISTANCE>   ||
            // RTG 2, <MIN TZ DISTANCE, MAX TZ DISTANCE>  \||/ ROUTER ANCHOR LINE STRING
            // RTG 3, <MIN TZ DISTANCE, MAX TZ DISTANCE>   \/

            List<Double> theTzDistances = new ArrayList<>();

            // Every vertex of every stack polygon is measured, so the zone spans from the nearest
            // to the farthest corner along the anchor. For example, distances 12, 18 and 25 give
            // [12, 25].
            for (Geometry theTZPolygon : theTzPolygons) {
                for (Coordinate theTZPolygonCoordinate : theTZPolygon.getCoordinates()) {
                    Point theCurrentPoint = theGeometryFactory.createPoint(theTZPolygonCoordinate);
                    theTzDistances.add(JTSUtils.getDistanceAlongLineString(_anchorLineString, theCurrentPoint));
                }
            }
            // A worker with no stack polygon coordinates leaves the list empty, and
            // Collections.min then throws NoSuchElementException.
            Double[] theCheZones = {Collections.min(theTzDistances),Collections.max(theTzDistances)};
            _cheZoneMap.put(theCurrentRgcWorker, Arrays.asList(theCheZones));
        }
    }


    /**
     * @return sorted rgc workers within the model sorted by their che zone.
     */
    @Override
    public List<IRgcWorker> getWorkersSortedByCheZone() throws BizViolation
    {
        // Both checks throw instead of returning a message. With these implementations the sorted
        // list is returned or a BizViolation propagates; null comes back only if an override
        // returns a message.
        if(determineCheZoneValidity() == null && getSortMessageMaybeNull() == null)
        {
            List<IRgcWorker> sortedWorkers = new ArrayList<>(_model.getWorkers().getCollection());
            // The duplicate check above rules out equal zones, so the comparator gives a strict
            // order between distinct workers.
            Collections.sort(sortedWorkers, this);
            return sortedWorkers;
        }
        return null;
    }


    /**
     * Ensure that no worker fully contains the ranges of other workers
     * @return null if valid; a BizViolation is thrown otherwise
     */
    @Nullable
    protected String determineCheZoneValidity() throws BizViolation
    {
        // Every ordered pair is tested, so containment is caught whichever worker comes first in
        // the iteration.
        for (IRgcWorker theWorkerI : _model.getWorkers())
        {
            for (IRgcWorker theWorkerJ : _model.getWorkers())
            {
                // Ignore same workers
                if(theWorkerI == theWorkerJ) continue;

                if (firstContainsSecond(theWorkerI, theWorkerJ))
                {
                    LOGGER.error("RGC worker [" + theWorkerI.getNameKey() + "] contains the entire che zone of RGC worker [" + theWorkerJ.getNameKey() +
                            "\nPlease stagger che zones according rgc documentation under Section: [CHE zone strategies for semi-automated RGCs and AIC Management]");
                    throw BizViolation.create(ControlPropertyKeys.RGC_SCHEDULER_CHE_RANGE_FULLY_CONTAINED_BY_OTHER, (Throwable) null, null, null,
                            new Object[]{theWorkerI.getNameKey(),theWorkerJ.getNameKey(),_cheZoneMap.get(theWorkerI),_cheZoneMap.get(theWorkerJ)});
                }
            }
        }

        return null;
    }

    /**
     * Containment is strict at both ends: [5,20] contains [8,15], but not [5,15], because the
     * starts are equal. Both workers need an entry from computeCheZones.
     */
    protected boolean firstContainsSecond(IRgcWorker inWorkerA, IRgcWorker inWorkerB)
    {
        return _cheZoneMap.get(inWorkerA).get(0) < _cheZoneMap.get(inWorkerB).get(0) && _cheZoneMap.get(inWorkerA).get(1) > _cheZoneMap.get(inWorkerB).get(1);
    }


    /**
     * Ensure that no two workers have exactly the same che zone
     * @return null if no duplicates are found; a BizViolation is thrown otherwise
     */
    @Nullable
    protected String getSortMessageMaybeNull() throws BizViolation
    {

        for (IRgcWorker theWorkerI : _model.getWorkers())
        {
            for (IRgcWorker theWorkerJ : _model.getWorkers())
            {
                // Ignore same workers
                if(theWorkerI == theWorkerJ)
                {
                    continue;
                }

                // Zero means equal start and equal end. Workers are told apart by identity, not by
                // equals.
                if (compare(theWorkerI, theWorkerJ) == 0) {
                    LOGGER.error("RGC worker [" + theWorkerI.getNameKey() + "] and RGC worker [" + theWorkerJ.getNameKey() +
                            "] have exactly the same che range.\nPlease stagger che zones according rgc documentation under Section: [CHE zone strategies for semi-automated RGCs and AIC Management]");
                    throw BizViolation.create(ControlPropertyKeys.RGC_SCHEDULER_DUPLICATE_CHE_RANGE_FOUND, (Throwable) null, null,null,
                            new Object[]{theWorkerI.getNameKey(), theWorkerJ.getNameKey(),_cheZoneMap.get(theWorkerI),_cheZoneMap.get(theWorkerJ)});
                }
            }
        }

        return null;

    }

    /**
     * Compares two workers based on their che zones, first by the zone start, then by the zone end:
     * <pre>
     * (1) A worker WI has a zone of [12,25]
     * (2) A worker WJ has a zone of [8,30]
     * (3) A worker WK has a zone of [9,25]
     * (4) A worker WL has a zone of [12,24]
     * </pre>
     *
     * The order of comparison is: WJ --> WK --> WL --> WI
     *
     * @param inWorkerA worker A
     * @param inWorkerB worker B
     * @return an integer (negative - first less than second, zero - equal, positive - first greater than second)
     */
    @Override
    public int compare(IRgcWorker inWorkerA, IRgcWorker inWorkerB)
    {
        final int theComparison = Double.compare(_cheZoneMap.get(inWorkerA).get(0), _cheZoneMap.get(inWorkerB).get(0));
        return theComparison == 0 ? Double.compare(_cheZoneMap.get(inWorkerA).get(1), _cheZoneMap.get(inWorkerB).get(1)) : theComparison;
    }


    /**
     * Each value is a two-element list: index 0 is the zone start and index 1 the zone end, both
     * distances along the anchor line string.
     */
    protected Map<IRgcWorker,List<Double>> _cheZoneMap;
    protected LineString _anchorLineString;
    protected IRgcModel _model;

    {
        _cheZoneMap = new HashMap<>();

    }

    private static final Logger  LOGGER              = Logger.getLogger(RgcCheZoneCalculator.class);

}
