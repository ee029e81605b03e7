/*
 * Handles a crane's report that a container was put on board for one work assignment: either it
 * completes the load against a carrier visit, or it only adjusts and flags the work instruction
 * when the container has not been identified. The constructor takes the first work instruction of
 * the assignment and its _ufv, then works out the planned position from the first
 * WI_POSITION_UPDATED event recorded for that instruction, falling back to the instruction's own
 * position. handleVesselLoad must be called afterwards and relies on that state. Identified loads
 * resolve a stow position, directly or through the "VesselStowPositionResolver" code extension,
 * then validate and load through the unit manager. Unidentified loads may move the instruction to
 * the reported position, record an event holding the earlier position, and mark it almost current.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.google.common.base.MoreObjects;
import com.talbero.argo.ArgoBizMetafield;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IEventType;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.extension.handler.GeneralN4CodeExtensionResponse;
import com.talbero.external.util.ArgoExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.presentation.internationalization.MessageTranslatorUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.LoadDischargeUnitInfo;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.PositionableQueryManager;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.external.inventory.EVesselStowPositionResolver;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.inventory.util.position.SavedValuePositionable;
import com.talbero.services.business.ServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.vessel.business.api.IVesselPositionableFinder;
import com.talbero.vessel.business.operation.CellSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Record vessel load events and update UFV.
 *
 */
class VesselLoadHandler {

  /**
   * Only the first instruction from ControlUtils.listWisForWa is used. If that list is empty,
   * _workInstruction and _ufv stay null, extractOriginalPosAndStowFactor returns at once, and
   * handleVesselLoad later logs and stops. The lift mode argument replaces the field's UNKNOWN
   * default even when it is null.
   */
  VesselLoadHandler(@NotNull WorkAssignment inWorkAssignment, @Nullable LiftModeEnum inLiftModeEnum, @NotNull LocPosition inReportedLoadPosition) {
    _workAssignment = inWorkAssignment;
    _liftModeEnum = inLiftModeEnum;
    _reportedPos = inReportedLoadPosition;

    List<WorkInstruction> wis = ControlUtils.listWisForWa(_workAssignment);
    if (!wis.isEmpty()) {
      _workInstruction = wis.get(0);
      _ufv = _workInstruction.getWiUfv();
    }

    // This has to run after _workInstruction is set, because it reads that instruction's events
    // and position to fill _originalPlannedPosition.
    extractOriginalPosAndStowFactor();
  }

  /**
   * The first three checks only log and return, so a repeated or unsupported report changes
   * nothing. Only a missing visit or missing visit details throws. After that, the twin and tandem
   * flags are synced, then the call branches on whether the container was identified.
   */
  public void handleVesselLoad() throws BizViolation {
    if (_workInstruction == null) {
      LOGGER.warn("No work instructions found for " + _workAssignment.describeWa() + ", nothing to load");
      return;
    }

    // _ufv is non-null here, because the constructor sets it together with _workInstruction. A
    // unit already at a vessel position is ignored unless the move is ShiftOnBoard, which goes
    // from one vessel position to another.
    LocPosition ufvLocPos = _ufv.getUfvLastKnownPosition();
    if (ufvLocPos.isVesselPosition() && _workInstruction.getWiMoveKind() != WiMoveKindEnum.ShiftOnBoard) {
      LOGGER.warn("ignoring attempt to load " + _ufv + " which already has vessel position " + ufvLocPos);
      return;
    }
    if (!_reportedPos.isVesselPosition()) {
      LOGGER.error("Loads to " + _reportedPos + " not supported, handling only load to vessel position");
      return;
    }

    // _visitDetails is assigned here and read later by loadUnit and
    // calculateTierForReportedPosition, so both of those depend on this step having run first.
    CarrierVisit cv = getCarrierVisit();
    _visitDetails = cv.getCvCvd();
    if (_visitDetails == null) {
      throw BizFailure.create("Cannot load " + _ufv + " to visit with NULL Visit Details");
    }

    // Keep the WI's TwinPut and TandemPut flags in line with the crane lift mode.
    if ((_workInstruction.getMvhsTwinPut() == null) || !_workInstruction.getMvhsTwinPut().equals(craneLiftModeMeansTwinMove(_liftModeEnum))) {
      LOGGER.warn("Forced to update TwinPut for " + _ufv + " which race any Bento-spawned WI Updates for: "
                  + _workInstruction.describeWi());
      // Maps the lift mode to the put flags. QUAD sets TwinPut and TandemPut to true, TWIN sets
      // true and false, TANDEM sets false and true, and UNKNOWN or null sets both to false. A flag
      // that is still null is always written.
      _workInstruction.updateMvhsTwinPut(craneLiftModeMeansTwinMove(_liftModeEnum));
    }
    if ((_workInstruction.getMvhsTandemPut() == null) || !_workInstruction.getMvhsTandemPut().equals(craneLiftModeMeansTandemMove(_liftModeEnum))) {
      LOGGER.warn("Forced to update TandemPut for " + _ufv + " which race any Bento-spawned WI Updates for: "
                  + _workInstruction.describeWi());
      _workInstruction.updateMvhsTandemPut(craneLiftModeMeansTandemMove(_liftModeEnum));
    }

    // The branch depends only on whether at least one "UCID" EcEvent exists for this work
    // assignment.
    if (canCompleteWithoutIdentification()) {
      handleIdentifiedLoad();
    } else {
      handleUnidentifiedLoad();

    }
  }

