/*
 * Models one move that the ASC scheduler may plan. It links an optional AscMove entity, work
 * instruction and unit facility visit to a mutable snapshot move, which carries the waypoints,
 * purpose, time horizon and other scheduling attributes. A state machine checked against
 * ALLOWED_STATE_TRANSITIONS moves each candidate between included, excluded, accepted, deleted,
 * deferred and blocked, and each applied change is appended to an audit list and logged. A
 * key/value property bag doubles as a lazy cache for facts derived from the work instruction, and
 * refreshCachedWiFields empties it. Several lookups need a model reader context, which
 * setModelReaderContext supplies once.
 */
package com.talbero.control.business.asc.candidate;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.reader.IAscBlockCache;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveMutator;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.persistence.Entity;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.util.YardBinUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance draws a unique number from INSTANCE_COUNTER and owns one snapshot move for its
 * whole life, so most getters and setters below just delegate to that snapshot.
 */
public class BasicCandidateMove implements ICandidateMove {

	/**
	 * Primary constructor which creates a new candidate move in the given initial state. Waypoints
	 * must be set before the move is accepted.
	 * @param inCreationReason Must provide a human-readable reason which explains why the move was created.
	 * @param inInitState Allowed initial states are INCLUDED, EXCLUDED, or DELETED. Use other methods to transition
	 * the move to other states afterwards.
	 */
	public BasicCandidateMove(String inCreationReason, CandidateMoveState inInitState) {
		// ACCEPTED, BLOCKED and DEFERRED are refused here because their setters carry checks of
		// their own: onAccepted for accepted, and a non-null start waypoint for blocked or
		// deferred.
		if (inInitState != CandidateMoveState.INCLUDED
				&& inInitState != CandidateMoveState.EXCLUDED
				&& inInitState != CandidateMoveState.DELETED) {
			throw new IllegalArgumentException("initial state cannot be: " + inInitState);
		}
		// The id must be assigned before getDisplayName is called. No ufv is set yet, so the
		// display name is only "CandidateMove-<n>", e.g. "CandidateMove-7" for the seventh
		// instance, and the snapshot ids never include a unit id.
		_instanceId = INSTANCE_COUNTER.incrementAndGet();
		String id = getDisplayName();
		_snapshotMove = new BasicAscMove(id, id);
		addAuditMessage(Level.TRACE, "creation: " + inCreationReason);
		// _state already starts as INCLUDED, so an INCLUDED start returns early in setState with
		// only a debug log. EXCLUDED and DELETED pass the transition check, because INCLUDED leads
		// to both.
		setState(inInitState, "initial state is " + inInitState, Level.TRACE);
	}

	/**
	 * This constructor will initialize the candidate move with the given ASC Move.
	 */
	public BasicCandidateMove(AscMove inAscMove, String inCreationReason, CandidateMoveState inInitState) {
		// Chaining to the primary constructor first guarantees the snapshot exists before
		// setAscMoveEntity copies the gkey into it.
		this(inCreationReason, inInitState);
		setAscMoveEntity(inAscMove);
	}

	public BasicCandidateMove(WorkInstruction inWorkInstruction, String inCreationReason) {
		// Work instruction candidates default to INCLUDED.
		this(inWorkInstruction, inCreationReason, CandidateMoveState.INCLUDED);
	}

	public BasicCandidateMove(WorkInstruction inWorkInstruction, String inCreationReason, CandidateMoveState inInitState) {
		this(inCreationReason, inInitState);
		// setWorkInstruction also sets the ufv from the work instruction, so callers need not set
		// it separately.
		setWorkInstruction(inWorkInstruction);
	}

	public BasicCandidateMove(UnitFacilityVisit inUfv, String inCreationReason, CandidateMoveState inInitState) {
		this(inCreationReason, inInitState);
		setUfv(inUfv);
	}

	@Override
	public AscMove getAscMoveEntity() {
		return _ascMoveEntity;
	}

	@Nullable
	@Override
	public Long getAscMoveGkey() {
		// Read from the snapshot, which holds whatever gkey setAscMoveEntity copied there, rather
		// than from the entity itself.
		return _snapshotMove.getMoveGkey();
	}

	@Override
	public final void setAscMoveEntity(AscMove inAscMoveEntity) {
		// Setting an equal entity again is ignored; a different one is rejected
		if (_ascMoveEntity != null) {
			// Repeating the same entity is a no-op. Passing null after an entity is set fails the
			// equals check and throws.
			if (_ascMoveEntity.equals(inAscMoveEntity)) {
				return;
			}
			throw new IllegalStateException("AscMove has already been set for candidate move: " + toString() + " attempted to set: " + inAscMoveEntity);
		}
		if (inAscMoveEntity == null) {
			return;
		}
		_ascMoveEntity = inAscMoveEntity;
		// Copying the gkey keeps getAscMoveGkey in step with the entity without holding the entity
		// in the snapshot.
		_snapshotMove.setAscMoveGkey(_ascMoveEntity.getAscmoveGkey());
		addAuditMessage("setAscMoveEntity: " + inAscMoveEntity);
	}

	@Override
	public boolean hasAscMoveEntity() {
		return _ascMoveEntity != null;
	}

	@Override
	public final void setWorkInstruction(WorkInstruction inWorkInstruction) {
		// A work instruction can be set only once, even with the same value.
		if (_workInstruction != null) {
			throw new IllegalStateException(getDisplayName() + " WorkInstruction has already been set");
		}
		_workInstruction = inWorkInstruction;
		_snapshotMove.setWiGkey(_workInstruction.getWiGkey());
		// Stored on the snapshot's own properties, so consumers of the snapshot move can see the
		// work instruction move kind.
		_snapshotMove.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", _workInstruction.getWiMoveKind());
		// setUfv throws if a different ufv was already set, for example by the ufv constructor.
		setUfv(inWorkInstruction.getWiUfv());
		// Runs before the audit message so that _wiDescription is filled when it is logged.
		refreshCachedWiFields();
		addAuditMessage("setWorkInstruction: " + _wiDescription);
	}

