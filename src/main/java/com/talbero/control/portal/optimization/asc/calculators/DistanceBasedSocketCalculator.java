package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * Maps waypoints to sockets, which are fixed-width slices of the bay axis, each as wide as the
 * minimum operational distance.
 */
public class DistanceBasedSocketCalculator extends AbstractAscCalculator implements ISocketCalculator {

    @Override
    public void init(IAscModel inModel, IAscConfigurationProvider inConfigProvider) {
        double distanceInMeters = inConfigProvider.getMinimumOperationalDistance();
        // The configuration gives metres while bay coordinates are centimetres, e.g. 15 m becomes
        // 1500 cm.
        _socketSpacingCm = distanceInMeters * 100;
        _waypointCount = inModel.getWaypoints().size();

        // With no waypoints the socket count stays 0 and getSocketFor throws; workers are never
        // read.
        if (_waypointCount == 0) {
            _minBayCoord = 0;
            _socketCount = 0;
            return;
        }

        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (IAscWaypoint p : inModel.getWaypoints()) {
            double test = p.getCoordinates().getBayCoord();
            if (test < min) {
                min = test;
            }
            if (test > max) {
                max = test;
            }
        }

        // The count comes from the highest bay, e.g. min 0, max 4500 and spacing 1500 give 4
        // sockets.
        _minBayCoord = min;
        // Always have at least 2 sockets
        _socketCount = Math.max(2, coordToSocket(max));

        // Automatically detect orientation from the first two workers' home waypoints
        if (inModel.getWorkers().size() > 1) {
            Iterator<IAscWorker> it = inModel.getWorkers().iterator();
            IAscWorker workerOne = it.next();
            IAscWorker workerTwo = it.next();
            int socketOne = getSocketFor(workerOne.getHomeWaypoint());
            int socketTwo = getSocketFor(workerTwo.getHomeWaypoint());
            // Equal sockets leave the orientation undecided, so init fails.
            if (socketTwo == socketOne) {
                throw new IllegalStateException("worker home waypoints cannot be located in the same socket (sockets may be too big)");
            }
            _reverseOrientation = socketTwo < socketOne;
        }
    }

    @Override
    public int getSocketCount() {
        return _socketCount;
    }

    /**
     * Every interval of size _socketSpacingCm starting at the minimum bay coordinate maps to a socket,
     * except that waypoints in the first or last socket are moved to the neighbouring socket.
     * <p>
     * For ROWLOW and ROWHIGH tzs, the socket may be 1 or equal to the socket count, so the
     * socket range for those tzs is [1, socketCount].
     */
    @Override
    public final int getSocketFor(@NotNull IAscWaypoint inWaypoint) {

        if (_waypointCount == 0) {
            throw new IllegalStateException("cannot calculate socket for unknown waypoint: " + inWaypoint);

        }

        int socket = coordToSocket(inWaypoint.getCoordinates().getBayCoord());
        if (_reverseOrientation) {
            // Mirrors the index so socket 1 and socketCount swap places.
            socket = _socketCount - socket + 1;
        }

        TZBlockAssociationEnum tzEnum = inWaypoint.getCoordinates().getTzAssociation();
        if (!TZBlockAssociationEnum.ROWHIGH.equals(tzEnum) && !TZBlockAssociationEnum.ROWLOW.equals(tzEnum)) {
            // Waypoints not in a row-high or row-low zone are kept off the end sockets.
            if (socket == 1) {
                socket = 2;
            }
            if (socket == _socketCount) {
                socket = _socketCount - 1;
            }
        }

        return socket;
    }

    private int coordToSocket(double inBayCoord) {
        // The division truncates, e.g. offset 2999 with spacing 1500 gives 1 + 1 = socket 2.
        return (int) ((inBayCoord - _minBayCoord) / _socketSpacingCm) + 1;
    }

    private double _socketSpacingCm;
    private double _minBayCoord;
    private int _socketCount;
    private int _waypointCount;
    private boolean _reverseOrientation;
}
