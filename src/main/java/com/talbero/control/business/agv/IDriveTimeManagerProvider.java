package com.talbero.control.business.agv;

import com.talbero.control.portal.dtm.IDriveTimeManager;

/**
 * Provides the drive time manager.
 */
public interface IDriveTimeManagerProvider {
    /** @return the drive time manager */
    abstract IDriveTimeManager getDriveTimeManager();
}