	// Caches field which could be volatile
	public final void refreshCachedWiFields() {
		if (_workInstruction == null) {
			return;
		}
		_wiDescription = _workInstruction.describeWi();
		_wiFromPosition = _workInstruction.getWiFromPosition();
		_wiToPosition = _workInstruction.getWiToPosition();

		/*
		Clears references to other work instructions. The getRelated<X>Wi calls will look them
		up again.
		 */
		setOptionalProperty(RELATED_AGV_WI, null);
		// Removing the keys turns the cached Boolean or sentinel values back into "not computed
		// yet".
		setOptionalProperty(RELATED_UTR_WI, null);
		setOptionalProperty(IS_WI_DESTINATION_WITHIN_TRANSER_ZONE, null);
		setOptionalProperty(IS_WI_DESTINATION_WITHIN_STOWAGE_BLOCK, null);
		setOptionalProperty(IS_WI_ORIGIN_WITHIN_TRANSFER_ZONE, null);
		setOptionalProperty(IS_WI_ORIGIN_WITHIN_STOWAGE_BLOCK, null);
		setOptionalProperty(WI_ESTIMATED_MOVE_TIME, null);
	}

	@Override
	public WorkInstruction getWorkInstruction() {
		return _workInstruction;
	}

	@Override
	public Long getWorkInstructionGkey() {
		return _workInstruction == null ? null : _workInstruction.getWiGkey();
	}

	@Override
	public boolean hasWorkInstruction() {
		return _workInstruction != null;
	}

	@Override
	public CandidateMoveState getState() {
		return _state;
	}

	protected final void setState(CandidateMoveState inNewState, String inReason) {
		setState(inNewState, inReason, Level.DEBUG);
	}

	protected final void setState(CandidateMoveState inNewState, String inReason, Level inLevel) {
		// Setting the same state again is ignored before the table check. For example, ACCEPTED to
		// ACCEPTED, which the table lacks, logs and returns instead of throwing.
		if (_state == inNewState) {
			LOGGER.debug(decorateAuditMessage("current state is already " + inNewState + ", ignoring attempt to change state for " + inReason));
			return;
		}
		// An illegal pair throws IllegalStateException and leaves the state as it was.
		checkStateTransition(_state, inNewState);
		// Ongoing accepted moves are frozen, but only after the table check. ACCEPTED to DELETED
		// passes the table, then is refused here with a warning, and the move stays ACCEPTED.
		if (_state == CandidateMoveState.ACCEPTED && isOngoingMove()) {
			LOGGER.warn(decorateAuditMessage("an attempt was made to change the state of an accepted ongoing move to " + inNewState + ", " + inReason));
			return;
		}
		_state = inNewState;
		// The audit entry reads like "deleted: <reason>", using the lower-cased state name.
		addAuditMessage(inLevel, inNewState.name().toLowerCase() + ": " + inReason);
	}

	@Override
	public void setStateIncluded(String inReason) {
		setStateIncluded(Level.DEBUG, inReason);
	}

	@Override
	public void setStateIncluded(Level inLevel, String inReason) {
		// The reason is decorated here, and setState decorates it again only in its same-state
		// debug message.
		setState(CandidateMoveState.INCLUDED, decorateAuditMessage(inReason), inLevel);
	}

	@Override
	public void setStateAccepted(String inReason) {
		// onAccepted runs before the state change, so a missing field throws with the state
		// untouched. It runs even when the move is already accepted or the transition would be
		// refused.
		onAccepted();
		setState(CandidateMoveState.ACCEPTED, decorateAuditMessage(inReason));
	}

	/**
	 * Checks that all required fields are set before the move is accepted.
	 */
	protected void onAccepted() {
		Preconditions.checkState(getStartWaypoint() != null, "start waypoint must be set before move is accepted: " + toString());
		Preconditions.checkState(getEndWaypoint() != null, "end waypoint must be set before move is accepted: " + toString());
		Preconditions.checkState(_ufv != null, "ufv must be set before candidate move is accepted: " + toString());
		Preconditions.checkState(_snapshotMove.getMovePurpose() != null, "move purpose must be set: " + toString());
		Preconditions.checkState(_snapshotMove.getTimeHorizon() != null, "time horizon must be set: " + toString());
	}

	@Override
	public void setStateExcluded(String inReason) {
		setState(CandidateMoveState.EXCLUDED, decorateAuditMessage(inReason));
	}

	@Override
	public void setStateDeleted(String inReason) {
		setStateDeleted(Level.DEBUG, inReason);
	}

	@Override
	public void setStateDeleted(Level inLevel, String inReason) {
		setState(CandidateMoveState.DELETED, decorateAuditMessage(inReason), inLevel);
	}

	@Override
	public void setStateBlocked(String inReason, IAscWaypoint inStartWaypoint) {
		// The null check comes first, so a bad argument leaves the state alone. The waypoint is
		// written after setState, so it is still overwritten when setState returns early, but not
		// when setState throws.
		Preconditions.checkNotNull(inStartWaypoint, "must provide non-null start waypoint when blocking a move");
		// Blocking is logged at WARN, and BLOCKED can only transition to itself afterwards.
		setState(CandidateMoveState.BLOCKED, decorateAuditMessage(inReason), Level.WARN);
		_snapshotMove.setStartWaypoint(inStartWaypoint);
	}

	/**
	 * Transitions the state to {@link CandidateMoveState#DEFERRED} and sets the given start waypoint in the move's snapshot.
	 */
	@Override
	public void setStateDeferred(String inReason, IAscWaypoint inStartWaypoint) {
		// DEFERRED can later move only to DEFERRED or DELETED.
		Preconditions.checkNotNull(inStartWaypoint, "must provide non-null start waypoint when deferring a move");
		setState(CandidateMoveState.DEFERRED, decorateAuditMessage(inReason));
		_snapshotMove.setStartWaypoint(inStartWaypoint);
	}

