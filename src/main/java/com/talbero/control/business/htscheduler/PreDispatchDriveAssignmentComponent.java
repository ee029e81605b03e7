/*
 * Finds idle ITVs that should leave where they stand and gives each a pending reposition work
 * assignment driving it to the EQPC logical block. preDispatchRepositionAssignments maps each idle
 * ITV gkey to its last known bin gkey, then runs a fixed chain of collectors that add gkeys to one
 * shared eviction set: temporarily blocked bins, unknown or recharge/maintenance positions, pool
 * mismatch, rack in the rail TZ, and parallel buffers past a configured cutoff. Later collectors
 * mostly skip ITVs already in the set, and one relies on an earlier one having taken ITVs with no
 * position. The pass runs only when the model is not an auto truck pool, and any exception from it
 * is logged and dropped.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pre-Dispatch reposition assignments for Itvs
 */
public class PreDispatchDriveAssignmentComponent extends AbstractHtSchedulerSolutionHandlerComponent {

  protected static final Logger LOGGER = Logger.getLogger(PreDispatchDriveAssignmentComponent.class);

  @Override
  protected void doProcessSolution() {
    // Any exception, including a BizViolation from resolving the EQPC position, ends the pass here
    // so the rest of the solution handling is not interrupted; no assignments are made for ITVs
    // not yet reached.
    try {
      preDispatchRepositionAssignments();
    } catch (Exception ex) {
      LOGGER.warn(ex.getStackTrace());
      LOGGER.warn("Error in PreDispatchDriveAssignmentComponent ", ex);
    }
  }

  protected void preDispatchRepositionAssignments() throws BizViolation {
    // Keys are ready ITVs with no new pending work assignment that are not busy; a value is null
    // when the ITV has no resolved last known bin.
    Map<Long, Long> itvPosMap = collectChesWithNoWorkAssignment();

    // Null bin gkeys are removed before the blocked-bin query, so ITVs with no bin cannot be
    // selected by this step.
    Set<Long> blockedBinGkeys = collectTempBlockedBins(stripNullValues(itvPosMap.values()));

    // The set returned here is the eviction set that every later collector adds to in place.
    Set<Long> itvsToBeEvicted = collectItvsInBlockedBins(blockedBinGkeys, itvPosMap);

    Set<Long> rechargeOrMaintenancePositions = collectRechargeOrMaintenanceBinGkeys();
    //Used to check if the QC of an entry PB is doing loads
    Map<String, WqTypeEnum> qcNameWqTypeMap = createQcNameWqTypeMap();
    // This must run before collectItvsInEntryOrExitBuffers: it selects ITVs whose last position or
    // bin is null, which that later step reads without a null check.
    collectItvsInNonParkingAreasOrBetweenPools(itvPosMap, itvsToBeEvicted, rechargeOrMaintenancePositions);
    collectItvsAtRackInRailTz(itvPosMap, itvsToBeEvicted);
    //Get all current WQ compound Keys
    List<String> currentWqCompoundKeys = collectWqCompoundKeys();
    collectItvsInEntryOrExitBuffers(itvPosMap, itvsToBeEvicted, qcNameWqTypeMap, currentWqCompoundKeys);
    // The returned assignments are not used here; they are created through the work assignment
    // manager as a side effect.
    preDispatchDriveAssignmentForItvs(itvsToBeEvicted);
  }

