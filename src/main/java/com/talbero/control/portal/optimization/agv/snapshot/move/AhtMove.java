package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AbstractAhtMove;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A move is an item of work consisting of 1-2 related work instructions which the AHT Optimizer must assign to an AGV for execution
 * Two moves may be batched over a single journey (We refer to these as a Twin Move)
 *
 */
public class AhtMove extends AbstractAhtMove implements IAhtMove, IAhtQuarantineExceptionAware {
  // Keys and Enum Types
  private final Serializable _gkey;                                          // if instructionType = Dispatch then the unique id for this move;
                                                                             // if the instructionType = DriveInstruction, then the DI gKey
  private Serializable _jobGKey;
  /**
   * This holds the actions allowed beyond Defer and Keep, which isControlActionTypeAllowable
   * always accepts.
   */
  protected List<IAhtControlActionType> _allowableControlActions = new ArrayList<>();

  private Map<ZoneLocationGroupType, IAhtWaypoint> _origTZWaypoints = new HashMap<>(); //eligible transfer zones at the origin waypoint
  private Map<ZoneLocationGroupType, IAhtWaypoint> _destTZWaypoints = new HashMap<>(); //eligible transfer zones at the dest waypoint
  private final String _nameKey;                                             // Move Name
  private List<Serializable> _relatedMoveIDs = new ArrayList<>();                 // List of IDs for all moves related to this one.  Or as a dispatcher would say, the list of moves to twin with
  private boolean _isOpportunisticTwin = false;
  private boolean _mustFetchDirectIfSecondTwin = false;    // if this is a must twin operation, then the truck must treat second move as a normal Move, not an ENW
  private boolean _isTwinnable = false;
  private boolean _isRackSuitable = true; //Special handling for STS DSCH moves with non-rack destination containers.
                                          // When true, then regular allocation: Try to deliver AGV right below STS. When false, deliver AGV with pallet next to Hatch.
  private int _relativeMoveOrder;                                                 // Listed in the relative ordering of the move twins, the move that has the lowest number of this value goes first
  private IMoveKind _moveKind;                                    // DSCH, LOAD, etc.
  private IAhtWaypoint _startWaypoint;
  private IAhtWaypoint _endWaypoint;
  /**
   * These are keyed by drive stage. A stage with no entry reads as null.
   */
  private Map<IAhtDriveStage, Date> _craneEMT = new HashMap<>();
  private Map<IAhtDriveStage, ControlHorizTransferTypeEnum> _craneTT = new HashMap<>();

  private Map<IAhtDriveStage, Date> _truckEMT = new HashMap<>();
  private Map<IAhtDriveStage, Serializable> _craneKeys = new HashMap<>();
  private boolean _isIncluded = true;
  protected boolean _isInFirstActiveWq;
  protected int _wiSequenceByWqPow;
  protected Date _wiItvDispatchedDate;
  private String _vesselPosition; //To determine if a import is sourced from Vessel/Rail (pallet) and AGV is at Hatch/track
  @Override
  /**
   * Set the sorted position of this move in the first-active work queue to the input value
   */
  public void setWiSequenceByWqPos(int inWiSequenceByWqPow) { _wiSequenceByWqPow = inWiSequenceByWqPow;}

  @Override
  /**
   * Retrieve the sorted position of this move in the first-active work queue
   */
  public int getWiSequenceByWqPow() {return _wiSequenceByWqPow;}

  /**
   * Every move starts as Planned, which isAbandoned relies on.
   */
  private IAhtMoveStatus _status = new AhtMoveStatus("Planned");
  Map<IAhtDriveStage,IAhtZone> _moveZones = new HashMap<>();       //The associated transfer zone, by drive stage

  private static final String DI_KEY_PREFIX = "DI#";

  private final IAhtInstructionType _instructionType;
  private boolean _ascWaHasActiveStatus; //When the Dispatched WI's ItoPosition is a Rail/Vessel, check if the WI's next work instruction (ASC) is active or not
  private boolean _isAsynchronousDelivery; //Deliver to Container Pallet ahead of RMG/STS time
  private boolean _agvEnrouteOrArrived; //Dispatched AGV is enroute/arrived at row at or  before current time
  @Override public IAhtInstructionType getInstructionType() {
    return _instructionType;
  }

  /**
   * Constructor -- creates a Dispatch move
   *
   * @param inGkey   unique identifier for the move or the DI
   * @param inNameKey move name.
   */
  public AhtMove(@NotNull final Serializable inGkey, @NotNull final String inNameKey) {
    // A null name is rejected at construction, but the gkey is not checked.
    if (inNameKey == null) {throw new NullPointerException();}
    _gkey = inGkey;
    _nameKey = inNameKey;
    _instructionType = new AhtInstructionType("Dispatch");
  }



