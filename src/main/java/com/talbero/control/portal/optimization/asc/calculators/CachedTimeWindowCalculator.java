/*
 * Stores a ready time and a due time for each move, keyed by the move object, and returns them on
 * request. A move must have a window set before either getter is called for it. Lookups rely on
 * IMove's equals and hashCode.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.IMove;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CachedTimeWindowCalculator<M extends IMove> extends AbstractAscCalculator implements ITimeWindowCalculator<M>
{

    /**
     * Sets the time window for this activity.
     *
     * @param inMove 
     * @param inReadyTime the restriction.
     * @param inDueTime   the restriction.
     */
    public void setTimeWindow(@NotNull IMove inMove, Date inReadyTime, Date inDueTime)
    {
        // Setting a window again for an equal move replaces both times together. Either date may
        // be null.
        _map.put(inMove, new TimeRange(inReadyTime, inDueTime));
    }

    /**
     * The due time for this job, which can be null
     *
     * @return the due time
     */
    public Date getDueTime(@NotNull IMove inMove)
    {
        TimeRange r = _map.get(inMove);
        if (r == null)
        {
            // Throws for a move that was never given a window, as opposed to returning null,
            // because null is a valid stored due time.
            throw new IllegalArgumentException("cannot find time range for move: " + inMove);
        }
        else
        {
            return r._dueTime;
        }

    }

    public Date getReadyTime(@NotNull IMove inMove)
    {
        TimeRange r = _map.get(inMove);
        if (r == null)
        {
            throw new IllegalArgumentException("cannot find time range for move: " + inMove);
        }
        else
        {
            return r._readyTime;
        }

    }


    /**
     * Pairs the two dates so that one map lookup yields both of them.
     */
    static class TimeRange implements Serializable
    {

        TimeRange(Date inReadyTime, Date inDueTime)
        {
            _readyTime = inReadyTime;
            _dueTime = inDueTime;
        }

        final Date _readyTime;

        final Date _dueTime;
    }

    private final Map<IMove, TimeRange> _map = new HashMap<IMove, TimeRange>();

}
