/*
 * Runs as a step of the HT scheduler data provider and gives the model's point-of-work statuses to
 * the data accessor, which loads their waypoints into its cache.
 */
package com.talbero.control.business.htscheduler.reader;

/**
 * Loads into the waypoint cache the waypoints of the current and next work queue of each quay crane point of work of
 * the model, so that the drive times computed by later components find them there.
 */
public class PopulateQcWqWaypointCacheComponent extends AbstractHtSchedulerDataProviderComponent {

	@Override
	protected void doRun() {
		// The values view of the map is passed, so every status is handed over whatever its key.
		getDataAccessor().loadQcWqWaypointsInCache(getModel().getPowStatusMap().values());
	}

	@Override
	protected boolean shouldRun() {
		// Point of work statuses are set by PointOfWorkComponent; without them there is nothing to load.
		return !getModel().getPowStatusMap().isEmpty();
	}
}
