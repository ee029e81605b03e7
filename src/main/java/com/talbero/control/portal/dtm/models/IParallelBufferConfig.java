package com.talbero.control.portal.dtm.models;

/**
 * IParallelBufferConfig.
 */
public interface IParallelBufferConfig {
}
