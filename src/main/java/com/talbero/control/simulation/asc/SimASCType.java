package com.talbero.control.simulation.asc;

/**
 * Enum to declare ASC type (i.e. Waterside or Landside)
 */
enum SimASCType {
    /**
     * Only these two ASC types are declared, so a switch over them covers every case.
     */
    WATERSIDE,
    LANDSIDE
}
