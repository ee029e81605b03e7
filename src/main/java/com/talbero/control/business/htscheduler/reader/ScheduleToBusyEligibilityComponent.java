package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Sets the eligible move kinds of each worker due for scheduling. Idle workers get every kind;
 * busy workers get a reduced set or nothing. A busy worker that fails every rule gets no set from
 * this class, so it keeps whatever eligible kinds it already had.
 */
public class ScheduleToBusyEligibilityComponent extends AbstractHtSchedulerDataProviderComponent {

  /**
   * {@inheritDoc}
   */
  @Override
  public void doRun() {
    assignEligibleMoveKinds();
  }
  
  /**
   * This handler relies on a list of workers to be scheduled. This list cannot be empty.
   */
  @Override
  public boolean shouldRun() {
	return !getModel().getAhtWorkersForScheduling().isEmpty();
  }

  /**
   * For each worker available assign eligible move kinds.
   */
  public void assignEligibleMoveKinds() {

    for (IAhtWorker worker : getModel().getAhtWorkersForScheduling()) {
      // Any worker the model does not report as busy is treated as idle, so it is the only case
      // that can receive the rail move kinds.
      if (getModel().isBusy(worker.getGkey()) == false) {
        assignEligibleMoveKindsForIdleWorker(worker);
      } else {
        assignEligibleMoveKindsForBusyWorker(worker);
      }
    }
  }

  /**
   * An idle worker is eligible for all move kinds.
   * @param inIdleWorker is an idle worker
   */
  public void assignEligibleMoveKindsForIdleWorker(@NotNull IAhtWorker inIdleWorker) {
    assignIdleMoveKinds(inIdleWorker);
  }

  /**
   * A worker eligible for schedule-to-busy assignment can dispatch lift or any move kind if certain rules hold true.
   */
  protected void assignEligibleMoveKindsForBusyWorker(@NotNull IAhtWorker inBusyWorker) {
    // The twin rule runs before the ongoing move is looked up. A worker carrying twins that fail
    // it is dropped without checking its destination.
    if (getModel().isCarryingTwin(inBusyWorker.getGkey())
            && !isTwinDeliveryEligibleForScheduleToBusy(inBusyWorker.getGkey(), inBusyWorker.getNameKey())) {
      LOGGER.debug("Worker is busy carrying twins, not eligible for schedule-to-busy: " + inBusyWorker.getNameKey());
      return;
    }

    IHtCandidateMove ongoingWi = getOngoingMoveForItv(inBusyWorker.getGkey());
    if (ongoingWi == null) {
      LOGGER.debug("Worker is busy, but no ongoing WI found for worker: " + inBusyWorker.getNameKey());
      return;
    }
    assignMoveKindsForBusyWorkerBasedOnDestination(inBusyWorker, ongoingWi);
  }

