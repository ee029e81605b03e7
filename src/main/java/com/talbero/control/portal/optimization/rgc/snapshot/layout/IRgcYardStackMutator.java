package com.talbero.control.portal.optimization.rgc.snapshot.layout;

/**
 * An RGC yard stack that can be changed.
 */
public interface IRgcYardStackMutator extends IRgcYardStack {

    /**
     * Sets the stack status.
     */
    void setStackStatus(String inStackStatus);

}
