package com.talbero.optimization.portal.simulation;

/** Stand-in for the optimisation library's SimulationCalendar: only what this module calls. */
public class SimulationCalendar
{
}
