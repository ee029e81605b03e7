package com.talbero.control.business.trucksequencing;

import com.talbero.yard.business.model.StackBlock;

import java.util.Optional;

/**
 * A truck move as the truck move sequencer sees it.
 */
public interface ITruckSequenceMove {
    /** @return whether it is inbound */
    boolean isInbound();

    /** @return the twin move */
    ITruckSequenceMove getTwinMove();

    /** @return the tz gkey */
    Optional<Long> getTzGkey();

    /** @return the transfer bay index */
    Optional<Long> getTransferBayIndex();

    /** @return the tz block */
    Optional<StackBlock> getTzBlock();

    /** @return whether it is cab move */
    Optional<Boolean> isCabMove();
}
