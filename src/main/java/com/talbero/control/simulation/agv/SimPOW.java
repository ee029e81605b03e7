package com.talbero.control.simulation.agv;

/**
 * SimPOW.
 */
public class SimPOW {

}
