package com.talbero.control.simulation.combined;

/**
 * SimUnit.
 */
public class SimUnit {

}
