package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.rgc.config.IRgcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.spatial.util.JTSUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Estimates each worker's position along the anchor line string by fixing one anchor worker and
 * placing the rest relative to it. Each che zone entry is read as [start, end] in centimetres
 * along that line.
 */
public class RgcPositionCalculator extends AbstractRgcCalculator implements IRgcPositionCalculator {
    protected IRgcModel _rgcModel;
    protected IRgcSchedulerConfigurationProvider _configProvider;
    protected Map<IRgcWorker, List<Double>> _cheZoneMap;
    protected double _minSeparationDistanceInCentimeters;

    /**
     * Initialize this calculator. This method simply associates this calculator
     * with the provided rgc snapshot model
     *
     * @param inModel The initial rail control model reference
     * @param inConfigProvider The associated configuration provider
     */
    @Override
    public void init(final IRgcModel inModel, final IRgcSchedulerConfigurationProvider inConfigProvider) {
        super.init(inModel, inConfigProvider);
    }

    @Override
    public void initialize() {
        // Must run after the config provider is set. Until then the separation is 0, and stale
        // workers are placed on top of the anchor.
        _minSeparationDistanceInCentimeters = _configProvider.getMinSeparationDistanceInCentimeters();
    }

    @Override
    public void setRgcConfigProvider(IRgcSchedulerConfigurationProvider inConfigProvider) {
        _configProvider = inConfigProvider;
    }

    @Override
    public void setRgcModel(IRgcModel inModel) {
        _rgcModel = inModel;
    }

