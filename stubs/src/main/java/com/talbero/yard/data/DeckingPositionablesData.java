package com.talbero.yard.data;

import com.talbero.inventory.util.position.IPositionable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's work instruction data of positionables gathered for decking: only what this module calls. */
public class DeckingPositionablesData {

    private final List<IPositionable> _forFetchWis;
    private final List<IPositionable> _forFetchYardTrafficWis;
    private final Map<Serializable, Date> _fetchWiMoveTimes;

    /**
     * @param inForFetchWis the positionables with fetch work instructions
     * @param inForFetchYardTrafficWis the positionables with fetch work instructions of yard traffic
     * @param inFetchWiMoveTimes the move times of the fetch work instructions, by positionable key
     */
    public DeckingPositionablesData(final List<IPositionable> inForFetchWis, final List<IPositionable> inForFetchYardTrafficWis,
                                    final Map<Serializable, Date> inFetchWiMoveTimes) {
        _forFetchWis = inForFetchWis == null ? new ArrayList<>() : new ArrayList<>(inForFetchWis);
        _forFetchYardTrafficWis = inForFetchYardTrafficWis == null ? new ArrayList<>() : new ArrayList<>(inForFetchYardTrafficWis);
        _fetchWiMoveTimes = inFetchWiMoveTimes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(inFetchWiMoveTimes);
    }

    /** @return the positionables with fetch work instructions */
    public List<IPositionable> getPositionablesForFetchWIs() {
        return new ArrayList<>(_forFetchWis);
    }

    /** @return the positionables with fetch work instructions of yard traffic */
    public List<IPositionable> getPositionablesForFetchYardTrafficWIs() {
        return new ArrayList<>(_forFetchYardTrafficWis);
    }

    /** @return the move times of the fetch work instructions, by positionable key */
    public Map<Serializable, Date> getPositionablesFetchWiMoveTimes() {
        return new LinkedHashMap<>(_fetchWiMoveTimes);
    }
}
