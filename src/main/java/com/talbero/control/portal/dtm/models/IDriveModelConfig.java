package com.talbero.control.portal.dtm.models;

/**
 * IDriveModelConfig.
 */
public interface IDriveModelConfig {
}