  /**
   * "Work Queue is configured" flag for vessel load handler
   *
   * @return whether the control manager reports the work queue of _workInstruction as configured for the carrier visit
   */
  protected boolean isWorkQueueConfigured() {
    // The result goes to the extension as "wqConfigured". Because it calls getCarrierVisit again,
    // it can throw BizFailure under the same conditions as that method.
    IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager", IControlManager.class);
    WorkQueue wq = _workInstruction.getWiWorkQueue();
    return controlManager.isWorkQueueConfigured(wq, getCarrierVisit());

  }

  /**
   * Get Carrier Visit against which the event need to be recorded
   *
   * @return Carrier Visit to receive Vessel Load
   * @throws BizFailure if no carrier visit can be determined for the load
   */
  @NotNull
  protected CarrierVisit getCarrierVisit()
      throws BizFailure {
    CarrierVisit cv;
    // Fallback order: the outbound visit resolved from the reported position, then the work
    // queue's owner, then the _ufv's planned outbound visit. A generic visit counts as unresolved
    // only in the first two steps, so the last fallback is returned even when generic, and only
    // null throws. Example: a reported position resolving to a generic visit and a queue with no
    // owner give the _ufv's outbound visit.
    cv = _reportedPos.resolveOutboundCarrierVisit();
    if (cv == null || cv.isGenericCv()) {
      WorkQueue wq = _workInstruction.getWiWorkQueue();
      LOGGER.debug("Carrier visit from " + _reportedPos + " is " + cv + ", checking carrier visit from " + wq);
      cv = wq.getOwnerFromLocation();

      if (cv == null || cv.isGenericCv()) {
        LOGGER.debug("Carrier visit from " + wq + " is " + cv + ", using planned outbound visit from " + _ufv);
        cv = _ufv.getUfvObCv();
      }
    }
    if (cv == null) {
      throw BizFailure.create("Cannot load " + _workInstruction.describeWi() + " because there is no CV associated.");
    }
    return cv;
  }

  //-----------------------------------------------------------
  // Utility Methods
  //-----------------------------------------------------------

  // if crane moves in either twin or quad mode should set TWINPUT to true
  private static boolean craneLiftModeMeansTwinMove(@Nullable LiftModeEnum inLiftMode) {
    // QUAD counts as both twin and tandem. A null lift mode equals no constant, so it yields
    // false.
    return LiftModeEnum.TWIN.equals(inLiftMode) || LiftModeEnum.QUAD.equals(inLiftMode);
  }

  // if crane moves in either tandem or quad mode should set TANDEMPUT to true
  private static boolean craneLiftModeMeansTandemMove(@Nullable LiftModeEnum inLiftMode) {
    return LiftModeEnum.TANDEM.equals(inLiftMode) || LiftModeEnum.QUAD.equals(inLiftMode);
  }

  //-----------------------------------------------------------
  // Private Methods
  //-----------------------------------------------------------
  private void handleIdentifiedLoad() throws BizViolation {
    // The resolver returns null when the extension's result is null, and the planned position is
    // then used. It throws BizViolation when the planned position has no bin, which aborts the
    // load before loadUnit.
    LocPosition posToLoadTo = resolveVesselStowPosition();
    if (posToLoadTo == null) {
      LOGGER.warn("Unable to resolve load position, using planned position");
      posToLoadTo = _originalPlannedPosition;
    }

    if (!_originalPlannedPosition.isSamePosition(posToLoadTo)) {
      LOGGER.debug("Loading " + _ufv.getPrimaryEqId() + " to " + posToLoadTo + ", because load pos from ECI was " + _reportedPos);
    }
    // Only the slot of this position reaches the unit manager; the visit comes from _visitDetails,
    // chosen in handleVesselLoad.
    loadUnit(posToLoadTo);

    if (_workInstruction != null && _workInstruction.isN4ToCompleteMove()) {
      // _ufv.move is called only when the instruction's completion flag tested here is set. The
      // load transaction above is recorded either way.
      _ufv.move(posToLoadTo, null);
    }
  }

