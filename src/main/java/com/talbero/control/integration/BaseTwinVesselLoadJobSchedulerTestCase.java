/*
 * Abstract integration test base that runs a twin vessel load of containers TEST0000011 and
 * TEST0000012 and then verifies the result. evaluateEventChecklist reads each bus event from a
 * MuleMessage and records work assignment and work instruction gkeys in the fields the first time
 * they appear. It matches later events against those stored gkeys to mark checklist items.
 * verifyTestOutcome then reads those same gkeys inside Hibernate sessions to assert WA, WI, unit
 * visit, CHE and EC event state, so events must arrive before verification. setData must run
 * before any event, because the handler reads _loadData.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.EciPositionSerializer;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

abstract public class BaseTwinVesselLoadJobSchedulerTestCase extends BaseAutoJobExecutionTestCase {

  private final static Category LOGGER = Logger.getLogger(BaseTwinVesselLoadJobSchedulerTestCase.class);

  static {
    // Forcing INFO means the per-event debug trace written in evaluateEventChecklist is suppressed
    // unless this level is lowered.
    LOGGER.setLevel(Level.INFO);
  }

  protected static final int MAX_TESTCOMPLETION_TIME_SECS = 120;

  /**
   * Operation names given to triggerLoadUnitCapture, which sends each one to the web service
   * twice: once as the operation and once as the final argument.
   */
  protected static final String UNIT_CAPTURE_OPERATION_IMAGE = "Image";
  protected static final String UNIT_CAPTURE_OPERATION_IDENTIFY = "Identify";

  /**
   * getCheckListItemValues returns the full set of these items. Only the first QC load has an
   * image-captured item, because the handler checks image capture only for TEST0000011.
   */
  protected enum CheckListItem implements ICheckListItem {
    UNLADEN_AGV_LOAD_JOB_DISPATCHED,
    UNLADEN_AGV_LOAD_JOB_INITIALIZED,
    UNLADEN_AGV_LOAD_JOB_SENT,
    UNLADEN_AGV_LOAD_JOB_ACCEPTED,
    UNLADEN_AGV_LOAD_JOB_ARRIVED,
    UNLADEN_AGV_LOAD_JOB_COMPLETED,
    ASC_LOAD_1_JOB_DISPATCHED,
    ASC_LOAD_1_JOB_INITIALIZED,
    ASC_LOAD_1_JOB_SENT,
    ASC_LOAD_1_JOB_ACCEPTED,
    ASC_LOAD_1_JOB_LIFTED,
    ASC_LOAD_1_JOB_COMPLETED,
    ASC_LOAD_2_JOB_DISPATCHED,
    ASC_LOAD_2_JOB_INITIALIZED,
    ASC_LOAD_2_JOB_SENT,
    ASC_LOAD_2_JOB_ACCEPTED,
    ASC_LOAD_2_JOB_LIFTED,
    ASC_LOAD_2_JOB_COMPLETED,
    LADEN_AGV_LOAD_JOB_DISPATCHED,
    LADEN_AGV_LOAD_JOB_INITIALIZED,
    LADEN_AGV_LOAD_JOB_SENT,
    LADEN_AGV_LOAD_JOB_ACCEPTED,
    LADEN_AGV_LOAD_JOB_ARRIVED,
    LADEN_AGV_LOAD_JOB_COMPLETED,
    QC_LOAD_1_JOB_STARTED,
    QC_LOAD_1_ON_PLATFORM,
    QC_LOAD_1_IDENTIFIED,
    QC_LOAD_1_IMAGE_CAPTURED,
    QC_LOAD_1_JOB_COMPLETED,
    QC_LOAD_2_JOB_STARTED,
    QC_LOAD_2_ON_PLATFORM,
    QC_LOAD_2_IDENTIFIED,
    QC_LOAD_2_JOB_COMPLETED
  }

  /**
   * Set when a WI reaches CARRY_UNDERWAY under the matching ASC work assignment. Until then they
   * are null, and assertWiMvhsCheIdFields hydrates whatever is stored.
   */
  protected Serializable _fetchLoad1WiGkey;
  protected Serializable _fetchLoad2WiGkey;

  // -1L marks a work assignment gkey that has not been seen yet
  protected Serializable _fetchAscLoad1WaGkey = -1L;
  protected Serializable _fetchAscLoad2WaGkey = -1L;
  /**
   * The unladen AGV WA comes from the container 1 WI while it is PLANNED. The laden one comes from
   * a later CARRY_UNDERWAY dispatch with a different ITV WA.
   */
  protected Serializable _unladenAgvLoadWaGkey = -1L;
  protected Serializable _ladenAgvLoadWaGkey = -1L;
  protected Serializable _qcLoad1WaGkey = -1L;
  protected Serializable _qcLoad2WaGkey = -1L;

  /**
   * Admin context and fixed scope coordinates, passed on every unit capture web service call.
   */
  private final UserContext _adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin",
      new ScopeCoordinates());
  private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType(
      "OPR1", "CPX11", "FCY111", "YRD1111");

  protected BasicVesselTwinLoadJobTestData _loadData;

  public BaseTwinVesselLoadJobSchedulerTestCase(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Must be called before events arrive, since evaluateEventChecklist and every check dereference
   * _loadData.
   */
  protected void setData(BasicVesselTwinLoadJobTestData inTwinLoadJobTestData) {
    _loadData = inTwinLoadJobTestData;
  }

  /**
   * Each check opens and closes its own Hibernate session, so they run one after another and never
   * nest.
   */
  @Override
  protected void verifyTestOutcome() throws BizViolation {
    checkWorkAssignments();
    checkWorkInstructions();
    checkUnitFacilityVisit();
    checkChes();
    checkEcEvents();
  }

  /**
   * Calls the CAS unit capture service for crane QC101 with the fixed test transaction id. The
   * weight sent is always container 1's measured weight, whichever unit is named.
   */
  protected void triggerLoadUnitCapture(@NotNull String inUnitCaptureOperation, @NotNull String inUnitId,
                                        @NotNull String inQcRefId) throws Exception {
    LOGGER.info("triggering " + inUnitCaptureOperation + " (" + inUnitId + ") for " + inQcRefId + " at " +
        "QC101");
    CasTestUtils.invokeWSForUnitCaptureAndVerify(
        "C11",
        inQcRefId,
        String.valueOf(BasicVesselTwinLoadJobTestData.QC_TRANS_ID),
        "QC101",
        inUnitCaptureOperation,
        inUnitId,
        String.valueOf(_loadData.getContainer1MeasuredWeightKg()),
        _adminUserContext, _scopeCoordinatesWSType,
        inUnitCaptureOperation
    );
  }

  protected abstract void resetTestData() throws BizViolation;

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // The payload is cast directly, so any message whose payload is not a BaseBusEvent throws
    // here.
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() +
        "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
    // Null when the event is not about a work instruction; every WI-based branch below checks for
    // that.
    final ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

    // WAs on fetch CHE 1 fill the two ASC slots in arrival order: the first becomes load 1 and the
    // second load 2. Once both slots are filled, any further event carrying this CHE fails the
    // test.
    if (_loadData.getFetchChe1Gkey() != null && _loadData.getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
      // -1L is the unset marker. Because equals compares boxed Longs, a real gkey replaces it only
      // once.
      if (_fetchAscLoad1WaGkey.equals(-1L)) {
        _fetchAscLoad1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.ASC_LOAD_1_JOB_DISPATCHED);
      } else if (_fetchAscLoad2WaGkey.equals(-1L)) {
        _fetchAscLoad2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.ASC_LOAD_2_JOB_DISPATCHED);
      } else {
        fail("unexpected WA created for " + "ASC01");
      }

    }
    // Same slot-filling as the ASC branch, but for the put CHE, giving the two QC work
    // assignments.
    if (_loadData.getPutChe1Gkey() != null && _loadData.getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
      if (_qcLoad1WaGkey.equals(-1L)) {
        _qcLoad1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.QC_LOAD_1_JOB_STARTED);
      } else if (_qcLoad2WaGkey.equals(-1L)) {
        _qcLoad2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.QC_LOAD_2_JOB_STARTED);
      } else {
        fail("unexpected WA created for " + "QC101");
      }
    }
    // The two inner checks are independent, so a WI whose WA matches a slot records its gkey under
    // that slot.
    if (wiVao != null &&
        WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
      if (_fetchAscLoad1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
        _fetchLoad1WiGkey = wiVao.getEntityPrimaryKey();
        markCheckListItem(CheckListItem.ASC_LOAD_1_JOB_LIFTED);
      }
      if (_fetchAscLoad2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
        _fetchLoad2WiGkey = wiVao.getEntityPrimaryKey();
        markCheckListItem(CheckListItem.ASC_LOAD_2_JOB_LIFTED);
      }
    }

    // detect the dispatching of the AGV WIs
    if (wiVao != null &&
        ((Boolean) wiVao.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH)).booleanValue()) {
      // Only container 1's WI decides the AGV WAs. checkEcEvents later expects both containers
      // under those same two AGV WAs.
      if ("TEST0000011".equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
        // Example: a dispatch seen while PLANNED sets the unladen WA. A later dispatch in
        // CARRY_UNDERWAY with a different ITV WA sets the laden WA. Repeat dispatches are ignored
        // because each slot fills only while it is still -1L.
        if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
            _unladenAgvLoadWaGkey.equals(-1L)) {
          _unladenAgvLoadWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
          markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_DISPATCHED);
        } else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
            !_unladenAgvLoadWaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT)) &&
            _ladenAgvLoadWaGkey.equals(-1L)) {
          _ladenAgvLoadWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
          markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_DISPATCHED);
        }
      }
    }
    // Matched on job step state alone, whichever CHE reports it.
    if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(
        inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_ARRIVED);
    }
    if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(
        inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED);
    }

    // An identification counts only when both the unit id and the QC reference match one
    // container.
    if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
      String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
      String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
      if ("TEST0000011".equals(eventEquipmentId) && "QC101_TEST0000011_REF".equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_LOAD_1_IDENTIFIED);
      }
      if ("TEST0000012".equals(eventEquipmentId) && "QC101_TEST0000012_REF".equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_LOAD_2_IDENTIFIED);
      }
    }
    if (BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
      String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
      String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
      if ("TEST0000011".equals(eventEquipmentId) && "QC101_TEST0000011_REF".equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_LOAD_1_IMAGE_CAPTURED);
      }
    }

    // markCheckListWaStatusChange maps status changes of this WA to the four items, passed in the
    // order initialized, sent, accepted, completed.
    if (_fetchAscLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(inEvent,
          CheckListItem.ASC_LOAD_1_JOB_INITIALIZED,
          CheckListItem.ASC_LOAD_1_JOB_SENT,
          CheckListItem.ASC_LOAD_1_JOB_ACCEPTED,
          CheckListItem.ASC_LOAD_1_JOB_COMPLETED);
    }
    if (_fetchAscLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(inEvent,
          CheckListItem.ASC_LOAD_2_JOB_INITIALIZED,
          CheckListItem.ASC_LOAD_2_JOB_SENT,
          CheckListItem.ASC_LOAD_2_JOB_ACCEPTED,
          CheckListItem.ASC_LOAD_2_JOB_COMPLETED);
    }
    if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(inEvent,
          CheckListItem.UNLADEN_AGV_LOAD_JOB_INITIALIZED,
          CheckListItem.UNLADEN_AGV_LOAD_JOB_SENT,
          CheckListItem.UNLADEN_AGV_LOAD_JOB_ACCEPTED,
          CheckListItem.UNLADEN_AGV_LOAD_JOB_COMPLETED);
    }
    if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(inEvent,
          CheckListItem.LADEN_AGV_LOAD_JOB_INITIALIZED,
          CheckListItem.LADEN_AGV_LOAD_JOB_SENT,
          CheckListItem.LADEN_AGV_LOAD_JOB_ACCEPTED,
          CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED);
    }

    // Platform events count only when they come from QC101, are of type QCPL, carry a QC platform
    // position, and are not sub type 44. They are then attributed by their WA gkey.
    if ("QC101".equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
        "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
        EciPositionSerializer.isSerializedPosOfType(
            (String) inEvent.getFieldValue(ArgoField.ECEVENT_POS_OPERATIONAL_POS_ID), EciPosType.QCPLATFORM) &&
        !((Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
      if (_qcLoad1WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))) {
        markCheckListItem(CheckListItem.QC_LOAD_1_ON_PLATFORM);
      }
      if (_qcLoad2WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))) {
        markCheckListItem(CheckListItem.QC_LOAD_2_ON_PLATFORM);
      }
    }

    // QC completion is inferred from the acknowledgement of an ECS update whose inner bus event
    // type is the QC order completion.
    if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
        BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
      if (_qcLoad1WaGkey.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY))) {
        markCheckListItem(CheckListItem.QC_LOAD_1_JOB_COMPLETED);
      }
      if (_qcLoad2WaGkey.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY))) {
        markCheckListItem(CheckListItem.QC_LOAD_2_JOB_COMPLETED);
      }
    }
  }

  /**
   * All six captured WAs must be complete. A slot never filled is still passed as -1L.
   */
  protected void checkWorkAssignments() {
    startHibernateWithEciUser();
    assertWaComplete(_fetchAscLoad1WaGkey);
    assertWaComplete(_fetchAscLoad2WaGkey);
    assertWaComplete(_unladenAgvLoadWaGkey);
    assertWaComplete(_ladenAgvLoadWaGkey);
    assertWaComplete(_qcLoad1WaGkey);
    assertWaComplete(_qcLoad2WaGkey);
    endHibernate();
  }

  /**
   * Fetch WIs are looked up by their captured gkeys, while carry WIs come from the test data. Both
   * carry WIs must be complete with the twin put flag set.
   */
  protected void checkWorkInstructions() {
    startHibernateWithEciUser();
    assertWiComplete(_fetchLoad1WiGkey);
    assertWiComplete(_fetchLoad2WiGkey);

    WorkInstruction wi = _loadData.getCarryWi1();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
    assertEquals(Boolean.TRUE, wi.getMvhsTwinPut());

    wi = _loadData.getCarryWi2();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
    assertEquals(Boolean.TRUE, wi.getMvhsTwinPut());
    endHibernate();
    // Called after endHibernate because it opens its own session.
    assertWiMvhsCheIdFields();
  }

  /**
   * WIs that do not hydrate are skipped. Both fetch moves must record ASC01 in each of the three
   * move history CHE id fields.
   */
  protected void assertWiMvhsCheIdFields() {
    startHibernateWithEciUser();
    WorkInstruction fetchWi1 = WorkInstruction.hydrate(_fetchLoad1WiGkey);
    WorkInstruction fetchWi2 = WorkInstruction.hydrate(_fetchLoad2WiGkey);
    if (fetchWi1 != null) {
      assertMoveHistoryCheId(fetchWi1, "ASC01", "ASC01", "ASC01");
    }
    if (fetchWi2 != null) {
      assertMoveHistoryCheId(fetchWi2, "ASC01", "ASC01", "ASC01");
    }
    endHibernate();
  }

  /**
   * All three CHEs must be back to IDLE once the job has finished.
   */
  private void checkChes() {
    startHibernateWithEciUser();
    assertEquals(CheJobStepStateEnum.IDLE, _loadData.getFetchChe1().getCheJobStepStateEnum());
    assertEquals(CheJobStepStateEnum.IDLE, _loadData.getFetchChe2().getCheJobStepStateEnum());
    assertEquals(CheJobStepStateEnum.IDLE, _loadData.getCarryChe().getCheJobStepStateEnum());

    endHibernate();
  }

  /**
   * Each unit visit must end at its planned destination slot in state S60_LOADED.
   */
  protected void checkUnitFacilityVisit() {
    startHibernateWithEciUser();
    assertEquals("last known pos of UFV 1", _loadData.getDestination1(), _loadData.getUfv1().getUfvLastKnownPosition().getPosSlot());
    assertEquals("last known pos of UFV 2", _loadData.getDestination2(), _loadData.getUfv2().getUfvLastKnownPosition().getPosSlot());
    assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S60_LOADED, _loadData.getUfv1().getUfvTransitState());
    assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S60_LOADED, _loadData.getUfv2().getUfvTransitState());
    endHibernate();
  }
  
  /**
   * ASC events are checked per container under separate WAs, while AGV events for both containers
   * share one unladen and one laden WA. On the QC, container 1 uses the L spreader and platform
   * positions and container 2 uses the H positions.
   */
  protected void checkEcEvents() {
    startHibernateWithEciUser();
    checkAscContainerMoveEvents("ASC01", _fetchAscLoad1WaGkey, "TEST0000011");
    checkAscContainerMoveEvents("ASC01", _fetchAscLoad2WaGkey, "TEST0000012");
    checkAgvReceiveFromAscEvents("AGV01", _unladenAgvLoadWaGkey, "TEST0000011");
    checkAgvReceiveFromAscEvents("AGV01", _unladenAgvLoadWaGkey, "TEST0000012");
    checkAgvDeliverToQcEvents("AGV01", _ladenAgvLoadWaGkey, "TEST0000011");
    checkAgvDeliverToQcEvents("AGV01", _ladenAgvLoadWaGkey, "TEST0000012");
    checkQcKnownCntrMoveViaPlatformEvents("QC101", _qcLoad1WaGkey, "TEST0000011", "QC101_TEST0000011_REF", "QCSPREADER.QC101.P.C.L", "QCPLATFORM.QC101.WS.L",
        "QCSPREADER.QC101.M.C.L", BasicVesselTwinLoadJobTestData.AUTODB_POS_1_DESTINATION, Boolean.TRUE);
    checkQcKnownCntrMoveViaPlatformEvents("QC101", _qcLoad2WaGkey, "TEST0000012", "QC101_TEST0000012_REF", "QCSPREADER.QC101.P.C.H", "QCPLATFORM.QC101.WS.H",
        "QCSPREADER.QC101.M.C.H", BasicVesselTwinLoadJobTestData.AUTODB_POS_2_DESTINATION, Boolean.TRUE);

    // Image capture events (UCIM) are expected only for container 1, and identification events
    // (UCID) for both. The second UCID is looked up under put CHE 2's name.
    assertEcEvent(_loadData.getPutChe1Name(), "UCIM", _qcLoad1WaGkey, null, "QC101_TEST0000011_REF", null, null, true);
    assertEcEvent(_loadData.getPutChe1Name(), "UCID", _qcLoad1WaGkey, null, "QC101_TEST0000011_REF", null, null, true);
    assertEcEvent(_loadData.getPutChe2Name(), "UCID", _qcLoad2WaGkey, null, "QC101_TEST0000012_REF", null, null, true);
    // Runs after every specific EC event assertion above, before the session closes.
    reportUncheckedEcEvents();
    endHibernate();
  }
}
