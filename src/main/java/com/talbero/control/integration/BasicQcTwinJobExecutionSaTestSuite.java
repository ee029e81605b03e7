/*
 * Drives one end-to-end twin scenario: a load pair of containers is moved by ASC01 and an AGV to
 * quay crane QC101, and a discharge pair goes from QC102 back through an AGV to ASC02, with ASC
 * and AGV auto dispatch jobs running throughout. setUp scripts the emulator's QC steps for each
 * container reference before the base setup runs. The test method then registers this object as
 * the event-bus callback, so evaluateEventChecklist sees bus events while performScenario injects
 * QC commands and web-service unit captures. The callback stores work assignment and work
 * instruction keys in fields that start at -1L or null, and it marks checklist items;
 * performScenario waits on those items before taking each next step. After the run, the stored
 * keys drive the final checks of WA, WI, CHE, unit position, EC event and TEAMS state.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.esb.teams.emulation.TeamsCommandEmulationHelper;
import com.talbero.control.webservice.qrcas.QrcasTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Verify QC twin load and discharge job execution with ASC/AGV auto dispatch and web service unit capture.
 */
public class BasicQcTwinJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

  /**
   * Constructor
   *
   * @param inTestName test name
   */
  public BasicQcTwinJobExecutionSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  public void setUp() throws Exception {
    // Installs the emulator scenario before the base setup runs. Each reference id maps to the QC
    // steps configured for that container, and each handoff visit key groups the two twin
    // references that share a transfer point. Load references carry the QCTP.QC101 handoff on
    // their platform step, while discharge references carry QCTP.QC102 on their final AGV step.
    // For example, QC102_TEST0000021_REF ends at AGV.AGV01.F.F with handoff QCTP.QC102.
    getEciEmulationTestHelper().getEciEmulationContext()
        .setEciEmulationScenario(getEciEmulationTestHelper().createStandardEmulationScenario()
            .setReferenceIdToQcSteps("QC101_TEST0000011_REF",
                new EciEmulationQcStepData("QCPLATFORM.QC101.WS.H", "QCTP.QC101"),
                new EciEmulationQcStepData("QCSPREADER.QC101.M.C.H"),
                new EciEmulationQcStepData(BasicVesselTwinLoadJobTestData.TEAMS_POS_1_DESTINATION)
            )
            .setReferenceIdToQcSteps("QC101_TEST0000012_REF",
                new EciEmulationQcStepData("QCPLATFORM.QC101.WS.L", "QCTP.QC101"),
                new EciEmulationQcStepData("QCSPREADER.QC101.M.C.L"),
                new EciEmulationQcStepData(BasicVesselTwinLoadJobTestData.TEAMS_POS_2_DESTINATION)
            )
            .setHandoffVisitKeyToReferenceIds("QCTP.QC101", "QC101_TEST0000011_REF", "QC101_TEST0000012_REF")
            .setReferenceIdToQcSteps("QC102_TEST0000021_REF",
                new EciEmulationQcStepData("QCPLATFORM.QC102.WS.H"),
                new EciEmulationQcStepData("QCSPREADER.QC102.P.C.H"),
                new EciEmulationQcStepData("AGV.AGV01.F.F", "QCTP.QC102")
            )
            .setReferenceIdToQcSteps("QC102_TEST0000022_REF",
                new EciEmulationQcStepData("QCPLATFORM.QC102.WS.L"),
                new EciEmulationQcStepData("QCSPREADER.QC102.P.C.L"),
                new EciEmulationQcStepData("AGV.AGV01.R.F", "QCTP.QC102")
            )
            .setHandoffVisitKeyToReferenceIds("QCTP.QC102", "QC102_TEST0000021_REF", "QC102_TEST0000022_REF")
        );

    // Called after the scenario is set on the emulation context, so the base setup starts with it
    // in place.
    super.setUp();
  }

  /**
   * BSA -> DCS
   * Web Service Unit Capture Operations
   *
   * @throws Exception
   */
  public void testQcTwinJobExecution() throws Exception {
    // Returns without failing when ECI is not initialized. The debug message is hidden at the INFO
    // level fixed in the static block, so a skipped run leaves no trace in the log at that level.
    if (!isEciInitialized()) {
      LOGGER.debug("skipping");
      return;
    }

    // Both resets run before the callback is registered and dispatch starts, so events reach the
    // checklist only after the data has been reset.
    resetCheckList();
    resetTestData();

    // Registers this test as the event callback and activates the component, so bus events reach
    // the checklist evaluation until the finally block removes it.
    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    muleComponent.setEventCallback(this);
    muleComponent.setActive(true);

    // Both auto dispatch jobs start before the scenario. The first wait is on
    // LADEN_AGV_LOAD_JOB_ARRIVED, which is marked only from CHE step-state events, and
    // performScenario itself creates no AGV or ASC move.
    QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
    QuartzJobDetail agvScheduleJob = startAgvAutoDispatch();

    // The finally block runs even when a wait or assertion fails. A job that is still scheduled
    // must be deleted, or the test fails. The callback is removed and the component deactivated so
    // that neither outlives this test.
    try {
      performScenario();
    } finally {
      if (ascScheduleJob.isJobScheduled()) {
        assertTrue("AscManagerScheduleJob has not been deleted.", ascScheduleJob.deleteJob());
      }
      if (agvScheduleJob.isJobScheduled()) {
        assertTrue("AgvManagerScheduleJob has not been deleted.", agvScheduleJob.deleteJob());
      }
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }

    // Final-state checks run only after the callback is gone and use the keys it captured. A WA
    // key never captured is still -1L, and a WI key is still null; that value is what gets
    // hydrated.
    checkWorkAssignments();
    checkWorkInstructions();
    checkUnitFacilityVisit();
    checkChes();
    checkEcEvents();

    // TEAMS checks are grouped by equipment: ASC orders and commands, then AGV, then QC, then WI
    // status.
    checkTeamsAscOrders();
    checkTeamsAscCommands();
    checkTeamsAgvOrders();
    checkTeamsAgvCommands();
    checkTeamsQcOrders();
    checkTeamsQcCommands();
    checkTeamsWorkInstructionStatus();
  }

  private void performScenario() throws Exception {

    // Starts the interval that is reported as the total at the end of the scenario.
    _timer.reportInterval("Start Execution Timer", true);

    // 1st Load Container
    waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
    // The first QC101 load command is inserted only after an AGV has been reported at the ship to
    // drop a container (ATSHIPTODROPCNTR).
    insertQcLoad1Command();

    // 2nd Load Container
    Thread.sleep(2000);
    // The second command follows after a fixed two-second pause rather than a checklist wait. Both
    // twin moves are therefore open before the first container reaches the platform.
    insertQcLoad2Command();
    // Unit capture for a container is sent only after its platform event is seen. The first
    // container gets Image and then Identify, the second only Identify. This matches the
    // IMAGE_CAPTURED items, which exist only for the first container of each pair.
    waitForCheckListItem(CheckListItem.QC_LOAD_1_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
    triggerLoadUnitCapture(_unitCaptureOperationImage, "TEST0000011", "QC101_TEST0000011_REF");
    triggerLoadUnitCapture(_unitCaptureOperationIdentify, "TEST0000011", "QC101_TEST0000011_REF");
    waitForCheckListItem(CheckListItem.QC_LOAD_2_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
    triggerLoadUnitCapture(_unitCaptureOperationIdentify, "TEST0000012", "QC101_TEST0000012_REF");

    // 1st Discharge Container
    waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
    // Discharge starts once an AGV is reported at the ship to collect a container
    // (ATSHIPTOCOLLECTCNTR).
    insertQcDsch1Command();

    // 2nd Discharge Container
    Thread.sleep(2000);
    // As on the load side, the second discharge command follows the first after a fixed pause,
    // before the first container reaches the QC102 platform.
    insertQcDsch2Command();
    waitForCheckListItem(CheckListItem.QC_DSCH_1_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
    triggerDschUnitCapture(_unitCaptureOperationImage, "TEST0000021", "QC102_TEST0000021_REF");
    triggerDschUnitCapture(_unitCaptureOperationIdentify, "TEST0000021", "QC102_TEST0000021_REF");
    waitForCheckListItem(CheckListItem.QC_DSCH_2_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
    triggerDschUnitCapture(_unitCaptureOperationIdentify, "TEST0000022", "QC102_TEST0000022_REF");

    waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    // The CHE dispatcher is run directly once the unladen discharge AGV job has completed, before
    // the final wait.
    runCheDispatcher();

    // The scenario ends on the acknowledgement of the second discharge ASC order's completion,
    // which is the last item the callback can mark.
    waitForCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

    _timer.reportTotalInterval("End Execution Timer");

    // Reports and asserts the full checklist, including items that no wait above depends on.
    reportAndAssertCheckList();
  }

  /**
   * Sending Container Load Commands to Emulator
   */
  private void insertQcLoad1Command() {
    // Emulates a QC101 load command for TEST0000011 under the QC101_TEST0000011_REF reference that
    // setUp mapped to its QC steps. The command gives AGV.AGV01.F.F as the source and
    // QCSPREADER.QC101.P.C.H as the spreader position, with length and measured weight taken from
    // container 1 of the load data.
    LOGGER.info("triggering workflow for " + "QC101_TEST0000011_REF" + " at " + "QC101");

    TeamsCommandEmulationHelper.emulateQcCommandInsert(getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum(),
        "QC101",
        "QC101_TEST0000011_REF",
        BasicVesselTwinLoadJobTestData.QC_TRANS_ID,
        "TEST0000011",
        "AGV.AGV01.F.F",
        "QCSPREADER.QC101.P.C.H",
        _loadData.getContainer1Length(),
        _loadData.getContainer1MeasuredWeightKg());
  }

  private void insertQcLoad2Command() {
    // Mirrors the first load command for TEST0000012. It uses AGV.AGV01.R.F, the L spreader
    // position and container 2 length and weight. Both load commands share the load QC_TRANS_ID,
    // which checkTeamsQcOrders later expects on each QC order.
    LOGGER.info("triggering workflow for " + "QC101_TEST0000012_REF" + " at " + "QC101");

    TeamsCommandEmulationHelper.emulateQcCommandInsert(getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum(),
        "QC101",
        "QC101_TEST0000012_REF",
        BasicVesselTwinLoadJobTestData.QC_TRANS_ID,
        "TEST0000012",
        "AGV.AGV01.R.F",
        "QCSPREADER.QC101.P.C.L",
        _loadData.getContainer2Length(),
        _loadData.getContainer2MeasuredWeightKg());
  }

  /**
   * Web Service Unit Capture Operations
   *
   * @param inUnitCaptureOperation
   */
  private void triggerLoadUnitCapture(
      @NotNull String inUnitCaptureOperation,
      @NotNull String inUnitId,
      @NotNull String inQcRefId) throws Exception {
    // Calls the unit capture web service for vessel CLAD01 at crane QC101 as the admin context,
    // within the OPR1/CPX11/FCY111/YRD1111 scope built in the instance initializer. The operation
    // name is passed in two argument positions, and the transaction id is the load QC_TRANS_ID
    // converted to a string.
    LOGGER.info("triggering " + inUnitCaptureOperation + " (" + inUnitId + ") for " + inQcRefId + " at " + "QC101");

    QrcasTestUtils.invokeWSForUnitCaptureAndVerify(
        "CLAD01",
        inQcRefId,
        String.valueOf(BasicVesselTwinLoadJobTestData.QC_TRANS_ID),
        "QC101",
        inUnitCaptureOperation,
        inUnitId,
        String.valueOf(_loadData.getContainer1MeasuredWeightKg()),
        _adminUserContext,
        _scopeCoordinatesWSType,
        inUnitCaptureOperation);
  }

  /**
   * Sending Container Discharge Commands to Emulator
   */
  private void insertQcDsch1Command() {
    // Discharge commands pass a null unit id. checkEcEvents accordingly uses the unknown-container
    // event check for these moves, and the unit id reaches the system through the Identify
    // capture. The move goes from VESSEL.CLAD01 to the M spreader position of QC102.
    LOGGER.info("triggering workflow for " + "QC102_TEST0000021_REF" + " at " + "QC102");

    TeamsCommandEmulationHelper.emulateQcCommandInsert(getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum(),
        "QC102",
        "QC102_TEST0000021_REF",
        BasicVesselTwinDschJobTestData.QC_TRANS_ID,
        null,
        "VESSEL.CLAD01",
        "QCSPREADER.QC102.M.C.H",
        _dschData.getContainer1Length(),
        _dschData.getContainer1MeasuredWeightKg());
  }

  private void insertQcDsch2Command() {
    // Second discharge command: same null unit id and vessel source, with the L spreader position
    // and container 2 length and weight from the discharge data.
    LOGGER.info("triggering workflow for " + "QC102_TEST0000022_REF" + " at " + "QC102");

    TeamsCommandEmulationHelper.emulateQcCommandInsert(getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum(),
        "QC102",
        "QC102_TEST0000022_REF",
        BasicVesselTwinDschJobTestData.QC_TRANS_ID,
        null,
        "VESSEL.CLAD01",
        "QCSPREADER.QC102.M.C.L",
        _dschData.getContainer2Length(),
        _dschData.getContainer2MeasuredWeightKg());
  }

  /**
   * Web Service Unit Capture Operations
   *
   * @param inUnitCaptureOperation
   */
  private void triggerDschUnitCapture(
      @NotNull String inUnitCaptureOperation,
      @NotNull String inUnitId,
      @NotNull String inQcRefId) throws Exception {
    // Same web service call as the load capture, but for crane QC102 and the discharge
    // QC_TRANS_ID.
    LOGGER.info("triggering " + inUnitCaptureOperation + " (" + inUnitId + ") for " + inQcRefId + " at " + "QC102");

    QrcasTestUtils.invokeWSForUnitCaptureAndVerify(
        "CLAD01",
        inQcRefId,
        String.valueOf(BasicVesselTwinDschJobTestData.QC_TRANS_ID),
        "QC102",
        inUnitCaptureOperation,
        inUnitId,
        String.valueOf(_dschData.getContainer1MeasuredWeightKg()),
        _adminUserContext,
        _scopeCoordinatesWSType,
        inUnitCaptureOperation);
  }

  /**
   * Reset ECS static data and test data
   *
   * @throws BizViolation
   */
  private void resetTestData() throws BizViolation {

    // Both data sets are reset inside one session opened as the ECI user; the discharge reset is
    // called with false. The bollard yard layout is applied inside the same session, after the
    // resets.
    startHibernateWithEciUser();
    _loadData.reset();
    _dschData.reset(false);

    ControlTestUtils.layoutYardWithBollards();

    // Clearing the intended CHE on both discharge carry WIs means discharge starts with no carry
    // CHE set. The callback sets it when the first load container reaches the QC101 platform.
    _dschData.getCarryWi1().setFieldValue(MovesField.WI_INTENDED_CHE, null);
    _dschData.getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE, null);

    endHibernate();
  }

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    // Hands every constant of the nested enum to the base class as the checklist definition.
    return CheckListItem.values();
  }

  /**
   * Main callback evaluate method
   *
   * @param inMessage
   */
  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // The payload of every delivered message is cast to BaseBusEvent; all the field reads below go
    // through this event.
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

    // Logged at debug level, which the INFO level set in the static block suppresses by default.
    LOGGER.debug(
        "EventType[" + inEvent.getEventType() + "] " +
            "CorrelationId[" + inMessage.getCorrelationId() + "] " +
            "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

    // Each block below that reads wiVao checks it for null first, so events not tied to a work
    // instruction skip those blocks.
    ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

    // Save off dynamic GKeys
    if (_loadData.getFetchChe1Gkey() != null &&
        _loadData.getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
      // An event whose WA CHE is the load fetch CHE fills the next empty slot: slot 1 while it is
      // still -1L, otherwise slot 2. Once both slots hold keys, any further such event fails the
      // test. The null check on the CHE gkey above keeps equals from being called on null.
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

    if (_loadData.getPutChe1Gkey() != null &&
        _loadData.getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
      // Same slot filling for the load put CHE: the first matching event gives the QC load 1 WA,
      // the next gives QC load 2, and a third fails the test.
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

    if (_dschData.getFetchChe1Gkey() != null &&
        _dschData.getFetchChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
      // The discharge fetch CHE fills the two QC discharge WA slots in arrival order, and a third
      // matching event fails the test.
      if (_qcDsch1WaGkey.equals(-1L)) {
        _qcDsch1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.QC_DSCH_1_JOB_STARTED);

      } else if (_qcDsch2WaGkey.equals(-1L)) {
        _qcDsch2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.QC_DSCH_2_JOB_STARTED);

      } else {
        fail("unexpected WA created for " + "QC102");
      }
    }

    if (_dschData.getPutChe1Gkey() != null &&
        _dschData.getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
      // The discharge put CHE fills the two ASC discharge WA slots in arrival order, and a third
      // matching event fails the test.
      if (_putAscDsch1WaGkey.equals(-1L)) {
        _putAscDsch1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_DISPATCHED);

      } else if (_putAscDsch2WaGkey.equals(-1L)) {
        _putAscDsch2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_DISPATCHED);

      } else {
        fail("unexpected WA created for " + "ASC02");
      }
    }

    // Save off dynamic GKeys
    if (wiVao != null &&
        WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {

      // Captures the WI being carried under each stored ASC WA and marks LIFTED. While a WA key is
      // still -1L, the Long comparison matches only a WI whose CHE work assignment is also the
      // Long -1.
      if (_fetchAscLoad1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
        _fetchLoad1WiGkey = wiVao.getEntityPrimaryKey();
        markCheckListItem(CheckListItem.ASC_LOAD_1_JOB_LIFTED);
      }

      if (_fetchAscLoad2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
        _fetchLoad2WiGkey = wiVao.getEntityPrimaryKey();
        markCheckListItem(CheckListItem.ASC_LOAD_2_JOB_LIFTED);
      }

      if (_putAscDsch1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
        _putDisch1WiGkey = wiVao.getEntityPrimaryKey();
        markCheckListItem(CheckListItem.ASC_DSCH_1_JOB_LIFTED);
      }

      if (_putAscDsch2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
        _putDisch2WiGkey = wiVao.getEntityPrimaryKey();
        markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_LIFTED);
      }
    }

    // The ITV-dispatch flag is unboxed directly. Any event for which wiVao is non-null must
    // therefore carry it as a Boolean.
    if (wiVao != null &&
        (Boolean) wiVao.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH)) {

      // Only the first unit of each pair is tracked here, TEST0000011 for load and TEST0000021 for
      // discharge. One AGV WA carries both containers, and checkEcEvents uses the same AGV key for
      // both units.
      if ("TEST0000011".equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
        // PLANNED gives the unladen WA. A later CARRY_UNDERWAY whose ITV WA differs from the
        // unladen one gives the laden WA. Example: PLANNED with ITV WA 500 stores 500;
        // CARRY_UNDERWAY with 500 is skipped, and with 501 it stores 501. Each slot is written at
        // most once.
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

      } else if ("TEST0000021".equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
        // On the discharge side the laden WA is also accepted at FETCH_UNDERWAY, not only
        // CARRY_UNDERWAY; the same rules apply: it must differ from the unladen key and its slot
        // must still be empty.
        if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
            _unladenAgvDschWaGkey.equals(-1L)) {
          _unladenAgvDschWaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
          markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED);

        } else if ((WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) ||
            WiMoveStageEnum.FETCH_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) &&
            !_unladenAgvDschWaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT)) &&
            _ladenAgvDsch1WaGkey.equals(-1L)) {
          _ladenAgvDsch1WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
          markCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_DISPATCHED);
        }
      }
    }

    // CHE job step states mark AGV arrivals at the row or the ship, to collect or to drop. These
    // checks ignore which CHE or WA the event belongs to, so any event in that state marks the
    // item.
    if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_ARRIVED);

    } else if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED);
    }

    // Drop states are checked independently of the collect states above. The drop at the ship
    // marks the laden load arrival, and the drop at the row marks the laden discharge arrival.
    if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED);
    } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_ARRIVED);
    }

    // Check Emulation IDCE
    if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
      // An IDENTIFIED item is marked only when both the unit id and the reference match one of the
      // four pairs configured in setUp. A wrong reference for a correct unit marks nothing.
      String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
      String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);

      if ("TEST0000011".equals(eventEquipmentId) &&
          "QC101_TEST0000011_REF".equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_LOAD_1_IDENTIFIED);
      }

      if ("TEST0000012".equals(eventEquipmentId) &&
          "QC101_TEST0000012_REF".equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_LOAD_2_IDENTIFIED);
      }

      if ("TEST0000021".equals(eventEquipmentId) &&
          "QC102_TEST0000021_REF".equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_DSCH_1_IDENTIFIED);
      }

      if ("TEST0000022".equals(eventEquipmentId) &&
          "QC102_TEST0000022_REF".equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_DSCH_2_IDENTIFIED);
      }
    }

    // Check Emulation UCIC
    if (BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
      // Only the first container of each pair receives an Image capture in performScenario, so
      // only those two pairs are checked here.
      String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
      String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);

      if ("TEST0000011".equals(eventEquipmentId) &&
          "QC101_TEST0000011_REF".equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_LOAD_1_IMAGE_CAPTURED);
      }

      if ("TEST0000021".equals(eventEquipmentId) &&
          "QC102_TEST0000021_REF".equals(eventRefId)) {
        markCheckListItem(CheckListItem.QC_DSCH_1_IMAGE_CAPTURED);
      }
    }

    // Check Work Assignment status changes
    if (_fetchAscLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      // Each stored WA key routes its events to markCheckListWaStatusChange with that WA's four
      // status items. Keys are stored earlier in this same call, so the event that first reveals a
      // WA is also evaluated here.
      markCheckListWaStatusChange(
          inEvent,
          CheckListItem.ASC_LOAD_1_JOB_INITIALIZED,
          CheckListItem.ASC_LOAD_1_JOB_SENT,
          CheckListItem.ASC_LOAD_1_JOB_ACCEPTED,
          CheckListItem.ASC_LOAD_1_JOB_COMPLETED);
    }

    if (_fetchAscLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(
          inEvent,
          CheckListItem.ASC_LOAD_2_JOB_INITIALIZED,
          CheckListItem.ASC_LOAD_2_JOB_SENT,
          CheckListItem.ASC_LOAD_2_JOB_ACCEPTED,
          CheckListItem.ASC_LOAD_2_JOB_COMPLETED);
    }

    if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(
          inEvent,
          CheckListItem.UNLADEN_AGV_LOAD_JOB_INITIALIZED,
          CheckListItem.UNLADEN_AGV_LOAD_JOB_SENT,
          CheckListItem.UNLADEN_AGV_LOAD_JOB_ACCEPTED,
          CheckListItem.UNLADEN_AGV_LOAD_JOB_COMPLETED);
    }

    if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(
          inEvent,
          CheckListItem.LADEN_AGV_LOAD_JOB_INITIALIZED,
          CheckListItem.LADEN_AGV_LOAD_JOB_SENT,
          CheckListItem.LADEN_AGV_LOAD_JOB_ACCEPTED,
          CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED);
    }

    // Platform event for load 1: crane QC101, slot QC101WH.1, type QCPL, the first QC load WA, and
    // any sub type other than 44. The sub type is cast to Long, so these events must carry it.
    if ("QC101".equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
        "QC101WH.1".equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) &&
        "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
        _qcLoad1WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
        !((Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
      markCheckListItem(CheckListItem.QC_LOAD_1_ON_PLATFORM);

      // Assign the discharge carry CHE to both discharge carry WIs for the twin discharge
      startHibernateAtYard1111();
      _dschData.getCarryWi1().setFieldValue(MovesField.WI_INTENDED_CHE, _dschData.getCarryChe());
      _dschData.getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE, _dschData.getCarryChe());
      endHibernate();
    }

    // Load 2 is recognized by the low slot QC101WL.1 and the second QC load WA key. The other
    // conditions are the same as for load 1, and no CHE assignment follows.
    if ("QC101".equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
        "QC101WL.1".equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) &&
        "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
        _qcLoad2WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
        !((Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
      markCheckListItem(CheckListItem.QC_LOAD_2_ON_PLATFORM);
    }

    // QC WA completion is read from the WA status field of events keyed by the stored QC WA.
    // Unlike ASC and AGV WAs, only COMPLETED is tracked for QC WAs.
    if (_qcLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
        WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
      markCheckListItem(CheckListItem.QC_LOAD_1_JOB_COMPLETED);
    }

    if (_qcLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
        WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
      markCheckListItem(CheckListItem.QC_LOAD_2_JOB_COMPLETED);
    }

    // The unladen discharge AGV WA feeds the four status items; its COMPLETED item is what
    // performScenario waits on before running the CHE dispatcher.
    if (_unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(
          inEvent,
          CheckListItem.UNLADEN_AGV_DSCH_JOB_INITIALIZED,
          CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT,
          CheckListItem.UNLADEN_AGV_DSCH_JOB_ACCEPTED,
          CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED);
    }

    // Discharge platform events use slots QC102WH.1 and QC102WL.1 on crane QC102, paired with the
    // two QC discharge WA keys.
    if ("QC102".equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
        "QC102WH.1".equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) &&
        "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
        _qcDsch1WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
        !((Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
      markCheckListItem(CheckListItem.QC_DSCH_1_ON_PLATFORM);
    }

    if ("QC102".equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
        "QC102WL.1".equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) &&
        "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
        _qcDsch2WaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
        !((Long) inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
      markCheckListItem(CheckListItem.QC_DSCH_2_ON_PLATFORM);
    }

    // Completion of the two QC discharge WAs, read the same way as the load ones from the WA
    // status field.
    if (_qcDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
        WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
      markCheckListItem(CheckListItem.QC_DSCH_1_JOB_COMPLETED);
    }

    if (_qcDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
        WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
      markCheckListItem(CheckListItem.QC_DSCH_2_JOB_COMPLETED);
    }

    // Only one laden discharge AGV WA is tracked, since both discharge units share that AGV job.
    if (_ladenAgvDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(
          inEvent,
          CheckListItem.LADEN_AGV_DSCH_1_JOB_INITIALIZED,
          CheckListItem.LADEN_AGV_DSCH_1_JOB_SENT,
          CheckListItem.LADEN_AGV_DSCH_1_JOB_ACCEPTED,
          CheckListItem.LADEN_AGV_DSCH_1_JOB_COMPLETED);
    }

    // The ASC discharge WAs are tracked through all four status items, like the ASC load WAs.
    if (_putAscDsch1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(
          inEvent,
          CheckListItem.ASC_DSCH_1_JOB_INITIALIZED,
          CheckListItem.ASC_DSCH_1_JOB_SENT,
          CheckListItem.ASC_DSCH_1_JOB_ACCEPTED,
          CheckListItem.ASC_DSCH_1_JOB_COMPLETED);
    }

    if (_putAscDsch2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(
          inEvent,
          CheckListItem.ASC_DSCH_2_JOB_INITIALIZED,
          CheckListItem.ASC_DSCH_2_JOB_SENT,
          CheckListItem.ASC_DSCH_2_JOB_ACCEPTED,
          CheckListItem.ASC_DSCH_2_JOB_COMPLETED);

      // Last step: the completion of the ASC order has been acknowledged
      if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
          BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
        markCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK);
      }
    }
  }

  /**
   * Verify WorkAssignment status
   */
  private void checkWorkAssignments() {
    // All twelve stored WA keys must hydrate to COMPLETED WAs. The twin AGV jobs use one key for
    // both containers, so no second AGV key appears.
    startHibernateWithEciUser();

    WorkAssignment wa = WorkAssignment.hydrate(_fetchAscLoad1WaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_fetchAscLoad2WaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_unladenAgvLoadWaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_ladenAgvLoadWaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_qcLoad1WaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_qcLoad2WaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_qcDsch1WaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_qcDsch2WaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_unladenAgvDschWaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_ladenAgvDsch1WaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_putAscDsch1WaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    wa = WorkAssignment.hydrate(_putAscDsch2WaGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    endHibernate();
  }

  /**
   * Verify workInstruction status
   */
  private void checkWorkInstructions() {
    // Carry WIs come from the test data objects; fetch and put WIs are hydrated from keys the
    // callback captured, which stay null if never seen.
    startHibernateWithEciUser();

    WorkInstruction wi = WorkInstruction.hydrate(_fetchLoad1WiGkey);
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

    wi = WorkInstruction.hydrate(_fetchLoad2WiGkey);
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

    wi = _loadData.getCarryWi1();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

    wi = _loadData.getCarryWi2();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

    wi = _dschData.getCarryWi1();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

    wi = _dschData.getCarryWi2();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

    wi = WorkInstruction.hydrate(_putDisch1WiGkey);
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

    wi = WorkInstruction.hydrate(_putDisch2WiGkey);
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

    endHibernate();
  }

  /**
   * Verify Che status
   */
  private void checkChes() {
    // All six CHEs involved in the scenario must be back at IDLE.
    startHibernateWithEciUser();

    assertEquals(CheJobStepStateEnum.IDLE, _loadData.getFetchChe1().getCheJobStepStateEnum());
    assertEquals(CheJobStepStateEnum.IDLE, _loadData.getFetchChe2().getCheJobStepStateEnum());
    assertEquals(CheJobStepStateEnum.IDLE, _loadData.getCarryChe().getCheJobStepStateEnum());
    assertEquals(CheJobStepStateEnum.IDLE, _dschData.getCarryChe().getCheJobStepStateEnum());
    assertEquals(CheJobStepStateEnum.IDLE, _dschData.getPutChe1().getCheJobStepStateEnum());
    assertEquals(CheJobStepStateEnum.IDLE, _dschData.getPutChe2().getCheJobStepStateEnum());

    endHibernate();
  }

  /**
   * Verify UnitFacilityVisit status
   */
  private void checkUnitFacilityVisit() {
    // Each unit's last known slot must equal the destination in its test data, first for the load
    // pair and then for the discharge pair.
    startHibernateWithEciUser();

    assertEquals("last known pos of UFV 1", _loadData.getDestination1(), _loadData.getUfv1().getUfvLastKnownPosition().getPosSlot());
    assertEquals("last known pos of UFV 2", _loadData.getDestination2(), _loadData.getUfv2().getUfvLastKnownPosition().getPosSlot());

    assertEquals(_dschData.getDestination1(), _dschData.getUfv1().getUfvLastKnownPosition().getPosSlot());
    assertEquals(_dschData.getDestination2(), _dschData.getUfv2().getUfvLastKnownPosition().getPosSlot());

    endHibernate();
  }

  /**
   * Verify the EC events recorded for each move
   */
  private void checkEcEvents() {
    // EC events are asserted per move in execution order inside one session.
    startHibernateWithEciUser();

    // ASCs
    checkAscContainerMoveEvents("ASC01", _fetchAscLoad1WaGkey, "TEST0000011");
    checkAscContainerMoveEvents("ASC01", _fetchAscLoad2WaGkey, "TEST0000012");

    // Unladen AGV Loads
    checkAgvReceiveFromAscEvents("AGV01", _unladenAgvLoadWaGkey, "TEST0000011");
    // Both load units are asserted against the single unladen load AGV WA because they share one
    // AGV job.
    checkAgvReceiveFromAscEvents("AGV01", _unladenAgvLoadWaGkey, "TEST0000012");

    // Laden AGV Loads
    checkAgvDeliverToQcEvents("AGV01", _ladenAgvLoadWaGkey, "TEST0000011");
    checkAgvDeliverToQcEvents("AGV01", _ladenAgvLoadWaGkey, "TEST0000012");

    // Loads
    checkQcKnownCntrMoveViaPlatformEvents("QC101", _qcLoad1WaGkey, "TEST0000011", "QC101_TEST0000011_REF", "QCSPREADER.QC101.P.C.H", "QCPLATFORM.QC101.WS.H", "QCSPREADER.QC101.M.C.H", BasicVesselTwinLoadJobTestData.TEAMS_POS_1_DESTINATION, true);
    checkQcKnownCntrMoveViaPlatformEvents("QC101", _qcLoad2WaGkey, "TEST0000012", "QC101_TEST0000012_REF", "QCSPREADER.QC101.P.C.L", "QCPLATFORM.QC101.WS.L", "QCSPREADER.QC101.M.C.L", BasicVesselTwinLoadJobTestData.TEAMS_POS_2_DESTINATION, true);

    // Discharges
    checkAgvReceiveFromQcEvents("AGV01", _unladenAgvDschWaGkey, "TEST0000021");
    checkAgvReceiveFromQcEvents("AGV01", _unladenAgvDschWaGkey, "TEST0000022");

    // Discharge moves use the unknown-container check and run in the reverse order: spreader M,
    // platform, spreader P, and then the AGV slot that setUp gave as the final step with the
    // QCTP.QC102 handoff.
    checkQcUnknownCntrMoveViaPlatformEvents("QC102", _qcDsch1WaGkey, "TEST0000021", "QC102_TEST0000021_REF", "QCSPREADER.QC102.M.C.H", "QCPLATFORM.QC102.WS.H", "QCSPREADER.QC102.P.C.H", "AGV.AGV01.F.F", true);
    checkQcUnknownCntrMoveViaPlatformEvents("QC102", _qcDsch2WaGkey, "TEST0000022", "QC102_TEST0000022_REF", "QCSPREADER.QC102.M.C.L", "QCPLATFORM.QC102.WS.L", "QCSPREADER.QC102.P.C.L", "AGV.AGV01.R.F", true);

    checkAgvDeliverToAscEvents("AGV01", _ladenAgvDsch1WaGkey, "TEST0000021");
    checkAgvDeliverToAscEvents("AGV01", _ladenAgvDsch1WaGkey, "TEST0000022");

    // ASCs
    checkAscContainerMoveEvents("ASC02", _putAscDsch1WaGkey, "TEST0000021");
    checkAscContainerMoveEvents("ASC02", _putAscDsch2WaGkey, "TEST0000022");

    // Non Standard Events
    assertEcEvent(_loadData.getPutChe1Name(), "UCIM", _qcLoad1WaGkey, null, "QC101_TEST0000011_REF", null, null, true);
    assertEcEvent(_loadData.getPutChe1Name(), "UCID", _qcLoad1WaGkey, null, "QC101_TEST0000011_REF", null, null, true);
    assertEcEvent(_loadData.getPutChe2Name(), "UCID", _qcLoad2WaGkey, null, "QC101_TEST0000012_REF", null, null, true);

    assertEcEvent(_dschData.getFetchChe1Name(), "UCIM", _qcDsch1WaGkey, null, "QC102_TEST0000021_REF", null, null, true);
    assertEcEvent(_dschData.getFetchChe1Name(), "UCID", _qcDsch1WaGkey, null, "QC102_TEST0000021_REF", null, null, true);

    assertEcEvent(_dschData.getFetchChe1Name(), "UCID", _qcDsch2WaGkey, null, "QC102_TEST0000022_REF", null, null, true);

    // Reports EC events left unchecked by the assertions above. It must stay after all of them and
    // before the session ends.
    reportUncheckedEcEvents();
    endHibernate();
  }

  private void checkTeamsAscOrders() throws BizViolation {

    // Expected source and destination positions per ASC order. The load orders go from YARD to
    // WSTP, the discharge orders the other way, and the second discharge order expects a null
    // source.
    assertTeamsAscOrderCompleted(_fetchAscLoad1WaGkey, "ASC01", "TEST0000011", "YARD.01ASC.1.011.1", "WSTP.01WS.1.041.1");
    assertTeamsAscOrderCompleted(_fetchAscLoad2WaGkey, "ASC01", "TEST0000012", "YARD.01ASC.3.013.1", "WSTP.01WS.1.043.1");

    assertTeamsAscOrderCompleted(_putAscDsch1WaGkey, "ASC02", "TEST0000021", "WSTP.02WS.1.041.1", "YARD.02ASC.1.013.1");
    assertTeamsAscOrderCompleted(_putAscDsch2WaGkey, "ASC02", "TEST0000022", null, "YARD.02ASC.3.015.1");
  }

  private void checkTeamsAscCommands() throws BizViolation {

    // ASC commands are checked with exactly the same WA keys, units and positions as the ASC
    // orders above.
    assertTeamsAscCommandCompleted(_fetchAscLoad1WaGkey, "ASC01", "TEST0000011", "YARD.01ASC.1.011.1", "WSTP.01WS.1.041.1");
    assertTeamsAscCommandCompleted(_fetchAscLoad2WaGkey, "ASC01", "TEST0000012", "YARD.01ASC.3.013.1", "WSTP.01WS.1.043.1");

    assertTeamsAscCommandCompleted(_putAscDsch1WaGkey, "ASC02", "TEST0000021", "WSTP.02WS.1.041.1", "YARD.02ASC.1.013.1");
    assertTeamsAscCommandCompleted(_putAscDsch2WaGkey, "ASC02", "TEST0000022", null, "YARD.02ASC.3.015.1");
  }

  private void checkTeamsAgvOrders() throws BizViolation {

    // AGV orders list both twin units with their door values and the transfer point. The unladen
    // discharge receive has null unit ids, as the discharge QC commands were sent without one.
    assertTeamsAgvOrderCompleted(_unladenAgvLoadWaGkey, "AGV01", "RECEIVE", "TEST0000011", DEST_DOOR_LOAD_RECEIVE, "TEST0000012", DEST_DOOR_LOAD_RECEIVE, "WSTP.01WS.1", getWqNameFromWiGkey(_loadData.getCarryWi1Gkey()));
    assertTeamsAgvOrderCompleted(_ladenAgvLoadWaGkey, "AGV01", "DELIVER", "TEST0000011", DEST_DOOR_LOAD_DELIVERY, "TEST0000012", DEST_DOOR_LOAD_DELIVERY, "QCTP.QC101", getWqNameFromWiGkey(_loadData.getCarryWi2Gkey()));
    assertTeamsAgvOrderCompleted(_unladenAgvDschWaGkey, "AGV01", "RECEIVE", null, DEST_DOOR_DISCH_RECEIVE, null, DEST_DOOR_DISCH_RECEIVE, "QCTP.QC102", getWqNameFromWiGkey(_dschData.getCarryWi1Gkey()));
    assertTeamsAgvOrderCompleted(_ladenAgvDsch1WaGkey, "AGV01", "DELIVER", "TEST0000021", DEST_DOOR_DISCH_DELIVERY, "TEST0000022", DEST_DOOR_DISCH_DELIVERY, "WSTP.02WS.1", getWqNameFromWiGkey(_dschData.getCarryWi2Gkey()));
  }

  private void checkTeamsAgvCommands() throws BizViolation {
    // AGV commands use the same units and transfer points as the orders, without door values or
    // work queue names.
    assertTeamsAgvCommandCompleted(_unladenAgvLoadWaGkey, "AGV01", "RECEIVE", "TEST0000011", "TEST0000012", "WSTP.01WS.1");
    assertTeamsAgvCommandCompleted(_ladenAgvLoadWaGkey, "AGV01", "DELIVER", "TEST0000011", "TEST0000012", "QCTP.QC101");
    assertTeamsAgvCommandCompleted(_unladenAgvDschWaGkey, "AGV01", "RECEIVE", null, null, "QCTP.QC102");
    assertTeamsAgvCommandCompleted(_ladenAgvDsch1WaGkey, "AGV01", "DELIVER", "TEST0000021", "TEST0000022", "WSTP.02WS.1");
  }

  private void checkTeamsQcOrders() throws BizViolation {

    // QC orders are keyed by the stored QC WA and must carry the reference id and the load or
    // discharge QC_TRANS_ID used in the emulated commands.
    assertTeamsQcOrderCompleted(_qcLoad1WaGkey, "QC101", "TEST0000011", "QC101_TEST0000011_REF", BasicVesselTwinLoadJobTestData.QC_TRANS_ID);
    assertTeamsQcOrderCompleted(_qcLoad2WaGkey, "QC101", "TEST0000012", "QC101_TEST0000012_REF", BasicVesselTwinLoadJobTestData.QC_TRANS_ID);

    assertTeamsQcOrderCompleted(_qcDsch1WaGkey, "QC102", "TEST0000021", "QC102_TEST0000021_REF", BasicVesselTwinDschJobTestData.QC_TRANS_ID);
    assertTeamsQcOrderCompleted(_qcDsch2WaGkey, "QC102", "TEST0000022", "QC102_TEST0000022_REF", BasicVesselTwinDschJobTestData.QC_TRANS_ID);
  }

  private void checkTeamsQcCommands() throws BizViolation {

    // QC commands are checked with the same WA keys, references and transaction ids as the QC
    // orders.
    assertTeamsQcCommandCompleted(_qcLoad1WaGkey, "QC101", "TEST0000011", "QC101_TEST0000011_REF", BasicVesselTwinLoadJobTestData.QC_TRANS_ID);
    assertTeamsQcCommandCompleted(_qcLoad2WaGkey, "QC101", "TEST0000012", "QC101_TEST0000012_REF", BasicVesselTwinLoadJobTestData.QC_TRANS_ID);

    assertTeamsQcCommandCompleted(_qcDsch1WaGkey, "QC102", "TEST0000021", "QC102_TEST0000021_REF", BasicVesselTwinDschJobTestData.QC_TRANS_ID);
    assertTeamsQcCommandCompleted(_qcDsch2WaGkey, "QC102", "TEST0000022", "QC102_TEST0000022_REF", BasicVesselTwinDschJobTestData.QC_TRANS_ID);
  }

  private void checkTeamsWorkInstructionStatus() throws BizViolation {
    // TEAMS WI status is checked for the same eight WIs as checkWorkInstructions, all expected at
    // COMPLETE.
    assertTeamsWorkInstructionStatus(_fetchLoad1WiGkey, WiMoveStageEnum.COMPLETE);
    assertTeamsWorkInstructionStatus(_fetchLoad2WiGkey, WiMoveStageEnum.COMPLETE);
    assertTeamsWorkInstructionStatus(_loadData.getCarryWi1Gkey(), WiMoveStageEnum.COMPLETE);
    assertTeamsWorkInstructionStatus(_loadData.getCarryWi2Gkey(), WiMoveStageEnum.COMPLETE);
    assertTeamsWorkInstructionStatus(_dschData.getCarryWi1Gkey(), WiMoveStageEnum.COMPLETE);
    assertTeamsWorkInstructionStatus(_dschData.getCarryWi2Gkey(), WiMoveStageEnum.COMPLETE);
    assertTeamsWorkInstructionStatus(_putDisch1WiGkey, WiMoveStageEnum.COMPLETE);
    assertTeamsWorkInstructionStatus(_putDisch2WiGkey, WiMoveStageEnum.COMPLETE);
  }

  //////////////////////////////////////////////////////////////////////////////
  //  Check List Items
  //////////////////////////////////////////////////////////////////////////////

  private static enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
    /**
     * Items the callback marks. performScenario waits on a subset, and reportAndAssertCheckList
     * covers all of them. ASC groups have DISPATCHED, the four status items, LIFTED and COMPLETED.
     * AGV groups have ARRIVED in place of LIFTED.
     */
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
    QC_LOAD_2_JOB_COMPLETED,

    QC_DSCH_1_JOB_STARTED,
    QC_DSCH_1_ON_PLATFORM,
    QC_DSCH_1_IDENTIFIED,
    QC_DSCH_1_IMAGE_CAPTURED,

    UNLADEN_AGV_DSCH_JOB_DISPATCHED,
    UNLADEN_AGV_DSCH_JOB_INITIALIZED,
    UNLADEN_AGV_DSCH_JOB_SENT,
    UNLADEN_AGV_DSCH_JOB_ACCEPTED,
    UNLADEN_AGV_DSCH_JOB_ARRIVED,
    UNLADEN_AGV_DSCH_JOB_COMPLETED,

    QC_DSCH_1_JOB_COMPLETED,
    QC_DSCH_2_JOB_STARTED,
    QC_DSCH_2_ON_PLATFORM,
    QC_DSCH_2_IDENTIFIED,
    QC_DSCH_2_JOB_COMPLETED,

    LADEN_AGV_DSCH_1_JOB_DISPATCHED,
    LADEN_AGV_DSCH_1_JOB_INITIALIZED,
    LADEN_AGV_DSCH_1_JOB_SENT,
    LADEN_AGV_DSCH_1_JOB_ACCEPTED,
    LADEN_AGV_DSCH_1_JOB_ARRIVED,
    LADEN_AGV_DSCH_1_JOB_COMPLETED,

    ASC_DSCH_1_JOB_DISPATCHED,
    ASC_DSCH_1_JOB_INITIALIZED,
    ASC_DSCH_1_JOB_SENT,
    ASC_DSCH_1_JOB_ACCEPTED,
    ASC_DSCH_1_JOB_LIFTED,
    ASC_DSCH_1_JOB_COMPLETED,

    ASC_DSCH_2_JOB_DISPATCHED,
    ASC_DSCH_2_JOB_INITIALIZED,
    ASC_DSCH_2_JOB_SENT,
    ASC_DSCH_2_JOB_ACCEPTED,
    ASC_DSCH_2_JOB_LIFTED,
    ASC_DSCH_2_JOB_COMPLETED,
    /**
     * Marked only from the acknowledgement of the second ASC discharge order's completion;
     * performScenario's last wait.
     */
    ASC_DSCH_2_JOB_COMPLETED_ACK
  }

  private static final Logger LOGGER = Logger.getLogger(BasicQcTwinJobExecutionSaTestSuite.class);
  /**
   * Timeout in seconds passed to every wait in performScenario.
   */
  private static final int MAX_TESTCOMPLETION_TIME_SECS = 120;
  /**
   * Authenticated admin context passed to each unit capture web service call; built in the
   * instance initializer.
   */
  private UserContext _adminUserContext;
  /**
   * Scope coordinates sent with each unit capture call; built in the instance initializer.
   */
  private ScopeCoordinateIdsWsType _scopeCoordinatesWSType;

  /**
   * Null until the callback sees the carry-underway WI for the matching ASC load WA.
   */
  private Serializable _fetchLoad1WiGkey;
  private Serializable _fetchLoad2WiGkey;

  /**
   * Null until the callback sees the carry-underway WI for the matching ASC discharge WA.
   */
  private Serializable _putDisch1WiGkey;
  private Serializable _putDisch2WiGkey;

  /**
   * -1L marks a WA key not yet captured. Each slot-filling branch in the callback tests for it, so
   * each key is written only while it still holds -1L.
   */
  private Serializable _fetchAscLoad1WaGkey = -1L;
  private Serializable _fetchAscLoad2WaGkey = -1L;
  private Serializable _unladenAgvLoadWaGkey = -1L;
  private Serializable _ladenAgvLoadWaGkey = -1L;
  private Serializable _unladenAgvDschWaGkey = -1L;
  private Serializable _ladenAgvDsch1WaGkey = -1L;
  private Serializable _qcLoad1WaGkey = -1L;
  private Serializable _qcLoad2WaGkey = -1L;
  private Serializable _qcDsch1WaGkey = -1L;
  private Serializable _qcDsch2WaGkey = -1L;
  private Serializable _putAscDsch1WaGkey = -1L;
  private Serializable _putAscDsch2WaGkey = -1L;

  /**
   * Shared load and discharge fixtures. The data sets are reset at test start, and their carry WIs
   * and CHEs are read by the callback and the final checks.
   */
  private BasicVesselTwinLoadJobTestData _loadData;
  private BasicVesselTwinDschJobTestData _dschData;

  /**
   * Operation names sent to the unit capture web service, set to Image and Identify.
   */
  private String _unitCaptureOperationImage;
  private String _unitCaptureOperationIdentify;

  /**
   * Door values expected on the AGV orders: discharge receive and delivery, then load receive and
   * delivery.
   */
  private static final String DEST_DOOR_DISCH_RECEIVE = "UNKNOWN";
  private static final String DEST_DOOR_DISCH_DELIVERY = "WATERSIDE";

  private static final String DEST_DOOR_LOAD_RECEIVE = "WATERSIDE";
  private static final String DEST_DOOR_LOAD_DELIVERY = "LOWBOLLARD";

  static {
    // Fixes this logger at INFO, so its debug calls produce no output unless the level is changed
    // here.
    LOGGER.setLevel(Level.INFO);
  }

  {
    // Runs for each instance after the base constructor and before the constructor body. The
    // fixtures come from static factories, and the admin context is authenticated at construction
    // time rather than in setUp.
    _loadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    _dschData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
    _unitCaptureOperationImage = "Image";
    _unitCaptureOperationIdentify = "Identify";
    _adminUserContext = AuthenticationUtils.getAuthenticatedUserContext(
        "admin",
        "admin",
        new ScopeCoordinates());
    _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType(
        "OPR1",
        "CPX11",
        "FCY111",
        "YRD1111");
  }

}
