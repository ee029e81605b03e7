package com.talbero.control.portal.dtm;

/**
 * IDriveTimeManager.
 */
public interface IDriveTimeManager {
}
