package com.talbero.control.portal.optimization.rgc.snapshot.layout;

/**
 * An RGC range that can be changed.
 */
public interface IRgcRangeMutator extends IRgcRange {

    /**
     * Sets the first stack gkey.
     */
    void setFirstStackGkey(Long inFirstStackGkey);

    /**
     * Sets the last stack gkey.
     */
    void setLastStackGkey(Long inLastStackGkey);

}
