/*
 * Holds a stack status string together with the block range it refers to, both fixed at
 * construction in final fields and exposed through getters and toString.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;

import java.io.Serializable;

public class StackStatusInfo implements Serializable {
    public StackStatusInfo(String inStackStatus, IAscBlockRange inBlockRange) {
        super();

        // Both arguments are required: a null for either fails at once with a bare
        // NullPointerException, so neither getter can return null.
        if (inStackStatus == null || inBlockRange == null) {
            throw new NullPointerException();
        }

        this._stackStatus = inStackStatus;
        this._blockRange = inBlockRange;
    }

    public String getStackStatus() {
        return _stackStatus;
    }

    public IAscBlockRange getBlockRange() {
        return _blockRange;
    }

    @Override
    public String toString() {
        return "StackStatusInfo{" +
                "_stackStatus='" + _stackStatus + '\'' +
                ", _blockRange=" + _blockRange +
                '}';
    }

    /////////////////
    // Data Members
    /////////////////
    private final String _stackStatus;
    private final IAscBlockRange _blockRange;

}
