package com.talbero.control.esb.yardcrane.api;

import java.sql.Timestamp;

/**
 * The application status the yard crane system reports.
 */
public interface IYcApplicationStatus {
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
