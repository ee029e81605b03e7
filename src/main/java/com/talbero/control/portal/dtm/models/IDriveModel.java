package com.talbero.control.portal.dtm.models;

/**
 * IDriveModel.
 */
public interface IDriveModel {
}
