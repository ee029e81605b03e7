package com.talbero.control.portal.optimization.agv;

/**
 * IAgvModelConfigurationReader.
 */
public interface IAgvModelConfigurationReader {
}
