package com.talbero.yard.deckingengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's allocation group as the decker sees it: only what this module calls. */
public class DeckingAllocationGroup {

    private final Serializable _dagKey;
    private final List<DeckingAllocationRange> _darList;

    /**
     * @param inDagKey the group's key
     * @param inDarList the group's ranges
     */
    public DeckingAllocationGroup(final Serializable inDagKey, final List<DeckingAllocationRange> inDarList) {
        _dagKey = inDagKey;
        _darList = inDarList == null ? new ArrayList<>() : new ArrayList<>(inDarList);
    }

    /** @return the group's key */
    public Serializable getDagKey() {
        return _dagKey;
    }

    /** @return the group's ranges */
    public List<DeckingAllocationRange> getDarList() {
        return new ArrayList<>(_darList);
    }
}
