/*
 * Concrete scheduler configuration that adds nothing to the inherited disabled flag and run
 * interval.
 */
package com.talbero.control.simulation.automation.model;

public class SimAgvSchedulerConfiguration extends SimAhtSchedulerConfiguration {

    public SimAgvSchedulerConfiguration(String inId) {
        super(inId);
    }
}