	/**
	 * Determines whether a state transition between the two given states is allowed. Used to prevent illegitimate
	 * state transitions.
	 * @param inFromState Current state which will be changed.
	 * @param inToState New state.
	 */
	protected static void checkStateTransition(CandidateMoveState inFromState, CandidateMoveState inToState) {
		// Pairs are looked up in the multimap. DELETED has no entries, so a deleted move can never
		// change state again.
		if (!ALLOWED_STATE_TRANSITIONS.containsEntry(inFromState, inToState)) {
			throw new IllegalStateException("cannot transition from: " + inFromState + " to " + inToState);
		}
	}

	@Override
	public boolean isOngoingMove() {
		// Boolean.TRUE.equals yields false when the property is absent, so unmarked moves count as
		// not ongoing.
		return Boolean.TRUE.equals(getOptionalProperty("ONGOING_MOVE_PROPERTY_KEY"));
	}

	@Override
	public void setOngoingMove() {
		setOptionalProperty("ONGOING_MOVE_PROPERTY_KEY", Boolean.TRUE);
		addAuditMessage(decorateAuditMessage("marked as an ongoing move"));
	}

	@SuppressWarnings("unchecked")
	@Override
	@Nullable
	public <T> T getOptionalProperty(String inKey) {
		// The cast is unchecked. A value of the wrong type fails with ClassCastException only
		// where the caller assigns the result.
		return (T) _optionalProperties.getOptionalProperty(inKey);
	}

	@Override
	public void setOptionalProperty(@NotNull String inKey, @Nullable Object inValue) {
		_optionalProperties.setOptionalProperty(inKey, inValue);
	}

	@Override
	public boolean containsOptionalProperty(@NotNull String inKey, @NotNull Class<?> inExpectedType) {
		return _optionalProperties.containsOptionalProperty(inKey, inExpectedType);
	}

	@Override
	public LocPosition getWiFromPositionCached() {
		return _wiFromPosition;
	}

	@Override
	public LocPosition getWiToPositionCached() {
		return _wiToPosition;
	}

	
	@Override
	public LocPosition getStartPosition() {
        // Requires a start waypoint; checkNotNull throws NullPointerException otherwise. With a
        // work instruction, the cached from-position is returned as is when it names the same bin
        // and tier as the waypoint, else a fresh yard position is built.
        IAscWaypoint startWaypoint = Preconditions.checkNotNull(getStartWaypoint());
        if (hasWorkInstruction()) {
            LocPosition wiFromPosition = getWiFromPositionCached();
            return findOrCreatePosition(wiFromPosition, startWaypoint);
        }
        return createLocPosition(startWaypoint);
	}

	@Override
	public LocPosition getEndPosition() {
        // Same rule as getStartPosition, using the end waypoint and the cached to-position.
        IAscWaypoint endWaypoint = Preconditions.checkNotNull(getEndWaypoint());
        if (hasWorkInstruction()) {
            LocPosition wiToPosition = getWiToPositionCached();
            return findOrCreatePosition(wiToPosition, endWaypoint);
        }
        return createLocPosition(endWaypoint);
	}

    /**
     * Builds a position in the thread's yard for the waypoint's stack and tier, sized by the ufv's
     * basic length. It therefore needs the ufv to be set.
     */
    protected LocPosition createLocPosition(IAscWaypoint inWaypoint) {
        return LocPosition.createYardPosition(
                ContextHelper.getThreadYard(),
                YardStack.hydrate(inWaypoint.getBinGkey()),
                "",
                getUfv().getBasicLength(),
                (long) inWaypoint.getCoordinates().getTierIndex());
    }

    private LocPosition findOrCreatePosition(@Nullable LocPosition inWiPosition, @NotNull IAscWaypoint inWayPoint) {
		if (isWayPointEqualsLocPosition(inWiPosition, inWayPoint)) {
			return inWiPosition;
		}
		return createLocPosition(inWayPoint);
    }

	/**
	 * Matches only when the position and its bin are non-null, the waypoint's bin gkey equals the
	 * bin's gkey, and the tiers agree. The int tier is boxed as Long because an Integer never
	 * equals a Long, so tier 3 matches posTier 3L.
	 */
	private boolean isWayPointEqualsLocPosition(@Nullable LocPosition inWiPosition, @NotNull IAscWaypoint inWayPoint) {
		return inWiPosition != null &&
				inWiPosition.getPosBin() != null &&
				inWayPoint.getBinGkey().equals(inWiPosition.getPosBin().getAbnGkey()) &&
				Long.valueOf(inWayPoint.getCoordinates().getTierIndex()).equals(inWiPosition.getPosTier());
	}

	@Override
	public boolean isRehandle() {
		// Calling equals on the constant tolerates a snapshot whose purpose is still null.
		return WaMovePurposeEnum.REHANDLE.equals(_snapshotMove.getMovePurpose());
	}

	@Override
	public IAscWaypoint getEndWaypoint() {
		return _snapshotMove.getEndWaypoint();
	}

	@Override
	public IAscWaypoint getStartWaypoint() {
		return _snapshotMove.getStartWaypoint();
	}

	/**
	 * Does special corrections for waypoints which are set on candidate moves.
	 */
	private void findAndSetCorrectedUnitRange(IAscWaypoint inWaypoint, EquipType inEquipType) {
		// Without an equipment type, for example before the ufv is set, no correction is made.
		if (inEquipType == null) {
			return;
		}

		// Overhanging containers also occupy the paired bay, so record the widened range on the waypoint
		if (YardBinUtils.isContainerOverhangs(inEquipType.getEqtypBasicLength())) {
			Serializable binGkey = inWaypoint.getBinGkey();
			// The pairing uses the waypoint's bay index as the row index passed to YardBinUtils.
			int rowIndex = inWaypoint.getCoordinates().getBayIndex();
			Long pairedSectionRowIndex = YardBinUtils.getPairedSectionRowIndex(inEquipType, binGkey, rowIndex);
			if (pairedSectionRowIndex != null) {
				// For a waypoint in bay 4 whose paired row is 5, the widened range spans bays 4 to
				// 5 with the same cells and tiers, clipped to the block. This step needs the
				// context, so getContext throws if none is set yet.
				IAscBlockRange correctedRange = createAdjustedBayRange(inWaypoint.getCoordinates(), pairedSectionRowIndex.intValue());
				// The property is set only when the widened range adds space beyond the waypoint's
				// own coordinates.
				if (!inWaypoint.getCoordinates().contains(correctedRange)) {
					inWaypoint.setOptionalProperty("CORRECTED_UNIT_RANGE", correctedRange);
					addAuditMessage("corrected unit range: " + correctedRange);
				}
			}
		}
	}

