/*
 * Mutable holder for one container's move-completion data in ascTool completion processing: a work
 * instruction, a container id, a measured weight in kilograms, and the actual and origin ECI
 * positions. It has only the implicit no-argument constructor and plain getters and setters, so
 * any field left unset reads as null.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.eci.EciPosition;
import com.talbero.inventory.business.moves.WorkInstruction;

/**
 * Data needed for ascTool container move completion processing.
 */
public class YcContainerMoveData {
	private WorkInstruction _wi;
	private String _ctrId;
	/**
	 * A boxed Double, so an unset weight stays null instead of reading as zero.
	 */
	private Double _measuredWeightKg;
	/**
	 * Actual and origin positions are kept in separate fields, and each setter stores the
	 * reference it is given as is.
	 */
	private EciPosition _ctrEciActualPosition;
	private EciPosition _ctrEciOriginPosition;

	public String getCtrId() {
		return _ctrId;
	}

	public void setCtrId(final String inCtrId) {
		_ctrId = inCtrId;
	}

	public Double getMeasuredWeightKg() {
		return _measuredWeightKg;
	}

	public void setMeasuredWeightKg(final Double inMeasuredWeightKg) {
		_measuredWeightKg = inMeasuredWeightKg;
	}

	public EciPosition getCtrEciActualPosition() {
		return _ctrEciActualPosition;
	}

	public void setCtrEciActualPosition(final EciPosition inCtrEciActualPosition) {
		_ctrEciActualPosition = inCtrEciActualPosition;
	}

	public EciPosition getCtrEciOriginPosition() {
		return _ctrEciOriginPosition;
	}

	public void setCtrEciOriginPosition(final EciPosition inCtrEciOriginPosition) {
		_ctrEciOriginPosition = inCtrEciOriginPosition;
	}

	public WorkInstruction getWi() {
		return _wi;
	}

	public void setWi(final WorkInstruction inWi) {
		_wi = inWi;
	}
}
