/*
 * Describes one container move for a yard crane: its kind, where it starts and ends, the linked
 * work-instruction and vehicle keys, timing and priority hints, the truck it serves and the
 * assignment a planner gave it. The instruction type is fixed at construction and drives the rest.
 * It picks the move purpose through INSTRUCTION_TYPE_MAP and decides which zone checks
 * setStartCoordinate and setEndCoordinate apply. Other fields are plain values filled by setters
 * in any order. Extra attributes go into the typed map, such as the reefer flag that
 * isInboundReefer reads.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.rtg.model.truck.IHasTruckProperties;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link IRtgMove} backed by concrete class objects.
 * <p/>
 */
public class BasicRtgMove implements IRtgMove, HasTypedMap, IHasTruckProperties, Serializable {
	/**
	 * These three instruction types are the ones the constructor accepts; any other type has no
	 * entry here and is rejected.
	 */
	final static Map<CheInstructionTypeEnum, WaMovePurposeEnum> INSTRUCTION_TYPE_MAP = ImmutableMap.of(
			CheInstructionTypeEnum.ASC_INBOUND, WaMovePurposeEnum.TRANSFER_IN,
			CheInstructionTypeEnum.ASC_OUTBOUND, WaMovePurposeEnum.TRANSFER_OUT,
			CheInstructionTypeEnum.ASC_INTRASTACK, WaMovePurposeEnum.INTRASTACK
	);
	protected final TypedMap _properties = TypedMap.create();
	protected final CheInstructionTypeEnum _instructionType;
	protected String _containerId;
	protected ICoordinate _startCoordinate;
	protected ICoordinate _endCoordinate;
	protected Long _rtgMoveGkey;
	protected Long _carryWiGkey;
	protected Long _liftWiGkey;
	protected Long _ufvGkey;
	protected EquipNominalLengthEnum _nominalLength;
	protected EquipBasicLengthEnum _basicLength;
	protected WiMoveKindEnum _wiMoveKind;
	protected WaMovePurposeEnum _waMovePurpose;
	protected IRtgAssignment _rtgAssignment;
	protected ITruck _truck = ITruck.NO_TRUCK;
	protected boolean _markedForPriorityLift;
	protected Long _powJobListPriority;
	protected Double _wiWqOrder;
	protected Long _wiActualSequence;
	protected Long _wiSequence;
	protected Long _estimatedMoveTime;
	protected Long _carryCheDispatchTime;
	protected boolean _truckReadyForTransfer;
	/**
	 * Transient, so the message is not serialized and is null after deserialization.
	 */
	protected transient UserMessage _userMessage;
	/**
	 * -1 marks an index that is not set yet, which setIndex checks.
	 */
	protected int _index = -1;
	protected Date _targetTime;
	private Range<Integer> _targetTimeRange;
	boolean _readyToExecute;
	protected int _blockIndex;

	public BasicRtgMove(CheInstructionTypeEnum inType) {
		WaMovePurposeEnum movePurpose = INSTRUCTION_TYPE_MAP.get(inType);
		// An instruction type missing from the map leaves movePurpose null, and this line throws
		// IllegalArgumentException.
		Preconditions.checkArgument(movePurpose != null, "invalid instruction type: " + inType);
		_instructionType = inType;
		// The purpose is set through the setter so its non-null check applies; setWaMovePurpose
		// can later change it independently of the instruction type.
		setWaMovePurpose(movePurpose);
	}

	public TypedMap getTypedMap() {
		return _properties;
	}

	@Override
	public CheInstructionTypeEnum getInstructionType() {
		return _instructionType;
	}

	@Override
	public boolean isInbound() {
		return _instructionType == CheInstructionTypeEnum.ASC_INBOUND;
	}

	@Override
	public boolean isIntrastack() {
		return _instructionType == CheInstructionTypeEnum.ASC_INTRASTACK;
	}

	@Override
	public boolean isOutbound() {
		return _instructionType == CheInstructionTypeEnum.ASC_OUTBOUND;
	}

	@Override
	public String getContainerId() {
		return _containerId;
	}

	public void setContainerId(String inContainerId) {
		_containerId = inContainerId;
	}

	@Override
	public ICoordinate getStartCoordinate() {
		return _startCoordinate;
	}