  /**
   * Constructor
   *
   * @param inGkey   The unique identifier for the move or the DI
   * @param inNameKey move name.
   * @param inAgvInstructionType used to differentiate work instructions from drive instructions
   */
  public AhtMove(@NotNull final Serializable inGkey, @NotNull final String inNameKey, @NotNull final IAhtInstructionType inAgvInstructionType) {
    // A null name is rejected at construction, but the gkey and instruction type are not checked.
    if (inNameKey == null) {throw new NullPointerException();}
    _gkey = inGkey;
    _nameKey = inNameKey;
    _instructionType = inAgvInstructionType;
  }



  /**
   * Transforms a database key into an Agv Optimizer gkey; keys of drive instructions get a prefix
   *
   * @param inGkey Key to be synthesized.
   * @param inAgvInstructionType InstructionType associated with inGkey
   */
  public static Serializable synthesizeKey(@NotNull final Serializable inGkey, @NotNull final IAhtInstructionType inAgvInstructionType) {
    // Dispatch keys pass through unchanged. Any other type becomes a String such as "DI#1234" from
    // 1234, so a DI key never equals the raw numeric key of a work instruction.
    return "Dispatch".equals(inAgvInstructionType.getNameKey()) ? inGkey : DI_KEY_PREFIX + inGkey.toString();
  }



  /**
   * Get The unique identifier for the move, DI keys have a prefix
   *
   * @return The gKey
   */
  @NotNull
  @Override public Serializable getMoveGkey() {
    return getGkey();
  }



  /**
   * Get The unique identifier for the Work Assignment
   *
   * @return The job key
   */
  @Override public Serializable getJobGKey() {
    return _jobGKey;
  }



  @Override
  public Class<? extends Entity> getRelatedEntityClass() {
    // Dispatch moves map to work instructions and all other instruction types map to drive
    // instructions, matching getRelatedEntityPrimaryKey.
    return "Dispatch".equals(getInstructionType().getNameKey()) ? WorkInstruction.class : DriveInstruction.class;
  }



  /**
   * Returns the equivalent key for the work_instruction or drive_instruction relative to this move -- removes prefix if necessary
   */
  @Override
  public Serializable getRelatedEntityPrimaryKey() {
    // This reverses synthesizeKey for drive instructions by stripping the prefix and parsing the
    // rest as a Long. For example, "DI#1234" gives 1234L, so a DI key must have been built by
    // synthesizeKey.
    return "Dispatch".equals(getInstructionType().getNameKey()) ? getGkey() : new Long(StringUtils.removeStart(getGkey().toString(), DI_KEY_PREFIX));
  }

  /** Get the Agv Denial Resolution key.
   * 1st Use Work Assignment if available;
   * 2nd Use Destination TZ WA if Delivery or Source TZ if Pickup - Estimated Crane Key;
   * 3rd Iterate over all TZ waypoints at destination if Delivery or source if Pickup - Estimated Crane key
   *
   */
  @Override
  public Serializable getEcAlarmCheKey() {
    Serializable result = null;
    if (getJobGKey() != null) {
      // Inside an open transaction the work assignment is hydrated directly. Outside one, the CHE
      // is fetched through the control facade.
      if (TransactionParms.isBound()) {// Are we within an open transaction?
        WorkAssignment wa = WorkAssignment.hydrate(getJobGKey());
        if (wa != null && wa.getWorkassignmentChe() != null) {
          result = wa.getWorkassignmentChe().getPrimaryKey();
        }
      } else {
        result = getControlBizFacade().getCheForWorkAssignment(ContextHelper.getThreadUserContext(), MessageCollectorFactory.createMessageCollector(), getJobGKey());
      }
    }
    // If there is no work assignment, or it gives no CHE, the intended crane at the primary crane
    // stage is used next.
    if (result == null) {
      result = getIntendedCraneGkey(getPrimaryCraneStage());
    }
    if (result == null) {
      // Delivery moves look at destination transfer zones and receive moves look at origin ones.
      final Collection<IAhtWaypoint> waypoints = AhtDriveStage.DELIVER_STAGE.equals(getPrimaryCraneStage()) ? getEligibleTransferZonesAtDestination().values() : getEligibleTransferZonesAtOrigin().values();
      new ArrayList<IAhtQuarantineExceptionAware>();
      // There is no break in this loop, so when several waypoints are quarantine-aware, the last
      // one iterated supplies the key.
      for (final IAhtWaypoint waypoint : waypoints) {
        if (waypoint instanceof IAhtQuarantineExceptionAware) {
          result = ((IAhtQuarantineExceptionAware) waypoint).getEcAlarmCheKey();
        }
      }
    }
    return result;
  }

