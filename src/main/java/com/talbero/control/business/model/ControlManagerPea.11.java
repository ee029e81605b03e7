package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.external.control.TransferAllowedValidatorPropertyMappings;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.services.business.ServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;
import com.talbero.vessel.business.operation.CellSection;
import com.talbero.vessel.business.operation.CellStack;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardBinModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {
  private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);


  /**
   * Diverts the given wi and the other wis of the same QC transaction to the apron.
   *
   * @param inWorkInstruction The input wi
   */
  @Override
  public void divertWisOfSameQcTranToApron(@NotNull WorkInstruction inWorkInstruction) {
    // The originating wi is updated first. Its own ufv is skipped in the loop so it is not
    // diverted twice.
    updateMoveToApron(inWorkInstruction);
    List<UnitFacilityVisit> ufvsInTran = getUfvsInSameQcTran(inWorkInstruction);
    for (UnitFacilityVisit ufv : ufvsInTran) {
      // no change to the originating move itself
      if (ufv.equals(inWorkInstruction.getWiUfv())) {
        continue;
      }
      WorkInstruction companionWi = ufv.getNextWorkInstruction();
      // A companion with no next work instruction is logged and skipped, so one unplanned unit
      // does not stop the others being diverted.
      if (companionWi == null) {
        LOGGER.warn(ufv.toString() + ", companion of " + inWorkInstruction.describeWi() + " in same QC transaction has no plan");
        continue;
      }
      updateMoveToApron(companionWi);
    }
  }

  @Override
  @Nullable
  public WorkInstruction updateMoveToApron(@NotNull WorkInstruction inWorkInstruction) {
    // Captured before updateWiPosition below overwrites the position. The appended bypass plan at
    // the end depends on this original target.
    LocPosition originalPlannedPos = inWorkInstruction.getWiToPosition();
    if (originalPlannedPos.isApron()) {
      LogUtils.forceLogAtInfo(LOGGER, inWorkInstruction.describeWi() + " is already planned to Apron");
      return null;
    }
    // Only vessel load, vessel discharge and shift-on-board moves can be diverted. Every other
    // kind returns null with no change.
    if (!WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind())
            && !WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind())
            && !WiMoveKindEnum.ShiftOnBoard.equals(inWorkInstruction.getWiMoveKind())) {
      LogUtils.forceLogAtInfo(LOGGER, "Invalid attempt to update a move with movekind "
              + inWorkInstruction.getWiMoveKind() + " to apron. Doing nothing");
      return null;
    }

    LocPosition alternatePosition = getApronBlockPosition();
    if (alternatePosition != null) {
      LocPosition fromPos = inWorkInstruction.getWiFromPosition();
      // A move that already starts at the apron is bypassed rather than diverted. The method
      // returns the input wi at once, so no extra plan is appended.
      if (fromPos.isApron()) {
        LogUtils.forceLogAtInfo(LOGGER, "Not diverting " + inWorkInstruction.describeWi() + " to apron, bypassing it");
        inWorkInstruction.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        return inWorkInstruction;
      }
      LogUtils.forceLogAtInfo(LOGGER, "Diverting " + inWorkInstruction.describeWi() + " to apron");
      inWorkInstruction.updateWiPosition(alternatePosition);
      //change kind of a load to YARDMOVE
      if (WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind())) {
        LogUtils.forceLogAtInfo(LOGGER, "Updating move kind " + inWorkInstruction.describeWi() + " to ["
                + WiMoveKindEnum.YardMove + "]");
        inWorkInstruction.updateWiMoveKind(WiMoveKindEnum.YardMove);
      }
    }

    //Append a new bypassed plan to the original planned position
    if (originalPlannedPos.isVesselPosition() || originalPlannedPos.isProtectedYardPosition()) {
      WorkInstruction newWi = WorkInstruction.createWorkInstruction(inWorkInstruction.getWiUyv(),
              inWorkInstruction.calculateNewWiMoveNumberNext(),
              inWorkInstruction.getWiWorkQueue(),
              inWorkInstruction.getWiSequence().intValue(),
              originalPlannedPos
      );
      LogUtils.forceLogAtInfo(LOGGER, "Appended a new plan " + newWi.describeWi() + ", and Bypassing it");
      newWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
      newWi.setEstimatedMoveTime(inWorkInstruction.getWiEstimatedMoveTime());
      HibernateApi.getInstance().saveOrUpdate(newWi);
      return newWi;
    }
    return null;
  }

  @Nullable
  private static LocPosition getApronBlockPosition() {
    Yard yard = ContextHelper.getThreadYard();
    AbstractBin ybm = yard.getYrdBinModel();
    AbstractBin apronBin = YardBinModel.findApronBlock(ybm.getAbnGkey());
    if (apronBin != null) {
      LocPosition alternatePosition = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
              LocTypeEnum.YARD,
              yard.getYrdId(),
              apronBin.getAbnName(),
              null,
              EquipBasicLengthEnum.BASIC20);
      return alternatePosition;
    }
    return null;
  }

  @Nullable
  private static DeckingRestrictionEnum getDeckingRestrictionEnum(@Nullable WorkAssignment inWorkAssignment, @Nullable QueueServerClass inPreferableTransferType) {
    // An ASH machine always forces ground decking, whatever transfer type is preferred. With no
    // ASH and no preferred type the result is null.
    if (inWorkAssignment != null) {
      if (CheKindEnum.ASH.equals(inWorkAssignment.getWorkassignmentChe().getCheKindEnum())) {
        return DeckingRestrictionEnum.GROUND;
      }
    }
    if (inPreferableTransferType == null) {
      return null;
    }
    // Synchronous maps to direct transfer and asynchronous to the rack. Anything else places no
    // decking restriction.
    if (inPreferableTransferType.isSynchronous()) {
      return DeckingRestrictionEnum.TRANSFER_DIRECT;
    } else if (inPreferableTransferType.isAsynchronous()) {
      return DeckingRestrictionEnum.TRANSFER_RACK;
    } else {
      return DeckingRestrictionEnum.NONE;
    }
  }

  @Nullable
  private static YardStowRqmntEnum getStowageRestrictionEnum(@Nullable WorkAssignment inWorkAssignment, @Nullable QueueServerClass inPreferableTransferType) {
    // Keeps the same mapping as getDeckingRestrictionEnum, but for stow requirement: ASH gives
    // ground, synchronous gives direct, asynchronous gives rack, and anything else gives either.
    if (inWorkAssignment != null) {
      if (CheKindEnum.ASH.equals(inWorkAssignment.getWorkassignmentChe().getCheKindEnum())) {
        return YardStowRqmntEnum.GROUND;
      }
    }
    if (inPreferableTransferType == null) {
      return null;
    }
    if (inPreferableTransferType.isSynchronous()) {
      return YardStowRqmntEnum.TRANSFER_DIRECT;
    } else if (inPreferableTransferType.isAsynchronous()) {
      return YardStowRqmntEnum.TRANSFER_RACK;
    } else {
      return YardStowRqmntEnum.EITHER;
    }
  }

  @Override
  public boolean isWorkQueueConfigured(@NotNull WorkQueue inWq, @Nullable CarrierVisit inCarrierVisit) {
    if (inCarrierVisit == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning WQ(%s) as unconfigured because %s", inWq.getWqName(), "no carrier visit was found"));
      }
      return false;
    }
    // Each check below reports the queue as unconfigured, in this order: no visit, no bin model,
    // no LCG mode, an estimated LCG mode, and the invalid quay offset token.
    ShipBinModel shipBinModel = (ShipBinModel) inCarrierVisit.getCarrierBinModel();
    if (shipBinModel == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning WQ(%s) as unconfigured because %s", inWq.getWqName(), "no ship bin model was found"));
      }
      return false;
    }

    ShipLcgsModeEnum lcgModeEnum = shipBinModel.getLcgModeEnum();
    if (lcgModeEnum == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning WQ(%s) as unconfigured because %s", inWq.getWqName(), "no ShipLcgsModeEnum was found"));
      }
      return false;
    }
    // Estimated LCGs are treated the same as missing ones, because an offset computed from them
    // would not be reliable.
    if (lcgModeEnum == ShipLcgsModeEnum.ESTIMATED) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning WQ(%s) as unconfigured because %s", inWq.getWqName(), "ShipLcgsModeEnum was Estimated"));
      }
      return false;
    }

    if (XPS_INVALIDQUAY1DOFFSET_TOKEN.equals(inWq.getWqVesselLcg())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning WQ(%s) as unconfigured because %s", inWq.getWqName(), "vessel LCG == XPS_INVALIDQUAY1DOFFSET_TOKEN"));
      }
      return false;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("WQ(%s) is configured", inWq.getWqName()));
    }
    return true;
  }

  /**
   * Find Work Instruction offset from WQ centre in cm.
   *
   * @param inWorkInstruction     The input wi
   * @param inVesselVisitBerthing The input carrier visit berthing
   * @return Work Instruction offset from WQ centre in cm
   */
  @Override
  public long findWiOffsetFromWqCenterInCm(@NotNull WorkInstruction inWorkInstruction, @Nullable VesselVisitBerthing inVesselVisitBerthing) {
    // Result is always one of three values: +305, -305 or 0 cm. Every early exit returns 0, so a
    // caller cannot tell "centred" from "could not be worked out".
    final long RACK_WIDTH = 305;
    final long NO_OFFSET = 0;


    final WorkQueue vesselWorkQueue = inWorkInstruction.getWiWorkQueue();
    if (vesselWorkQueue == null) {
      LOGGER.warn("findWiOffsetFromWqCenterInCm: Work queue is null for WI[gkey=" + inWorkInstruction + "]");
      return NO_OFFSET;
    }

    // retrieve the container length
    final UnitFacilityVisit wiUfv = inWorkInstruction.getWiUfv();
    if (wiUfv == null) {
      LOGGER.error("findWiOffsetFromWqCenterInCm: Unit Facility Visit is null for WI[gkey=" + inWorkInstruction + "]");
      return NO_OFFSET;
    }
    final EquipBasicLengthEnum basicLength = wiUfv.getBasicLength();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("WQ allows 40' containers(%s) and container length(%s)",
          vesselWorkQueue.getWqAllowCntr40(),
          basicLength != null ? basicLength.getKey() : null));
    }

    // 20' containers in a WQ that allows 40's only
    if (vesselWorkQueue.getWqAllowCntr40() && EquipBasicLengthEnum.BASIC20 == basicLength) {
      VesselVisitBerthing berthingForVesselWorkQueue;
      // A berthing passed in by the caller is used as is. Otherwise it is looked up, and any
      // failure in that lookup is logged and gives 0.
      if (inVesselVisitBerthing == null) {
        try {
          berthingForVesselWorkQueue = findBerthingForVesselWorkQueue(vesselWorkQueue);
        } catch (Exception e) {
          LOGGER.error(
              ExceptionUtils.getCaughtThrowableMessage(e, String.format("findBerthingForVesselWorkQueue(%s)", vesselWorkQueue)),
              e);
          return NO_OFFSET;
        }
      } else {
        berthingForVesselWorkQueue = inVesselVisitBerthing;
      }
      final CarrierVisit carrierVisit = berthingForVesselWorkQueue.getBrthgVvd().getCvdCv();
      // this validates that the workQueue and the ShipBinModel are configured
      if (isWorkQueueConfigured(vesselWorkQueue, carrierVisit)) {
        if (vesselWorkQueue.getWqAllowCntr40() && EquipBasicLengthEnum.BASIC20 == basicLength) {
          // now we need to know which side of the WQ centre is the WI
          // use the actual discharge or planned load location
          final LocPosition locPosition;
          // A discharge uses where the unit actually is, and a load uses its planned slot. Any
          // other move kind gives no offset.
          if (WiMoveKindEnum.VeslDisch == inWorkInstruction.getWiMoveKind()) {
            locPosition = wiUfv.getUfvLastKnownPosition();
          } else if (WiMoveKindEnum.VeslLoad == inWorkInstruction.getWiMoveKind()) {
            locPosition = inWorkInstruction.getWiPosition();
          } else {
            LOGGER.error(String.format("findWiOffsetFromWqCenterInCm: WI(%s) move kind(%s) is not as expected(Vessel Discharge/Load).",
                inWorkInstruction.getWiGkey(), inWorkInstruction.getWiMoveKind()));
            return NO_OFFSET;
          }

          if (locPosition == null) {
            LOGGER.error(String.format("findWiOffsetFromWqCenterInCm: LocPosition is null for WI(%s)", inWorkInstruction.getWiGkey()));
            return NO_OFFSET;
          }
          final AbstractBin posBin = locPosition.getPosBin();
          final AbstractBin parentBin;
          // A stack position is lifted to its parent section, because the row pairing fields read
          // below are taken from the section.
          if (AbstractBin.isBinInstanceOf(posBin, CellStack.class)) { //if stack, get parent
            parentBin = posBin.getAbnParentBin();
          } else if (AbstractBin.isBinInstanceOf(posBin, CellSection.class)) { //if section, use as is
            parentBin = posBin;
          } else {
            LOGGER.error(String.format("findWiOffsetFromWqCenterInCm: ParentBin is null for WI(%s)", inWorkInstruction.getWiGkey()));
            return NO_OFFSET;
          }
          final AbstractSection section = (AbstractSection) HibernateApi.getInstance().downcast(parentBin, AbstractSection.class);
          if (section == null) {
            LOGGER.error(
                String.format("findWiOffsetFromWqCenterInCm: Section is null for WI(%s) and parentBin(%s)", inWorkInstruction.getWiGkey(),
                    parentBin.getAbnGkey())
            );
            return NO_OFFSET;
          }


          //if the paired-into/paired-from value is more than the section slot value,
          //it means the Foreside direction
          final boolean isOffsetToForeside;
          // A non-zero paired-into row wins over paired-from, and zero counts as unset. For
          // example, row index 3 paired into 4 means foreside; paired into 2 means not foreside.
          if (section.getAsnRowPairedInto() != null && section.getAsnRowPairedInto() != 0) {
            isOffsetToForeside = (section.getAsnRowPairedInto() > section.getAsnRowIndex()); //isOffsetToFwd
          } else if (section.getAsnRowPairedFrom() != null && section.getAsnRowPairedFrom() != 0) {
            isOffsetToForeside = (section.getAsnRowPairedFrom() > section.getAsnRowIndex());
          } else {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("the section(%s) rowPairedInto and rowPairedFrom values are null/zero", section.getAbnGkey()));
            }
            return NO_OFFSET;
          }
          Boolean bollardForwardIndicator = getHighBollardForwardIndicator(berthingForVesselWorkQueue);
          if (bollardForwardIndicator == null) {
            return NO_OFFSET;
          }
          //if the BfvsForwardIndicator matches with the current WI position, the result is positive
          if (bollardForwardIndicator.equals(isOffsetToForeside)) {
            return RACK_WIDTH;
          } else {
            return (-1) * RACK_WIDTH;
          }
        }
      }
    }
    return NO_OFFSET;
  }

  @Override
  public List<Event> findDischargeSwapEventsFor(@NotNull WorkAssignment inItvReceiveWa) {
    List<EventType> eventTypes = new ArrayList<EventType>();
    eventTypes.add(EventType.findEventType(EventEnum.CHE_DISCHARGE_SWAP.getId()));
    Map<Class, Long> relatedEntities = new HashMap<Class, Long>();
    relatedEntities.put(WorkAssignment.class, inItvReceiveWa.getWorkassignmentGkey());
    // Looks only for discharge swap events on this assignment's CHE that are tied to this work
    // assignment's gkey.
    ServicesFinder servicesFinder = (ServicesFinder) Roastery.getBean("servicesFinder");
    return servicesFinder.findEventsWithRelatedEntities(inItvReceiveWa.getWorkassignmentChe(), relatedEntities, eventTypes, false);
  }

  /**
   * Validates and logs the auto-transfer event.
   */
  @Override
  public boolean validateAndRecordUnitTransferAllowed(@NotNull TransferAllowedValidatorPropertyMappings.OcrEvent inOcrEvent,
                                                      @NotNull String inUnitRef,
                                                      @NotNull WorkAssignment inWorkAssignment,
                                                      @Nullable UnitFacilityVisit inUfv,
                                                      @Nullable EquipNominalLengthEnum inContainerLength,
                                                      @Nullable Double inMeasuredWeightKg,
                                                      @Nullable EciCraneLiftMode inLiftMode,
                                                      @Nullable EciPosition inCurrentPosition) throws BizViolation {
    // A TROK or TRNO event is registered for every call, whichever way the validation goes.
    boolean unitTransferAllowed = validateUnitTransferAllowed(inOcrEvent, inUnitRef, inWorkAssignment, inUfv, inContainerLength,
        inMeasuredWeightKg, inLiftMode, inCurrentPosition);
    if (unitTransferAllowed) {
      registerEcEvent("TROK", new Date(), inWorkAssignment, inUnitRef, null, null, false, null);
      // The identify service event is recorded only for a permitted UNIT_CAPTURE_IDENTIFY event,
      // and never for a rejected one.
      if (TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY.equals(inOcrEvent)) {
        recordServiceEventForIdentify(inUfv, inUnitRef, inWorkAssignment);
      }
    } else {
      registerEcEvent("TRNO", new Date(), inWorkAssignment, inUnitRef, null, null, false, null);
    }
    return unitTransferAllowed;
  }

  /**
   * Validates the unit transfer event.
   */
  @Override
  public boolean validateUnitTransferAllowed(@NotNull TransferAllowedValidatorPropertyMappings.OcrEvent inOcrEvent,
                                             @NotNull String inUnitRef,
                                             @NotNull WorkAssignment inWorkAssignment,
                                             @Nullable UnitFacilityVisit inUfv,
                                             @Nullable EquipNominalLengthEnum inContainerLength,
                                             @Nullable Double inMeasuredWeightKg,
                                             @Nullable EciCraneLiftMode inLiftMode,
                                             @Nullable EciPosition inCurrentPosition) throws BizViolation {
    Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> properties = new EnumMap<>(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.class);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.OCR_EVENT_TYPE, inOcrEvent);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.UNIT_FACILITY_VISIT, inUfv);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.UNIT_REF_ID, inUnitRef);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.WORK_ASSIGNMENT, inWorkAssignment);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.CONTAINER_LENGTH, inContainerLength);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.MEASURED_WEIGHT_KG, inMeasuredWeightKg);
    // A missing lift mode is treated as a single lift.
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.LIFT_MODE, inLiftMode != null ? inLiftMode : EciCraneLiftMode.SINGLE);

    // Spreader orientation is only added for a QC platform or spreader position. For any other
    // position the key is left out of the map.
    if (inCurrentPosition != null && (EciPosition.isQcPlatformPosition(inCurrentPosition) || EciPosition.isQcSpreaderPosition(inCurrentPosition))) {
      SpreaderOrientation actualOrientation = inCurrentPosition.getQcSpreaderOrientation();
      properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.ACTUAL_SPREADER_ORIENTATION, actualOrientation);
    }
    // Visit ids come from the QC of the assignment's CHE, so the validator sees every carrier
    // visit at that crane.
    Collection<String> cvIdList = getControlFinder().findCarrierVisitIDsByQcLocation(inWorkAssignment.getWorkassignmentChe());
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, cvIdList);

    boolean unitTransferAllowed = isUnitTransferAllowed(properties);
    return unitTransferAllowed;
  }

}
