package com.talbero.control.simulation.asc;

/**
 * SimAsc.
 */
public class SimAsc {

}
