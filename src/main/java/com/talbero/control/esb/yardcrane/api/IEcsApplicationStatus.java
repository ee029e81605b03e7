package com.talbero.control.esb.yardcrane.api;

import java.sql.Timestamp;

/**
 * The application status an equipment control system reports.
 */
public interface IEcsApplicationStatus {
    /**
     * @return the system id
     */
    String getSystemId();

    /**
     * @return the start time
     */
    Timestamp getStartTime();

    /**
     * @return the reference time
     */
    Timestamp getReferenceTime();

    /**
     * @return the status
     */
    String getStatus();

    /**
     * @return the updated
     */
    Timestamp getUpdated();
}