  /**
   * validateLoad runs first, so a violation is thrown before the data source is changed or
   * anything is loaded. An UNKNOWN lift mode is logged as an error but does not stop the load.
   */
  private void loadUnit(LocPosition inLoadPosition) throws BizViolation {
    validateLoad();

    if (LiftModeEnum.UNKNOWN.equals(_liftModeEnum)) {
      LOGGER.error("loadUnit: Setting liftMode to UNKNOWN for lift of " + _ufv.getPrimaryEqId());
    }
    String cheName = _workAssignment.getWorkassignmentChe().getCheShortName();
    LOGGER.debug("Attempting to load " + _ufv + " to visit " + _visitDetails + " at " + inLoadPosition + " by " + cheName + " with lift mode " + _liftModeEnum);

    UnitManager unitManager = (UnitManager) Roastery.getBean("unitManager", UnitManager.class);
    // The thread data source is set before the unit manager call and is not restored in this
    // method.
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

    // Builds a single-unit transaction: the visit details, the CHE short name, the lift mode, and
    // one unit entry with the load position's slot.
    LoadDischargeTransactionInfo
        loadData = new LoadDischargeTransactionInfo(_visitDetails, cheName)
        .setLiftModeEnum(_liftModeEnum)
        .addUnit(new LoadDischargeUnitInfo(_ufv, _ufv.getUfvUnit().getUnitId(), inLoadPosition.getPosSlot()));
    unitManager.loadUnit(loadData);
  }

  /**
   * The inactive-unit and not-active-in-facility checks are chained into one BizViolation, so both
   * are reported together. The services manager is asked whether UNIT_LOAD is allowed only when
   * both checks pass.
   */
  private void validateLoad() throws BizViolation {
    BizViolation bv = null;
    IEventType eventType = _servicesManager.getEventType(EventEnum.UNIT_LOAD.getKey());
    Unit unit = _ufv.getUfvUnit();
    String unitId = unit.getHumanReadableKey();
    if (!unit.isActive()) {
      bv = BizViolation.create(InventoryPropertyKeys.UNITS__NOT_ACTIVE, bv, unitId, eventType.getId());
    }
    // _ufv must be the unit's currently active visit. A stale or other-facility visit fails here,
    // and the message names that visit's facility.
    if (!_ufv.equals(unit.getUnitActiveUfvNowActive())) {
      // exit if interchange unit is not active in facility
      bv = BizViolation.create(InventoryPropertyKeys.UNITS_NOT_ACTIVE_IN_FACILITY, bv, unitId, _ufv.getUfvFacility().getFcyId());
    }

    if (bv != null) {
      throw bv;
    }
    bv = _servicesManager.verifyEventAllowed(eventType, unit);
    if (bv != null) {
      throw bv;
    }
    MoveInfoBean info = MoveInfoBean.createDefaultMoveInfoBean(WiMoveKindEnum.VeslLoad, ArgoUtils.timeNow());
    info.setRestowReason(_ufv.getUfvHandlingReason() != null ? _ufv.getUfvHandlingReason().getKey() : null);
  }