  @Override
  public String getQuarantineDescription() {
    return getNameKey();
  }

  /**
   * A transfer zone waypoint is "eligible" if this move's container is eligible for that TZ
   *
   * @return the Eligible Transfer Zone Waypoint at this moves start waypoint
   */
  @Override public Map<ZoneLocationGroupType, IAhtWaypoint> getEligibleTransferZonesAtOrigin() {
    return _origTZWaypoints;
  }



  /**
   * Sets the relative order of delivery for this move.  In a twin move, the one with
   * the lowest value will go out first.  It should be an incrementing value
   *
   * @param inRelativeMoveOrder Incrementing value
   */
  public void setRelativeMoveOrder(Long inRelativeMoveOrder) {
    // A null order leaves the previous value, which is 0 until first set, and 0 sends twins down
    // the zone-queue comparison.
    if (inRelativeMoveOrder != null) {
      // The Long is narrowed to int, so values beyond the int range wrap.
      _relativeMoveOrder = inRelativeMoveOrder.intValue();
    }
  }



  /**
   * The relative order of delivery for this move is returned.
   *
   * @return The relative order of delivery for this move;
   */
  public int getRelativeMoveOrder() {return _relativeMoveOrder;}

  /**
   * A transfer zone waypoint is "eligible" if this move's container is eligible for that TZ
   *
   * @return the Eligible Transfer Zone Waypoint at this moves end waypoint
   */
  @Override public Map<ZoneLocationGroupType, IAhtWaypoint> getEligibleTransferZonesAtDestination() {
    return _destTZWaypoints;
  }



  /**
   * The caller's map is kept as is, not copied, so later changes to it are seen by this move.
   */
  public void setOrigTZWaypoints(final Map<ZoneLocationGroupType, IAhtWaypoint> inOrigTZWaypoints) {
    this._origTZWaypoints = inOrigTZWaypoints;
  }



  /**
   * The caller's map is kept as is, not copied, so later changes to it are seen by this move.
   */
  public void setDestTZWaypoints(final Map<ZoneLocationGroupType, IAhtWaypoint> inDestTZWaypoints) {
    this._destTZWaypoints = inDestTZWaypoints;
  }

  @Override
  public void setJobGKey(final Serializable inJobGKey) {
    this._jobGKey = inJobGKey;
  }

  @Override
  public boolean isComplete() {
    // Completion is decided only by the status name being exactly "Complete".
    return _status.getNameKey().equals("Complete");
  }



  /*Methods that implement IAhtMove Interface  **/

  /**
   * Get The unique identifier for the move or the DI
   *
   * @return The gKey
   */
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

  @Override
  public boolean isIncluded() {
    return _isIncluded;
  }

  @Override
  public String getJobId() {
    return _nameKey;
  }



  @Override
  @NotNull
  public IMoveKind getMoveKind() {
    return _moveKind;
  }



  @Override
  public void setMoveKind(@NotNull final IMoveKind inMoveKind) {
    if (inMoveKind == null) {throw new NullPointerException();}
    this._moveKind = inMoveKind;
  }



  @Override
  public boolean isTwinnable() {
    // A move counts as twinnable if it is flagged twinnable, has any related move, or is flagged
    // as an opportunistic twin.
    return _isTwinnable || !_relatedMoveIDs.isEmpty() || _isOpportunisticTwin;
  }



  public void setTwinnable(final boolean inIsTwinnable) {
    this._isTwinnable = inIsTwinnable;
  }



  @Override
  public IAhtWaypoint getStartWaypoint() {
    return _startWaypoint;
  }



  @Override
  public void setStartWaypoint(@NotNull final IAhtWaypoint inStartWaypoint) {
    if (inStartWaypoint == null) {throw new NullPointerException();}
    this._startWaypoint = inStartWaypoint;
  }



  @Override
  public IAhtWaypoint getEndWaypoint() {
    return _endWaypoint;
  }



  @Override
  public void setEndWaypoint(@NotNull final IAhtWaypoint inEndWaypoint) {
    if (inEndWaypoint == null) {throw new NullPointerException();}
    this._endWaypoint = inEndWaypoint;
  }



  /**
   * return the planned arrival time at this move's main crane
   *
   * @return Estimated Crane Move Time
   */
  @Override
  public Date getEstimatedCraneMoveTime() {
    return getEstimatedCraneMoveTime(getPrimaryCraneStage());
  }



  /**
   * return the Prefered Crane Transfer Type for this move for the input drive stage
   *
   * @return Prefered Crane Transfer Type.
   */

