package com.talbero.control.portal.optimization.asc;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.control.portal.optimization.asc.util.IAscBlockCache;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.yard.business.model.StackBlock;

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
 * Candidate move for use while optimizing.
 *
 */
public class BasicCandidateMove implements ICandidateMove {

  /**
   * Create from an AscMove entity
   *
   * @param inAscMove - asc move
   * @param inCreationReason - audit message reason for creation of the candidate move
   */
  public BasicCandidateMove(AscMove inAscMove, String inCreationReason) {
    this(inAscMove, inCreationReason, CandidateMoveState.INCLUDED);
  }

  public BasicCandidateMove(AscMove inAscMove, String inCreationReason, CandidateMoveState inInitState) {
    this(inCreationReason, inInitState);
    setAscMoveEntity(inAscMove);
  }

  /**
   * Create from a WorkInstruction
   *
   * @param inWorkInstruction - work instruction
   * @param inCreationReason - audit message reason for creation of the candidate move
   */
  public BasicCandidateMove(WorkInstruction inWorkInstruction, String inCreationReason) {
    this(inWorkInstruction, inCreationReason, CandidateMoveState.INCLUDED);
  }

  public BasicCandidateMove(WorkInstruction inWorkInstruction, String inCreationReason, CandidateMoveState inInitState) {
    this(inCreationReason, inInitState);
    setWorkInstruction(inWorkInstruction);
  }

  /**
   * The field initializer leaves _state at INCLUDED, so the first setState checks INCLUDED against
   * the requested state. The three states accepted here are exactly those reachable from INCLUDED.
   */
  public BasicCandidateMove(String inCreationReason, CandidateMoveState inInitState) {

    // Error will be triggered at runtime if anyone tries to create a candidate move with an invalid state
    if (inInitState != CandidateMoveState.INCLUDED && inInitState != CandidateMoveState.EXCLUDED && inInitState != CandidateMoveState.DELETED) {
      throw new IllegalArgumentException("initial state cannot be: " + inInitState);
    }

    // Must run before the first audit message, because getDisplayName embeds the id. The counter
    // starts at zero, so the first instance is CandidateMove-1, and ids stay unique across
    // threads.
    _instanceId = INSTANCE_COUNTER.incrementAndGet();

    addAuditMessage("creation: " + inCreationReason);
    setState(inInitState, "initial state is " + inInitState);
  }

  @Override
  public AscMove getAscMoveEntity() {
    return _ascMoveEntity;
  }

  /**
   * Once set, the entity cannot be changed, and an error will be raised via runtime exception if changed.
   * If however, the ascmove was set to an identical value, it toggles no options or state in here.
   */
  @Override
  public final void setAscMoveEntity(AscMove inAscMoveEntity) {
    // Setting an equal entity a second time does nothing and adds no audit message; a different or
    // null entity throws. While unset, a null argument is stored and the move stays without an
    // entity.
    if (_ascMoveEntity != null) {
      if (_ascMoveEntity.equals(inAscMoveEntity)) {
        // ignore if no different
        return;
      }

      throw new IllegalStateException("AscMove has already been set for candidate move: " + toString() + " attempted to set: " + inAscMoveEntity);
    }

    _ascMoveEntity = inAscMoveEntity;
    addAuditMessage("setAscMoveEntity: " + inAscMoveEntity);
  }

  @Override
  public boolean hasAscMoveEntity() {
    return _ascMoveEntity != null;
  }

  @Override
  public final void setWorkInstruction(WorkInstruction inWorkInstruction) {
    // A work instruction can only be replaced after clearWorkInstruction.
    if (_workInstruction != null) {
      throw new IllegalStateException("WorkInstruction has already been set: " + inWorkInstruction.describeWi());
    }

    // The positions are copied once here. The block checks use these copies, so later changes to
    // the work instruction's positions are not seen.
    _workInstruction = inWorkInstruction;
    addAuditMessage("setWorkInstruction: " + inWorkInstruction.describeWi());
    _wiFromPosition = _workInstruction.getWiFromPosition();
    _wiToPosition = _workInstruction.getWiToPosition();
  }

  @Override
  public WorkInstruction getWorkInstruction() {
    return _workInstruction;
  }

