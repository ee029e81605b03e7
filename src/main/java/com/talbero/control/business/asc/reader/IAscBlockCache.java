package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.model.Yard;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Caches the blocks and stacks of the yard that the ASC model reader uses.
 */
public interface IAscBlockCache {
    /** Inits all stack blocks. */
    IAscBlockCache initAllStackBlocks();

    /** Inits the tz stack blocks. */
    IAscBlockCache initTzStackBlocks();

    /** @return the yard */
    Yard getYard();

    /** @return the yard bin model */
    YardBinModel getYardBinModel();

    /** @return all blocks */
    List<StackBlock> getAllBlocks();

    /** @return the transfer zone blocks */
    List<StackBlock> getTransferZoneBlocks();

    /** @return the main stowage block */
    StackBlock getMainStowageBlock();

    /** @return the yard stacks in main stowage bin */
    Collection<YardStack> getYardStacksInMainStowageBin();

    /** @return the yard stacks in block */
    Collection<YardStack> getYardStacksInBlock(StackBlock inBlock);

    /** @return all yard stacks */
    Collection<YardStack> getAllYardStacks();

    /** @return the yard stack */
    YardStack getYardStack(Serializable inBinGkey);

    /** @return the tz block association */
    TZBlockAssociationEnum getTzBlockAssociation(StackBlock inBlock);

    /** @return the owning block */
    StackBlock getOwningBlock(IAscWaypoint inWaypoint);
}
