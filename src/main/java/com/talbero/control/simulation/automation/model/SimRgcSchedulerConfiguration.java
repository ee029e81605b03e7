/*
 * Scheduler configuration object that holds only the id and attribute map inherited from
 * SimObject.
 */
package com.talbero.control.simulation.automation.model;

import org.jetbrains.annotations.NotNull;

public class SimRgcSchedulerConfiguration extends SimObject {
	public SimRgcSchedulerConfiguration(@NotNull String inId) {
		super(inId);
	}
}
