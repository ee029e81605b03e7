/*
 * Holds the model's indexed entity sets together with a snapshot time, a yard key, a
 * scheduling-required flag and an allocation record. Each set lives in a final field, and its
 * getter returns that same instance, so changes made through it are seen by every later caller.
 * Times convert between absolute dates and whole seconds relative to the snapshot, so the snapshot
 * must be set before either conversion is used.
 */
package com.talbero.control.portal.optimization.zup.model;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.zup.model.move.IZupMove;
import com.talbero.control.portal.optimization.zup.model.period.IZupPeriod;
import com.talbero.control.portal.optimization.zup.model.visit.IZupTransferType;
import com.talbero.control.portal.optimization.zup.model.visit.IZupVisit;
import com.talbero.control.portal.optimization.zup.model.waypoint.IZupZone;
import com.talbero.control.portal.optimization.zup.model.worker.IZupResourceGroup;
import com.talbero.control.portal.optimization.zup.model.worker.IZupWorker;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Implementation of the model.
 */
public class BasicZupModel implements IZupModel {
	@Override
	public IndexSet<IZupTransferType> getTransferTypes() {
		return _transferTypes;
	}

	@Override
	public IndexSet<IZupVisit> getVisits() {
		return _visits;
	}

	@Override
	public IndexSet<IZupResourceGroup> getResourceGroups() {
		return _resourceGroups;
	}

	@Override
	public IndexSet<IZupWorker> getWorkers() {
		return _workers;
	}

	@Override
	public IndexSet<IZupZone> getZones() {
		return _zones;
	}

	@Override
	public IndexSet<IZupPeriod> getPeriods() {
		return _periods;
	}
	
	@Override
	public boolean isSchedulingRequired() {
		return _schedulingRequired;
	}

	@Override
	public void setSchedulingNotRequired(String inReason) {
		// The flag starts true and nothing here sets it back, so once cleared it stays false for
		// this model. The reason is only logged, not stored.
		_schedulingRequired = false;
		LogUtils.forceLogAtInfo(LOGGER, "scheduling is not required:" + inReason);
	}

	@Override
	public Date getSnapshotTime() {
		return _snapshotTime;
	}

	@Override
	public void setSnapshotTime(Date inSnapshotTime) {
		// Null is rejected with a NullPointerException from Preconditions, so a snapshot time,
		// once set, can never be cleared.
		_snapshotTime = Preconditions.checkNotNull(inSnapshotTime);
	}

	@Override
	public Serializable getYardGkey() {
		return _yardGkey;
	}

	@Override
	public void setYardGkey(Serializable inYardGkey) {
		_yardGkey = Preconditions.checkNotNull(inYardGkey);
		
	}

	@Override
	public Date getAbsoluteTime(int inRelativeSeconds) {
		Preconditions.checkNotNull(_snapshotTime);
		// The 1000L makes the multiplication long, so large offsets do not overflow int. For
		// example, 90 seconds gives the snapshot time plus 90000 milliseconds.
		return new Date(_snapshotTime.getTime() + (inRelativeSeconds * 1000L));
	}

	@Override
	public int getRelativeTimeSeconds(Date inDate) {
		Preconditions.checkNotNull(_snapshotTime);
		Preconditions.checkNotNull(inDate);
		long diffMilliseconds = inDate.getTime() - _snapshotTime.getTime();
		// Division truncates toward zero, so 1999 ms after the snapshot gives 1 and 1500 ms before
		// it gives -1. The result undoes getAbsoluteTime only for whole seconds.
		return (int) (diffMilliseconds / 1000);
	}

	@Override
	public IndexSet<IZupMove> getMoves() {
		return _moves;
	}

	@Override
	public IZupAllocations getAllocations() {
		return _allocations;
	}

	@Override
	public void setAllocations(IZupAllocations inAllocations) {
		_allocations = Preconditions.checkNotNull(inAllocations);
	}

	@Override
	public String toString() {
		return "BasicZoneUseModel{" +
				"_snapshotTime=" + _snapshotTime +
				", _schedulingRequired=" + _schedulingRequired +
				", _yardGkey=" + _yardGkey +
				'}';
	}

	private final IndexSet<IZupTransferType> _transferTypes = new IndexSet<>(1, "transferTypes");
	private final IndexSet<IZupVisit> _visits = new IndexSet<>(1, "visits");
	private final IndexSet<IZupResourceGroup> _resourceGroups = new IndexSet<>(1, "resourceGroups");
	private final IndexSet<IZupWorker> _workers = new IndexSet<>(1, "workers");
	private final IndexSet<IZupZone> _zones = new IndexSet<>(1, "zones");
	private final IndexSet<IZupMove> _moves = new IndexSet<>(1, "moves");
	private final IndexSet<IZupPeriod> _periods = new IndexSet<>(1, "periods");
	private boolean _schedulingRequired = true;

	private Date _snapshotTime;
	private Serializable _yardGkey;
	/**
	 * Null until setAllocations is called, so getAllocations on a fresh model returns null.
	 */
	private IZupAllocations _allocations;
	private static final Logger LOGGER = Logger.getLogger(BasicZupModel.class);
}
