/*
 * Models one AGV zone in the layout snapshot. It keeps the zone's transfer waypoints, its queues
 * by key, a parking-eligibility flag, a push-rate factor and the status of the quay crane serving
 * it. From these it builds candidate parking moves and deferral workers. Waypoints are accepted
 * only when their waypoint type matches the zone type, so setZoneType should come before
 * addTransferZoneWaypoint(s). Trolley availability and platform counts come from the crane
 * position and occupancy maps through CraneInventoryHelper, and are reported as unavailable or
 * zero until a main-trolley activity time has been set.
 */
package com.talbero.control.portal.optimization.agv.snapshot.layout;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.qc.CraneInventoryHelper;
import com.talbero.control.eci.EciQcPosition;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralWorker;
import com.talbero.control.portal.optimization.agv.model.DummyAhtQuarantineExceptionAware;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtParkingMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.ValueMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AhtZone extends AbstractIndexableObject implements IAhtZone, IAhtQuarantineExceptionAware {


  //~ Static fields/initializers ===================================================================

  private static final Logger LOGGER = Logger.getLogger(AhtZone.class);

  //~ Instance fields ==============================================================================

  private final Serializable _gkey;
  /**
   * Serves as both the name key and the zone name, and is the prefix of generated queue names; the
   * constructor rejects null.
   */
  private final String _nameKey;
  /**
   * Stays null until setZoneType; the Park branch of getEligibleWaypoints and isAscZone
   * dereference it.
   */
  private IZoneType _zoneType;
  private long _maxPm;
  /**
   * Starts as an empty HashMap in the constructor and can be replaced wholesale by
   * setAgvZoneQueueMap; hasWork scans its values.
   */
  private Map<Serializable, IAhtZoneQueue> _agvZoneQueueMap;
  /**
   * Kept free of duplicates (by equals) in insertion order; that order decides which waypoint
   * findDelegateWaypoint picks.
   */
  private Collection<IAhtWaypoint> _transferZoneWaypoints = new ArrayList<>();
  private Date _lastActivityTime;
  /**
   * When false, createAgvParkingMoves returns an empty collection without looking at instruction
   * types.
   */
  private boolean _isEligibleForParking = true;
  /**
   * Always greater than zero, because setPushRateFactor rejects zero and negative values.
   */
  private double _pushRateFactor = 1.0;
  protected Map<String, EciQcPosition> _qcPositionsMap;
  protected Map<String, List<ValueMap>> _qcOccupancyMap;
  /**
   * Set to true only by setLastQcMainTrolleyActivityTime with a non-null date; nothing in this
   * class sets it back to false.
   */
  protected boolean _qcHasPerformedRecentMove;
  /**
   * Cache for isPortalTrolleyAvailable; null means not yet computed.
   */
  protected Boolean _portalTrolleyAvailability;
  /**
   * When non-null, getNumPlatformsAvailable returns this value directly for 40ft requests, and the
   * 20ft field below for 20ft requests.
   */
  protected Integer _num40ftPlatformSlotsAvailable;
  protected Integer _num20ftPlatformSlotsAvailable;
  protected Date _lastQcMainTrolleyActivityTime;


  //~ Methods ======================================================================================

  @Override
  public boolean hasQcPerformedMoveRecently() {
    return _qcHasPerformedRecentMove;
  }

  public void setLastQcMainTrolleyActivityTime(@Nullable Date inLastMainTrolleyActivityTime) {
    // A null time is ignored, so it neither clears the stored time nor resets the recent-move
    // flag.
    if(inLastMainTrolleyActivityTime != null) {
      _lastQcMainTrolleyActivityTime = inLastMainTrolleyActivityTime;
      _qcHasPerformedRecentMove = true;
      logDebug("Qc " + getZoneName() + " has performed move recently at " + inLastMainTrolleyActivityTime);
    }
  }

  public void setQcOccupancy(Map<String, List<ValueMap>> inQcOccupancyMap) {
    _qcOccupancyMap = inQcOccupancyMap;
  }

  public void setQcPositionsMap(Map<String, EciQcPosition> inQcPositionsMap) {
    _qcPositionsMap = inQcPositionsMap;
  }

  @Override
  public Boolean isPortalTrolleyAvailable() {
    if(_portalTrolleyAvailability != null){
      return _portalTrolleyAvailability;
    }

    // Computed once and kept, so later changes to the maps or the recent-move flag are not seen by
    // this method afterwards.
    _portalTrolleyAvailability = determinePortalTrolleyAvailability();
    return _portalTrolleyAvailability;
  }

  protected Boolean determinePortalTrolleyAvailability() {
    // With no recent trolley move the crane maps are not consulted at all.
    if (!hasQcPerformedMoveRecently()) {
      return false;
    }
    return CraneInventoryHelper.isPortalTrolleyAvailable(_qcPositionsMap, _qcOccupancyMap);
  }

  @Override
  public Integer getNumPlatformsAvailable(boolean inCheckFor20ftPlatforms) {

    // For example, a 40ft request with a cached 40ft count of 3 returns 3 even if the 20ft cache
    // is null.
    if(!inCheckFor20ftPlatforms && _num40ftPlatformSlotsAvailable != null) {
      return _num40ftPlatformSlotsAvailable;
    }

    if(inCheckFor20ftPlatforms && _num20ftPlatformSlotsAvailable != null) {
      return _num20ftPlatformSlotsAvailable;
    }

    // Unlike trolley availability, this computed count is not cached, so each call after a recent
    // move asks CraneInventoryHelper again.
    if (!hasQcPerformedMoveRecently()) {
      return 0;
    }

    return CraneInventoryHelper.determineNumPlatformsAvailable(inCheckFor20ftPlatforms, _qcPositionsMap, _qcOccupancyMap);
  }

  @Override
  public Class<? extends Entity> getRelatedEntityClass() {
    // Each of these delegating methods rescans the waypoints through findDelegateWaypoint on every
    // call.
    return findDelegateWaypoint().getRelatedEntityClass();
  }

  @Override
  @Nullable
  public Serializable getRelatedEntityPrimaryKey() {
    return findDelegateWaypoint().getRelatedEntityPrimaryKey();
  }

  @Override
  @Nullable
  public Serializable getEcAlarmCheKey() {
    return findDelegateWaypoint().getEcAlarmCheKey();
  }

  @Override
  public String getQuarantineDescription() {
    return getNameKey();
  }

  @NotNull
  private IAhtQuarantineExceptionAware findDelegateWaypoint(){
    for(IAhtWaypoint waypoint : _transferZoneWaypoints){
      if(waypoint instanceof  IAhtQuarantineExceptionAware){
        if(((IAhtQuarantineExceptionAware) waypoint).getRelatedEntityPrimaryKey() != null) {
          return (IAhtQuarantineExceptionAware) waypoint;
        }
      }
    }
    return  new DummyAhtQuarantineExceptionAware();
  }

  public void addTransferZoneWaypoints(@NotNull final Collection<IAhtWaypoint> inTransferZoneWaypoints) {
    for (final IAhtWaypoint waypoint : inTransferZoneWaypoints) {
      addTransferZoneWaypoint(waypoint);
    }
  }

  public void addTransferZoneWaypoint(final IAhtWaypoint inTransferZoneWaypoint) {
    // Skips null waypoints, waypoints whose type does not match the zone type and waypoints
    // already present.
    if (inTransferZoneWaypoint != null &&
        inTransferZoneWaypoint.getAgvWaypointType().isMatching(getZoneType()) &&
        !_transferZoneWaypoints.contains(inTransferZoneWaypoint)) {
      _transferZoneWaypoints.add(inTransferZoneWaypoint);
    }
  }

  @Override
  public Collection<IAhtWaypoint> getEligibleWaypoints(final IAhtInstructionType inAgvInstructionType) {
    // A non-Park action, or a Park action with no ZONE entry, falls through to a read-only view of
    // every waypoint. A Park action for another zone type yields an empty list. For example,
    // ACTION=Park and ZONE=ASC on an ASC zone with LOCATION=X keeps only waypoints whose transfer
    // position type name() is X; a null or ANY location keeps them all.
    final String actionType = inAgvInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION);
    if (actionType != null && actionType.equals("Park")) {
      final String zoneType = inAgvInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.ZONE);
      if (zoneType != null) {
        if(zoneType.equals(getZoneType().getNameKey())) {
          final Collection<IAhtWaypoint> result = new ArrayList<>();
          final String locationType = inAgvInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION);
          if (locationType != null && !locationType.equals(IAhtInstructionType.ANY)) {
            for (final IAhtWaypoint waypoint : _transferZoneWaypoints) {
              if (locationType.equals(waypoint.getTransferPositionType().name())) {
                result.add(waypoint);
              }
            }
          } else {
            result.addAll(_transferZoneWaypoints);
          }
          return result;
        }
        else{
          return Collections.emptyList();
        }
      }
    }
    // The view is live, so waypoints added later show up in it.
    return Collections.unmodifiableCollection(_transferZoneWaypoints);
  }

  public AhtZone(@NotNull final Serializable inGkey, @NotNull final String inNameKey) {
    // Only the name is checked; the gkey is stored as given.
    if (inNameKey == null) {
      throw new NullPointerException();
    }
    _gkey = inGkey;
    _nameKey = inNameKey;
    _agvZoneQueueMap = new HashMap<>();
  }

  @Override
  @NotNull
  public Serializable getZoneGkey() {
    return getGkey();
  }

  @NotNull
  @Override
  public Serializable getGkey() {
    return _gkey;
  }

  @NotNull
  @Override
  public String getNameKey() {
    return _nameKey;
  }

  @Override
  public String getZoneName() {
    return _nameKey;
  }

  @Override
  public IZoneType getZoneType() {
    return _zoneType;
  }

  public void setZoneType(final IZoneType inZoneType) {
    _zoneType = inZoneType;
  }

  @Override
  public void setMaxPm(final long inMaxPm) {
    _maxPm = inMaxPm;
  }

  @Override
  public long getMaxPm() {
    return _maxPm;
  }

  @Override
  public Map<Serializable, IAhtZoneQueue> getAgvZoneQueueMap() {
    return _agvZoneQueueMap;
  }

  public void setAgvZoneQueueMap(final Map<Serializable, IAhtZoneQueue> inAgvZoneQueueMap) {
    _agvZoneQueueMap = inAgvZoneQueueMap;
  }

  @Override
  public List<IAhtMove> getAgvZoneQueueMoves(final Serializable inAgvZoneQueueKey) {
    if (_agvZoneQueueMap.containsKey(inAgvZoneQueueKey)) {
      return _agvZoneQueueMap.get(inAgvZoneQueueKey).getMoveQueue();
    }
    // An unknown key gives null rather than an empty list.
    return null;
  }

  @Override
  public Collection<IAhtMove> createAgvParkingMoves(@NotNull final Collection<IAhtInstructionType> inParkingTypes) {
    final Collection<IAhtMove> parkingMoves = new ArrayList<>();
    if (!_isEligibleForParking) {
      logDebug("Zone is not eligible for parking." + this);
      return parkingMoves;
    }
    for (final IAhtInstructionType instructionType : inParkingTypes) {
      if ("Park".equals(instructionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION))) {
        // Adds one move for each Park instruction type that has at least one eligible waypoint. A
        // Park type without a ZONE entry qualifies whenever the zone has any waypoint.
        if(!getEligibleWaypoints(instructionType).isEmpty()) {
          final AhtParkingMove parkingMove = new AhtParkingMove(this, instructionType);
          parkingMoves.add(parkingMove);
          logTrace("Created parking AGV move[" + parkingMove.getNameKey() + "]");
        }
      }
    }
    if(parkingMoves.isEmpty()) {
      logTrace("Zone has no eligible waypoints; so, it won't be considered for Agv parking." + this);
    }
    return parkingMoves;
  }

  @Override
  public void setEligibleForParking(final boolean inEligibleForParking) {
    _isEligibleForParking = inEligibleForParking;
  }

  @Override
  public void setPushRateFactor(final double inPushRateFactor) {
    // Zero is rejected as well as negatives, and the previous factor stays in place when the
    // failure is thrown.
    if (inPushRateFactor <= 0d) {
      throw BizFailure.create(ControlPropertyKeys.PUSH_RATE_FACTOR_NEGATIVE, null);
    }
    _pushRateFactor = inPushRateFactor;
  }

  @Override
  public double getPushRateFactor() {
    return _pushRateFactor;
  }

  @Override
  public Collection<IAhtWorker> createAgvDeferralWorkers(@NotNull final Collection<IAhtWorkerType> inDeferralTypes) {
    final Collection<IAhtWorker> deferralWorkers = new ArrayList<>();
    for (final IAhtWorkerType workerType : inDeferralTypes) {
      // Adds one worker for each type except LiftAGV, and only while hasWork holds; hasWork is
      // re-evaluated for each type.
      if (!"LiftAGV".equals(workerType.getNameKey()) && hasWork()) {
        final IAhtWorker deferralWorker = new AhtDeferralWorker(this, workerType);
        deferralWorkers.add(deferralWorker);
        logTrace("Created deferral AGV worker[" + deferralWorker.getNameKey() + "]");
      }
    }
    return deferralWorkers;
  }

  private boolean hasWork() {
    for (final IAhtZoneQueue queue : _agvZoneQueueMap.values()) {
      // Queues whose name key contains "Park" are ignored, so a queue named "Z1.Park" holding
      // moves does not count as work.
      if (!queue.getNameKey().contains("Park") && !queue.getMoveQueue().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Date getLastActivityTime() {
    return _lastActivityTime;
  }

  public void setLastActivityTime(final Date inLastActivityTime) {
    _lastActivityTime = inLastActivityTime;
  }

  @Override
  public String generateAgvZoneQueueName(final String inAgvZoneQueueType) {
    // For example, zone "Z1" and queue type "Transfer" give "Z1.Transfer".
    return getZoneName() + '.' + inAgvZoneQueueType;
  }

  public boolean isAscZone() {
    // Throws NullPointerException if no zone type has been set.
    return "ASC".equals(_zoneType.getNameKey());
  }

  private void logDebug(String inMessage) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(inMessage);
    }
  }

  private static void logTrace(String inMessage) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(inMessage);
    }
  }

  @Override
  public String toString() {
    // Lists the gkey, name, index, zone type and last activity time only; waypoints, queues and
    // crane state are left out.
    return "AhtZone{" +
        ", _gkey=" + _gkey +
        ", _name=" + _nameKey +
        ", _index=" + getIndex() +
        ", _zoneType=" + _zoneType +
        ", _lastActivityTime=" + _lastActivityTime +
        '}';
  }
}
