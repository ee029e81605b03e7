package com.talbero.yard.data;

/** Stand-in for the host platform's description of where a block's transfer zones lie: only what this module calls. */
public class DeckingBlockTzLocation {

    private final boolean _hasSideTz;
    private final boolean _lowRowAtWs;

    /**
     * @param inHasSideTz whether the block has a transfer zone at its side
     * @param inLowRowAtWs whether the block's low row is at the waterside
     */
    public DeckingBlockTzLocation(final boolean inHasSideTz, final boolean inLowRowAtWs) {
        _hasSideTz = inHasSideTz;
        _lowRowAtWs = inLowRowAtWs;
    }

    /** @return whether the block has a transfer zone at its side */
    public boolean doesHaveSideTz() {
        return _hasSideTz;
    }

    /** @return whether the block's low row is at the waterside */
    public boolean isLowRowAtWs() {
        return _lowRowAtWs;
    }
}
