package com.talbero.control.portal.optimization.zup.model;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.move.IZupMove;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.IZupTransferType;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;

import java.io.Serializable;
import java.util.Date;

/**
 * The model of the zone use planner: transfer types, visits, moves, resource groups, workers, zones, periods and allocations.
 */
public interface IZupModel
{

	/**
	 * Returns the transfer types.
	 */
	IndexSet<IZupTransferType> getTransferTypes();

	/**
	 * Returns the visits.
	 */
	IndexSet<IZupVisit> getVisits();

	/**
	 * Returns the resource groups.
	 */
	IndexSet<IZupResourceGroup> getResourceGroups();

	/**
	 * Returns the workers.
	 */
	IndexSet<IZupWorker> getWorkers();

	/**
	 * Returns the zones.
	 */
	IndexSet<IZupZone> getZones();

	/**
	 * Returns the periods.
	 */
	IndexSet<IZupPeriod> getPeriods();

	/**
	 * Returns the scheduling required flag.
	 */
	boolean isSchedulingRequired();

	/**
	 * Sets the scheduling not required.
	 */
	void setSchedulingNotRequired(String inReason);

	/**
	 * Returns the snapshot time.
	 */
	Date getSnapshotTime();

	/**
	 * Sets the snapshot time.
	 */
	void setSnapshotTime(Date inSnapshotTime);

	/**
	 * Returns the yard gkey.
	 */
	Serializable getYardGkey();

	/**
	 * Sets the yard gkey.
	 */
	void setYardGkey(Serializable inYardGkey);

	/**
	 * Returns the absolute time.
	 */
	Date getAbsoluteTime(int inRelativeSeconds);

	/**
	 * Returns the relative time seconds.
	 */
	int getRelativeTimeSeconds(Date inDate);

	/**
	 * Returns the moves.
	 */
	IndexSet<IZupMove> getMoves();

	/**
	 * Returns the allocations.
	 */
	IZupAllocations getAllocations();

	/**
	 * Sets the allocations.
	 */
	void setAllocations(IZupAllocations inAllocations);

}
