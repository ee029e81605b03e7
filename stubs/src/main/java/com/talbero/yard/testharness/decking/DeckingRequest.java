package com.talbero.yard.testharness.decking;

import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.testharness.inventory.UfvBuilder;

/** Stand-in for the host platform's test request to the decker: only what this module calls. It keeps what is set on it. */
public class DeckingRequest {

    private final String _deckingKind;
    private UfvBuilder _ufv;
    private IBlock _block;
    private boolean _considerAllocations;

    private DeckingRequest(final String inDeckingKind) {
        _deckingKind = inDeckingKind;
    }

    /** @return a new request to deck within a block */
    public static DeckingRequest intrablock() {
        return new DeckingRequest("intrablock");
    }

    /** @return the unit to deck */
    public UfvBuilder getUfv() {
        return _ufv;
    }

    /** @return the block to deck into */
    public IBlock getBlock() {
        return _block;
    }

    /**
     * Sets the unit to deck.
     *
     * @return this request
     */
    public DeckingRequest withUfv(final UfvBuilder inUfv) {
        _ufv = inUfv;
        return this;
    }

    /**
     * Sets the block to deck into.
     *
     * @return this request
     */
    public DeckingRequest withBlock(final IBlock inBlock) {
        _block = inBlock;
        return this;
    }

    /**
     * Sets whether allocations are considered.
     *
     * @return this request
     */
    public DeckingRequest withConsiderAllocations(final boolean inConsiderAllocations) {
        _considerAllocations = inConsiderAllocations;
        return this;
    }
}