  /**
   * Decide what move kinds may be assigned to a busy worker based on the worker's planned destination waypoint.
   */
  protected void assignMoveKindsForBusyWorkerBasedOnDestination(
          @NotNull IAhtWorker inBusyWorker, @NotNull IHtCandidateMove inOngoingWi) {
    IAhtWaypoint workerPlannedDestination = inBusyWorker.getPlannedDestination();

    if (workerPlannedDestination == null) {
      LOGGER.debug("Worker is busy, but planned destination is null for worker: " + inBusyWorker.getNameKey());
      return;
    }

    boolean isDeliveringToWatersideTp = isWatersideOrCantilever(workerPlannedDestination);
    boolean isDeliveringToAsynchronousTp = isAsynchronousTp(workerPlannedDestination);
    // The model takes a Long gkey, so the worker's Serializable gkey is cast here. A non-Long gkey
    // would throw ClassCastException.
    boolean isWorkerEnrouteOrAtDestination = getModel().isItvEnrouteOrAtDestination((Long) inBusyWorker.getGkey());
    boolean isAscDispatchedToCollectFromWorker = isAscDispatchedToCollectFromItv(inOngoingWi.getWiGkey());

    // This check comes before the load rule and returns early. A worker heading to a waterside or
    // cantilever TP never reaches the QC check below, even when its ongoing move is a vessel load.
    if (isDeliveringToWatersideTp && isWorkerEnrouteOrAtDestination) {
      // Worker may be eligible when delivering to waterside.
      assignEligibleMoveKindsForWorkerDeliveringToWaterside(inBusyWorker, isDeliveringToAsynchronousTp, isAscDispatchedToCollectFromWorker);
      return;
    }

    // Outside waterside or cantilever TPs, only a vessel load can qualify. It must also be en
    // route or at its destination, and the QC must be expected to take it.
    boolean isDeliveringLoad = WiMoveKindEnum.VeslLoad.equals(inOngoingWi.getWiMoveKind());
    if (isDeliveringLoad && isWorkerEnrouteOrAtDestination && isQcExpectedToPickOngoingLoad(inOngoingWi.getWiGkey())) {
      LOGGER.debug("Worker eligible for schedule-to-busy for all move kinds: " + inBusyWorker.getNameKey());
      assignDefaultEligibleMoveKinds(inBusyWorker);
      return;
    }

    logWorkerNotEligible(inBusyWorker, inOngoingWi, isDeliveringToWatersideTp, isDeliveringToAsynchronousTp, isWorkerEnrouteOrAtDestination, isAscDispatchedToCollectFromWorker);
  }

  /**
   * Decide whether a worker delivering to a waterside TP is eligible for schedule to busy.
   * A worker can be eligible only if its OMOVE WI has already been assigned to an ASC OR is delivering to an
   * Asynchronous TP.
   *
   * @param inBusyWorker The worker in question.
   * @param inIsDeliveringToAsynchronousTp Whether the worker is delivering to asynchronous TP.
   * @param inIsAscDispatchedToCollectFromWorker Whether an ASC is dispatched to collect from the worker.
   */
  public void assignEligibleMoveKindsForWorkerDeliveringToWaterside(
          @NotNull IAhtWorker inBusyWorker, boolean inIsDeliveringToAsynchronousTp,
          boolean inIsAscDispatchedToCollectFromWorker) {

    // For an asynchronous TP, ASC dispatch is not consulted; lift capability alone decides.
    if (inIsDeliveringToAsynchronousTp) {

      if (!inBusyWorker.isCheLiftCapable()) {
        // Non-lift capable workers delivering to an asynchronous TP are not eligible
        LOGGER.debug("Worker delivering to asynchronous tp not lift capable, ineligible for schedule-to-busy: " + inBusyWorker.getNameKey());
        return;
      }

      LOGGER.debug("Worker eligible for schedule-to-busy for all move kinds: " + inBusyWorker.getNameKey());
      assignDefaultEligibleMoveKinds(inBusyWorker);
    } else {

      // For a direct interchange TP, only the load kind is granted, and only once an ASC is
      // dispatched to take the move off the ITV.
      if (inIsAscDispatchedToCollectFromWorker) {
        // Worker eligible when ASC is scheduled to pick the OMOVE load from ITV
        LOGGER.debug("Worker eligible for schedule-to-busy for LOAD move kind: " + inBusyWorker.getNameKey());
        assignLoadMoveKind(inBusyWorker);
      } else {  // Direct interchange to waterside TP, not eligible for STB
        LOGGER.debug("Worker delivering to direct interchange TP is not eligible for schedule-to-busy: " + inBusyWorker.getNameKey());
      }
    }

  }

