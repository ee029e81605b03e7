package com.talbero.control.simulation.automation.model.reader;

/**
 * IRgcSchedulerSimModelReader.
 */
public interface IRgcSchedulerSimModelReader {

}