    @Override
	public EquipType getEquipTypeMaybeNull(){
		UnitFacilityVisit ufv = getUfv();
        // Each link in the chain is checked so that a ufv missing its unit, equipment or type
        // yields null rather than an exception.
        if (ufv != null && ufv.getUfvUnit() != null && ufv.getUfvUnit().getPrimaryEq() != null && ufv.getUfvUnit().getPrimaryEq().getEqEquipType() != null)
			return ufv.getUfvUnit().getPrimaryEq().getEqEquipType();
		return null;
	}

	private IAscBlockRange createAdjustedBayRange(IAscBlockRange inRange, int inOtherBayIndex) {
		// Falls back to the given range, with a warning, when it already spans several bays or
		// when the other bay is the same bay.
		if (inRange.spansMultipleBays()) {
			addAuditMessage(Level.WARN, "method should only be called for waypoints which specify a single bay " + inRange);
			return inRange;
		}
		int bayIndex = inRange.getBayIndex();
		if (bayIndex == inOtherBayIndex) {
			addAuditMessage(Level.WARN, "adjusted bay index does not span multiple bays " + inRange);
			return inRange;
		}
		// Orders the two bays, so bay 6 with a paired bay 5 gives the range 5 to 6.
		int firstBayIndex = Math.min(bayIndex, inOtherBayIndex);
		int lastBayIndex = Math.max(bayIndex, inOtherBayIndex);
		IAscBlockRange unclippedRange = new BasicAscBlockRange(inRange.getBlockName(),
				firstBayIndex, lastBayIndex,
				inRange.getFirstCellIndex(), inRange.getLastCellIndex(),
				inRange.getFirstTierIndex(), inRange.getLastTierIndex(),
				inRange.getTzAssociation());
		// Clips the range to the real block so that a paired bay outside the block is dropped.
		IAscBlock parentBlock = getContext().getModel().getASCLayout().getBlock(unclippedRange.getBlockName());
		// Returns null when there is no intersection
		return parentBlock.createIntersectionMaybeNull(unclippedRange);
	}

	@Override
	public final void setUfv(UnitFacilityVisit inUfv) {
		// Null is accepted with a warning only while no ufv is set. Once one is set, null is not
		// equal to it and the next check throws.
		if (inUfv == null) {
			addAuditMessage(Level.WARN, "ufv set to null, may no longer exist in database");
		}
		// Re-setting the same ufv is allowed; a different one throws.
		if (_ufv != null && !_ufv.equals(inUfv)) {
			throw new IllegalStateException("a different ufv has already been set on this candidate move: " + toString());
		}
		_ufv = inUfv;
	}

	@Nullable
	@Override
	public Long getUfvGkey() {
		return _ufv == null ? null : _ufv.getUfvGkey();
	}

	@Nullable
	@Override
	public UnitFacilityVisit getUfv() {
		return _ufv;
	}

	@Override
	public boolean isUfvHazard() {
		// A missing ufv counts as not hazardous. The reefer checks below follow the same rule.
		return _ufv == null ? false : AscSchedulerUtils.isHazmat(_ufv);
	}

	@Override
	public boolean isUfvReefer() {
		return _ufv == null ? false : AscSchedulerUtils.isReefer(_ufv);
	}

	@Override
	public boolean isUfvPluggedReefer() {
		return _ufv == null ? false : AscSchedulerUtils.isReeferPlugged(_ufv);
	}

	@Nullable
	@Override
	public Entity getEntityForServiceEvent() {
		// The work instruction is preferred; the ufv is used only without one, and the result is
		// null when neither is set.
		return _workInstruction != null ? _workInstruction : _ufv;
	}

	protected String decorateAuditMessage(String inMessage) {
		// Shows the cached work instruction description rather than describing the work
		// instruction anew.
		return inMessage + " ["
				+ "wi=" + (_workInstruction == null ? "null" : _wiDescription)
				+ " ascmove=" + _ascMoveEntity
				+ " ufvgkey=" + getUfvGkey()
				+ "]";
	}

	@Override
	public final void addAuditMessage(Level inLevel, String inMessage) {
		// The prefix includes the unit id only once a ufv is set, so messages logged earlier carry
		// just the instance number.
		String message = getDisplayName() + " " + inMessage;
		// Every message is kept whatever the log level, so the list grows for the life of the
		// move.
		_auditMessages.add(message);
		LOGGER.log(inLevel, message);
	}

	@Override
	public final void addAuditMessage(String inMessage) {
		addAuditMessage(Level.DEBUG, inMessage);
	}

	@Override
	public List<String> getAuditMessages() {
		// A read-only view backed by the live list, so later messages appear in it too.
		return Collections.unmodifiableList(_auditMessages);
	}

	@Override
	public String getComponentId() {
		return _snapshotMove.getComponentId();
	}

	@Override
	public void setComponentId(String inComponentId) {
		String previous = _snapshotMove.getComponentId();
		// The component id may be set freely while unset and repeated with the same value; a
		// different value throws.
		if (previous != null && !previous.equals(inComponentId)) {
			throw new IllegalStateException("componentId has already been set (new=" + inComponentId + ", previous=" + previous + ") " + toString());
		}
		_snapshotMove.setComponentId(inComponentId);
	}

