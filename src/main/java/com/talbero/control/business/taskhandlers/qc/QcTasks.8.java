package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.internationalization.MessageTranslatorUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.IUnitLoadDischarge;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.rules.EventType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class QcTasks implements IQcTaskDelegate {

  private static final Logger LOGGER = Logger.getLogger(QcTasks.class);

  /**
   * Each kind pairs the move stage a work instruction is expected to be in with the stage it moves
   * to. Kinds built with the no-argument constructor use NONE for both. Some kinds leave the
   * expected stage null.
   */
  private enum QcMoveKind {
    UNKNOWN,
    //Bay 2 Bay
    VESSEL_TO_VESSEL,
    TO_VESSEL_LOAD,
    //PLATFORM
    VESSEL_TO_PLATFORM(WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY),
    TO_PLATFORM_DSCH(WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.FETCH_UNDERWAY),
    TO_PLATFORM_LOAD(WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.PUT_UNDERWAY),
    LIFT_OFF_PLATFORM,
    //AGV
    TO_AGV_DSCH(WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_UNDERWAY),
    TO_AGV_LOAD(WiMoveStageEnum.PUT_UNDERWAY, WiMoveStageEnum.CARRY_UNDERWAY),
    QUAY_TO_AGV(null, WiMoveStageEnum.CARRY_UNDERWAY),
    //QC Stack
    TO_QCSTACK_DSCH(WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY),
    TO_QCSTACK_LOAD(WiMoveStageEnum.PUT_UNDERWAY, WiMoveStageEnum.CARRY_COMPLETE),
    TO_QCSTACK_COMPLETE(null, WiMoveStageEnum.PUT_COMPLETE),
    QUAY_TO_QCSTACK(null, WiMoveStageEnum.CARRY_READY),
    //QC Lane
    TO_QCLANE_DSCH(WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.CARRY_READY),
    TO_QCLANE_LOAD(WiMoveStageEnum.PUT_UNDERWAY, WiMoveStageEnum.CARRY_COMPLETE),
    QUAY_TO_QCLANE(null, WiMoveStageEnum.CARRY_READY),
    //QCTrolley
    TO_TROLLEY_DSCH(null, WiMoveStageEnum.FETCH_UNDERWAY),
    TO_TROLLEY_LOAD(null, WiMoveStageEnum.PUT_UNDERWAY);

    private WiMoveStageEnum _expectedMoveStage;
    private WiMoveStageEnum _newMoveStage;

    private QcMoveKind() {
      _expectedMoveStage = WiMoveStageEnum.NONE;
      _newMoveStage = WiMoveStageEnum.NONE;
    }

    private QcMoveKind(WiMoveStageEnum inExpectedMoveStage, WiMoveStageEnum inNewMoveStage) {
      _expectedMoveStage = inExpectedMoveStage;
      _newMoveStage = inNewMoveStage;
    }

    private WiMoveStageEnum getExpectedMoveStage() {
      return _expectedMoveStage;
    }

    private WiMoveStageEnum getNewMoveStage() {
      return _newMoveStage;
    }
  }

  /**
   * This copies the slot on carriage from the ECI position onto the unit's last known position.
   */
  private static void updateSlotOnCarriage(@NotNull UnitFacilityVisit inUnitFacilityVisit,
                                           @NotNull EciPosition inEciPosition) throws BizViolation {
    String slotOnCarriage = inEciPosition.getLocPosition().getPosSlotOnCarriage();
    LOGGER.info("Updating position slot on carriage as " + slotOnCarriage + " for "
        + inUnitFacilityVisit.getPrimaryEqId());
    inUnitFacilityVisit.getUfvLastKnownPosition().updatePosSlotOnCarriage(slotOnCarriage);
  }


  /**
   * This is used for a unit identified at the QC without a plan. It creates the next discharge WI
   * toward the EQPC logical block for the unit's yard visit in the thread yard.
   */
  @NotNull
  private WorkInstruction createNewWorkInstruction(@NotNull final WorkAssignment inWorkAssignment, @NotNull final UnitFacilityVisit inUnitFacilityVisit) throws BizViolation {
    UnitYardVisit uyv = inUnitFacilityVisit.getUyvForYard(ContextHelper.getThreadYard());

    LOGGER.warn(String.format("Identified container %s has no plan. Creating bypassed plan to E.C.", inUnitFacilityVisit.getPrimaryEqId()));
    try {
      WorkInstruction nextWi = getControlManager().createNextWiForUnitDischargeOnQc(inWorkAssignment, uyv, ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
      // The WI is suspended as SYSTEM_BYPASS only when the bypass setting is on for the current
      // user context.
      if (ControlConfig.CONTROL_SYSTEM_BYPASS_UNPLANNED_DISCHARGE.isOn(ContextHelper.getThreadUserContext())) {
        nextWi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
      }

      String msg = MessageTranslatorUtils.getMessage(getMessageTranslator(), ControlPropertyKeys.WI_CREATED_FOR_UNPLANNED_DISCHARGE, nextWi.describeWi());
      InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(inWorkAssignment.getWorkassignmentChe(), nextWi, EventType.resolveIEventType(EventEnum.WI_CREATED_FOR_UNPLANNED_DISCH), msg);
      return nextWi;
    } catch (Exception e) {
      throw new BizViolation(ControlPropertyKeys.WFTH_IDFIED_CTR_HAS_NO_WI, e, null, null, new Object[]{inUnitFacilityVisit.getPrimaryEqId(), inWorkAssignment.describeWa()});
    }
  }

  /**
   * Move kind is checked before position, so a wrong move kind is reported ahead of a wrong
   * position.
   */
  private void validateWorkInstruction(@NotNull final WorkAssignment inQcWa, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
    validateWiMoveKindForIdentificationAtQc(inQcWa, inWorkInstruction);
    validateWiFromPositionForIdentificationAtQc(inQcWa, inWorkInstruction);
  }

  private void validateWiMoveKindForIdentificationAtQc(@NotNull final WorkAssignment inQcWa, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
    // Only vessel discharge, vessel load and shift on board moves can be identified at the QC.
    if (inWorkInstruction.getWiMoveKind() != WiMoveKindEnum.VeslDisch && inWorkInstruction.getWiMoveKind() != WiMoveKindEnum.VeslLoad && inWorkInstruction.getWiMoveKind() != WiMoveKindEnum.ShiftOnBoard) {
      throw new BizViolation(ControlPropertyKeys.WFTH_IDFIED_CTR_WRONG_WI_MOVEKIND, null, null, null, new Object[]{inWorkInstruction.describeWi(), inQcWa.describeWa()});
    }
  }

  private void validateWiFromPositionForIdentificationAtQc(@NotNull final WorkAssignment inQcWa, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {
    UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
    LocPosition ufvPos = ufv.getUfvLastKnownPosition();
    // Discharge and shift-on-board moves must start at a QC-accessible position. Loads must start
    // in the yard, and anything else is rejected with the position and WA.
    if ((inWorkInstruction.getWiMoveKind() == WiMoveKindEnum.VeslDisch || inWorkInstruction.getWiMoveKind() == WiMoveKindEnum.ShiftOnBoard) && ufvPos.isQcAccessiblePosition()) {
      // It is a dischargable or shiftable
    } else if (inWorkInstruction.getWiMoveKind() == WiMoveKindEnum.VeslLoad && ufvPos.isYardPosition()) {
      // It is a loadable
    } else {
      throw new BizViolation(ControlPropertyKeys.WFTH_IDFIED_CTR_INCORRECT_POS, null, null, null, new Object[]{ufvPos, inQcWa.describeWa()});
    }
  }

  /**
   * Linking the same WA twice is a no-op that only logs, so the dispatch flag and sequence reset
   * are not applied again. A WI held by another WA is moved to this one, whatever that WA's
   * status.
   */
  private void linkWiWithQcWa(@NotNull final WorkAssignment inWorkAssignment, WorkInstruction inNextWi) {
    WorkAssignment currentWa = inNextWi.getWiCheWorkAssignment();
    if (currentWa != null) {
      if (currentWa == inWorkAssignment) {
        LOGGER.warn(inNextWi.describeWi() + " already linked to " + inWorkAssignment.describeWa());
        return;
      }
      LOGGER.warn(inNextWi.describeWi() + " with cheWorkAssignment " + currentWa.describeWa() + " has status " + currentWa.getWorkassignmentStatusEnum() + ", now linking with "
          + inWorkAssignment.describeWa());
    }
    inNextWi.updateWiCheWorkAssignment(inWorkAssignment);
    inNextWi.updateWiEcStateDispatch(true);
    resetActualSequence(inNextWi);
    // The flush pushes the new link to the database before the caller continues, so later queries
    // in the same session see it.
    HibernateApi.getInstance().saveOrUpdate(inNextWi);
    HibernateApi.getInstance().flush();
    LOGGER.debug(inNextWi.describeWi() + " linked to " + inWorkAssignment.describeWa());
  }

  // Clears a leftover ActualSequence of a vessel discharge that is still planned.
  private void resetActualSequence(WorkInstruction inNextWi) {
    // Only vessel discharges with a non-blank actual sequence are touched. The sequence is cleared
    // only while the move is still PLANNED; in any later stage it is logged and left as is.
    if (inNextWi.getWiMoveKind() == WiMoveKindEnum.VeslDisch && !inNextWi.isActualSequenceBlank()) {
      if (inNextWi.getWiMoveStage() == WiMoveStageEnum.PLANNED) {
        LOGGER.warn("clearing ActualSequence (found " + inNextWi.getWiActualSequence() + ") of " + inNextWi.describeWi() + " being discharged to ITV, was this discharged earlier ?!");
        inNextWi.updateWiActualSequence(null);
      } else {
        LOGGER.error("found ActualSequence = " + inNextWi.getWiActualSequence() + " of " + inNextWi.describeWi() + " being discharged, did not correct because MoveStage = "
            + inNextWi.getWiMoveStage().getName() + ", was this discharged earlier ?!");
      }
    }
  }


  @NotNull
  private EciPosition resolveEcEventEciPosition(@NotNull UnitFacilityVisit inUnitFacilityVisit, @NotNull EcEvent inEcEvent) throws BizViolation {
    UserContext userContext = ContextHelper.getThreadUserContext();
    EquipBasicLengthEnum unitBasicLen = inUnitFacilityVisit.getBasicLength();
    LocPosition curLocPos = inUnitFacilityVisit.getUfvLastKnownPosition();
    String curOrientation = curLocPos == null ? null : curLocPos.getPosOrientation();

    // Given the data of the Event, create a real EciPosition
    String eciPos = inEcEvent.getEceventPosOperationalPosId();
    // An operational position id on the event takes precedence, and the type, id and slot fields
    // are then not read at all.
    if (eciPos != null) {
      return new EciPosition(userContext, eciPos, unitBasicLen, curOrientation, null);
    }

    LocTypeEnum unitLocType = inEcEvent.getEceventLocType();
    String unitLocId = inEcEvent.getEceventLocId();
    String unitLocSlot = inEcEvent.getEceventLocSlot();
    // Without an operational id, all three of type, id and slot are required to resolve a
    // position. Any null among them raises INVALID_YARD_BIN.
    if (unitLocType == null || unitLocId == null || unitLocSlot == null) {
      throw BizViolation.create(ArgoPropertyKeys.INVALID_YARD_BIN, null, unitLocSlot, unitLocId);
    }

    LocPosition locPos = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), unitLocType, unitLocId, unitLocSlot, curOrientation, unitBasicLen);
    locPos.updatePosOperationalPosId(eciPos);
    // The fallback position carries UNKNOWN for position type, trolley, carry position and door
    // direction, and an empty spreader orientation.
    return new EciPosition(userContext, EciPosType.UNKNOWN, locPos, unitBasicLen, EciCraneTrolleyType.UNKNOWN, new SpreaderOrientation(null, null), CarryPositionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN);
  }

  // Requests a chassis divorce for every unit of the WA that is carried on a chassis
  private void divorceIfOnChassis(WorkAssignment inWa) throws BizViolation {
    for (WorkInstruction wi : ControlUtils.listWisForWa(inWa)) {
      UnitYardVisit uyv = wi.getWiUyv();
      if (uyv == null) {
        continue;
      }
      UnitFacilityVisit ufv = wi.getWiUfv();
      Unit unit = ufv.getUfvUnit();
      if (unit.getUnitCarriageUnit() == null) {
        continue;
      }
      // The block name stays empty when the last known position is null or not in the yard. The
      // divorce is still requested in that case.
      String yardBlockName = "";
      LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
      if ((ufvPosition != null) && ufvPosition.isYardPosition()) {
        yardBlockName = ufvPosition.getBlockName();
      } else {
        LOGGER.warn("Could not determine the block for the chassis divorce of " + wi.describeWi() + ", the UFV position = " + ufvPosition);
      }
      LOGGER.debug("Calling divorce request for " + wi.describeWi());
      ControlUtils.equipmentDivorceRequest(wi.getWiUyv().getPrimaryKey(), yardBlockName);
    }
  }


  @NotNull
  private UnitManager getUnitManager() {
    return _unitManager;
  }

  public void setUnitManager(UnitManager inUnitManager) {
    _unitManager = inUnitManager;
  }

  @NotNull
  protected IUnitLoadDischarge getUnitLoadDischarge() {
    return _unitLoadDischarge;
  }

  public void setUnitLoadDischarge(IUnitLoadDischarge inUnitLoadDischarge) {
    _unitLoadDischarge = inUnitLoadDischarge;
  }


  @NotNull
  private ServicesManager getServicesManager() {
    return _servicesManager;
  }

  public void setServicesManager(ServicesManager inServicesManager) {
    _servicesManager = inServicesManager;
  }

  @NotNull
  private IControlManager getControlManager() {
    return _controlManager;
  }

  public void setControlManager(IControlManager inControlManager) {
    _controlManager = inControlManager;
  }


  @NotNull
  private IControlDispatcher getControlDispatcher() {
    return _controlDispatcher;
  }

  public void setControlDispatcher(IControlDispatcher inControlDispatcher) {
    _controlDispatcher = inControlDispatcher;
  }


  @NotNull
  private IArgoYardUtils getArgoYardUtils() {
    return _argoYardUtils;
  }

  public void setArgoYardUtils(IArgoYardUtils inArgoYardUtils) {
    _argoYardUtils = inArgoYardUtils;
  }

  @NotNull
  private IControlFinder getControlFinder() {
    return _controlFinder;
  }

  public void setControlFinder(IControlFinder inControlFinder) {
    _controlFinder = inControlFinder;
  }

  /**
   * These collaborators are filled only through the setters. Each getter returns whatever was last
   * set.
   */
  private IControlManager _controlManager;
  private IControlFinder _controlFinder;
  private IControlDispatcher _controlDispatcher;
  private IArgoYardUtils _argoYardUtils;
  private UnitManager _unitManager;
  private IUnitLoadDischarge _unitLoadDischarge;
  private ServicesManager _servicesManager;

  /**
   * Only a lift from a vessel position can match a crane instruction, so every other position type
   * returns without changes.
   */
  private static void updateCraneInstruction(@NotNull EciPosition inPrevEciPosition, @NotNull EciPosition inCurEciPosition, Serializable inQcWaKey, EciCraneLiftMode inLiftMode) {
    if (!EciPosType.VESSEL.equals(inPrevEciPosition.getEciPosType())) {
      LOGGER.debug("updateCraneInstruction called for non-Vessel Position");
      return;
    }
    // Get the next planned CraneInstruction matching the lift position
    LocPosition locPos = inPrevEciPosition.getLocPosition();
    CraneInstruction theCI = CraneInstruction.findNextPlannedCraneInstruction(locPos, inCurEciPosition.getQcSpreaderOrientation().getSpreaderPosition());
    if (theCI == null) {
      LOGGER.debug("Cannot get the CraneInstruction matching the lift position " + locPos);
      return;
    }
    // The instruction is marked complete before the WA link is set. A key that is not a Long
    // leaves the instruction complete but unlinked.
    theCI.markCraneInstructionComplete();
    // Update the CI with the WA matched to the lift
    if (inQcWaKey instanceof Long) {
      theCI.updateCiQcWorkAssignmentGkey((Long) inQcWaKey);
    }

    // If single-lift, mark the CIs as no longer twin or tandem lifts.
    if (EciCraneLiftMode.SINGLE.equals(inLiftMode)) {
      if (!TwinWithEnum.NONE.equals(theCI.getCiSlotTwinWith())) {
        CraneInstruction twinCI = theCI.getCiTwinCompanion();
        theCI.updateCiSlotTwinWith(TwinWithEnum.NONE);
        if (twinCI != null && !TwinWithEnum.NONE.equals(twinCI.getCiSlotTwinWith())) {
          LOGGER.debug("Updating CI " + twinCI + " twin mode to NONE because QC action with SINGLE lift mode received for twin CI " + theCI);
          twinCI.updateCiSlotTwinWith(TwinWithEnum.NONE);
        }
      }
      if (theCI.isPartOfTandemSet()) {
        Set<CraneInstruction> theCIs = theCI.getOtherCraneInstructionsInTandemSet();
        theCI.updateCiSlotIsTandemWithNext(false);
        theCI.updateCiSlotIsTandemWithPrevious(false);
        // Other tandem members are updated only when the set is non-null. This instruction's own
        // flags are cleared either way.
        if (theCIs != null) {
          for (CraneInstruction otherCI : theCIs) {
            LOGGER.debug("Updating CI " + otherCI + " tandem mode to FALSE because QC action with SINGLE lift mode received for other tandem CI " + theCI);
            otherCI.updateCiSlotIsTandemWithNext(false);
            otherCI.updateCiSlotIsTandemWithPrevious(false);
          }
        }
      }
    }
  }

  /**
   * When the QC has no transfer point, the AHT keeps its previous last known position and only an
   * error is logged.
   */
  private static void updateAhtPosToQcTp(@NotNull Che inAht, @NotNull Che inQc) throws BizViolation {
    // Move the AHT's last known position to the transfer point of the QC.
    LocPosition qcTP = ControlUtils.getQcTpLocPosition(inQc.getCheShortName());
    if (qcTP != null) {
      inAht.setCheLastKnownLocPos(qcTP);
    } else {
      LOGGER.error("updateAhtPosToQcTp: not updating AHT " + inAht + " to TP of QC " + inQc + ": null QC TP found.");
    }
  }

  /**
   * Returns true when no QCFL event exists yet for the given transaction, QC, unit and work assignment.
   */
  private boolean isFirstLiftOfQcWa(@NotNull final WorkAssignment inWorkAssignment, @NotNull Serializable inTransactionId, @NotNull String inUnitRef) {
    Che qcChe = inWorkAssignment.getWorkassignmentChe();
    Long qcCheId = qcChe == null ? null : qcChe.getCheId();
    String[] typesWeWant = new String[1];
    typesWeWant[0] = "QCFL";
    DomainQuery ecEventsDq = getQcTransactionEventsDq(inTransactionId, qcCheId, typesWeWant);
    ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef)).addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWorkAssignment.getWorkassignmentGkey()));
    return !HibernateApi.getInstance().existsByDomainQuery(ecEventsDq);
  }

  /**
   * All three predicates must hold, and the type description must be one of the given event types.
   */
  private DomainQuery getQcTransactionEventsDq(@NotNull Serializable inQcTransactionId, @NotNull Serializable inCheId, @NotNull String[] inEventTypes) {
    DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inQcTransactionId))
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_ID, inCheId))
        .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEventTypes));
    return ecEventsDq;
  }

  /**
   * An empty list returns false, because the flag starts false and the loop never runs. A
   * non-empty list returns true only when every unit has a known position in the back reach. The
   * first unit outside it is logged and ends the check.
   */
  private boolean isUnitsInBackReachArea(@NotNull WorkAssignment inQcWorkAssignment, @NotNull List<UnitFacilityVisit> inUfvs) {
    boolean isInBackReach = false;
    for (UnitFacilityVisit ufv : inUfvs) {
      LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
      // A null last known position counts as not in the back reach.
      isInBackReach = ufvPosition != null && ufvPosition.isBackReach();
      if (!isInBackReach) {
        LOGGER.error("Unit not in Backreach " + ufv.toString() + " its last known pos is " + ufvPosition + " for " + ((inQcWorkAssignment == null) ? "null" : inQcWorkAssignment.describeWa()));
        return false;
      }
    }
    return isInBackReach;
  }
}