  @Override
  public boolean hasWorkInstruction() {
    return _workInstruction != null;
  }

  @Override
  public CandidateMoveState getState() {
    return _state;
  }

  protected void setState(CandidateMoveState inNewState, String inReason) {
    setState(inNewState, inReason, Level.DEBUG);
  }

  /**
   * The transition is checked before the ongoing-move guard. An illegal request therefore throws
   * even for an accepted ongoing move. A legal one, such as ACCEPTED to DELETED, is only logged as
   * a warning and leaves the state unchanged.
   */
  protected void setState(CandidateMoveState inNewState, String inReason, Level inLevel) {

    // Raise error if requested transition is illegal per rules configured in this class
    checkStateTransition(_state, inNewState);

    // Don't allow this candidate move to change state if it is an accepted ongoing move
    if (_state == CandidateMoveState.ACCEPTED && isOngoingMove()) {
      LOGGER.warn(decorateAuditMessage("an attempt was made to change the state of an accepted ongoing move to " + inNewState + ", " + inReason));
      return;
    }

    _state = inNewState;
    addAuditMessage(inLevel, inNewState.name().toLowerCase() + ": " + inReason);
  }

  @Override
  public void setStateIncluded(String inReason) {
    setState(CandidateMoveState.INCLUDED, decorateAuditMessage(inReason));
  }

  @Override
  public void setStateAccepted(String inReason) {
    // Preconditions run first, so a failed check throws while the state is still unchanged.
    onAccepted();
    setState(CandidateMoveState.ACCEPTED, decorateAuditMessage(inReason));
  }

  /**
   * Perform checks that need to pass before entering the accepted state
   */
  protected void onAccepted() {
    // The entity needs a gkey because getSnapshotMove looks the snapshot move up by it. The
    // waypoints normally come from updateWaypoints.
    if (!hasAscMoveEntity()) {
      throw new IllegalStateException("asc move must be set before candidate move is accepted: " + toString());
    }
    if (getAscMoveEntity().getAscmoveGkey() == null) {
      throw new IllegalStateException("asc move must have a gkey before the candidate move is accepted: " + toString());
    }
    if (getStartWaypoint() == null || getEndWaypoint() == null) {
      throw new IllegalStateException("waypoints must be set before candidate move is accepted: " + toString());
    }
  }

  @Override
  public void setStateExcluded(String inReason) {
    setState(CandidateMoveState.EXCLUDED, decorateAuditMessage(inReason));
  }

  @Override
  public void setStateDeleted(String inReason) {
    setState(CandidateMoveState.DELETED, decorateAuditMessage(inReason));
  }

  @Override
  public void setStateBlocked(String inReason, IAscWaypoint inStartWaypoint) {
    // The null check comes first, so a null waypoint leaves the state untouched.
    if (inStartWaypoint == null) {
      throw new NullPointerException();
    }
    setState(CandidateMoveState.BLOCKED, decorateAuditMessage(inReason), Level.WARN);
    _startWaypoint = inStartWaypoint;
  }

  @Override
  public void setStateDeferred(String inReason, IAscWaypoint inStartWaypoint) {
    if (inStartWaypoint == null) {
      throw new NullPointerException();
    }
    setState(CandidateMoveState.DEFERRED, decorateAuditMessage(inReason));
    _startWaypoint = inStartWaypoint;
  }

  /**
   * Check to make sure the state transition is allowed by the rules in ALLOWED_STATE_TRANSITIONS.<br/><br/>
   *
   * @param inFromState the current state of the candidate move
   * @param inToState this is the new state we are transitioning the candidate move to
   */
  protected static void checkStateTransition(CandidateMoveState inFromState, CandidateMoveState inToState) {
    if (!ALLOWED_STATE_TRANSITIONS.containsEntry(inFromState, inToState)) {
      throw new IllegalStateException("cannot transition from: " + inFromState + " to " + inToState);
    }
  }

  @Override
  public boolean isOngoingMove() {
    // Boolean.TRUE.equals makes an absent property read as false.
    return Boolean.TRUE.equals(getOptionalProperty("ONGOING_MOVE_PROPERTY_KEY"));
  }