    /**
     * A helper method that reconciles the last known positions of workers relative to one another. TSP
     * is all about ordering, so mutually exclusivity should be a moot point, but this is a tactical
     * way to set ordering basically, and still avoid collisions with closely aligned crane moves by
     * ensuring valid ordering
     *
     * @param inWorkersSortedByCheZone Workers sorted by their che zone
     */
    @Override
    public double[] reconcileLastKnownPositions(List<IRgcWorker> inWorkersSortedByCheZone,
            Map<IRgcWorker, List<Double>> inCheZoneMap) {
        //Set up an internal reference to our map so helper calls can avoid the param
        _cheZoneMap = inCheZoneMap;

        //Determine which worker we are positioning all other workers based upon
        IRgcWorker anchorWorker = determineAnchorWorker();

        //Rather than using a map which we will have to sort, or making an object list and storing off
        //a primitive anyway, just make our list myself.
        double[] proposedPositions = new double[inWorkersSortedByCheZone.size()];

        if(anchorWorker != null) {
            // The anchor is chosen from all model workers but must also appear in the sorted list.
            // The returned array is indexed like that list.
            int anchorIdx = inWorkersSortedByCheZone.indexOf(anchorWorker);
            anchorWorker = inWorkersSortedByCheZone.get(anchorIdx);
            double anchorWorkerDistanceAlongTrack = JTSUtils.getDistanceAlongLineString(
                    _rgcModel.getAnchorLineString(), anchorWorker.getLastKnownWaypoint().getCentroid());
            //Make sure our anchor is in fact in the correct chezone, it CAN be off due to stale data
            if(anchorWorkerDistanceAlongTrack < _cheZoneMap.get(anchorWorker).get(0)) {
                anchorWorkerDistanceAlongTrack = _cheZoneMap.get(anchorWorker).get(0);
            } else if (_cheZoneMap.get(anchorWorker).get(1) < anchorWorkerDistanceAlongTrack) {
                anchorWorkerDistanceAlongTrack = _cheZoneMap.get(anchorWorker).get(1);
            }
            proposedPositions[anchorIdx] = anchorWorkerDistanceAlongTrack;

            LOGGER.debug("Anchor worker identified as worker " + anchorWorker.getNameKey() + " at distance " +
                anchorWorkerDistanceAlongTrack);
            int workerIdx;

            //Determine the distances for all workers before this anchor worker. Never exceed
            //the anchor worker position, preferring to update the anchor to avoid conflicts
            if(anchorIdx > 0) {
                //Copy the workers so the caller's list keeps its order
                List<IRgcWorker> precedingWorkers = new ArrayList<IRgcWorker>(inWorkersSortedByCheZone.subList(0, anchorIdx));
                //And flip them so we have access to the ones closes to the anchor first
                Collections.reverse(precedingWorkers);

                // Closest-first order matters: adjustToMakeValid may shift the anchor, and workers
                // further away with stale data read that shifted position.
                for(IRgcWorker worker : precedingWorkers) {
                    workerIdx = inWorkersSortedByCheZone.indexOf(worker);
                    int delta = anchorIdx - workerIdx;
                    double proposedDistanceAlongTrack;
                    if(lastKnownPositionWasUpdatedRecently(worker)) {
                        proposedDistanceAlongTrack = JTSUtils.getDistanceAlongLineString(
                            _rgcModel.getAnchorLineString(), worker.getLastKnownWaypoint().getCentroid());
                    } else {
                        LOGGER.debug("Snapshot time: " + _rgcModel.getSnapshotTime() + " Last update time " + worker.getLastTime());
                        LOGGER.debug("Last update time for worker " + worker.getNameKey() +
                            " too stale, recalculating position based on anchor point");
                        // With the anchor at 10000, separation 1500 and a worker two slots before
                        // it, the estimate is 10000 - 3000 = 7000.
                        proposedDistanceAlongTrack = proposedPositions[anchorIdx] -
                                (_minSeparationDistanceInCentimeters * delta);
                    }
                    proposedPositions[workerIdx] = proposedDistanceAlongTrack;

                    adjustToMakeValid(worker, workerIdx, proposedPositions, anchorIdx);
                }
            }

            //Determine the distances for all workers after this anchor worker. Never go less than the
            //adjusted anchor position.
            if(anchorIdx < inWorkersSortedByCheZone.size() - 1) {
                //Get the view of the workers
                List<IRgcWorker> subsequentWorkers = inWorkersSortedByCheZone.subList(anchorIdx + 1,
                    inWorkersSortedByCheZone.size());

                for(IRgcWorker worker : subsequentWorkers) {
                    workerIdx = inWorkersSortedByCheZone.indexOf(worker);
                    int delta = workerIdx - anchorIdx;
                    double proposedDistanceAlongTrack;
                    if(worker.getLastTime() != null && lastKnownPositionWasUpdatedRecently(worker)) {
                        proposedDistanceAlongTrack = JTSUtils.getDistanceAlongLineString(
                            _rgcModel.getAnchorLineString(), worker.getLastKnownWaypoint().getCentroid());
                    } else {
                        LOGGER.debug("Snapshot time: " + _rgcModel.getSnapshotTime() + " Last update time " + worker.getLastTime());
                        LOGGER.debug("Last update time for worker " + worker.getNameKey() +
                            " too stale, recalculating position based on anchor point");
                        proposedDistanceAlongTrack = proposedPositions[anchorIdx] +
                                (_minSeparationDistanceInCentimeters * delta);
                    }
                    proposedPositions[workerIdx] = proposedDistanceAlongTrack;

                    adjustToMakeValid(worker, workerIdx, proposedPositions, anchorIdx);
                }
            }
        } else {
            //Otherwise, grab the first worker as our anchor. This is the best guess assumption. Only necessary if
            //all data is stale
            anchorWorker = inWorkersSortedByCheZone.get(0);
            int anchorIdx = 0;
            double anchorWorkerDistanceAlongTrack = JTSUtils.getDistanceAlongLineString(
                    _rgcModel.getAnchorLineString(), anchorWorker.getLastKnownWaypoint().getCentroid());
            //Make sure our anchor is in fact in the correct chezone, it CAN be off due to stale data
            if(anchorWorkerDistanceAlongTrack < _cheZoneMap.get(anchorWorker).get(0)) {
                anchorWorkerDistanceAlongTrack = _cheZoneMap.get(anchorWorker).get(0);
            } else if (_cheZoneMap.get(anchorWorker).get(1) < anchorWorkerDistanceAlongTrack) {
                anchorWorkerDistanceAlongTrack = _cheZoneMap.get(anchorWorker).get(1);
            }

            proposedPositions[anchorIdx] = anchorWorkerDistanceAlongTrack;

            LOGGER.debug("Could not identify anchor worker defaulting to worker " + anchorWorker.getNameKey() +
                " at distance " + anchorWorkerDistanceAlongTrack);

            //Determine the distances for all workers after this anchor worker. Never go less than the
            //adjusted anchor position.
            List<IRgcWorker> subsequentWorkers = inWorkersSortedByCheZone.subList(1, inWorkersSortedByCheZone.size());

            int workerIdx;
            for(IRgcWorker worker : subsequentWorkers) {
                workerIdx = inWorkersSortedByCheZone.indexOf(worker);
                int delta = workerIdx - anchorIdx;
                double proposedDistanceAlongTrack;
                if(worker.getLastTime() != null && lastKnownPositionWasUpdatedRecently(worker)) {
                    proposedDistanceAlongTrack = JTSUtils.getDistanceAlongLineString(
                        _rgcModel.getAnchorLineString(), worker.getLastKnownWaypoint().getCentroid());
                } else {
                    LOGGER.debug("Snapshot time: " + _rgcModel.getSnapshotTime() + " Last update time " + worker.getLastTime());
                    LOGGER.debug("Last update time for worker " + worker.getNameKey() +
                        " too stale, recalculating position based on anchor point");
                    proposedDistanceAlongTrack = proposedPositions[anchorIdx] +
                        (_minSeparationDistanceInCentimeters * delta);
                }

                proposedPositions[workerIdx] = proposedDistanceAlongTrack;

                adjustToMakeValid(worker, workerIdx, proposedPositions, anchorIdx);
            }
        }

        return proposedPositions;
    }

