/*
 * Reuses the AHT scheduler configuration unchanged, adding only an id-forwarding constructor.
 */
package com.talbero.control.simulation.automation.model;

public class SimAshSchedulerConfiguration extends SimAhtSchedulerConfiguration
{
	public SimAshSchedulerConfiguration( String inId )
	{
		super( inId );
	}
}
