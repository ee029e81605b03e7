package com.talbero.control.portal.optimization;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * An object of an optimisation model that is known by a primary key (gkey) and a readable name key.
 */
public interface IKeyedObject {

    /**
     * Returns the primary key of this object.
     */
    @NotNull
    Serializable getGkey();

    /**
     * Returns the readable name of this object.
     */
    @NotNull
    String getNameKey();

}
