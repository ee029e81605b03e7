/*
 * Base for simulation objects that sit in a SimBin and act as IPositionable. setLocation keeps the
 * bins' occupant lists in step with the object's location. The position slot is the bin id, and
 * the bin name is derived from that slot. compareTo orders positionables by slot, then type, then
 * id, each in reverse.
 */
package com.talbero.control.simulation.automation.model;

import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.util.position.IPositionable;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public abstract class SimPositionable extends SimObject implements IPositionable {
	public SimPositionable(String inId) {
		super(inId);
	}

	public SimBin getLocation() {
		return _location;
	}

	/**
	 * The object is removed from its old bin before being added to the new one. inLocation must be
	 * non-null, or addOccupant throws after the old bin has already dropped the object.
	 */
	public void setLocation(SimBin inLocation) {
		if (_location != null) {
			_location.removeOccupant(this);
		}
		_location = inLocation;
		_location.addOccupant(this);
	}

	public void setValueObject(ValueObject inVo) {
		_vo = inVo;
	}

	@Override
	public ValueObject getValueObject() {
		return _vo;
	}

	@Nullable
	@Override
	public ValueObject getValueObject(MetafieldIdList inFieldList) {
		return null;
	}

	@Override
	public Serializable getKey() {
		return getId();
	}

	@Nullable
	@Override
	public PositionType getType() {
		return null;
	}

	/**
	 * Requires a location to be set, because the slot is read from the bin's id.
	 */
	@Override
	public String getPosSlot() {
		return getLocation().getId();
	}

	/**
	 * The bin name is the slot up to its last '.', so "A01.3" gives "A01"; a slot with no '.' is
	 * returned whole.
	 */
	@Override
	public String getPosBinName() {
		String posSlot = getPosSlot();
		return posSlot.lastIndexOf('.') > -1 ? posSlot.substring(0, posSlot.lastIndexOf('.')) : posSlot;
	}

	@Override
	public boolean isWorkInstruction() {
		return false;
	}

	@Override
	public boolean isUfv() {
		return false;
	}

	/**
	 * In this class getType returns null, so the result is false unless a subclass overrides
	 * getType.
	 */
	public boolean isTbdUnit() {
		return PositionType.TBD_UNIT.equals(getType());
	}

	@Nullable
	@Override
	public Serializable getUfvGkey() {
		return null;
	}

	public boolean isVisibleInTimeFrame(TimeFrame inTimeFrame) {
		return false;
	}

	/**
	 * Each level's result is negated, which gives descending order. For example, slots "A" and "B"
	 * compare negative and are then flipped, so "A" sorts after "B". A null slot or type on this
	 * side gives -1 before negation, so the object sorts after the other.
	 */
	@Override
	public int compareTo(IPositionable inPos) {
		//First level comparison: Compare position slot strings
		int result = getPosSlot() == null ? (inPos.getPosSlot() == null ? 0 : -1) : getPosSlot().compareTo(inPos.getPosSlot());

		if (result == 0) {
			//Second level comparison: Compare position type
			result = getType() == null ? (inPos.getType() == null ? 0 : -1) : (inPos.getType() == null ? 1 : getType().compareTo(inPos.getType()));

			if (result == 0) {
				//Third level comparison: Compare key strings
				String thisKey = getId();
				// The other object's key is cast to String, so an IPositionable whose key is not a
				// String throws ClassCastException at this point.
				String thatKey = (String)inPos.getKey();
				return thisKey.compareTo(thatKey) * -1;
			}
		}
		return result * -1;
	}

	private SimBin _location;
	private ValueObject _vo;
}
