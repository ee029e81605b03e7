package com.talbero.control.eci.client.api;

import com.talbero.eci.client.bootstrap.api.IEciClientBootstrapService;

import java.util.function.Supplier;

/**
 * Supplies the bootstrap service of the ECI client, built from the ECI client settings.
 */
public interface IEciClientBootstrapServiceSupplier extends Supplier<IEciClientBootstrapService> {
}
