package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Caches move time values.
 * <p>
 *  Assign values using the <tt>put*()</tt> methods.
 */
public class CachedMoveTimeCalculator<W extends IWorker, M extends IMove> extends AbstractAscCalculator implements IMoveTimeCalculator<W, M>
{
    /**
     * When no value is stored, a pair marked unassignable gives 0. Any other pair is an error,
     * because a usable pair must have had its time put.
     */
    public double getLadenCarryTime(@NotNull W inWorker, @NotNull M inMove)
    {
        // -1 fills the second move slot, which the carry, lift, set and idle keys do not use.
        Long key = createAccessKey(KEY_LADEN_CARRY, inWorker.getZeroBasedIndex(), inMove.getZeroBasedIndex(), -1);
        Double value = _map.get(key);
        if (value == null)
        {
            if (!isAssignable(inWorker, inMove))
            {
                return 0.0;
            }
            throw new IllegalArgumentException("laden carry time not available: " + inWorker + ", " + inMove);
        }
        else
        {
            return value;
        }
    }

    public void putLadenCarryTime(@NotNull W inWorker, @NotNull M inMove, double inTimeSeconds)
    {
        Long key = createAccessKey(KEY_LADEN_CARRY, inWorker.getZeroBasedIndex(), inMove.getZeroBasedIndex(), -1);
        _map.put(key, inTimeSeconds);
    }

    public boolean isAssignable(@NotNull W inWorker, @NotNull M inMove)
    {
        Long key = createAccessKey(KEY_ASSIGNABLE, inWorker.getZeroBasedIndex(), inMove.getZeroBasedIndex(), -1);
        // Compares by reference against the shared UNASSIGNABLE instance. A pair with no entry
        // counts as assignable, so only putAssignableFalse can make this false.
        return _map.get(key) != UNASSIGNABLE;
    }

    public void putAssignableFalse(@NotNull W inWorker, @NotNull M inMove)
    {
        Long key = createAccessKey(KEY_ASSIGNABLE, inWorker.getZeroBasedIndex(), inMove.getZeroBasedIndex(), -1);
        _map.put(key, UNASSIGNABLE);
    }

    public double getUnladenTravelTime(@NotNull W inWorker, @NotNull M inMove1, @NotNull M inMove2)
    {
        Long key = createAccessKey(KEY_UNLADEN_TRAVEL, inWorker.getZeroBasedIndex(), inMove1.getZeroBasedIndex(), inMove2.getZeroBasedIndex());
        Double value = _map.get(key);
        if (value == null)
        {
            // Throws only when both moves are assignable. If either one is not, a missing time is
            // taken as 0.
            if (isAssignable(inWorker, inMove1) && isAssignable(inWorker, inMove2))
            {
                throw new IllegalArgumentException("unladen travel time not available: " + inWorker + ", " + inMove1 + ", " + inMove2);
            }
            return 0.0;
        }
        else
        {
            return value;
        }
    }



    /**
     * Waypoint pairs are never cached, so this overload is not supported.
     */
    public double getUnladenTravelTime(@NotNull W inWorker, @NotNull IAscWaypoint inFromWaypoint, @NotNull IAscWaypoint inToWaypoint)
    {
        throw new UnsupportedOperationException();
    }


    public void putUnladenTravelTime(@NotNull W inWorker, @NotNull M inMove1, @NotNull M inMove2, double inTimeSeconds)
    {
        Long key = createAccessKey(KEY_UNLADEN_TRAVEL, inWorker.getZeroBasedIndex(), inMove1.getZeroBasedIndex(), inMove2.getZeroBasedIndex());
        _map.put(key, inTimeSeconds);
    }

    /**
     * Get the lift time of this move.
     *
     * @param inWorker worker
     * @param inMove move
     * @return LiftTime number of seconds needed to lift this move
     */
    public double getLiftTime(@NotNull W inWorker, @NotNull M inMove)
    {
        Long key = createAccessKey(KEY_LIFT_TIME, inWorker.getZeroBasedIndex(), inMove.getZeroBasedIndex(), -1);
        Double value = _map.get(key);
        if (value == null)
        {
            if (!isAssignable(inWorker, inMove))
            {
                return 0.0;
            }
            throw new IllegalArgumentException("lift time not available: " + inWorker + ", " + inMove);
        }
        else
        {
            return value;
        }
    }