	@Override
	public void setStartCoordinate(ICoordinate inCoord) {
		// A null coordinate is stored without a check, so a start can be cleared; only non-null
		// values must match the move kind.
		if (inCoord != null) {
			checkStartCoordinate(inCoord);
		}
		_startCoordinate = inCoord;
	}

	void checkStartCoordinate(ICoordinate inCoord) {
		// Inbound moves must start in the transfer zone, and outbound and intrastack moves in a
		// stowage block; e.g. an outbound move given a transfer-zone start throws
		// IllegalArgumentException.
		if (isInbound()) {
			Preconditions.checkArgument(inCoord.isTransferZone(), "inbound move must start in transfer zone");
		} else {
			Preconditions.checkArgument(inCoord.isStowageBlock(), "move must start in stowage block");
		}
	}

	@Override
	public ICoordinate getEndCoordinate() {
		return _endCoordinate;
	}

	@Override
	public void setEndCoordinate(ICoordinate inCoord) {
		if (inCoord != null) {
			checkEndCoordinate(inCoord);
		}
		_endCoordinate = inCoord;
	}

	void checkEndCoordinate(ICoordinate inCoord) {
		// Mirrors the start rule: outbound moves end in the transfer zone and the others in a
		// stowage block, so an intrastack move is checked against stowage blocks at both ends.
		if (isOutbound()) {
			Preconditions.checkArgument(inCoord.isTransferZone(), "outbound move must end in transfer zone");
		} else {
			Preconditions.checkArgument(inCoord.isStowageBlock(), "move must end in stowage block");
		}
	}

	@Override
	public Long getRtgMoveGkey() {
		return _rtgMoveGkey;
	}

	@Override
	public void setRtgMoveGkey(Long inGkey) {
		_rtgMoveGkey = inGkey;
	}

	@Override
	public Long getCarryWiGkey() {
		return _carryWiGkey;
	}

	@Override
	public void setCarryWiGkey(Long inGkey) {
		_carryWiGkey = inGkey;
	}

	@Override
	public Long getLiftWiGkey() {
		return _liftWiGkey;
	}

	@Override
	public void setLiftWiGkey(Long inGkey) {
		_liftWiGkey = inGkey;
	}

	@Override
	public Long getUfvGkey() {
		return _ufvGkey;
	}

	@Override
	public void setUfvGkey(Long inGkey) {
		_ufvGkey = inGkey;
	}

	@Override
	public EquipNominalLengthEnum getNominalLength() {
		return _nominalLength;
	}

	public void setNominalLength(EquipNominalLengthEnum inNominalLength) {
		_nominalLength = inNominalLength;
	}

	@Override
	public EquipBasicLengthEnum getBasicLength() {
		return _basicLength;
	}

	public void setBasicLength(EquipBasicLengthEnum inBasicLength) {
		_basicLength = inBasicLength;
	}

	@Override
	@NotNull
	public WaMovePurposeEnum getWaMovePurpose() {
		return _waMovePurpose;
	}

	public void setWaMovePurpose(@NotNull WaMovePurposeEnum inMovePurpose) {
		_waMovePurpose = Preconditions.checkNotNull(inMovePurpose);
	}

	@Override
	@NotNull
	public WiMoveKindEnum getWiMoveKind() {
		return _wiMoveKind;
	}

	@Override
	public void setWiMoveKind(WiMoveKindEnum inMoveKind) {
		_wiMoveKind = inMoveKind;
	}

	
	/**
	 * BasicRtgModel sets this when it queues the move or makes it current, and setCurrentMove
	 * requires the field to be null first.
	 */
	public void setAssignment(IRtgAssignment inRtgAssignment) {
		_rtgAssignment = inRtgAssignment;
	}

	@Override
    public IRtgAssignment getAssignment() {
		return _rtgAssignment;
	}
	
	
    @Override
	public boolean isMarkedForPriority() {
		return _markedForPriorityLift;
	}
	
    @Override
	public void setMarkedForPriority() {
		// The flag only ever turns on; nothing in this class clears it.
		_markedForPriorityLift = true;
	}

    @Override
    public boolean isInboundReefer() {
		// True only for inbound moves whose typed map holds IS_REEFER as true; a missing key
		// yields false without getValue being called.
		return isInbound() && containsKey(IRtgMove.IS_REEFER) && (Boolean)getValue(IRtgMove.IS_REEFER);
    }

