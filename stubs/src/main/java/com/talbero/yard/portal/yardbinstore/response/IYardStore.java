package com.talbero.yard.portal.yardbinstore.response;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's in-memory store of a yard's bins: only what this module calls. */
public interface IYardStore {

    /** @return the yard's blocks by key */
    Map<Serializable, YardStoreBlock> getBlocks();

    /** @return the yard's transfer zone associations */
    Collection<IYardStoreTzAssociation> getTzAssociations();

    /**
     * @param inBlockGkey a block
     * @return the block's stacks
     */
    List<IYardStoreStack> findAllStacksForBlock(Serializable inBlockGkey);

    /**
     * @param inBlockGkey a block
     * @param inRowIndex a row of the block
     * @return the block's stacks in the row
     */
    Collection<IYardStoreStack> findAllStacks(Serializable inBlockGkey, Long inRowIndex);

    /**
     * @param inStackGkey a stack
     * @return the move kinds allowed at the stack, as stored, or null if none are recorded
     */
    String findMoveKindAllowed(Serializable inStackGkey);

    /**
     * @param inStackGkey a stack
     * @return the stack's status characters
     */
    String findStackStatus(Serializable inStackGkey);
}