    /**
     * Clamps the worker into its zone. A worker before the anchor raised to its zone start drags
     * the anchor forward, and one after it cut to its zone end pulls the anchor back. With zone
     * start 8000, one slot before and separation 1500, the anchor becomes 9500. Only the anchor
     * entry changes; workers already placed keep their values.
     */
    protected void adjustToMakeValid(IRgcWorker inWorker, int inWorkerIdx, double[] inProposedPositions, int inAnchorIdx) {
        int delta = inAnchorIdx - inWorkerIdx;

        //Check the position is at least valid
        if(inProposedPositions[inWorkerIdx] < _cheZoneMap.get(inWorker).get(0)) {
            inProposedPositions[inWorkerIdx] = _cheZoneMap.get(inWorker).get(0);
            LOGGER.debug("Proposed distance is beyond start of che zone setting to " +
                    inProposedPositions[inWorkerIdx]);
            if(delta > 0) {
                inProposedPositions[inAnchorIdx] = Math.max(inProposedPositions[inAnchorIdx],
                        inProposedPositions[inWorkerIdx] + (delta * _minSeparationDistanceInCentimeters));
                LOGGER.debug("Modifying anchor distance to " + inProposedPositions[inAnchorIdx]);
            }
        } else if (_cheZoneMap.get(inWorker).get(1) < inProposedPositions[inWorkerIdx]) {
            //Don't let the proposed position exceed the end of the che zone
            inProposedPositions[inWorkerIdx] = _cheZoneMap.get(inWorker).get(1);
            LOGGER.debug("Proposed distance is beyond end of che zone setting to " +
                inProposedPositions[inWorkerIdx]);
            if(delta < 0) {
                inProposedPositions[inAnchorIdx] = inProposedPositions[inWorkerIdx] +
                        (delta * _minSeparationDistanceInCentimeters);
                LOGGER.debug("Modifying anchor distance to " + inProposedPositions[inAnchorIdx]);
            }
        }
    }

    /**
     * Helper method to find the worker who's either most recently or reliably has provided updates on his position.
     * If all workers are stale, then this will return null.
     *
     * @return A worker used as the anchor for reconciling last known worker positions
     */
    @Nullable
    protected IRgcWorker determineAnchorWorker() {
        //Variable to store our anchor worker after calculation
        IRgcWorker anchorWorker = null;
        //Begin by finding the worker who's data is the most recent for his worker position
        for(IRgcWorker worker : _rgcModel.getWorkers()) {
            // Workers without a timestamp are never chosen.
            if(worker.getLastTime() != null) {
                //Grab the first worker who's position is not stale
                if(anchorWorker == null && lastKnownPositionWasUpdatedRecently(worker)) {
                    anchorWorker = worker;
                } else if (anchorWorker != null && worker.getLastTime().compareTo(anchorWorker.getLastTime()) > 0) {
                    //Once we have found any valid blocks, continue looking for better
                    anchorWorker = worker;
                }
            }
        }
        return anchorWorker;
    }

    /**
     * Determine if the last known position was updated within the recent history (5 seconds)
     *
     * @param inWorker The worker who's update we want to validate
     * @return true if the worker has pushed an update into the model within the last 5 seconds
     */
    protected boolean lastKnownPositionWasUpdatedRecently(IRgcWorker inWorker) {
        if(inWorker.getLastTime() != null) {
            // The window is strict: at a snapshot of 100000 ms, a worker last updated at 95000 is
            // stale and one at 95001 is fresh. A timestamp after the snapshot gives a negative
            // difference and counts as fresh.
            return _rgcModel.getSnapshotTime().getTime() - inWorker.getLastTime().getTime() < 5000;
        }
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(RgcPositionCalculator.class);
}