  @Override
  public ControlHorizTransferTypeEnum getPreferedCraneTransferType(@NotNull final IAhtDriveStage inAgvDriveStage) {
    return _craneTT.get(inAgvDriveStage);
  }

  /**
   * Set the Prefered Crane Transfer Type for the input drive stage
   *
   * @param inAgvDriveStage agv drive stage.
   * @param inPrefTT Prefered TT For AGV.
   */
  @Override
  public void setPreferedCraneTransferType(@NotNull final IAhtDriveStage inAgvDriveStage, @NotNull final ControlHorizTransferTypeEnum inPrefTT) {
    _craneTT.put(inAgvDriveStage, inPrefTT);
  }



  /**
   * Sets the Estimated Crane Move Time at the Fetch stage for discharge and rehandle discharge moves,
   * otherwise at the Put stage
   *
   * @param inCraneEMT Estimated Crane Move Time
   */
  @Override
  public void setEstimatedCraneMoveTime(final Date inCraneEMT) {
    // Discharge and rehandle-discharge moves store the time under Fetch, and all others under Put.
    // The single-argument getter reads it back through getPrimaryCraneStage, so these stage keys
    // must compare equal to RECEIVE_STAGE and DELIVER_STAGE. _moveKind must be set before this
    // call.
    if ("DSCH".equals(_moveKind.getNameKey()) || "RDSC".equals(_moveKind.getNameKey())) {
      setEstimatedCraneMoveTime(new AhtDriveStage("Fetch"), inCraneEMT);
    } else {
      setEstimatedCraneMoveTime(new AhtDriveStage("Put"), inCraneEMT);
    }
  }



  /**
   * return the planned arrival time at this move's main crane for the input drive stage
   *
   * @return Estimated Crane Move Time
   */
  @Override
  public Date getEstimatedCraneMoveTime(@NotNull final IAhtDriveStage inAgvDriveStage) {
    return _craneEMT.get(inAgvDriveStage);
  }



  /**
   * set the planned arrival time at this moves main crane for the input drive stage
   *
   * @param inCraneEMT Estimated Crane Move Time
   */
  @Override
  public void setEstimatedCraneMoveTime(@NotNull final IAhtDriveStage inAgvDriveStage, @Nullable final Date inCraneEMT) {
    _craneEMT.put(inAgvDriveStage, inCraneEMT);
  }



  @Override
  @Nullable
  public Serializable getIntendedCraneGkey(@NotNull final IAhtDriveStage inAgvDriveStage) {
    return _craneKeys.get(inAgvDriveStage);
  }



  @Override
  public void setIntendedCraneGkey(@NotNull final IAhtDriveStage inAgvDriveStage, @NotNull final Serializable inCraneKey) {
    _craneKeys.put(inAgvDriveStage, inCraneKey);
  }



  @Override
  public Date getPlannedArrivalTime(@NotNull final IAhtDriveStage inAgvDriveStage) {
    return _truckEMT.get(inAgvDriveStage);
  }



  @Override
  public void setPlannedArrivalTime(@NotNull final IAhtDriveStage inAgvDriveStage, final Date inAgvArrivalTime) {
    // Passing null for a stage that has a time drops the entry. Either way, getPlannedArrivalTime
    // then returns null for that stage.
    if (_truckEMT.containsKey(inAgvDriveStage) && inAgvArrivalTime == null) {
      _truckEMT.remove(inAgvDriveStage);
    } else {
      _truckEMT.put(inAgvDriveStage, inAgvArrivalTime);
    }
  }



  /**
   * The crane stage of this move: Receive for discharge and rehandle discharge moves, Deliver otherwise
   *
   * @return The primary crane drive stage
   */
  private IAhtDriveStage getPrimaryCraneStage() {
    // This depends on _moveKind having been set, because a move with no kind fails here.
    return ("DSCH".equals(_moveKind.getNameKey()) || "RDSC".equals(_moveKind.getNameKey())) ? AhtDriveStage.RECEIVE_STAGE : AhtDriveStage.DELIVER_STAGE;
  }



  @Override
  public IAhtMoveStatus getStatus() {
    return _status;
  }



  @Override
  public void setStatus(final IAhtMoveStatus inStatus) {
    this._status = inStatus;
  }



  /*
   * These methods set, store and get the WiItvDispatchDate.
   * @param inItvDispatchDate that is from the respective WI
   */
  @Override
  public void setItvDispatchedTime(@NotNull final Date inItvDispatchDate) {
    _wiItvDispatchedDate = inItvDispatchDate;
  }

