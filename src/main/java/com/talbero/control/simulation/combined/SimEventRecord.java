package com.talbero.control.simulation.combined;

/**
 * SimEventRecord.
 */
public class SimEventRecord {

}