  /**
   * Determines whether a twin delivery is eligible for schedule to busy
   * @param inWorkerGkey Gkey of worker to look for a delivering twin-load with matching destinations
   * @param inWorkerName Busy worker name for logging
   * @return true if the twins are a load or are not delivered to different TPs
   */
  protected boolean isTwinDeliveryEligibleForScheduleToBusy(@NotNull Serializable inWorkerGkey,
                                                            @NotNull String inWorkerName) {
    List<IHtCandidateMove> deliveryWiList = getModel().getOngoingWorkInstructions(inWorkerGkey);

    if (deliveryWiList.isEmpty()) {
      LOGGER.warn("No ongoing work instruction found for worker " + inWorkerName + " with gkey " + inWorkerGkey);
      return false;
    }

    // The move kind of the first ongoing WI stands for the whole twin. A load passes without
    // comparing destinations.
    boolean isLoad = WiMoveKindEnum.VeslLoad.equals(deliveryWiList.get(0).getWiMoveKind());
    if (isLoad) {
      // Delivering twin-load, might be eligible
      LOGGER.debug(inWorkerName + " is delivering twin-load, might be eligible subject to schedule to busy rules");
      return true;
    }

    // The first two ongoing WIs are compared as the twin pair.
    if (!isTwinDeliveryToDifferentTp(deliveryWiList.get(0), deliveryWiList.get(1))) {
      // Delivering non-load twins that are not bound for different TPs
      LOGGER.debug(inWorkerName + " is delivering twins, might be eligible subject to schedule to busy rules");
      return true;
    }

    // Delivering twins to different TPs
    LOGGER.debug(inWorkerName + " is delivering twins to different TPs, not eligible for schedule to busy");
    return false;
  }

  /**
   * Determines whether the twins of the given W/Is are dispatched to different TPs
   * @param inWi Work instruction that is delivering a twin to an ASC
   * @param inWi2 Work instruction that is delivering a twin to an ASC
   * @return true if the given W/Is are dispatched to different TPs
   */
  protected boolean isTwinDeliveryToDifferentTp(@NotNull IHtCandidateMove inWi, @NotNull IHtCandidateMove inWi2) {
    Long destBinGkey1 = inWi.getWiToPositionBinGkey();
    Long destBinGkey2 = inWi2.getWiToPositionBinGkey();

    AbstractBin destBin1 = destBinGkey1 != null ? getBin(destBinGkey1) : null;
    AbstractBin destBin2 = destBinGkey2 != null ? getBin(destBinGkey2) : null;

    // If either destination bin gkey is null or its bin is not found, the twins count as going to
    // the same TP, so the delivery stays eligible. A true from the position check is read as
    // different TPs.
    return destBin1 != null && destBin2 != null ? shouldAhtMoveBetweenPositions(destBin1, destBin2) : false;
  }

  protected AbstractBin getBin(@NotNull Long inBinGkey) {
    return (AbstractBin) getHibernateApi().get(AbstractBin.class, inBinGkey);
  }

  protected boolean shouldAhtMoveBetweenPositions(@NotNull AbstractBin inDestBin1, @NotNull AbstractBin inDestBin2) {
    return ControlUtils.shouldAhtMoveBetweenPositions(inDestBin1, inDestBin2);
  }

  protected void logWorkerNotEligible(@NotNull IAhtWorker inBusyWorker, @NotNull IHtCandidateMove inOngoingWi,
                                      boolean inIsDeliveringToWatersideTp, boolean inIsDeliveringToAsynchronousTp,
                                      boolean inIsWorkerEnrouteOrAtDestination, boolean inIsAscDispatchedToCollectFromWorker) {
    // The message is only built when debug logging is on.
    if (LOGGER.isDebugEnabled()) {
      StringBuilder builder = new StringBuilder(inBusyWorker.getNameKey()).append(" is busy and not eligible for schedule-to-busy: decision variables are:");
      builder.append("ongoing move:").append(inOngoingWi.describeWi());
      builder.append(", inIsDeliveringToWatersideTp=").append(inIsDeliveringToWatersideTp);
      builder.append(", inIsDeliveringToAsynchronousTp=").append(inIsDeliveringToAsynchronousTp);
      builder.append(", inIsWorkerEnrouteOrAtDestination=").append(inIsWorkerEnrouteOrAtDestination);
      builder.append(", inIsAscDispatchedToCollectFromWorker=").append(inIsAscDispatchedToCollectFromWorker);
      LOGGER.debug(builder);
    }
  }

