package com.talbero.control.portal.optimization.agv.snapshot;

/**
 * IAgvControlActionBuilder.
 */
public interface IAgvControlActionBuilder {
}