    /**
     * Sets the lift time of this move.
     *
     * @param inWorker worker
     * @param inMove move
     * @param inTimeSeconds number of seconds needed to lift this move
     */
    public void putLiftTime(@NotNull W inWorker, @NotNull M inMove, double inTimeSeconds)
    {
        Long key = createAccessKey(KEY_LIFT_TIME, inWorker.getZeroBasedIndex(), inMove.getZeroBasedIndex(), -1);

        _map.put(key, inTimeSeconds);
    }


    /**
     * Get the Set time of this move.
     *
     * @param inWorker worker
     * @param inMove move
     * @return SetTime number of seconds needed to set this move
     */
    public double getSetTime(@NotNull W inWorker, @NotNull M inMove)
    {
        Long key = createAccessKey(KEY_SET_TIME, inWorker.getZeroBasedIndex(), inMove.getZeroBasedIndex(), -1);
        Double value = _map.get(key);
        if (value == null)
        {
            if (!isAssignable(inWorker, inMove))
            {
                return 0.0;
            }
            throw new IllegalArgumentException("set time not available: " + inWorker + ", " + inMove);
        }
        else
        {
            return value;
        }
    }

    /**
     * Sets the Set time of this move.
     *
     * @param inWorker worker
     * @param inMove move
     * @param inTimeSeconds number of seconds needed to set this move
     */
    public void putSetTime(@NotNull W inWorker, @NotNull M inMove, double inTimeSeconds)
    {
        Long key = createAccessKey(KEY_SET_TIME, inWorker.getZeroBasedIndex(), inMove.getZeroBasedIndex(), -1);

        _map.put(key, inTimeSeconds);
    }

    /**
     * Sets the crane idle cutoff time of this move - that is, the amount of time
     * that the dispatcher will leave a crane idle if it is optimal to do so.
     *
     * @param inWorker worker
     * @param inMove move
     * @param inTimeSeconds number of seconds that the worker can idle after finishing this move.
     */
    public void putCraneIdleCutoffTime(@NotNull W inWorker, @NotNull M inMove, double inTimeSeconds)
    {
        Long key = createAccessKey(KEY_IDLE_CUTOFF, inWorker.getZeroBasedIndex(), inMove.getZeroBasedIndex(), -1);

        _map.put(key, inTimeSeconds);
    }


    /**
     * Gets the crane idle cutoff time of this move - that is, the amount of time
     * that the dispatcher will leave a crane idle if it is optimal to do so.
     *
     *
     * @param inWorker worker
     * @param inMove move
     * @return the number of seconds that the worker can idle after finishing this move.
     */
    public double getCraneIdleCutoffTime(@NotNull W inWorker, @NotNull M inMove)
    {
        // A missing value is handled the same way as in getLadenCarryTime.
        Long key = createAccessKey(KEY_IDLE_CUTOFF, inWorker.getZeroBasedIndex(), inMove.getZeroBasedIndex(), -1);
        Double value = _map.get(key);
        if (value == null)
        {
            if (!isAssignable(inWorker, inMove))
            {
                return 0.0;
            }
            throw new IllegalArgumentException("idle cutoff time not available: " + inWorker + ", " + inMove);
        }
        else
        {
            return value;
        }
    }

    /**
     * Packs four 16-bit fields: the kind, the worker index, then two move indices. For example,
     * createAccessKey(2, 3, 7, 9) is 0x0002000300070009. An argument of -1 becomes 0xFFFF and
     * marks an unused slot. Indices must stay below 65535, because higher bits are dropped and the
     * keys would then collide.
     */
    protected static Long createAccessKey(int inKey1, int inKey2, int inKey3, int inKey4)
    {
        long myLong = (inKey1 & MASK) << 48;
        myLong |= (inKey2 & MASK) << 32;
        myLong |= (inKey3 & MASK) << 16;
        myLong |= (inKey4 & MASK);
        return myLong;
    }


    /**
     * One map holds every kind of value; the kind in the top field keeps their keys apart.
     */
    private final Map<Long, Double> _map = new HashMap<Long, Double>(1024);

    private static final long MASK = 0xFFFFL;
    /**
     * isAssignable compares by reference, so this exact instance must be the one stored.
     */
    private static final Double UNASSIGNABLE = new Double(-1.0);
    private static final int KEY_LADEN_CARRY = 0;
    private static final int KEY_ASSIGNABLE = 1;
    private static final int KEY_UNLADEN_TRAVEL = 2;
    private static final int KEY_LIFT_TIME = 3;
    private static final int KEY_SET_TIME = 4;
    private static final int KEY_IDLE_CUTOFF = 5;
}
