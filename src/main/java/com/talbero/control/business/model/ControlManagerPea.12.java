package com.talbero.control.business.model;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.util.CompassDirectionUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.UnitTransferAllowedCheck;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.external.control.IUnitTransferAllowedValidationHandler;
import com.talbero.external.control.TransferAllowedValidatorPropertyMappings;
import com.talbero.external.control.UnitTransferAllowedExtensionContext;
import com.talbero.external.control.UnitTransferAllowedExtensionResponse;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.yard.business.atoms.LinearOriginEnum;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Control-side answers about work assignments, work instructions and vessel berthing, used to
 * decide transfers, cancellation, door direction and drive feasibility.
 */
public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {

  private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);

  @Override
  public boolean isUnitTransferAllowed(@NotNull final Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {

    IUnitTransferAllowedValidationHandler validator = (IUnitTransferAllowedValidationHandler) PortalApplicationContext.getBean("unitTransferAllowedValidationHandler");
    UnitTransferAllowedExtensionContext context = new UnitTransferAllowedExtensionContext(inProperties);
    UnitTransferAllowedExtensionResponse response = (UnitTransferAllowedExtensionResponse) (Object) validator.invoke(context);

    // An installed, enabled extension has the final say. The built-in check runs only when there
    // is no extension or it is disabled; any other status returns the extension's own answer.
    if (response.hasStatus(ExtensionResponseStatus.NO_EXTENSION) || response.hasStatus(ExtensionResponseStatus.EXTENSION_DISABLED)) {
      LOGGER.debug("No Extension Available or Extension Disabled for UnitTransferAllowedValidator, executing default implementation.");
      return new UnitTransferAllowedCheck(inProperties).validateUnitTransferAllowed();
    }

    return response.isUnitTransferAllowed();
  }

  @Override
  public WorkInstruction createNextWiForUnitDischargeOnQc(@NotNull WorkAssignment inQcWorkAssignment, @NotNull UnitYardVisit inUyv,
                                                          @NotNull LocPosition inDestPosition) throws BizViolation {
    WorkQueue wq = findCurrentDischargeWorkQueueForPow(inQcWorkAssignment, inUyv.getUyvUfv());
    // The WI may be an existing one, so its estimated move time is overwritten here as well.
    WorkInstruction workInstruction = WorkInstruction.findOrCreateWorkInstructionToPosition(inUyv, inDestPosition, wq);
    workInstruction.setEstimatedMoveTime(ArgoUtils.timeNow());
    return workInstruction;
  }

  @Override
  public WorkQueue findCurrentDischargeWorkQueueForPow(@NotNull WorkAssignment inQcWorkAssignment, @NotNull UnitFacilityVisit inUnitFacilityVisit) {
    IWorkFinder workFinder = (IWorkFinder) Roastery.getBean("workFinder");

    PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(inQcWorkAssignment.getWorkassignmentChe().getCheId(), inQcWorkAssignment.getWorkassignmentYard());
    LocPosition arrivePosition = inUnitFacilityVisit.getUfvArrivePosition();
    CarrierVisit cv = arrivePosition.resolveInboundCarrierVisit();
    // A unit with no resolvable inbound carrier visit is looked up with a null visit id.
    String cvId = (cv != null) ? cv.getCvId() : null;
    return workFinder.findCurrentDischWorkQueueForPOW(qcPow, cvId);
  }

  @Override
  public boolean isCancellableAgvWorkAssignment(@NotNull WorkAssignment inWorkAssignment) {
    MessageCollector mc = ContextHelper.getThreadMessageCollector();
    String notCancellableMessageString = "WA(%s) is not cancellable since %s";

    // Check that the workAssignment is accepted
    WaStatusEnum waStatusEnum = inWorkAssignment.getWorkassignmentStatusEnum();
    // Only an ACCEPTED assignment can be cancelled; any other status, including null, adds a
    // warning.
    if (!WaStatusEnum.ACCEPTED.equals(waStatusEnum)) {
      if (LOGGER.isDebugEnabled()) {
        String cause = String.format("WorkAsssignment Status is %s", waStatusEnum);
        LOGGER.debug(String.format(notCancellableMessageString, inWorkAssignment.describeWa(), cause));
      }
      mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_WA_STATUS, null, inWorkAssignment.describeWa(), waStatusEnum);
    }

    // Check that the CHE is an AGV or auto truck
    Che che = inWorkAssignment.getWorkassignmentChe();
    CheKindEnum cheKindEnum = che.getCheKindEnum();
    if (!che.isAgvOrAutoTruck()) {
      if (LOGGER.isDebugEnabled()) {
        String cause = String.format("Che kind is %s", cheKindEnum);
        LOGGER.debug(String.format(notCancellableMessageString, inWorkAssignment.describeWa(), cause));
      }
      mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_CANCELLABLE_CHE_KIND, null, inWorkAssignment.describeWa(), cheKindEnum);
    }

    // Check if the AGV is laden
    if (ControlUtils.isTheCheLaden(che)) {
      if (LOGGER.isDebugEnabled()) {
        String cause = "Che is laden";
        LOGGER.debug(String.format(notCancellableMessageString, inWorkAssignment.describeWa(), cause));
      }
      mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_CANCELLABLE_CHE_LADEN, null, inWorkAssignment.describeWa(), true);
    }

    // Check that AGV's last known position is QC transfer zone
    LocPosition cheLastKnownPosition = che.getCheLastKnownLocPos();
    // Cancellation is allowed only while the vehicle waits at the QC transfer zone.
    if (!cheLastKnownPosition.isQcTransferZonePosition()) {
      if (LOGGER.isDebugEnabled()) {
        String cause = String.format("CheLastKnownPosition(%s) is not QCTP", che.getCheLastKnownLocPos());
        LOGGER.debug(String.format(notCancellableMessageString, inWorkAssignment.describeWa(), cause));
      }
      mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_CANCELLABLE_CHE_NOT_AT_QCTP, null, inWorkAssignment.describeWa(), che.getCheLastKnownLocPos());
    }
    // The collector belongs to the thread, not this call, so a WARNING appended earlier in the
    // same thread also makes this return false. Each check runs even after an earlier one fails,
    // so every reason is reported together.
    return !mc.containsMessageLevel(MessageLevel.WARNING);
  }

  /**
   * Records a unit transfer allowed event for an identify during a QC move, including the unit reference.
   *
   * @param inUfv - The UnitFacilityVisit of the container being identified.
   * @param unitRef - The reference on the container that the user types into the Control Terminal.
   * @param inQcWorkAssignment - The WorkAssignment for the identified container.
   * @throws BizViolation If the EventType could not be resolved.
   */
  private static void recordServiceEventForIdentify(final UnitFacilityVisit inUfv, final String unitRef, final WorkAssignment inQcWorkAssignment) throws BizViolation {
    EventType eType = EventType.resolveIEventType(EventEnum.UNIT_TRANSFER_ALLOWED);
    FieldChanges extraFieldChanges = new FieldChanges();
    extraFieldChanges.setFieldChange(new FieldChange(ControlBizMetafield.QC_UNIT_REFERENCE, unitRef));
    getServicesManager().recordEvent(eType, null, null, null, null, inUfv.getUfvUnit(), null, extraFieldChanges, null, inQcWorkAssignment, null);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public LinearOriginEnum findLinearOriginForWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
    // No berthing means no linear origin, so null is returned.
    VesselVisitBerthing vvb = getVesselVisitBerthing(inWorkInstruction);
    if (vvb == null) {
      return null;
    }

    return getBerthingBollardsLinearOrigin(vvb);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public CompassDirectionEnum findVesselCompassDirectionForWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
    VesselVisitBerthing vvb = getVesselVisitBerthing( inWorkInstruction );
    // Unlike the other berthing lookups, this one never returns null; a missing berthing reports
    // UNKNOWN.
    if( vvb == null ) {
      return CompassDirectionEnum.UNKNOWN;
    }

    CompassDirectionEnum vcd = getVesselCompassDirection( vvb );
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("findVesselCompassDirectionForWorkInstruction(" +inWorkInstruction.describeWi() +
                         ") returning " + vcd + ", VesselVisitBerthing BrthgPosition = " + vvb.getBrthgPosition()
                         +", BrthgShipSideTo = " + vvb.getBrthgShipSideTo() +
                         ", BerthCompassDirection = " + getBerthCompassDirection(vvb));
    }
    return vcd;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public Boolean findVesselHighBollardForwardIndicatorForWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {

    VesselVisitBerthing vvb = getVesselVisitBerthing(inWorkInstruction);
    // Null here means the indicator could not be determined, not false.
    if (vvb == null) {
      return null;
    }

    return getHighBollardForwardIndicator(vvb);
  }

  /**
   * Only vessel discharge and vessel load moves can resolve a berthing; every other move kind, and
   * any missing piece along the way, gives null. The berthing returned is always the vessel
   * visit's last berthing.
   */
  @Override
  @Nullable
  public VesselVisitBerthing getVesselVisitBerthing(@Nullable WorkInstruction inWorkInstruction) {
    if(inWorkInstruction == null) {
      return null;
    }
    // Find the UFV referred by the WI
    UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
    if (ufv == null) {
      LOGGER.debug("ufv is null");
      return null;
    }
    WiMoveKindEnum wiMoveKindEnum = inWorkInstruction.getWiMoveKind();
    if (wiMoveKindEnum == null) {
      LOGGER.debug("wiMoveKindEnum is null");
      return null;
    }
    CarrierVisit carrierVisit = null;
    LocPosition locPosition = null;
    if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {
      // for discharge moves, the LocPosition is from the UFV
      locPosition = ufv.getUfvLastKnownPosition();
      if (locPosition == null) {
        LOGGER.debug("locPosition for WI " + inWorkInstruction.describeWi() + " is null");
        return null;
      }
      // For discharge the effective inbound carrier visit wins; a different visit on the work
      // queue is only logged and never used.
      try {
        carrierVisit = InventoryControlUtils.getEffectiveInboundCarrierVisitForDischarge(ufv);

        WorkQueue wiWq = inWorkInstruction.getWiWorkQueue();
        // Not expected to be null; logged to help diagnose this scenario.
        if (wiWq == null) {
          // A missing work queue makes the whole lookup return null, even when the inbound carrier
          // visit was already found.
          LOGGER.error("getVesselVisitBerthing() found NULL WQ for : " + inWorkInstruction.describeWi());
          return null;
        }
        CarrierVisit wqCarrierVisit = wiWq.getOwnerFromLocation();
        // Log when the WQ's carrier visit differs from the effective inbound carrier visit.
        if ((wqCarrierVisit != null) && !wqCarrierVisit.equals(carrierVisit)) {
          LOGGER.warn("getVesselVisitBerthing() found CV " + wqCarrierVisit + " determined via WQ " + inWorkInstruction.getWiWorkQueue() + " of " +
                            inWorkInstruction.describeWi() + " to be different from CV " + carrierVisit + " returned by getEffectiveInboundCarrierVisitForDischarge(); "
                            + "UFV lastKnownPos = " + locPosition + ", UfvActualIbCv = " + ufv.getUfvActualIbCv());
        }
      } catch (BizViolation inBizViolation) {
        LOGGER.error("Exception determining effective InboundCarrierVisit for discharge move: " +
                           inWorkInstruction.describeWi() + " - " + inBizViolation.getLocalizedMessage());
        return null;
      }
    } else if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
      // for load moves, the LocPosition is from the WI
      locPosition = inWorkInstruction.getWiPosition();
      if (locPosition == null) {
        return null;
      }
      // find the outbound carrier visit, falling back to the position
      if (ufv.treatAsFlexLoadEmpty()) {
        carrierVisit = locPosition.resolveOutboundCarrierVisit();
      } else {
        // Otherwise the unit's intended outbound visit comes first, and the position is used only
        // when that is null.
        carrierVisit = ufv.getUfvIntendedObCv();
        if (carrierVisit == null) {
          LOGGER.debug("Outbound carrierVisit for " + ufv + " is null. Attempting to obtain it from position");
          carrierVisit = locPosition.resolveOutboundCarrierVisit();
        }
      }
    } else {
      // for non vessel moves, there is no loc position
      LOGGER.debug("for non-vessel moves, there is no loc position");
      return null;
    }

    if (carrierVisit == null) {
      LOGGER.debug("carrierVisit is null");
      return null;
    }

    VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(carrierVisit);
    if (vvd == null) {
      LOGGER.debug("VesselVisitDetails for " + carrierVisit + " is null");
      return null;
    }

    VesselVisitBerthing vvb = vvd.getLastBerthing();
    if (vvb == null) {
      LOGGER.debug("VesselVisitBerthing for " + vvd + "(for visit " + carrierVisit + ") is null");
      return null;
    }
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("Visit berthing found: " + vvb.toString());
    }
    return vvb;
  }

  @NotNull
  private static ServicesManager getServicesManager() {
    return (ServicesManager)Roastery.getBean("servicesManager");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public CompassDirectionEnum getPlannedDoorDirectionOnVessel(@NotNull WorkInstruction inWorkInstruction) {
    CarrierVisit cv = ControlUtils.findCarrierVisit(inWorkInstruction, inWorkInstruction.getWiToPosition(), inWorkInstruction.getWiUfv());
    // Each missing link from carrier visit to berthing yields UNKNOWN with a warning instead of an
    // exception.
    if (cv == null) {
      LOGGER.warn(String.format("unknown door direction since unknown CarrierVisit referenced for WI(%s)", inWorkInstruction));
      return CompassDirectionEnum.UNKNOWN;
    }

    VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
    if (vvd == null) {
      LOGGER.warn("unknown door direction since VesselVisitDetail is null for CarrierVisit: " + cv);
      return CompassDirectionEnum.UNKNOWN;
    }

    VesselVisitBerthing vvb = vvd.getLastBerthing();
    if (vvb == null) {
      LOGGER.warn("unknown door direction since VesselVisitBerthing is null for CarrierVisit: " + cv);
      return CompassDirectionEnum.UNKNOWN;
    }

    // The planned door faces the bow's direction when FWD and the opposite direction when AFT. For
    // a bow direction D, FWD gives D and AFT gives the opposite of D.
    CompassDirectionEnum compassDirectionBow = getVesselCompassDirection(vvb);
    CompassDirectionEnum compassDirectionStern = CompassDirectionUtils.getOppositeDirection(compassDirectionBow);

    DoorDirectionEnum doorDirectionEnum = inWorkInstruction.getWiDoorDirection();
    boolean doorDirectionIsAft = DoorDirectionEnum.AFT.equals(doorDirectionEnum);
    boolean doorDirectionIsFwd = DoorDirectionEnum.FWD.equals(doorDirectionEnum);
    // A null door direction, one that is neither FWD nor AFT, or an unknown bow direction all give
    // UNKNOWN rather than a guess.
    if (CompassDirectionEnum.UNKNOWN.equals(compassDirectionBow) || !(doorDirectionIsAft || doorDirectionIsFwd)) {
      LOGGER.debug(String.format("door direction(%s) for WI(%s) is unknown", doorDirectionEnum != null ? doorDirectionEnum.getKey() : null,
                                 ControlUtils.describeWi(inWorkInstruction)));
      return CompassDirectionEnum.UNKNOWN;
    }

    return doorDirectionIsFwd ? compassDirectionBow : compassDirectionStern;
  }

  @Override
  public void cancelDriveInstruction(@NotNull WorkAssignment inWorkAssignment) {
    // Find any drive instructions associated with the WA; If present, cancel their status
    DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(inWorkAssignment);
    if (driveInstruction != null) {
      LOGGER.info(inWorkAssignment.describeWa() + " is " + inWorkAssignment.getWorkassignmentStatusEnum() + ", marking " + driveInstruction + "," + DriveInstructionStatusEnum.CANCELED.getKey());
      driveInstruction.updateDiStatus(DriveInstructionStatusEnum.CANCELED);
    }
  }

  /**
   * True only if the UTR's work assignment is still active and its job step state equals the
   * expected one. Its last known position must also have a bin, be a transfer zone, and belong to
   * the same block as the WI's from-position or to that block's transfer zones.
   */
  @Override
  public boolean isUtrDispatchedToCollectWiConfirmedInTz(@NotNull WorkInstruction inWorkInstruction,
                                                         @NotNull CheJobStepStateEnum inExpectedInJobStepState) {
    WorkAssignment utrWa = inWorkInstruction.getWiItvWorkAssignment();
    if (utrWa == null) {
      LOGGER.debug("There is no work assignment referenced by the work instruction for this UTR move [" + inWorkInstruction.describeWi() + "]");
      return false;
    }
    // Completed or expired assignments no longer count as a dispatch.
    if (!utrWa.hasSomeActiveStatus()) { //if not complete or expired
      LOGGER.debug(utrWa.describeWa() + " has status " + utrWa.getWorkassignmentStatusEnum());
      return false;
    }
    Che utr = utrWa.getWorkassignmentChe();
    if (utr == null) {
      LOGGER.debug("There is no CHE referenced by the work assignment which is referenced by the wi [" + inWorkInstruction.describeWi() + ", " + utrWa.describeWa() + "]");
      return false;
    }
    CheJobStepStateEnum utrJobStepState = utr.getCheJobStepStateEnum();
    if (!inExpectedInJobStepState.equals(utrJobStepState)) {
      LOGGER.debug("The job step state " + utrJobStepState + " of " + utr + " is not as expected [" + inExpectedInJobStepState + "]");
      return false;
    }
    LocPosition utrLastKnownPosition = utr.getCheLastKnownLocPos();
    // The bin is required before the transfer-zone test, so a position without a bin is rejected
    // here.
    if (utrLastKnownPosition == null || utrLastKnownPosition.getPosBin() == null) {
      LOGGER.debug("The UTR's last known position is null or has no bin [" + utr + ", " + inWorkInstruction.describeWi() + ", " + utrWa.describeWa() + ", last known position=" + utrLastKnownPosition + "]");
      return false;
    }
    if (!utrLastKnownPosition.isTransferZone()) {
      return false;
    }
    return ControlUtils.doPositionsBelongToSameBlockOrItsTransferZones(inWorkInstruction.getWiFromPosition(), utrLastKnownPosition);
  }

  @Override
  public boolean existsValidItvDriveTimeBetween(AbstractBin inOrigin, AbstractBin inDestination) throws BizViolation {
    IAhtWaypoint origWp = AgvModelHelper.createAgvWaypoint(inOrigin);
    IAhtWaypoint destWp = AgvModelHelper.createAgvWaypoint(inDestination);

    IDriveTimeManager driveTimeManager = (IDriveTimeManager) Roastery.getBean("driveTimeManager");
    // A placeholder worker lets the drive time be asked for without a real vehicle, using the
    // repositioning step state.
    IAhtWorker dummyWorker = new AhtWorker("DUMMY_WORKER", "DUMMY_WORKER");
    double distance = driveTimeManager.getDriveTime(dummyWorker, origWp, destWp, CheJobStepStateEnum.REPOSITIONING, null, null);
    // The value is a drive time; anything at or above INVALID_DRIVE_TIME means no valid route
    // between the two bins.
    if (IDriveModel.INVALID_DRIVE_TIME <= distance) {
      return false;
    } else {
      return true;
    }
  }
}