  @Override
  @NotNull
  public Date getItvDispatchedTime() {
    // If no dispatch date has been set from the work instruction, the inherited value is used.
    return _wiItvDispatchedDate != null ? _wiItvDispatchedDate : super.getItvDispatchedTime();
  }

  /**
   * return the transfer zone associated with this move for the input drive stage
   *
   * @return the associated zone or null
   */
  @Nullable
  @Override
  public IAhtZone getAssociatedZone(final IAhtDriveStage inDriveStage) {
    return _moveZones.get(inDriveStage);
  }



  public void setAssociatedZone(@NotNull final IAhtDriveStage inDriveStage, @NotNull final IAhtZone inZone) {
    this._moveZones.put(inDriveStage, inZone);
  }



  @Override
  public String getVesselPosition() {
    return _vesselPosition;
  }



  @Override
  public void setVesselPosition(final String inVesselPosition) {
    this._vesselPosition = inVesselPosition;
  }

  /**
   * Optional Properties
   */
  private final IOptionalProperties _properties = new BasicOptionalProperties();



  @Override
  public boolean containsOptionalProperty(@NotNull final String inKey, @NotNull final Class<?> inExpectedType) {
    return _properties.containsOptionalProperty(inKey, inExpectedType);
  }



  @Nullable
  @Override
  public <T> T getOptionalProperty(@NotNull final String inKey) {
    // The cast is unchecked. A wrong expected type fails only where the caller assigns the result.
    return (T) _properties.getOptionalProperty(inKey);
  }



  @Override
  public void setOptionalProperty(@NotNull final String inKey, @NotNull final Object inValue) {
    // Null keys and values are rejected before they reach the property store.
    if (inKey == null || inValue == null) {throw new NullPointerException();}
    _properties.setOptionalProperty(inKey, inValue);
  }



  @Override
  public List<Serializable> getRelatedMoveKeys() {
    // Callers get a read-only view. Changes must go through addRelatedMoveKey and
    // removeRelatedMoveKey.
    return Collections.unmodifiableList(_relatedMoveIDs);
  }



  /**
   * Adds the planned actual move to the list of related move IDs.
   *
   * @param inRelatedMoveKey The move gkey to add
   */
  public void addRelatedMoveKey(@NotNull final Serializable inRelatedMoveKey) {
    // Duplicate keys are ignored, so adding the same twin twice keeps a single entry.
    if (!_relatedMoveIDs.contains(inRelatedMoveKey)) {
      _relatedMoveIDs.add(inRelatedMoveKey);
    }
  }



  /**
   * Removes the move from the list of related move IDs.
   *
   * @param inRelatedMoveKey The move gkey to remove
   */
  public void removeRelatedMoveKey(@NotNull final Serializable inRelatedMoveKey) {
    _relatedMoveIDs.remove(inRelatedMoveKey);
  }


  @Override
  public boolean isPreceeding(@NotNull final IAhtMove inAgvMove) {
    return isAnyDriveStagePrecedingAnyOfInputMovesDriveStages(inAgvMove);
  }



  @Override
  public boolean isPreceeding(@NotNull final IAhtMove inAgvMove, @NotNull final IAhtDriveStage inAgvDriveStage) {
    return isDriveStagePrecedingAnyOfInputMovesDriveStages(inAgvDriveStage, inAgvMove);
  }



  @Override
  public boolean isDriveStagePrecedingAnyOfInputMovesDriveStages(@NotNull final IAhtDriveStage inAgvDriveStage, @NotNull final IAhtMove inAgvMove) {
    boolean isPreceeding = getAllMyDriveStagesThatPreceedAnyDriveStageOfTheInputMove(inAgvMove).contains(inAgvDriveStage);
    logTrace(String.format("Move %s isPreceeding=%s the other move %s at drive stage %s", getNameKey(), Boolean.valueOf(isPreceeding),
                                  inAgvMove.getNameKey(), inAgvDriveStage));
    return isPreceeding;
  }



  @Override
  public boolean isAnyDriveStagePrecedingAnyOfInputMovesDriveStages(@NotNull final IAhtMove inAgvMove) {
    return !getAllMyDriveStagesThatPreceedAnyDriveStageOfTheInputMove(inAgvMove).isEmpty();
  }