  /**
   * Completes no move. It may move the instruction's position toward the reported one, and it
   * always sets WI_IS_ALMOST_CURRENT and saves the instruction.
   */
  private void handleUnidentifiedLoad() throws BizViolation {
    /* Just mark as "almost current" to make the WI come up before those
     * that can be loaded properly, updating its position to the reported one when it differs. */
    LOGGER.debug("The container for " + _workAssignment + " hasn't been identified, marking " + _workInstruction.describeWi() + " as almost current, but not completing the load move");
    // Takes no position action when the reported position matches the plan; the instruction is
    // still flagged below.
    if (!_reportedPos.isSamePosition(_originalPlannedPosition)) {
      LocPosition pos = null;
      // Slot length picks the case. A 4-character slot has no tier, so the tier is calculated
      // using the deck of the planned bin, which must exist. A 6-character slot is used as it is.
      // Any other length leaves pos null and skips the update.
      if (_reportedPos.getPosSlot().length() == 4 && _originalPlannedPosition.getPosBin() != null) {
        pos = calculateTierForReportedPosition(_reportedPos, getDeckNameFromPosBin(_originalPlannedPosition.getPosBin()));
      } else if (_reportedPos.getPosSlot().length() == 6) {
        pos = _reportedPos;
      }
      // The update needs a bin and a position different from both the plan and the instruction's
      // current position, so repeating the same report records no further event.
      if (pos != null && pos.getPosBin() != null && !pos.isSamePosition(_originalPlannedPosition) && !pos.isSamePosition(_workInstruction.getWiPosition())) {
        // The event is recorded before the instruction's position changes, and it stores the
        // original planned position, not the instruction's current one.
        recordServiceEventForWiPosUpdate(pos);
        _workInstruction.updateWiPosition(pos);
      }
    }

    // Set and saved in every case, even when the position was left unchanged.
    _workInstruction.setFieldValue(MovesField.WI_IS_ALMOST_CURRENT, true);
    HibernateApi.getInstance().saveOrUpdate(_workInstruction);
  }

  private boolean canCompleteWithoutIdentification() {
    return isIdentified();
  }

  private boolean isIdentified() {
    // Any single event of type "UCID" for this assignment's gkey counts as identified.
    List<EcEvent> ecEvents = EcEvent.findByWaAndEventType(_workAssignment.getWorkassignmentGkey(), "UCID");
    return !ecEvents.isEmpty();
  }


  /**
   * Expects a 4-character slot: the first two characters are the section and the next two the
   * stack. The bin is resolved through the ship bin model, then the tier comes from the vessel
   * positionable finder. Example: slot "1204" with a returned tier "06" gives "120406". Without a
   * bin model, a resolved bin, or a work instruction, the slot stays "1204".
   */
  private LocPosition calculateTierForReportedPosition(LocPosition inReportedPos, String inFindInDeck) {
    CarrierVisit obCv = _visitDetails.getOutboundCv();
    String reportedSlot = inReportedPos.getPosSlot();
    String reportedStack = reportedSlot.substring(2, 4);
    String reportedSection = reportedSlot.substring(0, 2);
    String reportedSlotWithTier = reportedSlot;
    // This temporary position on the outbound visit is only a vehicle for finding the bin. The
    // returned position is built from the reported position's own location fields.
    LocPosition pos = LocPosition.createLocPosition(obCv, reportedSlot, inReportedPos.getPosOrientation());
    if (_visitDetails.getCarrierBinModel() != null) {
      // need the pos bin to calculate tier, to get pos bin, get the ship bin model name
      AbstractBin shipBinModel = (AbstractBin) _visitDetails.getCarrierBinModel();
      String internalSlotName = BinModelHelper.computeModelInternalBinName(inFindInDeck, reportedSection, reportedStack);
      LOGGER.debug("Vessel has ship bin model, resolving pos bin for [" + internalSlotName + "]");
      // The internal bin name combines the deck name passed in with the section and the stack.
      pos.updateBinAndTierFromAncestorAndInternalSlotName(shipBinModel, internalSlotName);
    }

    //calculate the next tier to load to for the work instruction.
    if (pos.getPosBin() != null && _workInstruction != null) {
      IVesselPositionableFinder posFinder = (IVesselPositionableFinder) Roastery.getBean("vesselPositionableFinder");
      // Wraps the instruction's saved values as a work-instruction positionable, which is what the
      // finder is given when picking the next tier.
      IPositionable positionableToStow = new SavedValuePositionable(IPositionable.PositionType.WORK_INSTRUCTION, _workInstruction.getPrimaryKey(), null, _workInstruction.getValueObject());
      String tier = posFinder.getNextStepLocationToLoad(pos.getPosBin(),
                                                        obCv,
                                                        positionableToStow);
      LOGGER.info("Stow position has bay [" + reportedSection + "] and row [" + reportedStack + "], calculated tier as [" + tier + "]");
      reportedSlotWithTier = reportedSlot + tier;
    }
    // Keeps the reported location type, id and gkey, so only the slot can differ from the input.
    return LocPosition.createLocPosition(inReportedPos.getPosLocType(),
                                         inReportedPos.getPosLocId(),
                                         inReportedPos.getPosLocGkey(),
                                         reportedSlotWithTier,
                                         inReportedPos.getPosOrientation());
  }

