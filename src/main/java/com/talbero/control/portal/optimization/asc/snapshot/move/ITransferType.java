package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IIndexableObject;

import org.jetbrains.annotations.NotNull;

/**
 * The way a unit is handed over between an ASC crane and horizontal transport.
 */
public interface ITransferType extends IIndexableObject {

    /**
     * Returns the horizontal transfer type this stands for.
     */
    @NotNull
    ControlHorizTransferTypeEnum getEnum();

    /**
     * Returns true if the transfer is asynchronous.
     */
    boolean isAsync();

    /**
     * Returns true if the transfer is synchronous.
     */
    boolean isSync();

}