  /**
   * Check if the QC of the PoW resolved for the given WI is expected to pick up the ongoing load.
   * @param inWiGKey Work Instruction GKey
   * @return true if the QC is deemed active and its portal trolley or a platform position is available
   */
  public boolean isQcExpectedToPickOngoingLoad(@NotNull Serializable inWiGKey) {
    // With no PoW or no PoW status this returns false, so the load rule cannot make the worker
    // eligible.
    Long powGkey = getModel().resolvePowForWi(inWiGKey);
    if (powGkey == null) {
      LOGGER.warn("Cannot resolve PoW for in WI: " + inWiGKey);
      return false;
    }

    IQcPowOccupancyStatus qcStatus = getModel().getPowStatus(powGkey);

    if (qcStatus == null) {
      LOGGER.warn("No PoW status found in model for Pow: " + powGkey);
      return false;
    }
    // An active QC alone is not enough. It also needs the portal trolley or at least one free
    // platform position, so an active QC with no trolley and a count of 0 gives false.
    return qcStatus.isQcDeemedToBeActive() && (qcStatus.isPortalTrolleyAvailable() || qcStatus.getPlatformPosAvailableCount() > 0);
  }


  /**
   * Check if the given ITV's current move is to be collected from it by an ASC.
   * @param inItvWiGkey Current ITV move gkey
   * @return true if an ASC is dispatched to collect the ITV's current move, false otherwise
   */
  protected boolean isAscDispatchedToCollectFromItv(@NotNull Long inItvWiGkey) {
    return getModel().isAscDispatched(inItvWiGkey);
  }

  /**
   * Assign the LOAD move kind only as eligible for the given worker.
   * @param inWorker The worker to assign the eligible move kinds to.
   */
  public void assignLoadMoveKind(@NotNull IAhtWorker inWorker) {
    inWorker.setEligibleMoveKinds(ImmutableList.of(WiMoveKindEnum.VeslLoad));
  }

  /**
   * Assigns all move kinds to the given worker.
   * @param inWorker We don't really care what is happening with this truck, he is most welcome to any work we have available.
   */
  public void assignIdleMoveKinds(@NotNull IAhtWorker inWorker) {
    inWorker.setEligibleMoveKinds(getAllMoveKinds());
  }

  /**
   * Assigns default move kinds to the worker assignment.
   * @param inWorker An AutoTruck worker that needs eligible move kinds to be set.
   */
  public void assignDefaultEligibleMoveKinds(@NotNull IAhtWorker inWorker) {
    inWorker.setEligibleMoveKinds(getDefaultEligibleMoveKinds());
  }

  protected boolean isWatersideOrCantilever(@NotNull IAhtWaypoint inWaypoint) {
    return ZoneLocationGroupType.WATERSIDE.equals(inWaypoint.getTransferPositionType()) ||
            ZoneLocationGroupType.CANTILEVER.equals(inWaypoint.getTransferPositionType());
  }

  public boolean isAsynchronousTp(@NotNull IAhtWaypoint inWaypoint) {
    return inWaypoint.getTransferType().isAsynchronous();
  }

  /**
   * The move kinds a busy worker eligible for schedule-to-busy may be assigned.
   */
  public Collection<WiMoveKindEnum> getDefaultEligibleMoveKinds() {
    // Rail kinds are left out, so only idle workers are ever given RailDisch or RailLoad.
    return ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
  }

  public Collection<WiMoveKindEnum> getAllMoveKinds() {
    return ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
  }

  private static final Logger LOGGER = Logger.getLogger(ScheduleToBusyEligibilityComponent.class);
}
