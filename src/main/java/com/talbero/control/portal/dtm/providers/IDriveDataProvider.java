package com.talbero.control.portal.dtm.providers;

/**
 * IDriveDataProvider.
 */
public interface IDriveDataProvider {
}
