package com.talbero.yard.deckingengine.model;

/** Stand-in for the host platform's container as the decker sees it: only what this module calls. */
public class DeckingContainer {

    private final Long _ufvGkey;
    private final Long _curStackKey;

    /**
     * @param inUfvGkey the container's unit visit
     * @param inCurStackKey the stack the container is in now
     */
    public DeckingContainer(final Long inUfvGkey, final Long inCurStackKey) {
        _ufvGkey = inUfvGkey;
        _curStackKey = inCurStackKey;
    }

    /** @return the container's unit visit */
    public Long getUfvGkey() {
        return _ufvGkey;
    }

    /** @return the stack the container is in now */
    public Long getCurStackKey() {
        return _curStackKey;
    }
}
