/*
 * Splits waypoints into numbered sockets along the bay axis, each socket as wide as the configured
 * minimum operational distance. init must run before the other methods: it records the waypoint
 * count, the lowest bay coordinate and a socket count derived from the highest one. getSocketFor
 * then maps a waypoint's bay coordinate to a 1-based socket, keeping waypoints not on the high or
 * low row side out of the two end sockets.
 */
package com.talbero.control.portal.optimization.carmg.calculators;

import com.talbero.control.portal.optimization.asc.calculators.AbstractAscCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import org.jetbrains.annotations.NotNull;

/**
 * A socket calculator that uses minimum safe operation distance to divide the set of waypoints into discrete groupings.
 */
public class CarmgSocketCalculator extends AbstractAscCalculator implements ISocketCalculator {
    /**
     * Creates a new instance.
     */
    public CarmgSocketCalculator() {
    }

    private double _socketSpacingCm;
    private double _minBayCoord;
    private int _socketCount;
    private int _waypointCount;


    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final IAscModel inModel, final IAscConfigurationProvider inConfigProvider) {
        final double distanceInMeters = inConfigProvider.getMinimumOperationalDistance();

        // The meter distance is scaled by 100, and coordToSocket divides bay offsets by this
        // width.
        _socketSpacingCm = distanceInMeters * 100d;
        _waypointCount = inModel.getWaypoints().size();
        
        // With no waypoints the count stays 0 and getSocketFor throws instead of mapping.
        if (_waypointCount == 0) {
            _minBayCoord = 0d;
            _socketCount = 0;
            return;
        }
        
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        for (final IAscWaypoint p : inModel.getWaypoints()) {
            final double test = p.getCoordinates().getBayCoord();
            if (test < min) {
                min = test;
            }

            if (test > max) {
                max = test;
            }
        }

        _minBayCoord = min;
        // Example: min 1000, max 5500, spacing 2000 gives (4500 / 2000) truncated to 2, plus 1, so
        // 3 sockets; a span that fits in one socket is still counted as 2.
        _socketCount = Math.max(2, coordToSocket(max));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSocketCount() {
        return _socketCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getSocketFor(@NotNull final IAscWaypoint inWaypoint) {
        if (_waypointCount == 0) {
            throw new IllegalStateException("cannot calculate socket for unknown waypoint: " + inWaypoint);
        }
        
        int socket = coordToSocket(inWaypoint.getCoordinates().getBayCoord());
        
        
        // Only high and low side waypoints may occupy socket 1 or socket N; all other waypoints are moved
        // one socket inward.
        final TZBlockAssociationEnum tzEnum = inWaypoint.getCoordinates().getTzAssociation();
        // Example with 3 sockets: a waypoint with neither ROWHIGH nor ROWLOW at socket 1 moves to
        // 2, and at socket 3 moves to 2.
        if (!TZBlockAssociationEnum.ROWHIGH.equals(tzEnum) && !TZBlockAssociationEnum.ROWLOW.equals(tzEnum)) {
            if (socket == 1) {
                socket = 2;
            }
            if (socket == _socketCount) {
                socket = _socketCount - 1;
            }
        }

        return socket;
    }


    /**
     * The offset from the lowest bay is truncated toward zero and shifted by one, so the lowest
     * bay always falls in socket 1.
     */
    private int coordToSocket(final double inBayCoord) {
        return (int) ((inBayCoord - _minBayCoord) / _socketSpacingCm) + 1;
    }
}