  protected void collectItvsInNonParkingAreasOrBetweenPools(@NotNull Map<Long, Long> inItvPosMap,
                                                            @NotNull Set<Long> inItvsToBeEvicted,
                                                            @NotNull Set<Long> inRechargeOrMaintenancePositions) {
    for (Long itvGkey : inItvPosMap.keySet()) {
      Che itv = Che.hydrate(itvGkey);
      // The position check is skipped for ITVs already selected, but the pool-switch check below
      // still runs for them; adding an existing gkey to the set changes nothing.
      if (!inItvsToBeEvicted.contains(itvGkey)
              && shouldEvictItvFromCurrentPosition(itv, inRechargeOrMaintenancePositions)) {
        LOGGER.trace("Itv is in a maintenance/recharge area, will be considered for eviction " + itvGkey);
        inItvsToBeEvicted.add(itvGkey);
        continue;
      }
      // Reached only when the position check did not select the ITV, so a null last known position
      // here means it was already in the set from a blocked bin, which implies a bin was known.
      if (shouldEvictItvDueToPoolSwitch(itv)) {
        inItvsToBeEvicted.add(itvGkey);
      }
    }
  }

  protected boolean shouldEvictItvDueToPoolSwitch(Che inChe) {
    // Either mismatch alone is enough to evict.
    return isItvAssignedToQcParkedAtLandside(inChe) || isItvAssignedToRailPoolParkedAtWaterside(inChe);
  }

  protected boolean isItvAssignedToQcParkedAtLandside(Che inChe) {
    // The pool is judged from the model alone: if the model holds any vessel POW, every ITV at a
    // landside transfer point qualifies, with no per-ITV pool field consulted.
    if (!(getModel().getVesselPowGkeys().isEmpty()) && inChe.getCheLastKnownLocPos().isLandsideTransferPoint()) {
      LOGGER.trace("Itv " + inChe.getCheShortName() + " is currently in landside but belongs to QC Pool, will be considered for eviction");
      return true;
    }
    return false;
  }

  protected boolean isItvAssignedToRailPoolParkedAtWaterside(Che inChe) {
    // Same rule for rail: any rail POW in the model makes every ITV at a waterside transfer point
    // or in a parallel buffer qualify.
    if (!getModel().getRailPowGkeys().isEmpty() &&
            (inChe.getCheLastKnownLocPos().isWatersideTransferPoint() || inChe.getCheLastKnownLocPos().isParallelBuffer())) {
      LOGGER.trace("Itv " + inChe.getCheShortName() + " is currently in waterside or in PB but belongs to Rail Pool, will be considered for eviction");
      return true;
    }
    return false;
  }

  protected void collectItvsAtRackInRailTz(@NotNull Map<Long, Long> inItvPosMap,
                                           @NotNull Set<Long> inItvsToBeEvicted) {
    for (Long itvGkey : inItvPosMap.keySet()) {
      // Skipping selected ITVs avoids building a waypoint for them.
      if (!inItvsToBeEvicted.contains(itvGkey)) {
        IHtChe htChe = getCheFromModel(itvGkey);
        // The model lookup may return null even for gkeys that came from its ready list; such ITVs
        // are logged and left out.
        if (htChe == null) {
          LOGGER.warn("HtChe not found on the model for gkey: " + itvGkey);
          continue;
        }
        if (isAgvAtRackInRailTz(htChe)) {
          LOGGER.debug(String.format("Agv %s is at rack in the Rail TZ, needs to be evicted", htChe.getCheShortName()));
          inItvsToBeEvicted.add(itvGkey);
        }
      }
    }
  }

  protected boolean isAgvAtRackInRailTz(@NotNull IHtChe inHtChe) {
    // Any failure while building the waypoint counts as not at a rack, so a lookup error never
    // evicts an ITV.
    try {
      IAhtWaypoint ahtWaypoint = createLastKnownPosWaypoint(inHtChe);
      if (ahtWaypoint == null) {
        LOGGER.warn("Cannot create waypoint for : " + inHtChe.getCheShortName());
        return false;
      }
      return isRackPosAtRailTz(ahtWaypoint);
    } catch (Exception e) {
      LOGGER.warn("Error while creating waypoint for: " + inHtChe.getCheShortName());
      return false;
    }
  }

