package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.asc.reader.AscBinModelCoordinateTransform;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Cached access to the blocks and yard stacks used by the ASC optimization.
 */
@SuppressWarnings("unused")
public interface IAscBlockCache {

    /**
     * @return the yard
     */
    Yard getYard();

   /**
    * @return the current yard model
    */
    YardBinModel getYardBinModel();

    /**
     * @return all blocks in the current yard
     */
    List<StackBlock> getAllBlocks();

    /**
     * @return all available TZ blocks
     */
    List<StackBlock> getTransferZoneBlocks();
    
    /**
     * @return main stowage block
     */
    StackBlock getMainStowageBlock();

    /**
     * @return all yard stacks in MAIN STOWAGE
     */
    Collection<YardStack> getYardStacksInMainStowageBin();
    
    
    /**
     * @param inBlock the block whose stacks are returned
     * @return all yard stacks in the given block
     */
    @Nullable
    Collection<YardStack> getYardStacksInBlock(StackBlock inBlock);

        
    /**
     * @return all cached yard stacks
     */
    Collection<YardStack> getAllYardStacks();

    /**
     *
     * @param inStackGkey the yard stack gkey
     * @return a yard stack having a supplied gkey
     */
    YardStack getYardStack(Serializable inStackGkey);


    /**
     * Returns how the given transfer zone block is associated, as a TZBlockAssociationEnum.
     */
    TZBlockAssociationEnum getTzBlockAssociation(StackBlock inTZBlock);

    /**
     * @return AscBinModelCoordinateTransform associated for transformed YardStacks XY coordinates
     */
    AscBinModelCoordinateTransform getCoordinateTransform();

}