  /**
   * Marks this candidate move as ongoing; once accepted, its state is no longer changed.
   */
  @Override
  public void setOngoingMove() {
    setOptionalProperty("ONGOING_MOVE_PROPERTY_KEY", Boolean.TRUE);
    addAuditMessage(decorateAuditMessage("marked as an ongoing move"));
  }

  @Override
  public <T> T getOptionalProperty(String inKey) {
    //noinspection unchecked
    return (T)_optionalProperties.getOptionalProperty(inKey);
  }

  @Override
  public void setOptionalProperty(@NotNull String inKey, @NotNull Object inValue) {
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
  public boolean isRehandle() {
    // False when no entity is set. The purpose comes only from the entity, never from the work
    // instruction.
    return _ascMoveEntity != null && WaMovePurposeEnum.REHANDLE.equals(_ascMoveEntity.getAscmovePurpose());
  }

  @Override
  public IAscWaypoint getEndWaypoint() {
    return _endWaypoint;
  }

  @Override
  public IAscWaypoint getStartWaypoint() {
    return _startWaypoint;
  }

  public void updateWaypoints(AscBinModelWaypointFactory inWaypointFactory) {
    // Without an entity there is no bin or tier to build from, so the call only warns and returns.
    if (_ascMoveEntity == null) {
      LOGGER.warn("call to update waypoints made before the asc move entity has been set");
      return;
    }

    // Waypoints are rebuilt only when missing or when their bin gkey or tier no longer match the
    // entity. The tier is unboxed, so a null tier on the entity throws.
    if ((_startWaypoint == null) || !isStartWaypointConsistentWithAscMove()) {
      setStartWaypoint(inWaypointFactory.createWaypointForBinGkey(_ascMoveEntity.getAscmoveOriginYardStackGkey(), _ascMoveEntity.getAscmoveOriginTier().intValue()));
    }

    if ((_endWaypoint == null) || !isEndWaypointConsistentWithAscMove()) {
      setEndWaypoint(inWaypointFactory.createWaypointForBinGkey(_ascMoveEntity.getAscmoveDestYardStackGkey(), _ascMoveEntity.getAscmoveDestTier().intValue()));
    }
  }

  private boolean isStartWaypointConsistentWithAscMove() {
    Long yardStackGkey = _ascMoveEntity.getAscmoveOriginYardStackGkey();
    long tierIndex = _ascMoveEntity.getAscmoveOriginTier();
    return _startWaypoint.getBinGkey().equals(yardStackGkey) && _startWaypoint.getCoordinates().getTierIndex() == tierIndex;
  }

  private boolean isEndWaypointConsistentWithAscMove() {
    Long yardStackGkey = _ascMoveEntity.getAscmoveDestYardStackGkey();
    long tierIndex = _ascMoveEntity.getAscmoveDestTier();
    return _endWaypoint.getBinGkey().equals(yardStackGkey) && _endWaypoint.getCoordinates().getTierIndex() == tierIndex;
  }

  @Override
  public void updateWaypoints() {
    // Requires the context from setModelReaderContext; getContext throws if the move has not been
    // added to a collection yet.
    final AscBinModelWaypointFactory waypointFactory = (AscBinModelWaypointFactory) getContext().getOptionalProperty("WAYPOINT_FACTORY");
    updateWaypoints(waypointFactory);
  }

  @Override
  @Nullable
  public Long getUfvGkey() {
    Long ufvGkey = null;
    // The work instruction takes precedence. If it exists but has no visit, null is returned
    // without falling back to the asc move entity.
    if (_workInstruction != null) {
      UnitFacilityVisit ufv = _workInstruction.getWiUfv();
      if (ufv != null) {
        ufvGkey = ufv.getUfvGkey();
      }
    } else if (_ascMoveEntity != null) {
      ufvGkey = _ascMoveEntity.getAscmoveUfvGkey();
    }
    return ufvGkey;
  }

  @Override
  @Nullable
  public UnitFacilityVisit getUfv() {
    if (_workInstruction != null) {
      return _workInstruction.getWiUfv();
    }
    if (_ascMoveEntity != null) {
      Serializable ufvGkey = _ascMoveEntity.getAscmoveUfvGkey();
      // Loads the visit through Hibernate by the entity's gkey on every call.
      return (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
    }
    return null;
  }


  @Override
  public boolean isUfvHazard() {
    // Looks the visit up by gkey on every call; nothing is cached here.
    UnitFacilityVisit ufv = (UnitFacilityVisit) Roastery.getHibernateApi().get(UnitFacilityVisit.class, getUfvGkey());
    if (ufv != null) {
      return AscSchedulerUtils.isHazmat(ufv);
    }
    return false;
  }

  @Override
  public boolean isUfvReefer() {
    UnitFacilityVisit ufv = (UnitFacilityVisit) Roastery.getHibernateApi().get(UnitFacilityVisit.class, getUfvGkey());
    if (ufv != null) {
      return AscSchedulerUtils.isReefer(ufv);
    }
    return false;
  }

  @Override
  public boolean isUfvPluggedReefer() {
    UnitFacilityVisit ufv = getUfv();
    if (ufv != null) {
      return AscSchedulerUtils.isReeferPlugged(ufv);
    }
    return false;
  }

  protected String decorateAuditMessage(String inMessage) {
    // Calls getUfvGkey, which may read the work instruction's visit.
    return inMessage + " [wi=" + (_workInstruction == null ? "null" : _workInstruction.describeWi()) + " ascmove=" + _ascMoveEntity + " ufvgkey=" + getUfvGkey() + "]";
  }

  @Override
  public void addAuditMessage(Level inLevel, String inMessage) {
    // Every message is prefixed with the display name and both logged and kept; the list is never
    // trimmed. Decorated messages therefore carry the name plus the work instruction, the entity
    // and the visit gkey.
    String message = getDisplayName() + " " + inMessage;
    _auditMessages.add(message);
    LOGGER.log(inLevel, message);
  }

  @Override
  public void addAuditMessage(String inMessage) {
    addAuditMessage(Level.DEBUG, inMessage);
  }

  @Override
  public List<String> getAuditMessages() {
    // A read-only view over the live list, so messages added later show through.
    return Collections.unmodifiableList(_auditMessages);
  }

  @Override
  public void clearWorkInstruction() {
    // Clearing the four block flags makes the checks recompute against the next work instruction,
    // since a null value is read as not yet computed. The cached estimated move time is also
    // cleared here. After this call, setWorkInstruction may be called again.
    _workInstruction = null;
    _wiFromPosition = null;
    _wiToPosition = null;
    _optionalProperties.setOptionalProperty(IS_WI_ORIGIN_WITHIN_STOWAGE_BLOCK, null);
    _optionalProperties.setOptionalProperty(IS_WI_ORIGIN_WITHIN_TRANSFER_ZONE, null);
    _optionalProperties.setOptionalProperty(IS_WI_DESTINATION_WITHIN_STOWAGE_BLOCK, null);
    _optionalProperties.setOptionalProperty(IS_WI_DESTINATION_WITHIN_TRANSER_ZONE, null);
    _optionalProperties.setOptionalProperty(WI_ESTIMATED_MOVE_TIME, null);
  }

  @Override
  public String getComponentId() {
    return _componentId;
  }

  @Override
  public void setComponentId(String inComponentId) {
    _componentId = inComponentId;
  }

  protected IAscModelReaderContext getContext() {
    // Operations that need the block cache, the waypoint factory or the model fail here until
    // setModelReaderContext has been called.
    if (_context == null) {
      throw new IllegalStateException(
              "context has not been provided, this candidate move should be added to the ICandidateMoveCollection before performing the requested operation "
                      + toString());
    }
    return _context;
  }

  @Override
  public String toString() {
    return getDisplayName() +
            "{" +
            "state=" + _state +
            ", wi=" + (_workInstruction == null ? "null" : _workInstruction.describeWi()) +
            ", ascmove=" + _ascMoveEntity +
            ", ufvgkey=" + getUfvGkey() +
            '}';
  }

  @Override
  public String getDisplayName() {
    return "CandidateMove-" + _instanceId;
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
    _context = inContext;
  }

  @Override
  public IAscMove getSnapshotMove() {
    // Only accepted moves have a snapshot counterpart. It is looked up in the context's model by
    // the entity gkey.
    if (!isAccepted()) {
      throw new IllegalStateException("snapshot move is not available unless candidate move has been accepted");
    }

    // use the ascmove entity's gkey to look up the snapshot move
    final Serializable gkey = _ascMoveEntity.getAscmoveGkey();
    if (gkey == null) {
      throw new IllegalStateException("snapshot move cannot be located due to null gkey on AscMove entity");
    }

    IAscMove move = getContext().getModel().getMoves().getByKey(gkey);
    if (move == null) {
      throw new IllegalStateException("cannot locate snapshot move with gkey = " + gkey);
    }

    return move;
  }

  @Override
  public void setStartWaypoint(IAscWaypoint inWaypoint) {
    addAuditMessage(Level.DEBUG, "start waypoint = " + inWaypoint);
    _startWaypoint = inWaypoint;
  }

  @Override
  public void setEndWaypoint(IAscWaypoint inWaypoint) {
    addAuditMessage(Level.DEBUG, "end waypoint = " + inWaypoint);
    _endWaypoint = inWaypoint;
  }

  @Override
  public boolean isAscMoveReadOnly() {
    return hasAscMoveEntity() && getAscMoveEntity().isReadOnly();
  }

  /*******************************************************
   * BEGIN: caching of optional properties
   */

  /**
   * Is the work instruction destination is assigned to a transfer zone block or not
   *
   * @return is the work instruction destination in a transfer zone block or not
   */
  @Override
  public boolean isWiDestinationInTransferZone() {
    // A missing destination yields false and nothing is cached. Otherwise the result is computed
    // once from the block cache in the context and kept as an optional property until
    // clearWorkInstruction resets it.
    if (_wiToPosition == null) {
      return false;
    }
    Boolean isDestinationInTz = getOptionalProperty(IS_WI_DESTINATION_WITHIN_TRANSER_ZONE);
    if (isDestinationInTz == null) {
      IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
      List<StackBlock> tzList = blockCache.getTransferZoneBlocks();
      isDestinationInTz = AscSchedulerUtils.isPositionInBlock(_wiToPosition, tzList);
      setOptionalProperty(IS_WI_DESTINATION_WITHIN_TRANSER_ZONE, isDestinationInTz);
    }
    return isDestinationInTz;
  }

  /**
   * Is the work instruction destination is assigned to a main stowage block or not
   *
   * @return is the work instruction destination in the main stowage block or not
   */
  @Override
  public boolean isWiDestinationInStowageBlock() {
    // Same caching as the transfer zone check, tested against the main stowage block only.
    if (_wiToPosition == null) {
      return false;
    }
    Boolean isDestinationInStowageBlock = getOptionalProperty(IS_WI_DESTINATION_WITHIN_STOWAGE_BLOCK);
    if (isDestinationInStowageBlock == null) {
      IAscBlockCache blockCache = (IAscBlockCache) getContext().getOptionalProperty("ASC_BLOCK_CACHE");
      StackBlock mainStowageBlock = blockCache.getMainStowageBlock();
      isDestinationInStowageBlock = AscSchedulerUtils.isPositionInBlock(_wiToPosition, Collections.singleton(mainStowageBlock));
      setOptionalProperty(IS_WI_DESTINATION_WITHIN_STOWAGE_BLOCK, isDestinationInStowageBlock);
    }
    return isDestinationInStowageBlock;
  }

  /**
   * Is the work instruction destination is assigned to a transfer zone block or main stowage block or not
   *
   * @return is the work instruction destination in an asc block or not
   */
  @Override
  public boolean isWiDestinationInAscBlock() {
    return isWiDestinationInStowageBlock() || isWiDestinationInTransferZone();
  }


  /**
   * Is the work instruction origin is assigned to a transfer zone block or not
   *
   * @return is the work instruction origin in a transfer zone block or not
   */
  @Override
  public boolean isWiOriginInTransferZone() {
    // Same caching as the destination checks, applied to the origin position.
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

  /**
   * Is the work instruction origin is assigned to a main stowage block or not
   *
   * @return is the work instruction origin in the main stowage block or not
   */
  @Override
  public boolean isWiOriginInStowageBlock() {
    // Same caching as the origin transfer zone check, tested against the main stowage block only.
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
  /**
   * Is the work instruction origin is assigned to a transfer zone block or main stowage block or not
   *
   * @return is the work instruction origin in an asc block or not
   */
  @Override
  public boolean isWiOriginInAscBlock() {
    return isWiOriginInStowageBlock() || isWiOriginInTransferZone();
  }

  /**
   * Is the work instruction destination is within main stowage block
   * and work instruction origin is not within main stowage block
   * Such move can be considered as inbound
   *
   * @return is the work instruction inbound or not
   */
  @Override
  public boolean isWiInbound() {
    // Example: a destination in the main stowage block with an origin in a transfer zone is
    // inbound. If both are in the stowage block, the move is neither inbound nor outbound.
    return isWiDestinationInStowageBlock() && !isWiOriginInStowageBlock();
  }

  /**
   * Is the work instruction origin is within main stowage block
   * and work instruction destination not within main stowage block
   * Such move can be considered as outbound
   *
   * @return is the work instruction outbound or not
   */
  @Override
  public boolean isWiOutbound() {
    // Mirror of isWiInbound. A move without cached work instruction positions is neither inbound
    // nor outbound.
    return isWiOriginInStowageBlock() && !isWiDestinationInStowageBlock();
  }


  /**
   * Work instruction estimated move time, cached after the first lookup
   *
   * @return get estimated move time
   */
  @Override
  public Date getWiEstimatedMoveTime() {
    // A null time is treated as not cached, so the work instruction is asked again on each call.
    // Without a cached value, a work instruction must be set.
    Date wiEmt = getOptionalProperty(WI_ESTIMATED_MOVE_TIME);
    if (wiEmt == null) {
      wiEmt = _workInstruction.getWiEstimatedMoveTime();
      setOptionalProperty(WI_ESTIMATED_MOVE_TIME, wiEmt);
    }
    return wiEmt;
  }

  /**
   * Cache the work instruction EMT in this candidate move
   */
  @Override
  public void setWiEstimatedMoveTime(@NotNull Date inWiEstimatedMoveTime) {
    setOptionalProperty(WI_ESTIMATED_MOVE_TIME, inWiEstimatedMoveTime);
  }

  /*******************************************************
   * END: caching of optional properties
   */

  protected WorkInstruction _workInstruction = null;
  protected AscMove _ascMoveEntity = null;
  /**
   * The constructors move the state on from here through setState, whose transition check relies
   * on this starting value being INCLUDED.
   */
  protected CandidateMoveState _state = CandidateMoveState.INCLUDED;
  protected final List<String> _auditMessages = new LinkedList<String>();
  /**
   * Holds the ongoing flag, the cached block checks and the estimated move time, keyed by the
   * string constants below.
   */
  protected final IOptionalProperties _optionalProperties = new BasicOptionalProperties();

  // cached from the work instruction for the block assignment checks, do not modify
  protected LocPosition _wiFromPosition;
  protected LocPosition _wiToPosition;

  // start and end waypoints used in solutions
  protected IAscWaypoint _startWaypoint;
  protected IAscWaypoint _endWaypoint;

  protected String _componentId;

  /**
   * Model reader context, needed by getSnapshotMove(), updateWaypoints() and the block assignment checks
   *
   * @see ICandidateMove#setModelReaderContext(IAscModelReaderContext)
   */
  protected IAscModelReaderContext _context;

  /**
   * Any pair not listed here makes setState throw. DELETED has no entry, so it is final. BLOCKED
   * can only stay BLOCKED, DEFERRED can only repeat or go to DELETED, and ACCEPTED can never
   * return to INCLUDED, EXCLUDED or itself.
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
  private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();
  private static final String IS_WI_DESTINATION_WITHIN_TRANSER_ZONE = "IS_DESTINATION_WITHIN_TP";
  private static final String IS_WI_DESTINATION_WITHIN_STOWAGE_BLOCK = "IS_WI_DESTINATION_WITHIN_STOWAGE_BLOCK";
  private static final String IS_WI_ORIGIN_WITHIN_TRANSFER_ZONE = "IS_WI_ORIGIN_WITHIN_TRANSFER_ZONE";
  private static final String IS_WI_ORIGIN_WITHIN_STOWAGE_BLOCK = "IS_WI_ORIGIN_WITHIN_STOWAGE_BLOCK";
  private static final String WI_ESTIMATED_MOVE_TIME = "WI_ESTIMATED_MOVE_TIME";
  private final int _instanceId;
}