  private List<IAhtDriveStage> getAllMyDriveStagesThatPreceedAnyDriveStageOfTheInputMove(final IAhtMove inAgvMove) {
    final List<IAhtDriveStage> result = new ArrayList<>();
    // A move is treated as preceding itself at every drive stage. The shared ALL_DRIVE_STAGES list
    // is returned here rather than a copy, so callers must only read the result and never add to
    // it.
    if (equals(inAgvMove)) { return AhtDriveStage.ALL_DRIVE_STAGES; }
    // A null move, or a drive-instruction move on either side, yields an empty list. Only two
    // Dispatch moves can precede one another.
    if (inAgvMove == null || !"Dispatch".equals(getInstructionType().getNameKey()) || !"Dispatch".equals(inAgvMove.getInstructionType().getNameKey())) {
      return result;
    }
    // Moves that are not related, or whose relative order is still the default 0, are compared by
    // zone queues and cranes. Related twins with a nonzero order are compared by relative order
    // instead, and that comparison casts the other move to AhtMove.
    if (!_relatedMoveIDs.contains(inAgvMove.getGkey()) || getRelativeMoveOrder() == 0) {

      for (final IAhtDriveStage thisStage : AhtDriveStage.ALL_DRIVE_STAGES) {

        final IAhtZone thisZone = getAssociatedZone(thisStage);
        final Serializable thisCrane = getIntendedCraneGkey(thisStage);

        for (final IAhtDriveStage thatStage : AhtDriveStage.ALL_DRIVE_STAGES) {
          final IAhtZone thatZone = inAgvMove.getAssociatedZone(thatStage);
          final Serializable thatCrane = inAgvMove.getIntendedCraneGkey(thatStage);
          IAhtZoneQueue thisQueue = null;
          IAhtZoneQueue thatQueue = null;

          // The two stages are compared only when both moves sit in the same transfer zone. A null
          // zone on this move's side skips the pair.
          if (thisZone != null && thisZone.equals(thatZone)) {
            // If a move appears in more than one queue of the zone, the last queue key visited
            // wins.
            for (final Serializable queueKey : thatZone.getAgvZoneQueueMap().keySet()) {
              final List<IAhtMove> queue = thatZone.getAgvZoneQueueMoves(queueKey);
              if (queue.contains(this)) {
                thisQueue = thatZone.getAgvZoneQueueMap().get(queueKey);
              }
              if (queue.contains(inAgvMove)) {
                thatQueue = thatZone.getAgvZoneQueueMap().get(queueKey);
              }
            }

            logTrace(String
                         .format("This move %s, that move %s, thisStage %s, thatStage %s, thisZone %s, thatZone %s, thisQueue %s, thatQueue %s", getNameKey(),
                                 inAgvMove.getNameKey(), thisStage, thatStage, thisZone, thatZone, thisQueue, thatQueue));
            // Both moves must have been found in some queue of the shared zone, otherwise this
            // stage pair adds nothing.
            if (thisQueue != null && thatQueue != null) {
              if (thisQueue.equals(thatQueue)) {
                final List<IAhtMove> queue = thisQueue.getMoveQueue();

                // A lower index means earlier in the queue. For example, indexes 2 and 5 make this
                // stage precede.
                if (queue.lastIndexOf(this) <= queue.lastIndexOf(inAgvMove)) {
                  logTrace(String.format("This move %s, that move %s, stage %s found to preceed that move", getNameKey(), inAgvMove.getNameKey(), thisStage));
                  result.add(thisStage);
                }
              } else if (thisCrane != null && thisCrane.equals(thatCrane)) {
                final Date thisCompletionTime = thisQueue.getQueueEndTime();

                if (thisCompletionTime != null && thisCompletionTime.before(thatQueue.getQueueStartTime())) {
                  logTrace(String.format("This move %s, that move %s, crane %s, thisQueue %s, thatQueue %s, stage %s found to be preceeding thatMove.",
                                                getNameKey(), inAgvMove.getNameKey(), thisCrane, thisQueue, thatQueue, thisStage));
                  result.add(thisStage);
                }
              }
            }
          }
        }
      }
    } else if (getRelativeMoveOrder() <= ((AhtMove) inAgvMove).getRelativeMoveOrder()) {
      // related twin moves: the lower relative move order goes first
      return AhtDriveStage.ALL_DRIVE_STAGES;
    }
    return result;
  }



  /**
   * Return the queue this move has been assigned to, or null if it is not in any queue of the associated zone
   *
   * @param inDriveStage Either Pick up or Deliver
   *
   * @return Associated Zone Queue or null
   */
  @Nullable
  public IAhtZoneQueue getAssignedQueue(final IAhtDriveStage inDriveStage) {
    final IAhtZone zone = getAssociatedZone(inDriveStage);
    if (zone != null) {
      for (final Map.Entry<Serializable, IAhtZoneQueue> entry : zone.getAgvZoneQueueMap().entrySet()) {
        // When the zone is null or no queue holds this move, null is returned. Otherwise the first
        // matching queue in the map's iteration order is used.
        if (entry.getValue().getMoveQueue().contains(this)) {
          return entry.getValue();
        }
      }
    }
    return null;
  }