  /**
   * Looks up work instructions planned to the bin's stack by its gkey, restricted to the same
   * carrier location id, and returns the stow factor of the first result's _ufv. Returns null when
   * the position has no bin or nothing is planned there; with several matches, the query's order
   * decides.
   */
  private static String getStowFactorOfUfvPlannedToPos(LocPosition inLocPosition) {
    if (inLocPosition.getPosBin() == null) {
      return null;
    }

    AbstractBin bin = inLocPosition.getPosBin();
    List<Serializable> stackGkeys = new ArrayList<Serializable>(1);//list of bin identifiers.
    stackGkeys.add(bin.getAbnGkey());
    DomainQuery query = PositionableQueryManager.getWorkInstructionPlannedToStacksDq(stackGkeys, false);
    // get all wis moving to the same 'position' - since the ufvs are all on the same bin, but different tiers, we use the tier part of the position
    query.addDqPredicate(PredicateFactory.eq(MovesField.WI_CARRIER_LOC_ID, inLocPosition.getPosLocId()));
    List<WorkInstruction> workInstructions = HibernateApi.getInstance().findEntitiesByDomainQuery(query);
    if (workInstructions.isEmpty()) {
      return null;
    } else {
      LOGGER.debug("Found " + WorkInstruction.listOfWisAsString(workInstructions) + " planned to " + inLocPosition);
      WorkInstruction wi = workInstructions.get(0);
      return wi.getWiUfv().getUfvStowFactor();
    }
  }

  /**
   * The field changes hold the original planned slot, location id, gkey and orientation, together
   * with the stow factor of whatever is planned to the new position.
   * extractOriginalPosAndStowFactor reads such events back on later runs.
   */
  private void recordServiceEventForWiPosUpdate(LocPosition inNewPosition) throws BizViolation {
    Unit unit = _ufv.getUfvUnit();
    EventType eventType = EventType.findEventType(EventEnum.WI_POSITION_UPDATED.getId());
    String stowFactor = getStowFactorOfUfvPlannedToPos(inNewPosition);
    FieldChanges fcs = new FieldChanges();
    fcs.setFieldChange(ArgoField.POS_SLOT, _originalPlannedPosition.getPosSlot());
    fcs.setFieldChange(ArgoField.POS_LOC_ID, _originalPlannedPosition.getPosLocId());
    fcs.setFieldChange(ArgoField.POS_LOC_GKEY, _originalPlannedPosition.getPosLocGkey());
    fcs.setFieldChange(ArgoField.POS_ORIENTATION, _originalPlannedPosition.getPosOrientation());
    fcs.setFieldChange(UnitField.UFV_STOW_FACTOR, stowFactor);

    LOGGER.debug("Recording " + eventType.getId() + " for " + _workInstruction.describeWi() + " with [" + fcs + "]");
    // The work instruction is passed as the related entity, which is how findPositionUpdatedEvent
    // later finds this event by the instruction's gkey.
    _servicesManager.recordEvent(eventType, null, null, null, null, unit, null, fcs, null, _workInstruction, null);
  }

