package com.talbero.control.business.dispatch2.mannedshuttle;

import com.talbero.control.business.dispatch2.IDispatchConfigProvider;

/**
 * Configuration of the manned shuttle dispatcher.
 */
public interface IMannedShuttleDispatchConfigProvider extends IDispatchConfigProvider {
	/** @return the dispatch threshold in millis */
	long getDispatchThresholdInMillis();

	/** @return whether to consider twin door directions */
	boolean shouldConsiderTwinDoorDirections();
}