  protected boolean isRackPosAtRailTz(@NotNull IAhtWaypoint inAhtWaypoint) {
    // Both are required: the waypoint must be a RAIL_TP and its transfer type asynchronous.
    return AhtWaypointTypeEnum.RAIL_TP.equals(inAhtWaypoint.getAgvWaypointType())
            && inAhtWaypoint.getTransferType().isAsynchronous();
  }

  protected IHtChe getCheFromModel(@NotNull Long inItvGkey) {
    return getModel().getChe(inItvGkey);
  }

  protected IAhtWaypoint createLastKnownPosWaypoint(@NotNull IHtChe inHtChe) {
    // With no last known bin there is nothing to build a waypoint from; the null return leads the
    // caller to answer false.
    if (inHtChe.getCheLastKnownLocPosBinGkey() == null) {
      LOGGER.warn("Cannot create AhtWaypoint; failed to resolve a last known position bin");
      return null;
    }
    return getDataAccessor().createAhtWaypoint(inHtChe.getCheLastKnownLocPosBinGkey());
  }

  protected Map<Long, Long> collectChesWithNoWorkAssignment() {
    Map<Long, Long> itvPosMap = new HashMap<>();
    for (IHtChe htChe : getModel().getChesReadyForScheduling()) {
      // hasWorkAssignment scans the whole pending list, so this loop costs ready ITVs times
      // pending assignments.
      if (!hasWorkAssignment(htChe.getCheGkey())
              && !getModel().isBusy(htChe.getCheGkey())) {
        LOGGER.trace(htChe.getCheShortName() + " has no work assigned, will further evaluate if it needs eviction");
        itvPosMap.put(htChe.getCheGkey(), htChe.getCheLastKnownLocPosBinGkey());
      }
    }
    return itvPosMap;
  }

  /**
   * Duplicates collapse as well, since several ITVs can share a bin.
   */
  private Set<Long> stripNullValues(@NotNull Collection<Long> inBinGkeys) {
    Set<Long> result = new HashSet<>();
    for (Long gkey : inBinGkeys) {
      if (gkey != null) {
        result.add(gkey);
      }
    }
    return result;
  }

  protected Set<Long> collectItvsInBlockedBins(@NotNull Set<Long> inBlockedBinGkeys,
                                               @NotNull Map<Long, Long> inItvPosMap) {
    Set<Long> itvsInBlockedBins = new HashSet<>();
    for (Map.Entry<Long, Long> entry : inItvPosMap.entrySet()) {
      Long itvGkey = entry.getKey();
      Long posBinGkey = entry.getValue();
      // A null position bin never matches, so ITVs with no known bin are not selected here.
      if (isItvInBlockedBin(inBlockedBinGkeys, posBinGkey)) {
        LOGGER.trace("Itv is in blocked position, will be considered for eviction " + itvGkey);
        itvsInBlockedBins.add(itvGkey);
      }
    }
    return itvsInBlockedBins;
  }

  protected List<WorkAssignment> preDispatchDriveAssignmentForItvs(@NotNull Set<Long> inItvsInBlockedBin) throws BizViolation {
    // Returning early avoids the EQPC lookup, which can throw BizViolation, when nothing is to be
    // evicted.
    if (inItvsInBlockedBin.isEmpty()) {
      return Collections.emptyList();
    }

    List<WorkAssignment> repositionAssignments = new ArrayList<>();
    // Resolved once and shared by every drive instruction; a BizViolation here propagates and no
    // ITV gets an assignment.
    LocPosition eqpcLocation = createEqpcPosition();
    for (Long itvGkey : inItvsInBlockedBin) {
      Che itv = (Che) getEntity(Che.class, itvGkey);
      // A failure for one ITV is logged and skipped; the rest still get assignments.
      try {
        WorkAssignment repositionWa = preDispatchDriveAssignment(itv, eqpcLocation);
        repositionAssignments.add(repositionWa);
      } catch (Exception e) {
        LOGGER.error("Error while creating driving assignment for Itv to evict it from blocked area: " + itv.getCheShortName());
      }
    }
    return repositionAssignments;
  }

