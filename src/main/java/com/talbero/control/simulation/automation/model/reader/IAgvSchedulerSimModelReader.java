package com.talbero.control.simulation.automation.model.reader;

/**
 * IAgvSchedulerSimModelReader.
 */
public interface IAgvSchedulerSimModelReader {

}
