package com.talbero.control.business.agv;

import java.util.Date;

/**
 * Provides the start time of an AGV scheduling run.
 */
public interface IAgvStartTimeProvider {
    /** Calculates the start time. */
    Date calculateStartTime();
}
