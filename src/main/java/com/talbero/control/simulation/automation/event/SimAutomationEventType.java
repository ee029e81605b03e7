/*
 * Gathers the CHE, scheduler, workflow and reposition event-type interfaces into one type, so
 * implementing or referencing it exposes all their constants. It also adds the names that mark
 * simulation start and end.
 */
package com.talbero.control.simulation.automation.event;

public interface SimAutomationEventType extends
		SimCheEventType, SimAgvSchedulerEventType, SimAgvWorkflowEventType,
		SimAscSchedulerEventType, SimAscWorkflowEventType,
		SimQcSchedulerEventType, SimQcWorkflowEventType,
		SimOtrSchedulerEventType, SimOtrWorkflowEventType,
		SimCarmgSchedulerEventType, SimCarmgWorkflowEventType,
		SimUtrSchedulerEventType, SimUtrWorkflowEventType,
		SimAgvRepositionEventType, SimZupSchedulerEventType, SimAshSchedulerEventType,
		SimAshWorkflowEventType, SimAhtRepositionEventType {
	/**
	 * Simulation start and end events
	 */
	public static final String SIM_START  = "SIM_START";
	public static final String SIM_END = "SIM_END";
}
