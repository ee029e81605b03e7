package com.talbero.control.portal.optimization.agv.model;

/**
 * IAhtDispatchToBusyConfiguration.
 */
public interface IAhtDispatchToBusyConfiguration {
}
