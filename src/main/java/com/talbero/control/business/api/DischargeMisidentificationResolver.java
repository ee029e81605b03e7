/*
 * Corrects a discharge where a container was misidentified, by swapping the yard identity from the
 * misidentified unit visit to the actual one. The public method first checks both visits, then
 * copies the misidentified visit's move history onto the actual visit. Next it rectifies the
 * actual visit into the misidentified visit's yard slot and, if the misidentified unit was carried
 * by an automated vehicle, puts the actual unit's work instruction on that vehicle instead.
 * Finally it sends the misidentified visit back to its arrival position, deletes its work
 * instructions, acknowledges the misidentification event and flushes. The private steps share
 * state through instance fields, so they only work in the order the public method calls them.
 */
package com.talbero.control.business.api;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.ServicesField;
import com.talbero.services.business.api.EventManager;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the state of one resolve call in its fields, and every call to
 * resolveDischargeMisidentification sets them again before using them.
 */
public class DischargeMisidentificationResolver {

  private UnitFacilityVisit _misidentifiedUfv;
  private UnitFacilityVisit _actualUfv;
  private CarryPositionEnum _actualUfvCarryPositionEnum;
  private DoorDirectionEnum _actualUfvDoorDirectionEnum;
  /**
   * Set during validation only when the misidentified unit's next work instruction has an
   * automated carrying CHE; it stays null otherwise. A null value makes
   * forceActualUfvOnAgvIfMisidentifiedUfvLadenOnAgv do nothing.
   */
  private Che _carryingAht;
  /**
   * The unacknowledged UNIT_MISIDENTIFIED event found during validation; it is acknowledged as the
   * last change.
   */
  private Event _event;


  /**
   * The carry position and door direction are used only when the misidentified unit was on an
   * automated vehicle, and are passed unchanged to correctWiOnItv.
   */
  public void resolveDischargeMisidentification(@NotNull UnitFacilityVisit inMisidentifiedUfv,
                                                @NotNull UnitFacilityVisit inActualUfv,
                                                @Nullable CarryPositionEnum inCarryPositionEnum,
                                                @Nullable DoorDirectionEnum inDoorDirectionEnum) throws BizViolation {

    LOGGER.debug("Fix discharge misidentification called with Misidentified: " + inMisidentifiedUfv + ", Actual " + inActualUfv);

    _misidentifiedUfv = inMisidentifiedUfv;
    _actualUfv = inActualUfv;
    _actualUfvCarryPositionEnum = inCarryPositionEnum;
    _actualUfvDoorDirectionEnum = inDoorDirectionEnum;
    // Cleared because validation assigns it only when a next work instruction exists, so a value
    // from an earlier call could otherwise carry over.
    _carryingAht = null;

    // Both validations run before any change, so a BizViolation thrown here leaves both visits as
    // they were.
    validateMisidentifiedUnit();
    validateActualUnit();
    // This must run before rectifyActualUnit, because a discharge event's from-position is read
    // from the actual visit's current position, which rectification moves into the yard. It must
    // also run before rectifyMisidentifiedUnit, which erases the misidentified visit's history.
    reconcileMoveEventsFromMisidentifiedUnit();
    rectifyActualUnit();
    // Runs before rectifyMisidentifiedUnit because it reads the misidentified visit's next work
    // instruction, which is deleted there.
    forceActualUfvOnAgvIfMisidentifiedUfvLadenOnAgv();
    rectifyMisidentifiedUnit();
    HibernateApi.getInstance().flush();
  }

