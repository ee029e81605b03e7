package com.talbero.yard.data;

import com.talbero.yard.business.decking.StackInfo;

/** Stand-in for the host platform's stacks and sections gathered for decking: only what this module calls. */
public class DeckingStacksAndSectionData {

    private final StackInfo[] _stackInfos;

    /**
     * @param inStackInfos the stacks
     */
    public DeckingStacksAndSectionData(final StackInfo[] inStackInfos) {
        _stackInfos = inStackInfos == null ? new StackInfo[0] : inStackInfos.clone();
    }

    /** @return the stacks */
    public StackInfo[] getStackInfos() {
        return _stackInfos.clone();
    }
}
