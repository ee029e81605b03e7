package com.talbero.control.portal.optimization.rgc.snapshot.move;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the state of one work-instruction move. getGkey is the work instruction gkey, but
 * getNameKey is built from the unit id, so two moves for the same unit share a name key.
 */
public class RgcMove extends AbstractIndexableObjectWithProperties
        implements IRgcMoveMutator {
	protected final IRgcUnit _unit;
	protected final Long _wiGkey;

	protected IRgcWorker _rgcWorker;
	protected IRgcRailcar _railcar;
	protected Date _estimatedMoveTime;

	protected IRgcMoveKind _moveKind;
	protected IRgcWaypoint _startWaypoint;
	protected IRgcWaypoint _endWaypoint;
	protected LocPosition _wiFromPosition;
	protected LocPosition _wiToPosition;
	protected String _moveState;

	/**
	 * Nulls are rejected explicitly. Move state starts null, so every state check (isIncluded,
	 * isDeleted and so on) is false until a state is set.
	 */
	public RgcMove(@NotNull IRgcUnit inUnit, @NotNull Long inWiKey) {
		if (inUnit == null || inWiKey == null) { throw new NullPointerException(); }
		_unit = inUnit;
		_wiGkey = inWiKey;
		_moveInProgress = Boolean.FALSE;
	}

	/**
	 * The initial state is stored unchecked. Only "INCLUDED", "EXCLUDED", "ACCEPTED", "DELETED"
	 * and "BLOCKED" are recognised by the state checks.
	 */
	public RgcMove(@NotNull IRgcUnit inUnit, @NotNull Long inWiKey, String inInitState) {
		if (inUnit == null || inWiKey == null) { throw new NullPointerException(); }
		_unit = inUnit;
		_wiGkey = inWiKey;
		_moveState = inInitState;
		_moveInProgress = Boolean.FALSE;
	}

	@Override
	@NotNull
	public IRgcUnit getUnit() {return _unit;}

	@Override
	@NotNull
	public Long getWiGkey() { return _wiGkey;}

	@Override
	@NotNull
	public IRgcWaypoint getStartWaypoint() {return _startWaypoint;}

	@Override
	@NotNull
	public IRgcWaypoint getEndWaypoint() {return _endWaypoint;}

	@Override
	@NotNull
	public IRgcMoveKind getMoveKind() {return _moveKind;}

	@Override
	@Nullable
	public Date getEstimatedMoveTime() {return _estimatedMoveTime;}

	@Override
	@Nullable
	public IRgcWorker getAssignedWorker() { return _rgcWorker;}

	@Override
	public boolean isMoveInProgress() { return _moveInProgress; }

	/**
	 * Checks if a RgcMove object is of move kind RLOD.
	 * @return true if the move kind is RLOD, false otherwise.
	 */
	@Override
	public boolean isInboundMove() {
		// Throws NullPointerException if setRgcMoveKind has not been called yet; the other kind
		// checks and the held-move checks depend on it too.
		return "RLOD".equals(_moveKind.getNameKey());	}

	/**
	 * Checks if a RgcMove object is of move kind RDSC.
	 * @return true if the move kind is RDSC, false otherwise.
	 */
	@Override
	public boolean isOutboundMove() {
		return "RDSC".equals(_moveKind.getNameKey());
	}

	@Override
	public boolean isIncluded() {
		return "INCLUDED".equals(_moveState);
	}

	@Override
	public boolean isExcluded() {
		return "EXCLUDED".equals(_moveState);
	}

	@Override
	public boolean isAccepted() {
		return "ACCEPTED".equals(_moveState);
	}

	@Override
	public boolean isDeleted() {
		return "DELETED".equals(_moveState);
	}

	@Override
	public boolean isBlocked() {
		return "BLOCKED".equals(_moveState);
	}

	@Override
	public boolean isTwinMove() {
		return _moveIsTwin;
	}

	@Override
	public boolean isInMoveStageToBeLocked() { return _moveInStageToBeLocked; }

	@Override
	public boolean isLocked() { return  _moveIsLocked; }

	@Override
	public boolean isPriority() { return _moveIsPriority; }

	@Override
	public IRgcMove getTwinMove() { return _twinMove; }

	@Override
	public Long getWqGkey() { return _wqGkey; }

	@Override
	public Double getWqOrder() { return _wqOrder; }

	@Override
	public String getWqName() { return _wqName; }

	@Override
	public WqTypeEnum getWqType() { return _wqType; }

	@Override
	public Date getWqLastActivationTime() { return _wqLastActivationTime; }

	@Override
	public Long getWiSequence() { return _wiSequence; }

	/**
	 * The reason is stored only here. setMoveState leaves it in place, so an earlier reason can
	 * remain after a later state change.
	 */
	@Override
	public void deleteMove(String inReason) {
		_moveState = "DELETED";
		_stateReason = inReason;
	}

	/**
	 * There is no call here that sets this flag back to false.
	 */
	@Override
	public void setMoveInProgress() { this._moveInProgress = true; }

	/**
	 * Sets the RgcMove._moveIsTwin flag to TRUE.
	 */
	@Override
	public void setMoveIsTwin() {
		// Only marks the flag. The partner is linked separately through setTwinMove.
		this._moveIsTwin = Boolean.TRUE;
	}

	/**
	 * Sets the `_moveIsPriority` flag for this move.
	 */
	@Override
	public void setMoveIsPriority(boolean inMoveIsPriority) {
		this._moveIsPriority = inMoveIsPriority;
	}

	/**
	 * Sets the twin move of this RgcMove object.
	 *
	 * @param inTwinMove The twin move associated with this RgcMove object.
	 */
	@Override
	public void setTwinMove(IRgcMove inTwinMove) {
		// The link goes one way only. The caller must set it on the partner if both sides need it.
		this._twinMove = inTwinMove;
	}

	/**
	 * Sets a flag indicating whether this move is part of a stage that should be locked.
	 *
	 * @param inMoveStageToBeLocked True if the move's stage is to be locked; false otherwise.
	 */
	@Override
	public void setInMoveStageToBeLocked(boolean inMoveStageToBeLocked) {
		this._moveInStageToBeLocked = inMoveStageToBeLocked;
	}

	/**
	 * Sets the lock status of the move.
	 *
	 * @param inMoveIsLocked a boolean value indicating the lock status of the move.
	 *                       True if the move is locked, false otherwise.
	 */
	@Override
	public void setMoveIsLocked(boolean inMoveIsLocked) {
		this._moveIsLocked = inMoveIsLocked;
	}

	@Override
	public String getMoveState() {
		return _moveState;
	}

	@Override
	public String getMoveStateReason() { return _stateReason; }

	@Override
	@NotNull
	public IRgcRailcar getRailcar() { return _railcar; }

	@Override
	@NotNull
	public Serializable getGkey() { return _wiGkey;	}

	@Override
	@NotNull
	public String getNameKey() {return "RgcMove:" + _unit.getUnitId();}

	@Override
	@NotNull
	public IRgcMoveMutator getMutator() { return this; }

	@Override
	public void setStartWaypoint(IRgcWaypoint inWaypoint) {
		_startWaypoint = inWaypoint;
	}

	@Override
	public void setEndWaypoint(IRgcWaypoint inWaypoint) {
		_endWaypoint  = inWaypoint;
	}

	@Override
	public void setRgcMoveKind(IRgcMoveKind inMoveKind) {
		_moveKind = inMoveKind;
	}

	@Override
	public void setAssignedWorker(IRgcWorker inRgcWorker) {
		this._rgcWorker = inRgcWorker;
		// Keeps the worker's list in step with this move. The contains check stops repeated calls
		// from adding duplicates. Passing null or a new worker does not remove this move from the
		// previous worker's list.
		if (inRgcWorker != null ) {
			if (!inRgcWorker.getAssignedMoves().contains(this)) {
				inRgcWorker.getAssignedMoves().add(this);
			}
		}
	}

	@Override
	public void setEstimatedMoveTime(Date inEstimatedMoveTime) {
		this._estimatedMoveTime = inEstimatedMoveTime;
	}

	@Override
	public void setMoveState(String inMoveState) {
		this._moveState = inMoveState;
	}

	@Override
	public void setMoveHoldState(boolean inMoveState) {
		this._moveHoldState = inMoveState;
	}

	@Override
	public void setChassisInRailTz(boolean inChassisInRailTz) {
		this._isChassisInRailTz = inChassisInRailTz;
	}

	/**
	 * Detects a held load (RLOD) move on hold whose unit is already in the transfer zone.
	 * @return true if is inbound move AND is on hold AND corresponding unit is in the transfer zone
	 */
	@Override
	public boolean isHeldLoadAlreadyInTz() {
		// Short-circuits, so the unit's transfer-zone flag is read only for inbound moves on hold.
		return isInboundMove() && isMoveOnHold() && getUnit().isUnitInTransferZone();
	}

	/**
	 * Detects a held discharge (RDSC) move on hold whose chassis is in the rail transfer zone.
	 * @return true if is an outbound move AND is on hold AND chassis is in the rail transfer zone
	 */
	@Override
	public boolean isHeldDischargeAndChassisInTz() {
		return isOutboundMove() && isMoveOnHold() && isChassisInRailTz();
	}

	@Override
	public boolean isMoveOnHold() { return  _moveHoldState; }

	@Override
	public boolean isChassisInRailTz() {return _isChassisInRailTz;}

	@Override
	public void setRailcar(@NotNull IRgcRailcar inRailcar) {
		this._railcar = inRailcar;
	}

	@Override
	public void setWqGkey(Long inWqGkey) {
		this._wqGkey = inWqGkey;
	}

	@Override
	public void setWqOrder(Double inWqOrder) { this._wqOrder = inWqOrder; }

	@Override
	public void setWqName(String inWqName) { this._wqName = inWqName; }

	@Override
	public void setWqType(WqTypeEnum inWqType) { this._wqType = inWqType; }

	@Override
	public void setWqLastActivationTime(Date inWqLastActivationTime) { this._wqLastActivationTime = inWqLastActivationTime; }

	@Override
	public void setWiSequence(Long inWiSequence) { this._wiSequence = inWiSequence; }

	/**
	 * inWorkInstruction must not be null. Without a work queue, the earlier queue fields are kept.
	 * The sequence is always overwritten, even with null.
	 */
	@Override
	public void loadWiSequenceData(WorkInstruction inWorkInstruction) {
		if (inWorkInstruction.getWiWorkQueue() != null) {
			this._wqGkey = inWorkInstruction.getWiWorkQueue().getWqGkey();
			this._wqName = inWorkInstruction.getWiWorkQueue().getWqName();
			this._wqOrder = inWorkInstruction.getWiWorkQueue().getWqOrder();
			this._wqType = inWorkInstruction.getWiWorkQueue().getWqType();
			this._wqLastActivationTime = inWorkInstruction.getWiWorkQueue().getWqLastActivationChange();
		}
		this._wiSequence = inWorkInstruction.getWiSequence();
	}


	@Override
	public String toString() {
		return "RgcMove {" +
			", _unit=" + _unit.getUnitId() +
			", _moveKind=" + _moveKind +
			", _startWaypoint=" + _startWaypoint +
			", _endWaypoint=" + _endWaypoint +
			'}';
	}

	@Override
	@NotNull
	public String getLogLabel() {
		return _unit.getUnitId();
	}

	/**
	 * A unit id of "ABCU1234567" gives "ABCU1234567, move excluded".
	 */
	@Override
	@NotNull
	public String getLogLabelForMoveExcluded() {
		StringBuilder builder = new StringBuilder();
		builder.append(getLogLabel());
		builder.append(", ");
		builder.append(DISTINCT_STRING_FOR_MOVE_EXCLUDED);
		return builder.toString();
	}

	/**
	 * Flags default to FALSE and their setters take primitives, so unboxing them in the is-methods
	 * never sees null.
	 */
	protected Boolean _moveHoldState = Boolean.FALSE;
	protected Boolean _isChassisInRailTz = Boolean.FALSE;
	protected String _stateReason;
	protected Boolean _moveInProgress = Boolean.FALSE;
	protected Boolean _moveIsTwin = Boolean.FALSE;
	protected Boolean _moveInStageToBeLocked = Boolean.FALSE;
	protected Boolean _moveIsLocked = Boolean.FALSE;
	protected IRgcMove _twinMove;
	protected Boolean _moveIsPriority = Boolean.FALSE;
	protected WorkQueue _workQueue;
	protected Long _wqGkey;
	protected String _wqName;
	protected Double _wqOrder;
	protected WqTypeEnum _wqType;
	protected Date _wqLastActivationTime;
	protected Long _wiSequence;

	// Suffix appended to the log label when a move is excluded
	private static final String DISTINCT_STRING_FOR_MOVE_EXCLUDED = "move excluded";
}