	@Override
	public void setTransferType(ControlHorizTransferTypeEnum inTransferType) {
		setOptionalProperty(TRANSFER_TYPE_ENUM, inTransferType);
	}

	@Override
	public ControlHorizTransferTypeEnum getTransferType() {
		// Null while no transfer type has been set.
		return (ControlHorizTransferTypeEnum) getOptionalProperty(TRANSFER_TYPE_ENUM);
	}

	protected IAscModelReaderContext getContext() {
		// Lookups that depend on the model, such as bay correction and zone tests, fail here until
		// the move is given a context.
		if (_context == null) {
			throw new IllegalStateException("context has not been provided," +
					" this candidate move should be added to the ICandidateMoveCollection before performing the requested operation "
					+ toString());
		}
		return _context;
	}

	@Override
	public String toString() {
		return getDisplayName() + "{" +
				"state=" + _state +
				", wi=" + (_workInstruction == null ? "null" : _wiDescription) +
				", ascmove=" + _ascMoveEntity +
				", ufvgkey=" + getUfvGkey() +
				'}';
	}

	/**
	 * Returns the name of the instance in the format 'CandidateMove-&lt;internal-instance-id&gt;',
	 * followed by the unit id when a ufv is set.
	 */
	@Override
	public final String getDisplayName() {
		String s = "CandidateMove-" + _instanceId;
		// With a ufv, the unit id is appended, e.g. "CandidateMove-12 U1". This requires the ufv
		// to have a unit.
		return _ufv == null ? s : s + " " + _ufv.getUfvUnit().getUnitId();
	}

	@Override
	public boolean isAccepted() {
		return CandidateMoveState.ACCEPTED.equals(getState());
	}

	@Override
	public boolean isIncluded() {
		return CandidateMoveState.INCLUDED.equals(getState());
	}

	@Override
	public boolean isExcluded() {
		return CandidateMoveState.EXCLUDED.equals(getState());
	}

	@Override
	public boolean isDeleted() {
		return CandidateMoveState.DELETED.equals(getState());
	}

	@Override
	public boolean isBlocked() {
		return CandidateMoveState.BLOCKED.equals(getState());
	}

	@Override
	public boolean isDeferred() {
		return CandidateMoveState.DEFERRED.equals(getState());
	}

	@Override
	public void setModelReaderContext(IAscModelReaderContext inContext) {
		// Later calls are ignored entirely, including the time horizon defaulting below.
		if (_context != null) {
			// The first context given is kept
			return;
		}
		_context = inContext;
		// When no time horizon is set yet, derive it from the context
		if (getTimeHorizon() == null) {
			// An explicitly set horizon is kept. Otherwise it becomes IMMINENT for imminent
			// dispatch, else FAR_AHEAD.
			setTimeHorizon(_context.isImminentDispatch() ? ControlAscTimeHorizonEnum.IMMINENT : ControlAscTimeHorizonEnum.FAR_AHEAD);
		}
	}

	@Override
	public IAscMove getSnapshotMove() {
		return _snapshotMove;
	}

	@Override
	public void setStartWaypoint(IAscWaypoint inWaypoint) {
		addAuditMessage(Level.DEBUG, "start waypoint = " + inWaypoint);
		_snapshotMove.setStartWaypoint(inWaypoint);
		// The correction reads the equipment type from the ufv, so the ufv must be set before the
		// waypoints for it to apply.
		findAndSetCorrectedUnitRange(inWaypoint, getEquipTypeMaybeNull());
	}

	@Override
	public void setEndWaypoint(IAscWaypoint inWaypoint) {
		addAuditMessage(Level.DEBUG, "end waypoint = " + inWaypoint);
		_snapshotMove.setEndWaypoint(inWaypoint);
		findAndSetCorrectedUnitRange(inWaypoint, getEquipTypeMaybeNull());
	}

	@Override
	public boolean isAscMoveReadOnly() {
		// A move without an entity is never read-only.
		return hasAscMoveEntity() && getAscMoveEntity().isReadOnly();
	}

	@Override
	public void setIntrastackDeadline(@NotNull Date inIntrastackDeadline) {
		_snapshotMove.setIntrastackDeadline(inIntrastackDeadline);
	}

	@Override
	public boolean isWiDestinationInTransferZone() {
		// With no destination the answer is false and nothing is cached.
		if (_wiToPosition == null) {
			return false;
		}
		// A cached Boolean is reused until refreshCachedWiFields clears it.
		Boolean isDestinationInTz = getOptionalProperty(IS_WI_DESTINATION_WITHIN_TRANSER_ZONE);
		if (isDestinationInTz == null) {
			// The context must hold an IAscBlockCache under this key; the result is cached as a
			// Boolean.
			IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
			List<StackBlock> tzList = blockCache.getTransferZoneBlocks();
			isDestinationInTz = AscSchedulerUtils.isPositionInBlock(_wiToPosition, tzList);
			setOptionalProperty(IS_WI_DESTINATION_WITHIN_TRANSER_ZONE, isDestinationInTz);
		}
		return isDestinationInTz;
	}

	@Override
	public boolean isWiDestinationInStowageBlock() {
		if (_wiToPosition == null) {
			return false;
		}
		Boolean isDestinationInStowageBlock = getOptionalProperty(IS_WI_DESTINATION_WITHIN_STOWAGE_BLOCK);
		if (isDestinationInStowageBlock == null) {
			IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
			StackBlock mainStowageBlock = blockCache.getMainStowageBlock();
			// The main stowage block is wrapped in a singleton so the same block test as the
			// transfer zone check can be used.
			isDestinationInStowageBlock = AscSchedulerUtils.isPositionInBlock(_wiToPosition, Collections.singleton(mainStowageBlock));
			setOptionalProperty(IS_WI_DESTINATION_WITHIN_STOWAGE_BLOCK, isDestinationInStowageBlock);
		}
		return isDestinationInStowageBlock;
	}

	@Override
	public boolean isWiDestinationInAscBlock() {
		// The stowage test runs first and short-circuits the transfer zone lookup.
		return isWiDestinationInStowageBlock() || isWiDestinationInTransferZone();
	}