  protected boolean isItvInBlockedBin(@NotNull Set<Long> inBlockedBinGkeys,
                                      @Nullable Long inItvLastPosBinGkey) {
    return inItvLastPosBinGkey != null && inBlockedBinGkeys.contains(inItvLastPosBinGkey);
  }

  protected WorkAssignment preDispatchDriveAssignment(@NotNull Che inItv,
                                                      @NotNull LocPosition inEqpcLocation) {
    // The work assignment is created first so the drive instruction, found or created for this ITV
    // and position, can be linked to it; only the assignment is returned.
    WorkAssignment repositionWa = createRepositionAssignment(inItv);
    DriveInstruction driveInstruction = createDriveInstructionToEqpc(inItv, inEqpcLocation);
    driveInstruction.setDiWorkAssignment(repositionWa);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Created reposition assignment to evict " + inItv.getCheShortName() + ": " + repositionWa.describeWa());
    }
    return repositionWa;
  }

  protected WorkAssignment createRepositionAssignment(@NotNull Che inChe) {
    return getWorkAssignmentManager().createPendingDispatchWorkAssignment(inChe, WaMovePurposeEnum.ITV_REPOSITION);
  }

  protected DriveInstruction createDriveInstructionToEqpc(@NotNull Che inChe, @NotNull LocPosition inEqpcLocation) {
    return DriveInstruction.findOrCreateDriveInstructionToPosition(inChe, inEqpcLocation, DriveInstructionTypeEnum.REPOSITION);
  }

  protected LocPosition createEqpcPosition() throws BizViolation {
    return ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC);
  }

  protected boolean hasWorkAssignment(@NotNull Long inCheGkey) {
    // Matches by CHE gkey against the model's new pending list only.
    for (WorkAssignment assignment : getModel().getNewPendingWaList()) {
      if (assignment.getWorkassignmentChe().getCheGkey().equals(inCheGkey)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean shouldRun() {
    // The whole component is skipped for auto truck pools.
    return !getModel().isAutoTruckPool();
  }

  protected boolean shouldEvictItvFromCurrentPosition(@NotNull Che inItv, @NotNull Set<Long> inRechargeOrMaintenancePositions) {
    LocPosition itvLastLocPos = inItv.getCheLastKnownLocPos();
    // The null checks come first so getPosBin().getAbnGkey() is only reached with a bin; an ITV is
    // also evicted when its last position string equals the unknown-position format or its bin is
    // a recharge or maintenance bin.
    return itvLastLocPos == null ||
            itvLastLocPos.getPosBin() == null ||
            ControlUtils.getUnknownPositionFormat().equals(inItv.getCheLastPosition()) ||
            inRechargeOrMaintenancePositions.contains(itvLastLocPos.getPosBin().getAbnGkey());
  }

  protected void collectItvsInEntryOrExitBuffers(@NotNull Map<Long, Long> inItvPosMap,
                                                 @NotNull Set<Long> inItvsToBeEvicted,
                                                 @NotNull Map<String, WqTypeEnum> inQcNameWqTypeMap,
                                                 @NotNull List<String> inCurrentWqCompoundKeys) {
    for (Long itvGkey : inItvPosMap.keySet()) {
      Che itv = Che.hydrate(itvGkey);
      if (!inItvsToBeEvicted.contains(itvGkey) &&
              shouldEvictItvFromEntryOrExitBuffer(itv, inQcNameWqTypeMap, inCurrentWqCompoundKeys)) {
        inItvsToBeEvicted.add(itvGkey);
      }
    }
  }

  protected boolean shouldEvictItvFromEntryOrExitBuffer(@NotNull Che inItv,
                                                        @NotNull Map<String, WqTypeEnum> inQcNameWqTypeMap,
                                                        @NotNull List<String> inCurrentWqCompoundKeys) {
    // Reads the last known position and bin without null checks; this depends on ITVs lacking them
    // already being in the eviction set and skipped by the caller.
    Serializable pbLocationKey = getPbLocationKey(inItv.getCheLastKnownLocPos().getPosBin());
    if (pbLocationKey == null) {
      return false;
    }

    // The three record keys read below: update time, range type and QC name.
    List<String> metafieldsRequired = ImmutableList.of("LAST_UPDATED", "RANGE_TYPE", "QC_ID");
    Map<String, Object> pbRecord = getParallelBufferDataFromProvider(pbLocationKey, metafieldsRequired, inCurrentWqCompoundKeys);
    // A null or empty record means the bin is not a parallel buffer.
    if (pbRecord == null || pbRecord.isEmpty()) {
      LOGGER.trace(inItv.getCheShortName() + " is not in a PB");
      return false;
    }

    //Only evict if both the itv and the PB record were last updated before the cutoff time
    if (!isItvPastPbEvictionCutoff(inItv, pbRecord)) {
      return false;
    }

    // Checked in order shared, exit, then entry; an entry buffer whose QC is not loading keeps its
    // ITV.
    if (isItvInSharedPB(pbRecord)) {
      LOGGER.trace(inItv.getCheShortName() + " is in a shared PB past cutoff time");
      return true;
    }

    if (isItvInExitPB(pbRecord)) {
      LOGGER.trace(inItv.getCheShortName() + " is in an exit PB for " + pbRecord.get("QC_ID") + " past cutoff time");
      return true;
    }

    if (isItvInEntryPBWithQcDoingLoads(pbRecord, inQcNameWqTypeMap)) {
      LOGGER.trace(inItv.getCheShortName() + " is in a entry PB for " + pbRecord.get("QC_ID") + " doing loads past cutoff time");
      return true;
    }

    return false;
  }

  protected boolean isItvInSharedPB(@NotNull Map<String, Object> inPbRecord) {
    // Compares against the raw map value, so a missing RANGE_TYPE gives false.
    return IParallelBufferDataProvider.ParallelBufferRangeType.SHARED.equals(inPbRecord.get("RANGE_TYPE"));
  }

  protected boolean isItvInExitPB(@NotNull Map<String, Object> inPbRecord) {
    return IParallelBufferDataProvider.ParallelBufferRangeType.EXIT.equals(inPbRecord.get("RANGE_TYPE"));
  }

  protected boolean isItvPastPbEvictionCutoff(@NotNull Che inItv, @NotNull Map<String, Object> inPbRecord) {
    //Check if ITV has been updated past cutoff
    boolean itvUpdatedPastCutoff = getItvUpdatedPastCutoff(inItv);
    if (!itvUpdatedPastCutoff) {
      LOGGER.trace(inItv.getCheShortName() + " has been updated within the cutoff time. Not evicting.");
      return false;
    }

    // A missing LAST_UPDATED blocks eviction even when the ITV itself is past cutoff.
    Date pbLastUpdated = (Date) inPbRecord.get("LAST_UPDATED");
    if (pbLastUpdated == null) {
      LOGGER.debug(inItv.getCheShortName() + " is not in an entry or exit PB for " + inPbRecord.get("RANGE_TYPE") + " Not Evicting.");
      return false;
    }
    //Check if PB Status Interval is past cutoff time
    boolean wqBufferStatusUpdatedPastCutoff = isWqBufferStatusUpdatePastCutoff(pbLastUpdated);
    if (!wqBufferStatusUpdatedPastCutoff) {
      LOGGER.trace("PB for " + inItv.getCheShortName() + " has been updated within the cutoff time. Not evicting");
      return false;
    }

    return true;
  }

  protected Map<String, WqTypeEnum> createQcNameWqTypeMap() {
    Map<String, WqTypeEnum> qcWqTypeEnumMap = new HashMap<>();
    // Only QCs with a current work queue are included; two entries with the same QC name leave the
    // later one.
    for (IQcPowOccupancyStatus qcPowOccupancyStatus : getModel().getPowStatusMap().values()) {
      if (qcPowOccupancyStatus.getCurrentWorkQueue() != null) {
        qcWqTypeEnumMap.put(qcPowOccupancyStatus.getQcName(), qcPowOccupancyStatus.getCurrentWorkQueueType());
      }
    }

    return qcWqTypeEnumMap;
  }

  protected boolean isItvInEntryPBWithQcDoingLoads(@NotNull Map<String, Object> inPbRecord,
                                                   @NotNull Map<String, WqTypeEnum> inQcNameWqTypeMap) {
    String qcName = (String) inPbRecord.get("QC_ID");
    // A QC with no current work queue is absent from the map, so get returns null and the check is
    // false.
    return IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY.equals(inPbRecord.get("RANGE_TYPE")) &&
            WqTypeEnum.LOAD.equals(inQcNameWqTypeMap.get(qcName));
  }

  protected List<String> collectWqCompoundKeys() {
    List<String> wqCompoundKeys = new ArrayList<>();
    // Uses the same filter as createQcNameWqTypeMap, so both cover the same QCs; the keys combine
    // QC name and current work queue name and are passed to the buffer data provider.
    for (IQcPowOccupancyStatus qcPowOccupancyStatus : getModel().getPowStatusMap().values()) {
      if (qcPowOccupancyStatus.getCurrentWorkQueue() != null) {
        wqCompoundKeys.add(DriveTimeCacheAccessor.getCompoundKey(qcPowOccupancyStatus.getQcName(), qcPowOccupancyStatus.getCurrentWorkQueueName()));
      }
    }
    return wqCompoundKeys;
  }

  protected Map<String, Object> getParallelBufferDataFromProvider(@NotNull Serializable inPbLocationKey,
                                                                  @NotNull List<String> inMetafieldsRequired,
                                                                  @NotNull List<String> inWqCompoundKeys) {
    // The provider bean is looked up by name on every call, once per ITV checked.
    IParallelBufferDataProvider pbDataProvider = (IParallelBufferDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
    return pbDataProvider.getParallelBufferData(inPbLocationKey, inMetafieldsRequired, inWqCompoundKeys);
  }

  protected Serializable getPbLocationKey(@NotNull AbstractBin inBin) {
    return getDataAccessor().getPbLocationKey(inBin.getAbnGkey());
  }

  protected boolean getItvUpdatedPastCutoff(@NotNull Che inItv) {
    // The cutoff is now minus the configured seconds, and the test is strictly before it: with 120
    // seconds and now 10:00:00, a last time of 09:57:30 is past cutoff, while 09:58:00 itself is
    // not.
    Date cutoffTime = Date.from(Instant.now().minus(Duration.ofSeconds(getConfigProvider().getItvEvictFromPbCutoffTimeInSeconds())));
    return inItv.getCheLastTime().before(cutoffTime);
  }

  protected boolean isWqBufferStatusUpdatePastCutoff(@NotNull Date inWqBufferStatusUpdated) {
    // Same cutoff rule as for the ITV, but with a fresh now, so the two limits can differ
    // slightly.
    Date cutoffTime = Date.from(Instant.now().minus(Duration.ofSeconds(getConfigProvider().getItvEvictFromPbCutoffTimeInSeconds())));
    return inWqBufferStatusUpdated.before(cutoffTime);
  }

  protected Set<Long> collectRechargeOrMaintenanceBinGkeys() {
    // Gkeys compared against each ITV's bin abn gkey in shouldEvictItvFromCurrentPosition.
    return getDataAccessor().collectRechargeOrMaintenanceBinGkeys();
  }

  protected Set<Long> collectTempBlockedBins(@NotNull Collection<Long> inBinGkeys) {
    // Receives only non-null bin gkeys, already stripped by the caller.
    return getDataAccessor().collectTempBlockedBins(inBinGkeys);
  }
}
