package com.talbero.control.portal.optimization.rgc.snapshot.layout;

import com.vividsolutions.jts.geom.Geometry;

import org.jetbrains.annotations.NotNull;

/**
 * A yard stack that the RGC model refers to, by block, gkey, polygon and status.
 */
public interface IRgcYardStack {

    /**
     * Returns the block name.
     */
    @NotNull
    String getBlockName();

    /**
     * Returns the stack gkey.
     */
    Long getStackGkey();

    /**
     * Returns the stack status.
     */
    String getStackStatus();

    /**
     * Returns the stack polygon.
     */
    Geometry getStackPolygon();

    /**
     * Returns the mutator.
     */
    IRgcYardStackMutator getMutator();

}