  private void validateMisidentifiedUnit() throws BizViolation {

    // A yard scope is required because later steps build positions and look up yard visits with
    // the thread's yard.
    if (ContextHelper.getThreadYard() == null) {
      throw BizViolation.create(ArgoPropertyKeys.YARD_SCOPE_REQUIRED, null);
    }

    Unit unit = _misidentifiedUfv.getUfvUnit();
    LocPosition lastKnownPos = _misidentifiedUfv.getUfvLastKnownPosition();

    EventType eventType = EventType.findEventType(EventEnum.UNIT_MISIDENTIFIED.getKey());
    EventManager eventManager = (EventManager) Roastery.getBean("eventManager");
    _event = eventManager.getMostRecentEventByTypeFasterVersion(eventType, unit);
    if (_event == null) {
      LOGGER.debug("Misidentified event  not found for " + unit.getUnitId());
      throw BizViolation.create(ControlPropertyKeys.MISIDENTIFIED_EVENT_NOT_FOUND, null, unit.getUnitId());
    }
    if (_event.getEvntAcknowledged() != null) {
      LOGGER.debug("Misidentified event " + _event + " already acknowledged for " + unit.getUnitId());
      throw BizViolation.create(ControlPropertyKeys.MISIDENTIFIED_EVENT_ALREADY_ACKNOWLEDGED, null, unit.getUnitId());
    }

    // A unit still at a carrier position was never discharged, so there is nothing to correct.
    if (lastKnownPos.isCarrierPosition()) {
      throw BizViolation.create(ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_NOT_DISCHARGED, null,
          unit.getUnitId(), lastKnownPos.getPosLocId());

    }

    List<WorkInstruction> workInstructions = _misidentifiedUfv.getCurrentWiList();
    // With no current work instructions, the carrier and assignment checks are skipped and
    // _carryingAht stays null.
    if (workInstructions.isEmpty())
      return;

    WorkInstruction nextWi = _misidentifiedUfv.getNextWorkInstruction();

    if (nextWi != null) {
      Che che = nextWi.getCarryingChe();

      // A unit on a non-automated CHE is rejected, while an automated carrier is recorded so the
      // actual unit can be placed on it later.
      if (che != null && !che.isAutomatedItv()) {
        throw BizViolation.create(ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_IN_TRANSIT,
            null, unit.getUnitId(), che);
      }
      _carryingAht = che;
    }

    // The check sits inside the loop, so the first instruction whose CHE or ITV assignment has an
    // active status throws, and the list then holds only that instruction's assignments.
    List<WorkAssignment> activeWa = new ArrayList<>();
    for (WorkInstruction wi : workInstructions) {
      WorkAssignment cheWa = wi.getWiCheWorkAssignment();
      WorkAssignment itvWa = wi.getWiItvWorkAssignment();
      if (cheWa != null && cheWa.hasSomeActiveStatus())
        activeWa.add(cheWa);
      if (itvWa != null && itvWa.hasSomeActiveStatus())
        activeWa.add(itvWa);
      if (!activeWa.isEmpty()) {
        throw BizViolation.create(ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_WITH_ACTIVE_WA,
            null, unit.getUnitId(), activeWa);
      }
    }
  }

  /**
   * Rejects the actual unit if any CHE, automated or not, carries its next instruction, or if it
   * is already in the yard. The errors quote the misidentified unit's id.
   */
  private void validateActualUnit() throws BizViolation {
    Unit misidentifiedUnit = _misidentifiedUfv.getUfvUnit();
    WorkInstruction nextWi = _actualUfv.getNextWorkInstruction();
    if (nextWi != null) {
      Che actualUnitOnChe = nextWi.getCarryingChe();
      if (actualUnitOnChe != null) {
        throw BizViolation.create(ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_ON_AHT,
            null, misidentifiedUnit.getUnitId(), actualUnitOnChe);
      }
    }

    LocPosition lastKnownPos = _actualUfv.getUfvLastKnownPosition();
    if (lastKnownPos.isYardPosition()) {
      throw BizViolation.create(ControlPropertyKeys.FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_IN_YARD,
          null, misidentifiedUnit.getUnitId(), lastKnownPos);

    }
  }


  /**
   * Builds a yard position with the misidentified visit's slot and orientation but the actual
   * unit's basic length, then rectifies the actual visit to S40_YARD there with a UNIT_RECTIFY
   * event.
   */
  private void rectifyActualUnit() throws BizViolation {

    LocPosition misidentifiedUfvPos = _misidentifiedUfv.getUfvLastKnownPosition();
    String posSlot = misidentifiedUfvPos.getPosSlot();

    LocPosition position = LocPosition.createYardPosition(ContextHelper.getThreadYard(), posSlot,
        misidentifiedUfvPos.getPosOrientation(), _actualUfv.getBasicLength(), true);
    RectifyParms parms = new RectifyParms();
    parms.setUfvTransitState(UfvTransitStateEnum.S40_YARD);
    parms.setPosition(position);
    parms.setEventToRecord(EventEnum.UNIT_RECTIFY);
    parms.setEventNote("Rectified to yard position as a part of fixing misidentification");
    _actualUfv.rectify(parms);
    HibernateApi.getInstance().save(_actualUfv);


    // A protected or associated transfer-zone slot only triggers a warning asking the user to
    // verify the door direction; the rectify itself still stands.
    if (position.isProtectedYardPosition() || position.isTransferZoneWithAssociations()) {
      ContextHelper.getThreadMessageCollector().appendMessage(MessageLevel.WARNING, ControlPropertyKeys
          .VERIFY_UNIT_DOOR_DIRECTION, null, new Object[]{_actualUfv.getPrimaryEqId(), _actualUfv.getUfvDoorDirection()});
    }

  }

  /**
   * Replays every move event of the misidentified visit onto the actual visit, keeping its type,
   * to-position, carrier and move info.
   */
  private void reconcileMoveEventsFromMisidentifiedUnit() {

    List<MoveEvent> moveEvents = MoveEvent.getMoveHistory(_misidentifiedUfv);
    if (moveEvents == null || moveEvents.isEmpty()) {
      LOGGER.debug("No move events to reconcile from the misidentified " + _misidentifiedUfv.getPrimaryEqId());
      return;
    }

    for (MoveEvent mvEvent : moveEvents) {
      EventEnum event = EventEnum.getEnum(mvEvent.getEventTypeId());
      LocPosition fromPosition = mvEvent.getMveFromPosition();
      // For a discharge, the recorded origin becomes the actual visit's own last known position,
      // which validateActualUnit has already checked is not a yard position.
      if (EventEnum.UNIT_DISCH.equals(event)) {
        fromPosition = _actualUfv.getUfvLastKnownPosition();
      }
      LocPosition toPosition = mvEvent.getMveToPosition();
      LOGGER.debug("Recording " + event + " for the actual " + _actualUfv.getPrimaryEqId());
      MoveEvent.recordMoveEvent(_actualUfv, fromPosition,
          toPosition,
          mvEvent.getMveCarrier(),
          MoveInfoBean.extractMoveInfoFromMoveEvent(mvEvent), event);
    }

  }

