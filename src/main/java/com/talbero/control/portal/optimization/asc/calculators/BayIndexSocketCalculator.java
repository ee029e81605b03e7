/*
 * Groups waypoints into sockets by bay index, with each consecutive block of baysPerSocket bays
 * forming one 1-based socket. setAscModel must be called before getSocketCount is meaningful,
 * because the count stays 0 until then.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class BayIndexSocketCalculator extends AbstractAscCalculator implements ISocketCalculator, Serializable
{
    public BayIndexSocketCalculator()
    {
        this(4);
    }

    public BayIndexSocketCalculator(int inBaysPerSocket)
    {
        // Rejects zero, which would cause division by zero in getSocketFor, and rejects negative
        // sizes.
        if (inBaysPerSocket <= 0)
        {
            throw new IllegalArgumentException();
        }

        _baysPerSocket = inBaysPerSocket;
    }

    public void setAscModel(IAscModel inModel)
    {
        // Starting at 1 means a model with no waypoints still reports one socket.
        int maxSocket = 1;
        for (IAscWaypoint p : inModel.getWaypoints())
        {
            int test;
            if ((test = getSocketFor(p)) > maxSocket)
            {
                maxSocket = test;
            }
        }

        _socketCount = maxSocket;
    }

    public final int getSocketCount()
    {
        return _socketCount;
    }

    public final int getSocketFor(@NotNull IAscWaypoint inWaypoint)
    {
        // With 4 bays per socket, bays 0 to 3 map to socket 1 and bay 9 maps to socket 3.
        return (inWaypoint.getCoordinates().getBayIndex() / _baysPerSocket) + 1;
    }

    private int _socketCount;
    private final int _baysPerSocket;
}
