package com.talbero.control.portal.optimization.asc.snapshot.layout;

import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.Collection;

/**
 * The blocks an ASC crane works in: the stowage block and its transfer zones.
 */
public interface IAscLayout {

    /**
     * Returns the block of the given name.
     */
    IAscBlock getBlock(String inBlockName);

    /**
     * Returns true if the layout has a block of the given name.
     */
    boolean containsBlock(String inBlockName);

    /**
     * Returns the blocks.
     */
    Collection<IAscBlock> getBlocks();

    /**
     * Returns the block of the given transfer zone association.
     */
    IAscBlock getBlockByTzAssociation(TZBlockAssociationEnum inLocation);

    /**
     * Returns the stowage block.
     */
    IAscBlock getStowageBlock();

}
