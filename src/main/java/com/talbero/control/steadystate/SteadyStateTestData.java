package com.talbero.control.steadystate;

/**
 * SteadyStateTestData.
 */
public interface SteadyStateTestData {

}
