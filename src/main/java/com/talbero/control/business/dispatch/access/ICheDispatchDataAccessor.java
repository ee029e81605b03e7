package com.talbero.control.business.dispatch.access;

import com.talbero.argo.business.atoms.WiMoveKindEnum;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the data that CHE dispatch needs, from the database or from the yard cache.
 */
public interface ICheDispatchDataAccessor {

    /**
     * @param inMoveKinds the move kinds
     * @return the gkeys of the transfer zones that serve any of the move kinds
     */
    List<Long> findAllTransferZonesServingMoveKinds(@NotNull List<WiMoveKindEnum> inMoveKinds);
}