    @NotNull
	@Override
	public Long getPowJobListPriority() {
		return _powJobListPriority;
	}

	@Override
	public void setPowJobListPriority(Long inPowJobListPriority) {
		_powJobListPriority = inPowJobListPriority;
	}

	@Override
	public Double getWiWqOrder() {
		return _wiWqOrder;
	}

	@Override
	public void setWiWqOrder(Double inWiWqOrder) {
		_wiWqOrder = inWiWqOrder;
	}

	@Override
	public Long getWiActualSequence() {
		return _wiActualSequence;
	}

	@Override
	public void setWiActualSequence(Long inWiActualSequence) {
		_wiActualSequence = inWiActualSequence;
	}

	@Override
	public Long getWiSequence() {
		return _wiSequence;
	}

	@Override
	public void setWiSequence(Long inWiSequence) {
		_wiSequence = inWiSequence;
	}


	@Override
	public Long getEstimatedMoveTime() {
		return _estimatedMoveTime;
	}

	@Override
	public void setEstimatedMoveTime(Long inEstimatedMoveTime) {
		_estimatedMoveTime = inEstimatedMoveTime;
	}

	@Override
	public Long getCarryCheDispatchTime() {
		return _carryCheDispatchTime;
	}

	@Override
	public void setCarryCheDispatchTime(Long inCarryCheDispatchTime) {
		_carryCheDispatchTime = inCarryCheDispatchTime;
	}

    @Override
    public boolean isTruckReadyForTransfer() {
        return _truckReadyForTransfer;
    }

    @Override
    public void setTruckReadyForTransfer(boolean inReady) {
        _truckReadyForTransfer = inReady;
    }

	@Override
	public ITruckProperties getTruckProperties() {
		// The truck also serves as the properties source, so this returns the same object as
		// getTruck, which is NO_TRUCK by default.
		return _truck;
	}

	@Override
	public void setTruck(ITruck inTruck) {
		_truck = inTruck;
		// The link runs both ways: the truck is told about this move after the field is set. A
		// null truck throws NullPointerException here, after the field has already been set.
		inTruck.linkTruckToMove(this);
	}

	@Override
	public ITruck getTruck() {
		return _truck;
	}

	@Override
	public void setUserMessage(UserMessage inUserMessage) {
		_userMessage = inUserMessage;
	}

	@Override
	public UserMessage getUserMessage() {
		return _userMessage;
	}

	@Override
	public String toString() {
		return "BasicRtgMove{" +
				_containerId +
				", " + _waMovePurpose.getName() +
				'}';
	}

	@Override
	public int getIndex() {
		return _index;
	}

	@Override
	public int getZeroBasedIndex() {
		// Same as getIndex, because setIndex only accepts a base of 0.
		return _index;
	}

	@Override
	public void setIndex(int inRelativeIndex, int inBaseIndex) {
		// As in BasicRtgCrane, the index can be written once: the base must be 0, and a repeat
		// call must pass the same value or it throws IllegalStateException.
		Preconditions.checkArgument(inBaseIndex == 0);
		Preconditions.checkState(_index < 0 || inRelativeIndex == _index);
		_index = inRelativeIndex;
	}

	@Override
	@NotNull
	public Serializable getGkey() {
		// The generic key is the move gkey, and getNameKey uses the container id; each is whatever
		// its setter last stored.
		return _rtgMoveGkey;
	}

	@Override
	@NotNull
	public String getNameKey() {
		return _containerId;
	}

	@Nullable
	@Override
	public Range<Integer> getTargetTimeRange() {
		// Null unless setTargetTimeRange has been called.
		return _targetTimeRange;
	}

	public void setTargetTimeRange(Range<Integer> inTargetTimeRange) {
		_targetTimeRange = inTargetTimeRange;
	}

	@Override
	public boolean isReadyToExecute() {
		return _readyToExecute;
	}

	@Override
	public void setReadyToExecute(boolean inReady) {
		_readyToExecute = inReady;
	}

	@Override
	public int getBlockIndex() {
		return _blockIndex;
	}

	@Override
	public void setBlockIndex(int inBlockIndex) {
		// A negative block index throws IllegalArgumentException, the same rule as in
		// BasicRtgCrane.
		Preconditions.checkArgument(inBlockIndex >= 0);
		_blockIndex = inBlockIndex;
	}
}
