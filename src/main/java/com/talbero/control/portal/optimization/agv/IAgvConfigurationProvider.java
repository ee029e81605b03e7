package com.talbero.control.portal.optimization.agv;

/**
 * IAgvConfigurationProvider.
 */
public interface IAgvConfigurationProvider {
}
