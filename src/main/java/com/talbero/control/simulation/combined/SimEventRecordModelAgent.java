package com.talbero.control.simulation.combined;

/**
 * SimEventRecordModelAgent.
 */
public class SimEventRecordModelAgent {

}
