package com.talbero.yard.deckingengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's allocation range as the decker sees it: only what this module calls. */
public class DeckingAllocationRange {

    private final Serializable _darKey;
    private final List<Serializable> _stackKeys;

    /**
     * @param inDarKey the range's key
     * @param inStackKeys the stacks of the range
     */
    public DeckingAllocationRange(final Serializable inDarKey, final List<Serializable> inStackKeys) {
        _darKey = inDarKey;
        _stackKeys = inStackKeys == null ? new ArrayList<>() : new ArrayList<>(inStackKeys);
    }

    /** @return the range's key */
    public Serializable getDarKey() {
        return _darKey;
    }

    /** @return the stacks of the range */
    public List<Serializable> getStackKeys() {
        return new ArrayList<>(_stackKeys);
    }
}
