package com.talbero.control.simulation.automation.model.reader;

/**
 * IAscSchedulerSimModelReader.
 */
public interface IAscSchedulerSimModelReader {

}
