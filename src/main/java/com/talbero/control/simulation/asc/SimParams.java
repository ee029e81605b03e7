package com.talbero.control.simulation.asc;

/**
 * SimParams.
 */
public class SimParams {

}