  @NotNull
  private static IControlBizFacade getControlBizFacade() {
    // The facade bean is looked up on every call and is only needed outside a bound transaction.
    return (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
  }



  @Override
  public boolean isAbandoned() {
    // A move is abandoned once it has left the Planned status but has no work assignment.
    return getJobGKey() == null && !"Planned".equals(getStatus().getNameKey());
  }

  /**
   * Check if delivery of this move is asynchronous
   * @return true or false
   */
  @Override
  public boolean isAsynchDeliver() {
    return _isAsynchronousDelivery;
  }


  /**
   * When the Dispatched WI's ItoPosition is a Rail/Vessel, check if the WI's next work instruction (ASC) is active or not
   * @return true or false
   */
  @Override
  public boolean isAscWaActive() {
    return _ascWaHasActiveStatus;
  }

  /**
   * Check if the dispatched work instruction's agv is enroute/arrived at AgvStandbyLocation or start waypoint at earlier or same time as current time
   * @return true or false accordingly
   */
  @Override
  public boolean isAgvEnrouteOrArrivedAtAsc() {
    return _agvEnrouteOrArrived;
  }

  /**
   * Set the agv's arrival status to at or earlier the current time to the input value
   *
   * @param inAgvEnrouteOrArrived indicate arrival status to the dispatched work instruction's next work instruction location
   */
  @Override
  public void setAgvEnrouteOrArrivedAtAsc(final boolean inAgvEnrouteOrArrived) {
    this._agvEnrouteOrArrived = inAgvEnrouteOrArrived;
  }

  @Override
  public void setAscWaActive(final boolean inAscWaActiveStatus) {
    this._ascWaHasActiveStatus = inAscWaActiveStatus;
  }

  /**
   * Set asynchronous delivery status
   *
   * @param inIsAsynchDelivery true indicates asynchronous delivery
   */
  @Override
  public void setAsynchDeliver(final boolean inIsAsynchDelivery) {
    this._isAsynchronousDelivery = inIsAsynchDelivery;
  }

  /**
   * This sets the flag and records the twin's key together, so isOpportunisticTwin becomes true.
   */
  public void addOpportunisticTwinMove(final AhtMove inTwinMove) {
    setOpportunisticTwin(true);
    addRelatedMoveKey(inTwinMove.getGkey());
  }



  public void setOpportunisticTwin(final boolean inIsOpportunisticTwin) {
    this._isOpportunisticTwin = inIsOpportunisticTwin;
  }



  @Override
  public boolean isOpportunisticTwin() {
    // The opportunistic flag alone is not enough. Once the last related key is removed, this
    // returns false even though the flag stays set.
    return !_relatedMoveIDs.isEmpty() && _isOpportunisticTwin;
  }



  @Override
  public boolean isMustFetchDirectIfSecondTwin() {
    return _mustFetchDirectIfSecondTwin;
  }



  public void setMustFetchDirectIfSecondTwin(final boolean inMustFetchDirectIfSecondTwin) {
    this._mustFetchDirectIfSecondTwin = inMustFetchDirectIfSecondTwin;
  }



  public boolean isRackSuitable() {
    return _isRackSuitable;
  }



  public void setRackSuitable(final boolean inIsRackSuitable) {
    this._isRackSuitable = inIsRackSuitable;
  }



  @Override
  public boolean isSwappableWith(@NotNull final IAhtMove inAgvMove, @NotNull final IAhtDriveStage inDriveStage) {
    // Only two discharge moves can swap, and only when both are associated with the same non-null
    // zone at the given stage.
    return "DSCH".equals(getMoveKind().getNameKey()) && "DSCH".equals(inAgvMove.getMoveKind().getNameKey())
        && getAssociatedZone(inDriveStage) != null && getAssociatedZone(inDriveStage).equals(inAgvMove.getAssociatedZone(inDriveStage));
  }



  @Override
  public String toString() {
    return "AhtMove{, _gkey=" + _gkey + ", _jobId=" + _nameKey + ", _index=" + getIndex() + ", _moveKind=" + _moveKind + ", _startWaypoint=" + _startWaypoint
        + ", _endWaypoint=" + _endWaypoint + ", # of eligible origin TZs=" + getEligibleTransferZonesAtOrigin().size() + ", # of eligible dest TZs="
        + getEligibleTransferZonesAtDestination().size() + ", _status=" + _status.getNameKey() + ", _waGkey=" + _jobGKey + ", # of relatedMoves=" + _relatedMoveIDs
        .size() + ", relative move order=" + _relativeMoveOrder + ", craneEMT[Fetch]=" + _craneEMT.get(AhtDriveStage.RECEIVE_STAGE) + ", craneEMT[Put]=" + _craneEMT
        .get(AhtDriveStage.DELIVER_STAGE) + '}';
  }

  /**
   * For moves that are not vessel or rail loads, set the AGV enroute/arrived status, whether the next work
   * instruction's ASC work assignment is active, and whether delivery is asynchronous.
   *  @param inWorkInstruction being dispatched
   *  @param inWiMoveKindEnum move kind of the work instruction
   *
   */
  @Override
  public void setDispatchToBusyFlags(final WorkInstruction inWorkInstruction, final WiMoveKindEnum inWiMoveKindEnum) {
    // Vessel and rail loads leave all three flags at their previous values.
    if( !WiMoveKindEnum.VeslLoad.equals(inWiMoveKindEnum) && !WiMoveKindEnum.RailLoad.equals(inWiMoveKindEnum))    {
      final WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
      setAgvEnrouteOrArrivedAtAsc(AgvModelHelper.isDispatchedAgvEnrouteOrArrivedAtRow(itvWa));
      final WorkInstruction nextWi = inWorkInstruction.getNextWorkInstruction();
      if (nextWi != null) {
        final WorkAssignment ascWa = nextWi.getWiCheWorkAssignment();
        // The ASC flag is updated only when the next instruction is dispatched and its work
        // assignment's CHE is an ASC. Otherwise the earlier value stays.
        if (nextWi.getWiEcStateDispatch() && ascWa != null && ascWa.getWorkassignmentChe() != null && CheKindEnum.ASC
            .equals(ascWa.getWorkassignmentChe().getCheKindEnum())) {
          setAscWaActive(ascWa.hasSomeActiveStatus());
        }
      }
      LocPosition toPosition = inWorkInstruction.getWiToPosition();
      if (toPosition != null) {
        // Delivery counts as asynchronous exactly when the destination position is a rack. A null
        // destination leaves the flag unchanged.
        setAsynchDeliver(toPosition.isRack());
      }
    }
  }


  @Override
  public boolean isAgvDeliveringToSameZone(@NotNull final IAhtWorker inWorker) {
    // A worker with no assigned moves never counts as delivering to the same zone.
    if (inWorker.getAssignedMoves().isEmpty()) {
      return false;
    }
    // Only the worker's first assigned move is compared with this move's receive zone.
    final IAhtZone workerDeliverZone = inWorker.getAssignedMoves().get(0).getAssociatedZone(AhtDriveStage.DELIVER_STAGE);
    final IAhtZone moveRecieveZone = getAssociatedZone(AhtDriveStage.RECEIVE_STAGE);
    if (moveRecieveZone != null && workerDeliverZone != null) {
      return moveRecieveZone.equals(workerDeliverZone);
    }
    return false;
  }

  private static void logTrace(String inMessage) {
    if(LOGGER.isTraceEnabled()) {
      LOGGER.trace(inMessage);
    }
  }
	
	@Override
	public void addToAllowableControlActions( IAhtControlActionType inIAhtControlActionType) {
		if(LOGGER.isTraceEnabled()) {
			logTrace("Adding " + inIAhtControlActionType + " to allowable control action type");
		}
		// Duplicates are not filtered, and only containment matters to
		// isControlActionTypeAllowable.
		_allowableControlActions.add( inIAhtControlActionType);
	}

  @Override
  public boolean isControlActionTypeAllowable( IAhtControlActionType inAhtControlActionType) {
    // Defer and Keep are always allowable. Any other action must have been added through
    // addToAllowableControlActions.
    return inAhtControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Defer") ||
      inAhtControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Keep") ||
      _allowableControlActions.contains(inAhtControlActionType);
  }

  @Override
  public boolean isInFirstActiveWq() {
    return _isInFirstActiveWq;
  }

  @Override
  public void setInFirstActiveWq(final boolean inIsInFirstActiveWq) {
    _isInFirstActiveWq = inIsInFirstActiveWq;
  }

  @Override
  public void excludeMove(@NotNull final String inReason) {
    // Exclusion only clears the flag. The reason is written to the debug log and not stored.
    _isIncluded = false;
    LOGGER.debug(getNameKey() + " move is excluded - " + inReason);
  }


  @Override
  public void includeMove(@NotNull final String inReason) {
    _isIncluded = true;
    LOGGER.debug(getNameKey() + " move is included - " + inReason);
   }

  /**
   * Logger instance
   */
  private static final Logger LOGGER = LogManager.getLogger(AhtMove.class);


}