	@Override
	public boolean isWiOriginInTransferZone() {
		// Same lazy pattern as isWiDestinationInTransferZone, applied to the from-position.
		if (_wiFromPosition == null) {
			return false;
		}
		Boolean isOriginInTransferZone = getOptionalProperty(IS_WI_ORIGIN_WITHIN_TRANSFER_ZONE);
		if (isOriginInTransferZone == null) {
			IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
			List<StackBlock> tzList = blockCache.getTransferZoneBlocks();
			isOriginInTransferZone = AscSchedulerUtils.isPositionInBlock(_wiFromPosition, tzList);
			setOptionalProperty(IS_WI_ORIGIN_WITHIN_TRANSFER_ZONE, isOriginInTransferZone);
		}
		return isOriginInTransferZone;
	}

	@Override
	public boolean isWiOriginInStowageBlock() {
		// Same lazy pattern, applied to the from-position and the main stowage block.
		if (_wiFromPosition == null) {
			return false;
		}
		Boolean isOriginInStowageBlock = getOptionalProperty(IS_WI_ORIGIN_WITHIN_STOWAGE_BLOCK);
		if (isOriginInStowageBlock == null) {
			IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
			StackBlock mainStowageBlock = blockCache.getMainStowageBlock();
			isOriginInStowageBlock = AscSchedulerUtils.isPositionInBlock(_wiFromPosition, Collections.singleton(mainStowageBlock));
			setOptionalProperty(IS_WI_ORIGIN_WITHIN_STOWAGE_BLOCK, isOriginInStowageBlock);
		}
		return isOriginInStowageBlock;
	}

	@Override
	public boolean isWiOriginInAscBlock() {
		return isWiOriginInStowageBlock() || isWiOriginInTransferZone();
	}

	@Override
	public boolean isWiInbound() {
		// Inbound means ending in the stowage block from outside it. A move from the transfer zone
		// into stowage is inbound, while a move inside stowage is neither inbound nor outbound.
		return isWiDestinationInStowageBlock() && !isWiOriginInStowageBlock();
	}

	@Override
	public boolean isWiOutbound() {
		// The mirror of isWiInbound: leaving the stowage block for somewhere outside it.
		return isWiOriginInStowageBlock() && !isWiDestinationInStowageBlock();
	}

	@Override
	public Date getWiEstimatedMoveTime() {
		Date wiEmt = null;
		// An absent property means the time has not been computed yet. Boolean.TRUE means it was
		// computed and none was found, so null is returned without another lookup, and a Date is
		// returned directly.
		Object property = getOptionalProperty(WI_ESTIMATED_MOVE_TIME);
		if (property == null) {
			// Prefer the related AGV wi; Boolean.TRUE is cached when no time could be found
			WorkInstruction itvWi = getRelatedAgvWi();
			if (itvWi != null) {
				// The related AGV work instruction's time takes precedence over the move's own
				// work instruction. Both use the model's snapshot time from the context.
				wiEmt = ControlUtils.findEstimatedMoveTime(_context.getModel().getSnapshotTime(), itvWi);
			} else if (_workInstruction != null) {
				wiEmt = ControlUtils.findEstimatedMoveTime(_context.getModel().getSnapshotTime(), _workInstruction);
			}
			// A null result is stored as Boolean.TRUE so the empty answer is remembered.
			setOptionalProperty(WI_ESTIMATED_MOVE_TIME, MoreObjects.firstNonNull(wiEmt, Boolean.TRUE));
		} else if (property instanceof Date) {
			wiEmt = (Date) property;
		}
		return wiEmt;
	}

	@Override
	public void setWiEstimatedMoveTime(@NotNull Date inWiEstimatedMoveTime) {
		setOptionalProperty(WI_ESTIMATED_MOVE_TIME, inWiEstimatedMoveTime);
	}

	@Override
	public WorkInstruction getRelatedAgvWi() {
		if (_workInstruction == null) {
			return null;
		}
		// A cached WorkInstruction is returned directly, and the Boolean.TRUE sentinel means none
		// was found.
		Object property = getOptionalProperty(RELATED_AGV_WI);
		if (property != null) {
			if (property instanceof WorkInstruction) {
				return (WorkInstruction) property;
			}
			return null;
		}
		// Case that the related AGV wi is the previous wi
		if (isWiInbound() && isWiOriginInTransferZone()) {
			WorkInstruction prev = _workInstruction.getPreviousWorkInstruction();
			setOptionalProperty(RELATED_AGV_WI, MoreObjects.firstNonNull(prev, Boolean.TRUE));
			return prev;
		}
		// Case that the related AGV wi is the next wi
		if (isWiOutbound() && isWiDestinationInTransferZone()) {
			WorkInstruction next = _workInstruction.getNextWorkInstruction();
			setOptionalProperty(RELATED_AGV_WI, MoreObjects.firstNonNull(next, Boolean.TRUE));
			return next;
		}
		// Any other move has no related AGV work instruction, and the answer is cached with the
		// sentinel.
		setOptionalProperty(RELATED_AGV_WI, Boolean.TRUE);
		return null;
	}

	@Override
	public WorkInstruction getRelatedUtrWi() {
		if (_workInstruction == null) {
			return null;
		}
		// Uses the same cache scheme as getRelatedAgvWi: a stored WorkInstruction or the
		// Boolean.TRUE sentinel for none.
		Object property = getOptionalProperty(RELATED_UTR_WI);
		if (property != null) {
			if (property instanceof WorkInstruction) {
				return (WorkInstruction) property;
			}
			return null;
		}
		WorkInstruction utrWi = null;
		// For an outbound move into the transfer zone, the next work instruction is used if it is
		// UTR. For any other outbound move, the move's own work instruction is used if it is UTR.
		// For an inbound move, its own work instruction is used if it is UTR. All other cases give
		// null.
		if (isWiOutbound()) {
			if (isWiDestinationInTransferZone()) {
				// Case that the related UTR wi is the next wi
				WorkInstruction nextWi = _workInstruction.getNextWorkInstruction();
				if (nextWi != null && ControlUtils.isUtrWorkInstruction(nextWi)) {
					utrWi = nextWi;
				}
			} else if (ControlUtils.isUtrWorkInstruction(_workInstruction)) {
				// Case that the related UTR wi is the current wi
				utrWi = _workInstruction;
			}
		} else if(isWiInbound() && ControlUtils.isUtrWorkInstruction(_workInstruction)) {
			utrWi = _workInstruction;
		}
		setOptionalProperty(RELATED_UTR_WI, MoreObjects.firstNonNull(utrWi, Boolean.TRUE));
		return utrWi;
	}

