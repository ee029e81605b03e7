package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A caching implementation of {@link ISocketCalculator} that must be constructed
 * using the <tt>setSocket()</tt> method.
 * <p>
 *  Once this method has been called for all waypoints of interests, <tt>getSocketFor()</tt>
 *  can be used to query the cache.
 */
public class CachedSocketCalculator extends AbstractAscCalculator implements ISocketCalculator
{

    public int getSocketCount()
    {
        return _nbrSockets;
    }

    public int getSocketFor(@NotNull IAscWaypoint inWaypoint)
    {
        // Keyed by the waypoint's zero-based index, so waypoints with the same index share a
        // socket.
        Integer i = _map.get(inWaypoint.getZeroBasedIndex());
        if (i == null)
        {
            throw new IllegalArgumentException("cannot locate socket for waypoint: " + inWaypoint.toString());
        }
        return (int) i;
    }

    public void setSocket(@NotNull IAscWaypoint inWaypoint, int inSocketIndex)
    {
        _map.put(inWaypoint.getZeroBasedIndex(), inSocketIndex);
        // The count is the highest socket index ever set, not the number of distinct sockets.
        // Overwriting a waypoint never lowers it, and it stays 0 until something is set.
        if (_nbrSockets < inSocketIndex)
        {
            _nbrSockets = inSocketIndex;
        }
    }


    private final Map<Integer, Integer> _map = new HashMap<Integer, Integer>();
    private int _nbrSockets = 0;
}