  /**
   * Uses the first WI_POSITION_UPDATED event found for the instruction. With no event, the
   * instruction's current position is taken as the plan.
   */
  private void extractOriginalPosAndStowFactor() {
    if (_workInstruction == null) {
      // nothing to extract, handleVesselLoad reports the missing work instruction
      return;
    }
    Event event = findPositionUpdatedEvent(_workInstruction);

    if (event == null) {
      //no existing event found so just use planned position and planned stow factor
      _originalPlannedPosition = _workInstruction.getWiPosition();
      return;
    }

    String posSlot = null;
    Long posLocGkey = null;
    String posLocId = null;
    String posOrientation = null;
    List<ValueObject> fcsList = event.getEventFieldChanges();
    // Scans the event's field changes by metafield id and keeps the new value of each position
    // part and of the stow factor. If a field appears more than once, the later entry wins.
    for (ValueObject vao : fcsList) {
      if (ArgoField.POS_SLOT.equals(vao.getFieldValue(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
        posSlot = vao.getFieldString(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
      } else if (UnitField.POS_LOC_ID.equals(vao.getFieldValue(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
        posLocId = vao.getFieldString(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
      } else if (UnitField.POS_LOC_GKEY.equals(vao.getFieldValue(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
        posLocGkey = vao.getFieldLong(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
      } else if (UnitField.POS_ORIENTATION.equals(vao.getFieldValue(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
        posOrientation = vao.getFieldString(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
      } else if (UnitField.UFV_STOW_FACTOR.equals(vao.getFieldValue(ArgoBizMetafield.EVENT_FIELD_CHANGE_METAFIELD_ID))) {
        _reportedPosOriginalStowFactor = vao.getFieldString(ArgoBizMetafield.EVENT_FIELD_CHANGE_NEW_VALUE);
      }
    }

    // A VESSEL position is built only when location id, gkey and slot were all found; orientation
    // may be null. Example: an event lacking the gkey change falls back to the instruction's
    // current position.
    if (posLocId != null && posLocGkey != null && posSlot != null) {
      _originalPlannedPosition = LocPosition.createLocPosition(LocTypeEnum.VESSEL, posLocId, posLocGkey, posSlot, posOrientation);
      LOGGER.debug("Using " + _originalPlannedPosition + " as planned position from " + event + "(Even Gkey:" + event.getEventGKey() + ") for " + _workInstruction.describeWi());
    } else {
      _originalPlannedPosition = _workInstruction.getWiPosition();
    }
  }

  /**
   * Finds the first service event of type WI_POSITION_UPDATED related to the work instruction
   *
   * @param inWorkInstruction work instruction with the original position
   * @return The first event related to the wi or null
   */
  @Nullable
  public static Event findPositionUpdatedEvent(@NotNull WorkInstruction inWorkInstruction) {
    // Queries events of the single WI_POSITION_UPDATED type on the instruction's unit that relate
    // to this instruction's gkey. Element 0 is returned, so "first" follows the finder's ordering;
    // the result is null when the list is empty.
    List<EventType> eventTypes = new ArrayList<EventType>();
    eventTypes.add(EventType.findEventType(EventEnum.WI_POSITION_UPDATED.getId()));
    Map<Class, Long> relatedEntities = new HashMap<Class, Long>();
    relatedEntities.put(WorkInstruction.class, inWorkInstruction.getWiGkey());
    Unit unit = inWorkInstruction.getWiUfv().getUfvUnit();

    ServicesFinder servicesFinder = (ServicesFinder) Roastery.getBean("servicesFinder", ServicesFinder.class);
    List<Event> events = servicesFinder.findEventsWithRelatedEntities(unit, relatedEntities, eventTypes, false);

    Event wiPosUpdatedEvent = null;
    if (!events.isEmpty()) {
      LOGGER.debug("Found " + events + " for " + inWorkInstruction.describeWi());
      wiPosUpdatedEvent = events.get(0);
    }
    return wiPosUpdatedEvent;
  }

  /**
   * Returns the reported position when it matches the plan. Throws after recording an error event
   * when the plan has no bin. Otherwise it fills the extension parameters and picks a case by slot
   * length. A slot longer than 2 characters is treated as full and 4-character slots get a
   * calculated tier. A binless result uses the invalid-position method, a mismatch with the plan
   * uses the mismatch method, and a match returns the position directly. Shorter or blank slots
   * use the partial method. The extension's result may be null.
   */
  private LocPosition resolveVesselStowPosition() throws BizViolation {
    Che che = _workAssignment.getWorkassignmentChe();
    if (_originalPlannedPosition.isSamePosition(_reportedPos)) {
      return _reportedPos;
    }
    if (_originalPlannedPosition.getPosBin() == null) {
      String msg = MessageTranslatorUtils.getMessage(getMessageTranslator(), ControlPropertyKeys.ERROR_RESOLVING_STOW_POSITION, _workInstruction.describeWi());
      // recordServiceEvent uses its own transaction, independent of the caller's, and swallows its
      // errors, so the BizViolation below is the failure the caller sees.
      recordServiceEvent(_ufv.getUfvUnit(), _workInstruction, EventType.resolveIEventType(EventEnum.ERROR_RESOLVING_UNIT_STOW_POSITION), msg);
      throw BizViolation.create(ControlPropertyKeys.ERROR_RESOLVING_STOW_POSITION, null, _originalPlannedPosition.toString());
    }

    //Invoking vessel Stow Position resolver custom extension
    Map<String, Object> extensionParams = new HashMap<String, Object>();

    /* Extension Parameters */
    extensionParams.put(EVesselStowPositionResolver.PositionOption.PLANNED_POSITION.toString(), _originalPlannedPosition);
    extensionParams.put(EVesselStowPositionResolver.PositionOption.REPORTED_POSITION.toString(), _reportedPos);
    extensionParams.put("unitFacilityVisit", _ufv);
    extensionParams.put("wqConfigured", isWorkQueueConfigured());
    extensionParams.put("qcChe", che);

    String plannedBay = getBayNameFromPosBin(_originalPlannedPosition.getPosBin());
    String plannedDeck = getDeckNameFromPosBin(_originalPlannedPosition.getPosBin());
    // The slot is the bay name followed by the deck name, both read from the planned bin's
    // ancestors.
    String plannedBayDeck = plannedBay + plannedDeck;
    LocPosition plannedBayDeckPos = LocPosition.createLocPosition(_originalPlannedPosition.getPosLocType(),
                                                                  _originalPlannedPosition.getPosLocId(),
                                                                  _originalPlannedPosition.getPosLocGkey(),
                                                                  plannedBayDeck,
                                                                  _originalPlannedPosition.getPosOrientation());
    extensionParams.put(EVesselStowPositionResolver.PositionOption.PLANNED_BAY_DECK_POSITION.toString(), plannedBayDeckPos);
    // A null slot is treated as empty, which sends it to the partial branch instead of failing on
    // length().
    String reportedPosSlot = MoreObjects.firstNonNull(_reportedPos.getPosSlot(), "");
    if (!StringUtils.isBlank(reportedPosSlot) && reportedPosSlot.length() > 2) {
      //full reported position
      //calculate tier if it is not there.
      LocPosition reportedPosWithCalculatedTier = null;
      if (reportedPosSlot.length() == 4) {
        LOGGER.debug("ECI reported slot [" + reportedPosSlot + "] to load " + _ufv + " does not have tier, calculating tier");
        reportedPosWithCalculatedTier = calculateTierForReportedPosition(_reportedPos, plannedDeck);
        // Replaces the REPORTED_POSITION entry put earlier, so the extension sees the slot with
        // the tier added.
        extensionParams.put(EVesselStowPositionResolver.PositionOption.REPORTED_POSITION.toString(), reportedPosWithCalculatedTier);
      }
      LocPosition position = reportedPosWithCalculatedTier != null ? reportedPosWithCalculatedTier : _reportedPos;
      if (position.getPosBin() == null) {
        LOGGER.debug("ECI reported slot [" + reportedPosSlot + "] to load " + _ufv + " does not have a valid bin in the ship bin model");
        extensionParams.put("method", "resolveStowPosForInvalidReportedPos");
        return invokeVesselStowPositionResolver(extensionParams);
      }

      if (!_originalPlannedPosition.isSamePosition(position)) {
        // reported position differs from the plan, let the extension resolve it using the stow factor planned to that position
        LOGGER.debug("Position [" + position + "] to load " + _ufv + " is not same as planned position [" + _originalPlannedPosition + "]");
        // The stow factor of what is already planned at the reported position helps the extension
        // choose between the plan and the report.
        String stowFactorForReportedPos = getStowFactorOfUfvPlannedToPos(position);
        extensionParams.put("stowFactor", stowFactorForReportedPos);
        extensionParams.put("method", "resolveStowPosOnMismatchToPlan");

        return invokeVesselStowPositionResolver(extensionParams);
      }
      return position;
    } else {
      //partial reported position
      LOGGER.debug("ECS reported slot [" + reportedPosSlot + "] to load " + _ufv);
      // Only a 2-character slot, read as a bay, gets the extra position made of that bay plus the
      // planned deck; shorter slots are passed without it.
      if (reportedPosSlot != null && reportedPosSlot.length() == 2) {
        String reportedBayPlannedDeckSlot = reportedPosSlot + plannedDeck;
        LocPosition reportedBayPlannedDeckPos = LocPosition.createLocPosition(_reportedPos.getPosLocType(),
                                                                              _reportedPos.getPosLocId(),
                                                                              _reportedPos.getPosLocGkey(),
                                                                              reportedBayPlannedDeckSlot,
                                                                              _reportedPos.getPosOrientation());
        extensionParams.put(EVesselStowPositionResolver.PositionOption.REPORTED_BAY_PLANNED_DECK_POSITION.toString(), reportedBayPlannedDeckPos);
      }
      extensionParams.put("method", "resolveStowPosForPartialReportedPos");
      return invokeVesselStowPositionResolver(extensionParams);
    }
  }

  /**
   * Returns the name of the ancestor bin at level 2, or an empty string when there is none.
   */
  private static String getDeckNameFromPosBin(@NotNull AbstractBin inVesselPositionBin) {
    String deck = "";
    AbstractBin block = inVesselPositionBin.findAncestorBinAtLevel(2L);
    if (block != null) {
      deck = block.getAbnName();
    }
    return deck;
  }

  /**
   * Returns the standard user row name of the level-3 ancestor, but only when that ancestor is a
   * CellSection. It goes through HibernateApi.downcast before CellSection methods are called;
   * otherwise it returns an empty string.
   */
  private static String getBayNameFromPosBin(@NotNull AbstractBin inVesselPositionBin) {
    String bay = "";
    AbstractBin cellSection = inVesselPositionBin.findAncestorBinAtLevel(3L);
    if (AbstractBin.isBinInstanceOf(cellSection, CellSection.class)) {
      CellSection csn = (CellSection) HibernateApi.getInstance().downcast(cellSection, CellSection.class);
      bay = csn.getUserRowName(BinNameTypeEnum.STANDARD);
    }
    return bay;
  }

  /**
   * Calls the general code extension named "VesselStowPositionResolver" with the map; the map's
   * "method" entry names the case the caller hit. The result is cast to LocPosition.
   */
  private static LocPosition invokeVesselStowPositionResolver(Map<String, Object> inParams) {
    LOGGER.info("Invoking VesselStowPositionResolver with Params [" + inParams + "]");
    GeneralN4CodeExtensionResponse generalN4CodeExtensionResponse = ArgoExtensionUtils.invokeGeneralN4CodeExtension("VesselStowPositionResolver", inParams);
    return (LocPosition) generalN4CodeExtensionResponse.getResult();
  }

  /**
   * Gives a translator for the current thread user's locale, used to localise the error event
   * text.
   */
  private static MessageTranslator getMessageTranslator() {
    Locale locale = ContextHelper.getThreadUserContext().getUserLocale();
    IMessageTranslatorProvider translatorProvider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");
    return translatorProvider.getMessageTranslator(locale);
  }

  /**
   * This method records a service event in its own persistence transaction
   *
   * @param inUnit          - unit on which the event is raised
   * @param inRelatedEntity - work instruction related to the event
   * @param inEventType     the type of event (not null)
   * @param inReason        details about the move/event (not null)
   */
  protected void recordServiceEvent(@NotNull final Unit inUnit, final WorkInstruction inRelatedEntity, final EventType inEventType, final String inReason) {
    // Runs inside a separate PersistenceTemplate transaction. A BizViolation from the recording is
    // logged and swallowed, and errors in the collector are only logged, so the caller never
    // receives a BizViolation from here. The event also carries _originalPlannedPosition.
    PersistenceTemplate persistenceTemplate =
        new PersistenceTemplate(ContextHelper.getThreadUserContext());
    MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(inUnit, inRelatedEntity, inEventType, _originalPlannedPosition, inReason);
        } catch (BizViolation bv) {
          LOGGER.error(bv);
        }
      }
    });
    if (messageCollector.hasError()) {
      LOGGER.error("An error occurred while recording service event for WI [gkey=" + inRelatedEntity.getPrimaryKey() + ", " + messageCollector.toString() + "]");
    }
  }

  //-----------------------------------------------------------
  // Instance Data
  //-----------------------------------------------------------
  private WorkAssignment _workAssignment;
  /**
   * Null when the assignment had no instructions; handleVesselLoad then returns before any other
   * use.
   */
  private WorkInstruction _workInstruction;
  private UnitFacilityVisit _ufv;  // The unit to be loaded.

  /**
   * Position reported for the put. Its slot may have 2, 4 or 6 characters, and the code branches
   * on that length.
   */
  private LocPosition _reportedPos;
  /**
   * The plan as it stood before any earlier position update, recovered from the event; otherwise
   * the instruction's own position.
   */
  private LocPosition _originalPlannedPosition;
  /**
   * Set only when the found event has a stow factor change.
   */
  private String _reportedPosOriginalStowFactor;
  /**
   * Null until handleVesselLoad resolves the carrier visit.
   */
  private VisitDetails _visitDetails;
  private LiftModeEnum _liftModeEnum = LiftModeEnum.UNKNOWN;
  /**
   * Looked up once per instance, when the handler is constructed.
   */
  private ServicesManager _servicesManager = (ServicesManager) Roastery.getBean("servicesManager", ServicesManager.class);

  private static final Logger LOGGER = Logger.getLogger(VesselLoadHandler.class);
}