	@Override
	public boolean isUtrRelatedMove() {
		return getRelatedUtrWi() != null;
	}

	@Override
	public void setSucceedingMoveForSameUnit(ICandidateMove inMove) {
		// The argument must be non-null, since its ufv gkey is read.
		if (inMove == this) {
			LOGGER.warn(("candidate move cannot point to itself as succeeding move"));
			return;
		}
		// Objects.equal treats two null gkeys as equal, so two moves without a ufv can still be
		// linked.
		if (!Objects.equal(getUfvGkey(), inMove.getUfvGkey())) {
			LOGGER.warn(("cannot create succeeding relationship unless moves reference the same unit"));
			return;
		}
		// The link is written in both directions, so each move can find the other through the
		// accessors below.
		inMove.setOptionalProperty("PRECEEDING_CANDIDATE_MOVE", this);
		setOptionalProperty("SUCCEEDING_CANDIDATE_MOVE", inMove);
	}

	@Override
	public void setMovePurpose(WaMovePurposeEnum inMovePurpose) {
		// A null purpose throws NullPointerException.
		Preconditions.checkNotNull(inMovePurpose);
		// verify that move purpose matches with Existing Asc Move
		if (hasAscMoveEntity()) {
			WaMovePurposeEnum existingMovePurpose = _ascMoveEntity.getAscmovePurpose();
			// A mismatch with the entity's purpose only warns; the snapshot still takes the new
			// purpose.
			if (!existingMovePurpose.equals(inMovePurpose)) {
				addAuditMessage(Level.WARN, "move purpose doesn't match existing AscMove: " + inMovePurpose + ", expected: " + existingMovePurpose);
			}
		}
		_snapshotMove.setMovePurpose(inMovePurpose);
	}

	/**
	 * MovePurpose from snapshot.
	 *
	 * @return move purpose from snapshot.
	 */
	@Override
	public WaMovePurposeEnum getMovePurpose() {
		return _snapshotMove.getMovePurpose();

	}

	@Override
	public void setTransportInterchangeTime(Date inInterchangeTime) {
		_snapshotMove.setTransportInterchangeTime(inInterchangeTime);
	}

	@Override
	public Date getTransportInterchangeTime() {
		return _snapshotMove.getTransportInterchangeTime();
	}

	@Override
	public void setAscInitiatedMove(boolean inInitiated) {
		_snapshotMove.setAscInitiatedMove(inInitiated);
	}

	@Override
	public boolean isAscInitiatedMove() {
		return _snapshotMove.isAscInitiatedMove();
	}

	@Override
	public void setAscMoveRelatedWiGkey(Long inRelatedWiGkey) {
		// Kept on the snapshot's properties, unlike most keys in this class, so the value travels
		// with the snapshot move.
		_snapshotMove.setOptionalProperty("RELATED_WORK_INSTRUCTION_GKEY",inRelatedWiGkey);
	}

	@Override
	public Long getAscMoveRelatedWiGkey() {
		return (Long) _snapshotMove.getOptionalProperty("RELATED_WORK_INSTRUCTION_GKEY");
	}

	@Override
	public void setAscMoveCreateWiToDestination(boolean inFlag) {
		_snapshotMove.setOptionalProperty("CREATE_WORK_INSTRUCTION_TO_DESTINATION",inFlag);
	}

	@Nullable
	@Override
	public ICandidateMove getPrecedingMoveForSameUnit() {
		return (ICandidateMove) getOptionalProperty("PRECEEDING_CANDIDATE_MOVE");
	}

	@Nullable
	@Override
	public ICandidateMove getSucceedingMoveForSameUnit() {
		return (ICandidateMove) getOptionalProperty("SUCCEEDING_CANDIDATE_MOVE");
	}

	@Override
	public void setTimeHorizon(@NotNull ControlAscTimeHorizonEnum inHorizon) {
		// checkNotNull returns its argument, so a null horizon throws before the snapshot is
		// touched.
		_snapshotMove.setTimeHorizon(Preconditions.checkNotNull(inHorizon));
	}

	@Override
	public ControlAscTimeHorizonEnum getTimeHorizon() {
		return _snapshotMove.getTimeHorizon();
	}

	@Override
	public void setHolisticTargetTime(Date inTime) {
		_snapshotMove.setHolisticTargetTime(inTime);
	}

	@Override
	public Date getHolisticTargetTime() {
		return _snapshotMove.getHolisticTargetTime();
	}

	@Override
	public boolean isTransportTypeAgv() {
		return _snapshotMove.isTransportTypeAgv();
	}

	@Override
	public boolean isTransportTypeUtr() {
		return _snapshotMove.isTransportTypeUtr();
	}

	@Override
	public boolean isTransportTypeRoad() {
		return _snapshotMove.isTransportTypeRoad();
	}

	@Override
	public boolean isTransferZoneMove() {
		return _snapshotMove.isTransferZoneMove();
	}

	@Override
	public void setSnapshotDeckingChosenSlot(@Nullable ChosenSlot inChosenSlot) {
		_snapshotMove.setOptionalProperty("CHOSEN_SLOT", inChosenSlot);
	}

