package com.talbero.control.portal.optimization.agv.model;

/**
 * AhtDispatchToBusyConfiguration.
 */
public class AhtDispatchToBusyConfiguration {
}