  private void forceActualUfvOnAgvIfMisidentifiedUfvLadenOnAgv() throws BizViolation {
    if (_carryingAht == null) {
      LOGGER.info(String.format("Container %s not laden on AGV", _misidentifiedUfv.getPrimaryEqId()));
      return;
    }
    // Ensures the actual unit has a work instruction and then has the dispatcher correct the
    // carried instruction on the vehicle.
    UnitYardVisit uyv = _actualUfv.getUyvForYard(ContextHelper.getThreadYard());
    WorkInstruction workInstruction = uyv.getNextWorkInstruction();
    if (workInstruction == null) {
      LOGGER.warn(String.format("Container %s has no plan. Creating plan to E.C.", _actualUfv.getPrimaryEqId()));
      WorkInstruction misidentifiedUfvWi = _misidentifiedUfv.getNextWorkInstruction();
      WorkQueue wq = misidentifiedUfvWi.getWiWorkQueue();
      // The new instruction reuses the misidentified unit's work queue, so an inactive queue stops
      // the whole correction.
      if (!wq.getActive()) {
        throw BizViolation.create(ControlPropertyKeys.FIX_MISIDENTIFICATION_CANNOT_PLACE_UNIT_ON_AHT,
            null, _actualUfv.getPrimaryEqId(), _carryingAht, wq);
      }
      List<WorkInstruction> workInstructions = uyv.getSortedMoveChain();
      // With an empty move chain the move number is 1.0; otherwise it comes from the last
      // instruction of the sorted chain.
      Double moveNumber = 1.0;
      if (!workInstructions.isEmpty()) {
        WorkInstruction wi = workInstructions.get(workInstructions.size() - 1);
        moveNumber = wi.calculateNewWiMoveNumberNext();
      }

      // The created instruction's destination is the position of the EQPC logical block.
      workInstruction = WorkInstruction.createWorkInstruction(uyv, moveNumber, wq, wq.getNextSequenceNbrForNewWi(),
          ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
    }
    IControlDispatcher controlDispatcher = (IControlDispatcher) Roastery.getBean("controlDispatcher");
    controlDispatcher.correctWiOnItv(_carryingAht, workInstruction, _actualUfvCarryPositionEnum, _actualUfvDoorDirectionEnum);

  }

  /**
   * History is erased and work instructions are deleted before identification info is cleared and
   * the event acknowledged.
   */
  private void rectifyMisidentifiedUnit() throws BizViolation {
    rectifyMisidentifiedUnitBackToArrivalPosition();
    deleteWorkInstructionsForMisidentifiedUnit();
    _misidentifiedUfv.clearCasIdentificationInfo();
    acknowledgeMisidentifiedEvent();
  }

  private void acknowledgeMisidentifiedEvent() {
    // Stamping the current time makes any later attempt on this event fail validation as already
    // acknowledged.
    _event.setFieldValue(ServicesField.EVNT_ACKNOWLEDGED, ArgoUtils.timeNow());
  }

  /**
   * Returns the visit to S20_INBOUND at its arrival position with history erased, so the move
   * events copied earlier remain only on the actual visit.
   */
  private void rectifyMisidentifiedUnitBackToArrivalPosition() throws BizViolation {
    LocPosition arrivalPos = _misidentifiedUfv.getUfvArrivePosition();
    RectifyParms parms = new RectifyParms();
    parms.setUfvTransitState(UfvTransitStateEnum.S20_INBOUND);
    parms.setPosition(arrivalPos);
    parms.setEraseHistory(true);
    parms.setEventToRecord(EventEnum.UNIT_RECTIFY);
    parms.setEventNote("Rectified unit to arrival position as a part of fixing misidentification");
    _misidentifiedUfv.rectify(parms);
  }

  private void deleteWorkInstructionsForMisidentifiedUnit() {
    // Selects every work instruction linked to the visit's gkey, whatever its state, and deletes
    // each one through carefulDelete.
    DomainQuery query = QueryUtils.createDomainQuery("WorkInstruction")
        .addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_UYV_UFV_GKEY, _misidentifiedUfv.getUfvGkey()));
    List<WorkInstruction> workInstructions = HibernateApi.getInstance().findEntitiesByDomainQuery(query);
    for (WorkInstruction wi : workInstructions) {
      ArgoUtils.carefulDelete(wi);
    }

  }

  private static final Logger LOGGER = Logger.getLogger(DischargeMisidentificationResolver.class);

}