	@Override
	public boolean isTransferTypeAsync() {
		ControlHorizTransferTypeEnum transferType = getTransferType();
		// The conditional binds looser than the ORs, so a null type gives false and otherwise the
		// result is true only for the four async put and fetch types.
		return transferType == null ? false : ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT.equals(transferType)
				|| ControlHorizTransferTypeEnum.ASYNC_PUT_HARD.equals(transferType)
				|| ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(transferType)
				|| ControlHorizTransferTypeEnum.ASYNC_FETCH_HARD.equals(transferType);
	}

	/**
	 * Associate the companion move for a pair of twin-lift moves
	 */
	@Override
	public void setTwinLiftCompanion(@Nullable ICandidateMove inTwinCandidateMove) {
		// Stored only on this move; the companion's own property is left alone.
		// getTwinLiftCompanion reads the same literal key, so the two strings must stay identical,
		// including the trailing space.
		setOptionalProperty("ASC_TWIN_LIFT_COMPANION_MOVE ", inTwinCandidateMove );
	}

	/**
	 * Get the twin-lift movement that is paired with this candidate move.
	 *
	 * @return Paired Twin-Lift move, or null if not set
	 */
	@Override
	@Nullable
	public ICandidateMove getTwinLiftCompanion() {
		return (ICandidateMove) getOptionalProperty("ASC_TWIN_LIFT_COMPANION_MOVE ");
	}

	/**
	 * Initial state is Included, however the state may be changed while generating/selecting moves for the solver.
	 */
	protected CandidateMoveState _state = CandidateMoveState.INCLUDED;
	/**
	 * Set at most once by setAscMoveEntity.
	 */
	protected AscMove _ascMoveEntity;
	protected WorkInstruction _workInstruction;
	protected UnitFacilityVisit _ufv;
	/**
	 * Created in the constructor and never replaced; waypoints, purpose, horizon and times all
	 * live here.
	 */
	protected final IAscMoveMutator _snapshotMove;
	/**
	 * Append-only and filled by addAuditMessage.
	 */
	protected final List<String> _auditMessages = new LinkedList<>();
	/**
	 * Generic key/value properties attached to this candidate move.
	 */
	protected final IOptionalProperties _optionalProperties = new BasicOptionalProperties();
	/**
	 * Cached volatile fields from work instruction
	 */
	protected LocPosition _wiFromPosition;
	/**
	 * Null until a work instruction is set, and renewed only by refreshCachedWiFields.
	 */
	protected LocPosition _wiToPosition;
	protected String _wiDescription;

	/**
	 * Stays null until setModelReaderContext, after which it never changes.
	 */
	protected IAscModelReaderContext _context;

	/**
	 * EXCLUDED and INCLUDED may lead to any of EXCLUDED, INCLUDED, ACCEPTED, DELETED, DEFERRED and
	 * BLOCKED. ACCEPTED leads only to DELETED, BLOCKED or DEFERRED, DEFERRED only to itself or
	 * DELETED, and BLOCKED only to itself. The self entries are never reached through setState,
	 * which returns before the check when the states are equal.
	 */
	protected static final Multimap<CandidateMoveState, CandidateMoveState> ALLOWED_STATE_TRANSITIONS = LinkedListMultimap.create();

	static {
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.EXCLUDED, CandidateMoveState.EXCLUDED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.EXCLUDED, CandidateMoveState.INCLUDED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.EXCLUDED, CandidateMoveState.ACCEPTED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.EXCLUDED, CandidateMoveState.DELETED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.EXCLUDED, CandidateMoveState.DEFERRED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.EXCLUDED, CandidateMoveState.BLOCKED);

		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.INCLUDED, CandidateMoveState.INCLUDED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.INCLUDED, CandidateMoveState.EXCLUDED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.INCLUDED, CandidateMoveState.ACCEPTED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.INCLUDED, CandidateMoveState.DELETED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.INCLUDED, CandidateMoveState.DEFERRED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.INCLUDED, CandidateMoveState.BLOCKED);

		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.ACCEPTED, CandidateMoveState.DELETED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.ACCEPTED, CandidateMoveState.BLOCKED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.ACCEPTED, CandidateMoveState.DEFERRED);

		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.DEFERRED, CandidateMoveState.DEFERRED);
		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.DEFERRED, CandidateMoveState.DELETED);

		ALLOWED_STATE_TRANSITIONS.put(CandidateMoveState.BLOCKED, CandidateMoveState.BLOCKED);
	}

	private static final Logger LOGGER = Logger.getLogger(BasicCandidateMove.class);
	/**
	 * Fixed at construction and used in every display name.
	 */
	private final int _instanceId;
	/**
	 * Source of the instance ids used in display names.
	 */
	private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();

	/**
	 * These keys live in the candidate's own property bag. refreshCachedWiFields clears all of
	 * them except TRANSFER_TYPE_ENUM.
	 */
	private static final String IS_WI_DESTINATION_WITHIN_TRANSER_ZONE = "IS_DESTINATION_WITHIN_TP";
	private static final String IS_WI_DESTINATION_WITHIN_STOWAGE_BLOCK = "IS_WI_DESTINATION_WITHIN_STOWAGE_BLOCK";
	private static final String IS_WI_ORIGIN_WITHIN_TRANSFER_ZONE = "IS_WI_ORIGIN_WITHIN_TRANSFER_ZONE";
	private static final String IS_WI_ORIGIN_WITHIN_STOWAGE_BLOCK = "IS_WI_ORIGIN_WITHIN_STOWAGE_BLOCK";
	private static final String RELATED_AGV_WI = "RELATED_AGV_WI";
	/**
	 * Protected so that subclasses can read or reset the cached UTR work instruction.
	 */
	protected static final String RELATED_UTR_WI = "RELATED_UTR_WI";
	private static final String TRANSFER_TYPE_ENUM = "TRANSFER_TYPE_ENUM";
	/**
	 * Holds either a Date or the Boolean.TRUE sentinel, as read by getWiEstimatedMoveTime.
	 */
	protected static final String WI_ESTIMATED_MOVE_TIME = "WI_ESTIMATED_MOVE_TIME";

}
