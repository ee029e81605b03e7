/*
 * Holds one move as a mutable record. Its identity keys are fixed at construction; waypoints,
 * worker assignment, unit, workflow, steps, buckets and timing fields are set later through the
 * mutator methods, which this object implements itself. Direction comes from whether each waypoint
 * lies in the main stowage block. Start and end times come from explicit values shifted by the
 * time shift, or else from the move steps. Target time comes from an explicit value or a
 * direction-dependent fallback, and transport type from substrings of the component id.
 */
package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.BucketAssignment;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicAscMove extends AbstractIndexableObjectWithProperties implements IAscMoveMutator {
	@Deprecated
	public static final String CONTAINER_ID = "CONTAINER_ID";

	private final Serializable _gkey;
	private final String _nameKey;
	private IAscWaypoint _startWaypoint;
	private IAscWaypoint _endWaypoint;
	private ITransferType _transferType;
	private ControlAscTimeHorizonEnum _timeHorizon;
	private Serializable _blockGkey;
	private Serializable _wiGkey;
	private IAscWorker _assignedWorker;
	/**
	 * Integer.MIN_VALUE marks that no worker is assigned. setAssignedWorker replaces it and
	 * clearAssignedWorker restores it.
	 */
	private int _assignedSequence = Integer.MIN_VALUE;
	private Date _holisticTargetTime;
	private Date _transportInterchangeTime;
	private IMoveWorkflow _moveWorkflow;
	private IAscUnit _unit;
	private WaMovePurposeEnum _movePurpose;
	/**
	 * Starts as an empty immutable list, so step lookups and the time fallbacks work before
	 * setMoveSteps is ever called.
	 */
	private List<IAscMoveStep> _moveSteps = Collections.emptyList();
	private boolean _ascInitiatedMove;
	private String _transportId;
	private int _transportSequence;
	private IAscTimeBucket _timeBucket;
	private IAscMoveCategory _moveCategory;
	private Date _startTime;
	private Date _endTime;
	private BucketAssignment _bucketAssignment;
	private IAscTimeBucket _targetBucket;
	/**
	 * Stored in milliseconds; zero means explicit start and end times are returned unchanged.
	 */
	private long _timeShift;
	private Date _intrastackDeadline;
	private Long _ascMoveGkey;
	private String _componentId;
	private String _horizontalTransportId;
	private Date _targetTime;
	private int _latenessPenaltyOffset;
	private IAscUnit _twinUnit;


	public BasicAscMove(@NotNull final Serializable inGkey, @NotNull final String inNameKey) {
		// The explicit check makes a missing identity key fail at construction rather than later.
		if (inGkey == null || inNameKey == null) throw new NullPointerException();
		_gkey = inGkey;
		_nameKey = inNameKey;
	}

	@Override
	public
	@NotNull
	IAscMoveMutator getMutator() {
		// The move is its own mutator, so changes made through the returned object alter this
		// instance directly.
		return this;
	}

	@Override
	@NotNull
	public IAscWaypoint getStartWaypoint() {
		// Null until setStartWaypoint is called; the direction checks below dereference both
		// waypoints.
		return _startWaypoint;
	}

	@Override
	@NotNull
	public IAscWaypoint getEndWaypoint() {
		return _endWaypoint;
	}

	@Override
	@NotNull
	public Serializable getGkey() {
		return _gkey;
	}

	@Override
	@NotNull
	public String getNameKey() {
		return _nameKey;
	}

	@NotNull
	@Override
	public ITransferType getTransferType() {
		return _transferType;
	}

	@Override
	public
	@NotNull
	ControlAscTimeHorizonEnum getTimeHorizon() {
		return _timeHorizon;
	}

	@Override
	public
	@Nullable
	Long getMoveGkey() {
		return _ascMoveGkey;
	}

	@Override
	@NotNull
	public Serializable getBlockGkey() {
		return _blockGkey;
	}

	@Override
	public Serializable getWiGkey() {
		return _wiGkey;
	}

	@Override
	public boolean isAssigned() {
		// Assignment is judged only by the worker reference, not by the sequence.
		return _assignedWorker != null;
	}

	@Override
	public IAscWorker getAssignedWorker() {
		return _assignedWorker;
	}

	@Override
	public int getAssignedSequence() {
		return _assignedSequence;
	}

	@Override
	public Date getHolisticTargetTime() {
		return _holisticTargetTime;
	}

	@Override
	public Date getTransportInterchangeTime() {
		return _transportInterchangeTime;
	}

	@Override
	public
	@Nullable
	String getTransportId() {
		return _transportId;
	}

	@Override
	public int getTransportSequence() {
		return _transportSequence;
	}

	@Override
	public void setTransportId(final String inTransportId) {
		_transportId = inTransportId;
	}

	@Override
	public void setTransportSequence(final int inTransportSequence) {
		_transportSequence = inTransportSequence;
	}

	@Override
	public void setStartWaypoint(@NotNull final IAscWaypoint inStartWaypoint) {
		_startWaypoint = Preconditions.checkNotNull(inStartWaypoint);
	}

	@Override
	public void setEndWaypoint(@NotNull final IAscWaypoint inEndWaypoint) {
		_endWaypoint = Preconditions.checkNotNull(inEndWaypoint);
	}

	@Override
	public void setTransferType(final ITransferType inTransferType) {
		_transferType = inTransferType;
	}

	@Override
	public void setTimeHorizon(@NotNull final ControlAscTimeHorizonEnum inTimeHorizon) {
		_timeHorizon = Preconditions.checkNotNull(inTimeHorizon);
	}

	@Override
	public void setBlockGkey(@NotNull final Serializable inBlockGkey) {
		_blockGkey = Preconditions.checkNotNull(inBlockGkey);
	}

	@Override
	public void setTargetTime(final Date inTime) {
		_targetTime = inTime;
	}

	@Override
	public void setWiGkey(@NotNull final Serializable inWiGkey) {
		_wiGkey = Preconditions.checkNotNull(inWiGkey);
	}

	@Override
	public void setHolisticTargetTime(@Nullable final Date inHolisticTargetTime) {
		_holisticTargetTime = inHolisticTargetTime;
	}

	@Override
	public void setTransportInterchangeTime(@Nullable final Date inTransportInterchangeTime) {
		_transportInterchangeTime = inTransportInterchangeTime;
	}

	@Override
	public void setAssignedWorker(@NotNull final IAscWorker inWorker, final int inSequence) {
		_assignedWorker = Preconditions.checkNotNull(inWorker);
		// The sequence is stored only together with a non-null worker.
		_assignedSequence = inSequence;
	}

	@Override
	public void clearAssignedWorker() {
		_assignedWorker = null;
		_assignedSequence = Integer.MIN_VALUE;
	}

	@Override
	public boolean isMoveInProgress() {
		// The move is in progress when the assigned worker reports it, by equals, as its current
		// move. An unassigned move returns false before the worker is touched.
		return isAssigned() && this.equals(getAssignedWorker().getCurrentMove());
	}

	@Override
	public
	@NotNull
	IMoveWorkflow getMoveWorkflow() {
		return _moveWorkflow;
	}

	@Override
	public void setMoveWorkflow(@NotNull final IMoveWorkflow inMoveWorkflow) {
		_moveWorkflow = Preconditions.checkNotNull(inMoveWorkflow);
	}

	@Override
	public
	@NotNull
	IAscUnit getUnit() {
		return _unit;
	}

	@Override
	public void setUnit(@NotNull final IAscUnit inUnit) {
		_unit = Preconditions.checkNotNull(inUnit);
	}

	@Override
	public
	@Nullable
	IAscUnit getTwinUnit() {
		return _twinUnit;
	}

	@Override
	public void setTwinUnit(final IAscUnit inTwinUnit) {
		this._twinUnit = inTwinUnit;
	}

	@Override
	public boolean isInboundMove() {
		// Together with the outbound and intra-stack checks, this covers three of the four
		// waypoint combinations. A move with neither end in the main stowage block answers false
		// to all three.
		return !_startWaypoint.isInMainStowageBlock() && _endWaypoint.isInMainStowageBlock();
	}

	@Override
	public boolean isOutboundMove() {
		return _startWaypoint.isInMainStowageBlock() && !_endWaypoint.isInMainStowageBlock();
	}

	@Override
	public boolean isIntraStackMove() {
		return _startWaypoint.isInMainStowageBlock() && _endWaypoint.isInMainStowageBlock();
	}

	@Override
	public
	@NotNull
	WaMovePurposeEnum getMovePurpose() {
		return _movePurpose;
	}

	@Override
	public void setMovePurpose(@NotNull final WaMovePurposeEnum inMovePurpose) {
		_movePurpose = Preconditions.checkNotNull(inMovePurpose);
	}

	@Override
	@NotNull
	public List<IAscMoveStep> getMoveSteps() {
		return _moveSteps;
	}

	@Override
	public void setMoveSteps(@NotNull final List<IAscMoveStep> inMoveSteps) {
		// Stored as a read-only view of the caller's list. Nothing can modify it through this
		// object, but later changes to the original list stay visible.
		_moveSteps = Collections.unmodifiableList(Preconditions.checkNotNull(inMoveSteps));
	}

	@Override
	public Date getEndTime() {
		// An explicit end time wins and is shifted. Otherwise the end of the last non-idle step is
		// used, so trailing idle steps do not extend the move. The result is null when there are
		// no steps or every step is idle.
		if (_endTime != null) {
			return applyTimeShift(_endTime);
		} else if (!_moveSteps.isEmpty()) {
			IAscMoveStep myStep = findLastMoveStepNotIdle();
			if (myStep == null) {
				return null;
			}
			return myStep.getEndTime();
		}
		return null;
	}

	/**
	 * Finds the last move step whose operation type is not "Idle".
	 *
	 * @return last move step of the given move excluding any idle steps, or null if there is none
	 */
	protected IAscMoveStep findLastMoveStepNotIdle() {
		// Walks a reversed view of the steps without copying, comparing each operation type's name
		// key with the literal "Idle".
		for (final IAscMoveStep step : Lists.reverse(_moveSteps)) {
			if (!"Idle".equals(step.getOperationType().getNameKey())) {
				return step;
			}
		}
		return null;
	}

	@Override
	public Date getStartTime() {
		// An explicit start time wins and is shifted; otherwise the first step's start time is
		// used.
		if (_startTime != null) {
			return applyTimeShift(_startTime);
		} else if (!_moveSteps.isEmpty()) {
			final IAscMoveStep myStep = _moveSteps.get(0);
			return myStep.getStartTime();
		}
		return null;
	}

	@Override
	public long getTimeShift() {
		return _timeShift;
	}

	@Override
	public Date applyTimeShift(@NotNull final Date inTime) {
		final long timeShift = getTimeShift();
		// Example: setTimeShift(2, MINUTES) stores 120000, so an explicit start t becomes t plus
		// two minutes. A zero shift returns the very same Date instance.
		return timeShift == 0 ? inTime : new Date(inTime.getTime() + timeShift);
	}

	@Override
	public
	@NotNull
	CheInstructionTypeEnum getCheInstructionType() {
		// The checks run in order: inbound, then outbound, then everything else. So a move with
		// neither waypoint in the main stowage block is also reported as ASC_INTRASTACK.
		if (isInboundMove()) {
			return CheInstructionTypeEnum.ASC_INBOUND;
		} else if (isOutboundMove()) {
			return CheInstructionTypeEnum.ASC_OUTBOUND;
		} else {
			return CheInstructionTypeEnum.ASC_INTRASTACK;
		}
	}

	@Override
	public IAscMoveStep getMoveStep(final String inOperationTypeName) {
		// Returns the first step whose operation type name key matches exactly, or null if none
		// does.
		for (final IAscMoveStep s : _moveSteps) {
			if (s.getOperationType().getNameKey().equals(inOperationTypeName)) {
				return s;
			}
		}
		return null;
	}

	@Override
	public IAscMoveStep getMoveStep(final CheJobStepStateEnum inCheJobStepState) {
		for (final IAscMoveStep step : _moveSteps) {
			// Needs the workflow to be set. Each step's operation type is mapped to a job step
			// state through the workflow, and the first step in the requested state is returned.
			final CheJobStepStateEnum jobStepState = _moveWorkflow.getJobStepStateEnum(step.getOperationType());
			if (inCheJobStepState.equals(jobStepState)) {
				return step;
			}
		}
		return null;
	}

	@Override
	public void setAscInitiatedMove(final boolean inInitiated) {
		_ascInitiatedMove = inInitiated;
	}

	@Override
	public boolean isAscInitiatedMove() {
		return _ascInitiatedMove;
	}

	@Override
	public boolean isTransferZoneMove() {
		// Classification is by substring of the component id. An unset id answers false here and
		// in the transport-type checks below, and one id can satisfy several of these checks at
		// once.
		return _componentId != null && _componentId.contains("TZ");
	}

	@Override
	public void setCurrentBucket(final IAscTimeBucket inBucket) {
		_timeBucket = inBucket;
	}

	@Override
	public void setMoveCategory(final IAscMoveCategory inMoveCategory) {
		_moveCategory = inMoveCategory;
	}

	@Override
	public IAscTimeBucket getCurrentBucket() {
		return _timeBucket;
	}

	@Override
	public IAscMoveCategory getMoveCategory() {
		return _moveCategory;
	}

	@Override
	public boolean isImminent() {
		return ControlAscTimeHorizonEnum.IMMINENT.equals(getTimeHorizon());
	}

	@Override
	public boolean isCandidate() {
		return ControlAscTimeHorizonEnum.CANDIDATE.equals(getTimeHorizon());
	}

	@Override
	public boolean isFarAhead() {
		return ControlAscTimeHorizonEnum.FAR_AHEAD.equals(getTimeHorizon());
	}

	@Override
	public boolean referencesWorkInstruction() {
		return getWiGkey() != null;
	}

	@Override
	public boolean referencesAscMove() {
		return getMoveGkey() != null;
	}

	@Override
	public boolean isReefer() {
		return getUnit().isReefer();
	}

	@Override
	public boolean isTransportTypeAgv() {
		return _componentId != null && _componentId.contains("AGV");
	}

	@Override
	public boolean isTransportTypeUtr() {
		return _componentId != null && _componentId.contains("UTR");
	}

	@Override
	public boolean isTransportTypeRoad() {
		return _componentId != null && _componentId.contains("ROAD");
	}

	@Override
	public Date getIntrastackDeadline() {
		return _intrastackDeadline;
	}

	@Override
	public void setIntrastackDeadline(final Date inIntrastackDeadline) {
		_intrastackDeadline = inIntrastackDeadline;
	}

	@Override
	public void setStartTime(final Date inTime) {
		_startTime = inTime;
	}

	@Override
	public void setEndTime(final Date inTime) {
		_endTime = inTime;
	}

	@Override
	public void setAscMoveGkey(@NotNull final Long inAscMoveGkey) {
		_ascMoveGkey = Preconditions.checkNotNull(inAscMoveGkey);
	}

	@Override
	public void setTimeShift(final long inTimeShift, final TimeUnit inTimeUnit) {
		// Converted to milliseconds. TimeUnit.convert saturates at Long.MAX_VALUE or
		// Long.MIN_VALUE instead of overflowing.
		_timeShift = TimeUnit.MILLISECONDS.convert(inTimeShift, inTimeUnit);
	}

	@Override
	public void setBucketAssignment(final BucketAssignment inBucketAssignment) {
		_bucketAssignment = inBucketAssignment;
	}

	@Override
	public BucketAssignment getBucketAssignment() {
		return _bucketAssignment;
	}

	@Override
	public void setTargetBucket(final IAscTimeBucket inBucket) {
		_targetBucket = inBucket;
	}

	@Override
	public IAscTimeBucket getTargetBucket() {
		return _targetBucket;
	}

	@Override
	public void setComponentId(final String inComponentId) {
		// Null is rejected, so once an id is set the substring checks always have one to inspect.
		_componentId = Preconditions.checkNotNull(inComponentId);
	}

	@Override
	public String getComponentId() {
		return _componentId;
	}

	@Override
	public boolean isFirstMoveForUnit() {
		final IAscUnit unit = getUnit();
		// Only the first move in the unit's list counts; an empty list gives false.
		if (unit != null) {
			final List<IAscMove> unitMoves = unit.getMoves();
			return !unitMoves.isEmpty() && this.equals(unitMoves.get(0));
		}
		return false;
	}

	@Override
	public Date getTargetTime() {
		// An explicit target time wins. Otherwise every move that is not intra-stack, including
		// one with neither end in the main stowage block, falls back to the transport interchange
		// time.
		if (_targetTime != null) {
			return _targetTime;
		}
		//Intra-stack moves use their deadline as target time
		if (isIntraStackMove()) {
			return getIntrastackDeadline();
		} else {
			return getTransportInterchangeTime();
		}
	}

	@Override
	public int getLatenessPenaltyOffset() {
		return _latenessPenaltyOffset;
	}

	@Override
	public void setLatenessPenaltyOffset(final int inOffset) {
		this._latenessPenaltyOffset = inOffset;
	}

	@Override
	public String toString() {
		return "BasicAscMove{" +
				"_gkey=" + _gkey +
				", _movePurpose=" + _movePurpose +
				", _unit=" + _unit +
				", _timeHorizon=" + _timeHorizon +
				", _ascMoveGkey=" + _ascMoveGkey +
				'}';
	}

}
