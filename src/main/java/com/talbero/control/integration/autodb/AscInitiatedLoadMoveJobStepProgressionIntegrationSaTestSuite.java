/*
 * Drives vessel-load moves end to end in an emulated terminal and checks each job-step milestone
 * as bus events arrive. In each move an ASC fetches a container from a yard block, an AGV carries
 * it first unladen and then laden, and a QC puts it on the vessel. Each test rebuilds yard, CHEs,
 * units and the dispatch map, then registers this instance as the Mule test component's event
 * callback and runs one scenario. Scenarios interleave scheduler runs, dispatcher runs and CHE
 * status changes with waits on checklist items, and assert job-step projection counts at fixed
 * points. Incoming events go through evaluateEventChecklist, which records work assignment keys
 * per CHE role in each data item's DispatchCheckList and marks checklist items, so the dispatch
 * map and _loadDataList are shared by the scenario methods and the event callback.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.StowageSchemeEnum;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class AscInitiatedLoadMoveJobStepProgressionIntegrationSaTestSuite extends SchedulerIntegrationTestCase implements EventCallback {


  public AscInitiatedLoadMoveJobStepProgressionIntegrationSaTestSuite(@NotNull String inTestname)
  {
    super(inTestname);
  }

  // ----------------------------------------------------------------------------------------
  // Test Inner Enum Classes
  // ----------------------------------------------------------------------------------------

  private enum LoadJobCheckListItem implements ICheckListItem {
    /**
     * Items are marked from bus events in evaluateEventChecklist and processDispatchEvent. The
     * UNLADEN items follow the AGV work assignment with move purpose ITV_RECEIVE, the LADEN items
     * follow the other AGV assignment, the ASC_FETCH items follow the ASC, and the QC_PUT items
     * follow the quay crane. Scenarios block on some of these items through waitForCheckListItem,
     * and reportResults reconciles and asserts the whole set.
     */
    LOAD_UNLADEN_JOBS_PREDISPATCHED,
    LOAD_UNLADEN_JOBS_DISPATCHED,
    LOAD_UNLADEN_JOBS_INITIALIZED,
    LOAD_UNLADEN_JOBS_SENT,
    LOAD_UNLADEN_JOBS_ACCEPTED,
    LOAD_UNLADEN_JOBS_ARRIVED,
    LOAD_UNLADEN_JOBS_COMPLETED,
    LOAD_LADEN_JOBS_DISPATCHED,
    LOAD_LADEN_JOBS_INITIALIZED,
    LOAD_LADEN_JOBS_SENT,
    LOAD_LADEN_JOBS_ACCEPTED,
    LOAD_LADEN_JOBS_ARRIVED,
    LOAD_LADEN_JOBS_COMPLETED,
    ASC_FETCH_JOBS_PRE_DISPATCHED,
    ASC_FETCH_JOBS_DISPATCHED,
    ASC_FETCH_JOBS_INITIALIZED,
    ASC_FETCH_JOBS_SENT,
    ASC_FETCH_JOBS_ACCEPTED,
    ASC_AT_TRANSFER_ZONE,
    ASC_FETCH_JOBS_COMPLETED,
    QC_PUT_JOBS_DISPATCHED,
    QC_PUT_JOBS_ACCEPTED,
    QC_PUT_JOBS_COMPLETED
  }

  // ----------------------------------------------------------------------------------------
  //  Implementation
  // ----------------------------------------------------------------------------------------

  @Override
  protected void setUp()
    throws Exception
  {
    // Logs at every level so the per-event debug lines written in evaluateEventChecklist and the
    // stuck-ASC loop appear in the output.
    LOGGER.setLevel(Level.ALL);
    // When the helper reports that no ECI adapter type is configured, setup stops here. In that
    // case super.setUp never runs and _autodbCommandEmulationHelper stays null.
    if(EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {return;}


    // The data list must be loaded before the Runnable below is registered, because the Runnable
    // iterates _loadDataList when it runs.
    _loadDataList = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD);
    // The scenario function is registered before super.setUp is called. It builds the emulation
    // scenario from the loaded data and installs it in the emulation context.
    setSetupEciEmulationScenarioFn(new Runnable() {
      @Override
      public void run() {
        EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
        EciEmulationScenario eciEmulationScenario = eciEmulationTestHelper.createStandardEmulationScenario();
        for (BasicVesselLoadJobTestData data : _loadDataList) {
          // For each data item, the QC reference id is bound to three QC steps in order: platform
          // plus transfer point, main trolley, and the destination position in ECS format.
          eciEmulationScenario.setReferenceIdToQcSteps(data.getQcRefId(),
            new EciEmulationQcStepData(data.getAutoDbPosQcPlatform(), data.getAutoDbPosQcTp()),
            new EciEmulationQcStepData(data.getAutoDbPosQcMainTrolley()),
            new EciEmulationQcStepData(data.getDestinationPositionEcsFormat())
          );
          // Maps the QC transfer-point position, used as the handoff visit key, back to the same
          // reference id, so the handoff can be tied to that QC job.
          eciEmulationScenario.setHandoffVisitKeyToReferenceIds(data.getAutoDbPosQcTp(), data.getQcRefId());
        }
        final EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
        eciEmulationContext.setEciEmulationScenario(eciEmulationScenario);
      }
    });
    super.setUp();
    // The ESB configuration type is read only after super.setUp, from the emulation context it
    // prepared. A null value fails setup through the assert on the next line.
    EsbConfigurationTypeEnum esbConfigurationTypeEnum = getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum();
    assertNotNull(esbConfigurationTypeEnum);
    // This helper emulates the AutoDB QC command inserts that insertQcLoadCommand sends for each
    // move.
    _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
  }

  // ----------------------------------------------------------------------------------------
  //  Test Cases
  // ----------------------------------------------------------------------------------------

  public void testJobStepProgressionForSerialDispatch() throws Exception {
    // Every test follows the same pattern. It fails unless an AutoDB or TEAMS ECI is present,
    // rebuilds all data, starts the timer, attaches the event callback and runs its scenario.
    failIfNoAutoDbOrTeamsEci();
    resetTestData();
    _timer.reportInterval("Start Execution Timer", true);
    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    // The callback is attached before the scenario starts, so events from the first scheduler run
    // are already seen. The finally block detaches it even when an assertion fails, so this
    // instance does not keep receiving events afterwards.
    muleComponent.setActive(true);
    muleComponent.setEventCallback(this);
    try {
      runSerialDispatchScenario();
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  /**
   * Here the AGV is scheduled first and the ASC then works alone up to the transfer zone while the
   * AGVs are unavailable.
   */
  public void testJobStepProgressionForParallelDispatch() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    resetTestData();
    _timer.reportInterval("Start Execution Timer", true);
    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    muleComponent.setActive(true);
    muleComponent.setEventCallback(this);
    try {
      runParellelDispatchScenario();
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  /**
   * Here the ASC is held unavailable until the unladen AGV has arrived at the row, after which the
   * dispatch is resumed.
   */
  public void testJobStepProgressionForConvertedDispatch() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    resetTestData();
    _timer.reportInterval("Start Execution Timer", true);
    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    muleComponent.setActive(true);
    muleComponent.setEventCallback(this);
    try {
      runConvertedDispatchScenario();
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  /**
   * Checks that job-step projections of a fetch that has been sent but stalls are revised when the
   * ASC scheduler runs again.
   */
  public void testJobStepUpdateForStuckAsc() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    resetTestData();
    _timer.reportInterval("Start Execution Timer", true);
    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    muleComponent.setActive(true);
    muleComponent.setEventCallback(this);
    try {
      runStuckAscScenario(muleComponent);
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

// ----------------------------------------------------------------------------------------
//  Scenario Machinery
// ----------------------------------------------------------------------------------------

  private void runConvertedDispatchScenario() throws Exception {
    executeConvertedDispatch();
    // Results are reported only after the scenario returns; an assertion failure inside the
    // scenario skips reportResults.
    reportResults();
  }

  private void runParellelDispatchScenario() throws Exception {
    executeParellelDispatch();
    reportResults();
  }

  private void executeConvertedDispatch() throws Exception {
    // The sequence runs as follows. The ASC is scheduled, the AGV is scheduled, and the ASCs are
    // made unavailable before the first dispatch so only the unladen AGV can progress to the row.
    // The ASCs are then restored and dispatch resumes. Projections stay original until the next
    // dispatch after the unladen job completes. After that the ITV_RECEIVE count is expected to
    // drop from 5 to 3.
    runAscSchedulerForBlocks(getAscBlocksToSchedule());
    logContainerInterchangeJobSteps();
    runBasicAgvScheduler();
    checkAgvPendingWorkAssignmentsForLoadMove();
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    logContainerInterchangeJobSteps();
    makeAscUnavailable();
    runCheDispatcher();
    logContainerInterchangeJobSteps();
    waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
    makeAscWorking();
    runCheDispatcher();
    logContainerInterchangeJobSteps();
    waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    runCheDispatcher();
    // With CHECK_SPLIT_PROJECTIONS only ITV_RECEIVE assignments expect a different count (3
    // instead of 5); all other purposes keep the same numbers.
    checkVesselLoadJobStepProjections(CHECK_SPLIT_PROJECTIONS);
    waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
    // The QC load command is emulated only after the laden AGV has arrived. The unit capture is
    // then triggered only after the QC put job is accepted, and that capture is what lets the
    // laden and QC put jobs complete.
    insertQcLoadCommand();
    waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
    triggerLoadUnitCapture();
    waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
  }

  private void executeParellelDispatch() throws Exception {
    // The AGV is scheduled before the ASC here, the reverse of the serial and converted flows.
    runBasicAgvScheduler();
    checkAgvPendingWorkAssignmentsForLoadMove();
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    logContainerInterchangeJobSteps();
    runAscSchedulerForBlocks(getAscBlocksToSchedule());
    logContainerInterchangeJobSteps();
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    // With the AGVs unavailable and the units' yard stowage set to TRANSFER_RACK, the dispatcher
    // can only move the ASC, which is expected to reach the transfer zone on its own.
    makeAgvUnavailable();
    markMovesForRackTransfer();
    runCheDispatcher();
    logContainerInterchangeJobSteps();

    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    waitForCheckListItem(LoadJobCheckListItem.ASC_AT_TRANSFER_ZONE, MAX_TESTCOMPLETION_TIME_SECS);

    // Before the AGVs are restored, the move preceding each carry WI is flagged definite, so the
    // next dispatch can activate the AGV assignments checked right after.
    markMovesDefinite();
    makeAgvWorking();
    runCheDispatcher();
    logContainerInterchangeJobSteps();
    checkAgvActiveWorkAssignmentsForLoadMove();
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);

    waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
    waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    runCheDispatcher();
    checkVesselLoadJobStepProjections(CHECK_SPLIT_PROJECTIONS);
    waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
    insertQcLoadCommand();
    waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
    triggerLoadUnitCapture();
    waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
  }

  private void runSerialDispatchScenario() throws Exception {
    executeSerialDispatch();
    reportResults();
  }

  private void executeSerialDispatch() throws Exception {
    // The ASC is scheduled and dispatched first, and the AGV is not scheduled until the ASC fetch
    // job has completed. In this flow the AGV only starts once the container is already at the
    // transfer point.
    runAscSchedulerForBlocks(getAscBlocksToSchedule());
    logContainerInterchangeJobSteps();
    runCheDispatcher();
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    logContainerInterchangeJobSteps();
    waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    runBasicAgvScheduler();
    checkAgvPendingWorkAssignmentsForLoadMove();
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    logContainerInterchangeJobSteps();
    runCheDispatcher();
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    logContainerInterchangeJobSteps();
    checkAgvActiveWorkAssignmentsForLoadMove();
    waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    runCheDispatcher();
    checkVesselLoadJobStepProjections(CHECK_SPLIT_PROJECTIONS);
    waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
    insertQcLoadCommand();
    waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
    triggerLoadUnitCapture();
    waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
  }

  private void runStuckAscScenario(MuleTestComponent inMuleTestComponent) throws Exception {
    // The AGV and ASC are both scheduled and dispatched. An EXOR event is registered for every
    // carry assignment and dispatch runs again, after which the scenario waits until the ASC fetch
    // job is sent.
    runBasicAgvScheduler();
    checkAgvPendingWorkAssignmentsForLoadMove();
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    logContainerInterchangeJobSteps();
    runAscSchedulerForBlocks(getAscBlocksToSchedule());
    logContainerInterchangeJobSteps();
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    runCheDispatcher();
    makeAgvExitOrigin();
    runCheDispatcher();
    logContainerInterchangeJobSteps();
    checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
    waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOBS_SENT, MAX_TESTCOMPLETION_TIME_SECS);
    // Detaching the test components and clearing the emulation context leave the sent ASC job
    // without its emulated progression. From here on only the projection times are checked.
    getEciEmulationTestHelper().detachTestComponents(inMuleTestComponent);
    getEciEmulationTestHelper().getEciEmulationContext().clear();
    // Runs two rounds. Each round takes a reference date, sleeps, reruns the ASC scheduler and
    // asserts that the fetch projection now ends after that date.
    for (int loop = 1; loop <= 2; loop++) {
      Date referenceDate = new Date();
      sleep(60);
      // Only the first block from getAscBlocksToSchedule is rescheduled in each round.
      ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), getAscBlocksToSchedule().iterator().next());
      startHibernateAtYard1111();

      // Uses the first entry of the dispatch map, so only one data item's ASC assignment is
      // checked. Its FETCH key must already have been recorded by processDispatchEvent.
      DispatchCheckList checkList = getDispatchMap().values().iterator().next();
      Serializable ascWaGKey = checkList.getWaKey(CheRole.FETCH);
      WorkAssignment ascWa = WorkAssignment.hydrate(ascWaGKey);
      assertNotNull("ASC work assignment is not created", ascWa);
      LOGGER.debug("Reference Date=" + referenceDate);
      // The projection is looked up for the ASC's current job-step state, not a fixed state, so it
      // checks whatever step the stalled ASC is in.
      JobStepProjection jobStep = JobStepProjection.findJobStepProjection(ascWaGKey, ascWa.getWorkassignmentChe().getCheJobStepStateEnum(), JobExecutionOrderEnum.SINGLE);
      LOGGER.debug("JSP=" + jobStep);
      // An end time later than the date taken before the sleep shows that the rescheduling pushed
      // the projection forward.
      assertTrue("Job step is not revised", jobStep.getEndTime().after(referenceDate));
      // Each round opens its own session and closes it here, so the second round reads state
      // written after the first.
      endHibernate();
    }
  }

  private void markMovesForRackTransfer() {
    // Every data item's unit facility visit gets yard stowage TRANSFER_RACK inside one session
    // that is closed after the loop.
    startHibernateAtYard1111();
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      data.getUfv().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_RACK);
    }
    endHibernate();
  }

  /**
   * The carry CHE of each data item is the AGV; setting it UNAVAIL keeps the dispatcher from
   * moving it.
   */
  private void makeAgvUnavailable() {
    startHibernateAtYard1111();
    for (BaseCntrMoveTestData data : _loadDataList) {
      updateCheStatus(data.getCarryChe(), CheStatusEnum.UNAVAIL);
    }
    endHibernate();
  }

  private void makeAgvExitOrigin() {
    startHibernateAtYard1111();
    for (BaseCntrMoveTestData data : _loadDataList) {
      // Registers an EXOR event, time-stamped now, for the carry work assignment found from each
      // data item's carry WI.
      getControlManager().registerEcEvent("EXOR", ArgoUtils.timeNow(), data.getCarryWaFromWi());
    }
    endHibernate();
  }

  /**
   * The fetch CHE of each data item is the ASC. This method and makeAscWorking are its only status
   * changes in this class.
   */
  private void makeAscUnavailable() {
    startHibernateAtYard1111();
    for (BaseSingleCntrMoveTestData data : _loadDataList) {
      updateCheStatus(data.getFetchChe(), CheStatusEnum.UNAVAIL);
    }
    endHibernate();
  }

  /**
   * Only sets the status field; the caller's open session is what carries the change to the
   * database.
   */
  private static void updateCheStatus(Che inChe, CheStatusEnum inStatusEnum) {
    inChe.setCheStatusEnum(inStatusEnum);
  }

  private void makeAgvWorking() {
    startHibernateAtYard1111();
    for (BaseCntrMoveTestData data : _loadDataList) {
      updateCheStatus(data.getCarryChe(), CheStatusEnum.WORKING);
    }
    endHibernate();
  }

  private void makeAscWorking() {
    startHibernateAtYard1111();
    for (BaseSingleCntrMoveTestData data : _loadDataList) {
      updateCheStatus(data.getFetchChe(), CheStatusEnum.WORKING);
    }
    endHibernate();
  }

  /**
   * For each move the work instruction that precedes the carry WI is flagged definite and saved
   * explicitly through HibernateApi. Moves with no carry WI, or no preceding WI, are left
   * unchanged.
   */
  private void markMovesDefinite() {
    startHibernateAtYard1111();
    for (BaseSingleCntrMoveTestData data : _loadDataList) {
      WorkInstruction wi = data.getCarryWi();
      if (wi != null) {
        WorkInstruction previousWi = wi.getPreviousWorkInstruction();
        if (previousWi != null) {
          previousWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, Boolean.TRUE);
          HibernateApi.getInstance().update(previousWi);
        }
      }
    }
    endHibernate();
  }

  private void logContainerInterchangeJobSteps() {
    // The two log steps run in order, and each opens and closes its own session.
    logAscInterchangeJobStep();
    logAgvInterchangeJobStep();
  }

  private void logAscInterchangeJobStep() {
    startHibernateAtYard1111();
    // Only the first data item is logged. Its dispatch map entry, created in
    // activateVesselLoadMoves, must exist or the next line fails.
    DispatchCheckList checkList = getDispatchMap().get(_loadDataList.get(0));
    Serializable waGkey = checkList.getWaKey(CheRole.FETCH);
    // LADENATROW is the ASC step logged as the ASC side of the container interchange.
    logJobStep(waGkey, CheJobStepStateEnum.LADENATROW);
    endHibernate();
  }

  private void logAgvInterchangeJobStep() {
    startHibernateAtYard1111();
    DispatchCheckList checkList = getDispatchMap().get(_loadDataList.get(0));
    Serializable waGkey = checkList.getWaKey(CheRole.UNLADEN_CARRY);
    // ATROWTOCOLLECTCNTR is the AGV step logged as the AGV side of the same interchange.
    logJobStep(waGkey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    endHibernate();
  }

  /**
   * A null key, meaning the role has not been dispatched yet, or a missing projection, logs
   * nothing, so this method never fails a test.
   */
  private void logJobStep(@Nullable Serializable inWaGKey, CheJobStepStateEnum inJobStep) {
    if (inWaGKey != null) {
      JobStepProjection interchangeJobStep = JobStepProjection.findJobStepProjection(inWaGKey, inJobStep, JobExecutionOrderEnum.SINGLE);
      if (interchangeJobStep != null) {
        LOGGER.info(interchangeJobStep);
      }
    }
  }

  private void runAscSchedulerForBlocks(List<Serializable> inBlockGkeys) {
    // Blocks are scheduled one after another in list order; an empty list schedules nothing.
    for (Serializable blockGkey : inBlockGkeys) {
        runAscScheduler(blockGkey);
    }
  }

  private void reportResults() {
    // The order matters: the timer total is logged first, then the dispatch map is reported and
    // the checklist reconciled, and only then are the checklist assertions run.
    _timer.reportTotalInterval("End Execution Timer");
    reportDispatchMap();
    reconcileCheckList();
    reportAndAssertCheckList();
  }

  private void insertQcLoadCommand() {
    // Each data item gets its own short session just to read the unit's nominal length. The
    // session is closed before the emulated insert, and the trailing null is passed as the last
    // command argument.
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      LOGGER.info("triggering workflow for " + data.getQcRefId() + " at " + data.getPutCheName());
      startHibernateAtYard1111();
      int containerLength = data.getUnitNominalLength(data.getUfv());
      endHibernate();
      _autodbCommandEmulationHelper.emulateQcCommandInsert(data.getPutCheName(), data.getQcRefId(), data.getQcTransId(), data.getUnitId(), data.getPosOnItvEcsFormat(), data.getQcPortalTrolleyPositionEcsFormat(), containerLength, null);
    }
  }

  private void triggerLoadUnitCapture() throws Exception {
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      // Fires one capture per data item, using the vessel id, QC reference and transaction id, put
      // CHE name and unit id from that item.
      triggerUnitCapture(data.getCvId(), data.getQcRefId(), data.getQcTransId(), data.getPutCheName(), data.getUnitId());
    }
  }

  private void triggerUnitCapture(String inCvId, String inQcRefId, Long inQcTransId, String inCheName, String inUnitId) throws IOException {
    LOGGER.info("triggering capture (" + inUnitId + ") for " + inQcRefId + " at " + inCheName);
    // The capture web service is called as admin with empty scope coordinates. The
    // operator-facility-yard scope travels separately in _scopeCoordinatesWSType.
    UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));
    // The same "Identify" value is passed twice: as the capture operation and again as the last
    // argument of the verify call.
    String unitCaptureOperation = "Identify";
    CasTestUtils.invokeWSForUnitCaptureAndVerify(inCvId, inQcRefId, String.valueOf(inQcTransId), inCheName, unitCaptureOperation, inUnitId, null, adminUserContext, _scopeCoordinatesWSType, unitCaptureOperation);
  }

// ----------------------------------------------------------------------------------------
//  Event Checking Machinery
// ----------------------------------------------------------------------------------------

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    // Supplies every item of LoadJobCheckListItem to the base checklist machinery.
    return LoadJobCheckListItem.values();
  }

  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // The payload is cast without a check, so every message routed to this callback must carry a
    // BaseBusEvent.
    BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
    // Events that touch none of the test's assignments, CHEs or units stop here.
    if (!isEventOfInterest(inEvent)) { return; }
    Serializable cheActiveWaKey = null;
    // An event carrying a job-step state is treated as a CHE event. Its active work assignment is
    // resolved first, and when the lookup reports an error or finds none, the event is dropped
    // before any other check runs.
    boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
    if (isEventForChe) {
      MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
      cheActiveWaKey = getControlBizFacade().findActiveWorkAssignmentForChe(getEciUserContext(), messageCollector, inEvent.getEntityPrimaryKey());
      if (messageCollector.hasError() || cheActiveWaKey == null) { return; }
    }
    // Dispatch handling runs first, so the work assignment keys it records in the checklists are
    // in place before status items are marked for the same event.
    checkForDispatchEvent(inEvent);
    // The status may be null for events that carry no status change; the two lookups below then
    // find no matching item.
    WaStatusEnum statusChange = (WaStatusEnum)inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
    ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(), new String[]{
      ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
      ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
      ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
      ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()
    });
    if (waVao != null) {
      CheInstructionTypeEnum jobType = (CheInstructionTypeEnum)waVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
      WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum)waVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
      CheKindEnum cheKindEnum = (CheKindEnum)waVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId());
      ICheckListItem[] unladenAndLadenJobEvents = checkUnladenAndLadenJobEvents(statusChange, waMovePurposeEnum, jobType);
      ICheckListItem[] fetchAndPutJobEvents = checkFetchAndPutJobEvents(statusChange, waMovePurposeEnum, cheKindEnum);
      // Items are passed in slot order unladen, fetch, laden, put. Entries [0] and [1] of each
      // array land in the matching slots, and a null slot marks nothing.
      markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchAndPutJobEvents[0], unladenAndLadenJobEvents[1], fetchAndPutJobEvents[1]);
    }
    if (cheActiveWaKey != null) {
      // Arrival steps are recorded against the CHE's active work assignment, not the event key.
      // ATSHIPTODROPCNTR marks the laden arrival and ATROWTOCOLLECTCNTR the unladen arrival.
      if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
        markEventReceived(cheActiveWaKey, null, null, LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, null);
      } else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
        markEventReceived(cheActiveWaKey, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, null, null, null);
      }
    }
    // The transfer-zone event is matched by event type name and recorded in the fetch slot against
    // the event's entity key.
    if (BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE.getName().equals(inEvent.getEventType())) {
      markEventReceived(inEvent.getEntityPrimaryKey(), null, LoadJobCheckListItem.ASC_AT_TRANSFER_ZONE, null, null);
    }
  }

  /**
   * Returns a pair of fetch item and put item. For an ASC the fetch item comes from
   * ASC_FETCH_JOB_STATUS_MAP, which holds only TRANSFER_OUT entries, so any other purpose gives
   * null. For a QC, UNKNOWN, ACCEPTED and COMPLETED map to the put items, and every other status
   * or CHE kind leaves both slots null.
   */
  private ICheckListItem[] checkFetchAndPutJobEvents(WaStatusEnum inWaStatusEnum, WaMovePurposeEnum inWaMovePurposeEnum, CheKindEnum inCheKindEnum) {
    ICheckListItem[] fetchAndPutJobEvents = {null, null};
    if (CheKindEnum.ASC.equals(inCheKindEnum)) {
      fetchAndPutJobEvents[0] = (ICheckListItem)ASC_FETCH_JOB_STATUS_MAP.get(inWaStatusEnum, inWaMovePurposeEnum);
    } else if (CheKindEnum.QC.equals(inCheKindEnum)) {
      if (WaStatusEnum.UNKNOWN.equals(inWaStatusEnum)) {
        fetchAndPutJobEvents[1] = LoadJobCheckListItem.QC_PUT_JOBS_DISPATCHED;
      } else if (WaStatusEnum.ACCEPTED.equals(inWaStatusEnum)) {
        fetchAndPutJobEvents[1] = LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED;
      } else if (WaStatusEnum.COMPLETED.equals(inWaStatusEnum)) {
        fetchAndPutJobEvents[1] = LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED;
      }
    }
    return fetchAndPutJobEvents;
  }

  /**
   * Looks up the item by status and job type, then routes it by move purpose. ITV_RECEIVE fills
   * the unladen slot and any other purpose the laden one. For example, ACCEPTED with
   * AGV_VSL_DELIVER under ITV_DELIVER gives {null, LOAD_LADEN_JOBS_ACCEPTED}.
   */
  private ICheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum, WaMovePurposeEnum inWaMovePurposeEnum, CheInstructionTypeEnum inJobType) {
    ICheckListItem[] unladenAndLadenJobEvents = {null, null};
    ICheckListItem jobEvent = (ICheckListItem)AGV_JOB_STATUS_MAP.get(inWaStatusEnum, inJobType);
    if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWaMovePurposeEnum)) {
      unladenAndLadenJobEvents[0] = jobEvent;
    } else {
      unladenAndLadenJobEvents[1] = jobEvent;
    }
    return unladenAndLadenJobEvents;
  }

  private void checkForDispatchEvent(BaseBusEvent inEvent) {
    // Only PENDING_DISPATCH or UNKNOWN statuses count as dispatch events. The work assignment is
    // reloaded with its status, and its work instruction keys are attached under a local metafield
    // before every data entry is offered the event.
    if (WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))
      || WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
      ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(), new String[]{
        ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(),
        ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
        ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
        ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
        ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()
      });
      if (waVao == null) { return; }
      MessageCollector mc = MessageCollectorFactory.createMessageCollector();
      List<Serializable> wiGkeys = getControlBizFacade().findWorkInstructionsForWorkAssignment(getEciUserContext(), mc, waVao.getEntityPrimaryKey());
      waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);
      // Each dispatch event is checked against every data entry, because one work assignment could
      // match the fetch, put or carry role of any move.
      for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
        processDispatchEvent(waVao, entry.getValue(), (BaseSingleCntrMoveTestData)entry.getKey());
      }
    }
  }

  /**
   * Roles are matched in two ways. Fetch and put are matched by comparing the assignment's CHE
   * gkey with the data item's ASC and QC gkeys, and carry is matched when the assignment's work
   * instructions contain the data item's carry WI.
   */
  private void processDispatchEvent(ValueObject inWaVao, DispatchCheckList inDispatchCheckList, BaseSingleCntrMoveTestData inData) {
    List<Serializable> wiGkeys = (List<Serializable>)inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
    Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
    WaMovePurposeEnum movePurpose = (WaMovePurposeEnum)inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
    WaStatusEnum waStatusEnum = (WaStatusEnum)inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
    if (inData.getFetchCheGkey() != null && inData.getFetchCheGkey().equals(waCheGkey)) {
      inDispatchCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());
      // A PENDING_DISPATCH status marks the ASC as pre-dispatched; any other status reaching here,
      // which can only be UNKNOWN, marks it dispatched.
      ICheckListItem fetchJobEvent = WaStatusEnum.PENDING_DISPATCH.equals(waStatusEnum) ? LoadJobCheckListItem.ASC_FETCH_JOBS_PRE_DISPATCHED : LoadJobCheckListItem.ASC_FETCH_JOBS_DISPATCHED;
      markEventReceived(inWaVao.getEntityPrimaryKey(), null, fetchJobEvent, null, null);
    }
    if (inData.getPutCheGkey() != null && inData.getPutCheGkey().equals(waCheGkey)) {
      inDispatchCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());
      markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, null, LoadJobCheckListItem.QC_PUT_JOBS_DISPATCHED);
    }
    if (wiGkeys != null && wiGkeys.contains(inData.getCarryWiGkey())) {
      // The unladen AGV job has purpose ITV_RECEIVE and the laden one ITV_DELIVER. Assignments
      // with other purposes carrying the WI are not recorded.
      if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
        inDispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
        if (WaStatusEnum.PENDING_DISPATCH.equals(waStatusEnum)) {
          markEventReceived(inWaVao.getEntityPrimaryKey(), LoadJobCheckListItem.LOAD_UNLADEN_JOBS_PREDISPATCHED, null, null, null);
        } else if (WaStatusEnum.UNKNOWN.equals(waStatusEnum)) {
          markEventReceived(inWaVao.getEntityPrimaryKey(), LoadJobCheckListItem.LOAD_UNLADEN_JOBS_DISPATCHED, null, null, null);
        }
        // Roles not yet dispatched get TBD_GKEY, so assertJobStepProjections skips them instead of
        // hydrating an empty key. A role that already has a real key is not overwritten.
        if (inDispatchCheckList.getWaKey(CheRole.FETCH) == null) { inDispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY); }
        if (inDispatchCheckList.getWaKey(CheRole.LADEN_CARRY) == null) { inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY); }
        if (inDispatchCheckList.getWaKey(CheRole.PUT) == null) { inDispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY); }
      } else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
        // The real laden assignment key replaces the TBD_GKEY placeholder that the unladen
        // dispatch may have set.
        inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
        markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, LoadJobCheckListItem.LOAD_LADEN_JOBS_DISPATCHED, null);
      }
    }
  }

  /**
   * An event is of interest when, for any data entry, one of four things holds. Its work
   * assignment key equals a recorded role key, its work assignment's CHE is one of the move's
   * three CHEs, its CHE key is one of them, or isEventForTestUnit matches the move's unit yard
   * visit. The first match returns true.
   */
  private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
    boolean isWaOfInterest = false;
    boolean isCheOfInterest = false;
    boolean isWaCheOfInterest = false;
    Serializable waCheGKey = null;
    if (WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
      Serializable waGkey = inEvent.getEntityPrimaryKey();
      if (waGkey != null) {
        // The assignment's CHE gkey is read once before the loop and reused for every data entry.
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(), new String[]{ControlCompoundField.WA_CHE_GKEY.getQualifiedId()});
        waCheGKey = waVao != null ? (Serializable)waVao.getFieldValue(ControlCompoundField.WA_CHE_GKEY) : null;
      }
    }
    for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
      DispatchCheckList dispatchCheckList = entry.getValue();
      BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData)entry.getKey();
      if (WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
        Serializable waGkey = inEvent.getEntityPrimaryKey();
        if (waGkey != null) {
          isWaOfInterest = waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH))
            || waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY))
            || waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY))
            || waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT));
          // All three CHE gkeys of the data item must be set, since equals is called on each of
          // them.
          isWaCheOfInterest = data.getCarryCheGkey().equals(waCheGKey) || data.getFetchCheGkey().equals(waCheGKey)  || data.getPutCheGkey().equals(waCheGKey);
        }
      } else if (Che.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
        isCheOfInterest = data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey()) || data.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey()) || data.getPutCheGkey().equals(inEvent.getEntityPrimaryKey());
      }
      if (isWaOfInterest || isWaCheOfInterest || isCheOfInterest || isEventForTestUnit(inEvent, data.getUyvGkey())) {
        return true;
      }
    }
    return false;
  }

// ----------------------------------------------------------------------------------------
//  ASC Scheduling/Dispatching
// ----------------------------------------------------------------------------------------

    @Override
  protected List<Serializable> getAscBlocksToSchedule() {
    List<Serializable> blockGkeys = new ArrayList<Serializable>(10);
    startHibernateAtYard1111();
    BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
    Yard threadYard = ContextHelper.getThreadYard();
    assertNotNull(threadYard);
    YardBinModel model = YardBinModel.downcast(threadYard.getYrdBinModel());
    List<String> blocksAlreadyHandled = new ArrayList<String>();
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      String originAscBlockName = data.getOriginAscBlockName();
      if (!blocksAlreadyHandled.contains(originAscBlockName)) {
        AbstractBin originBlock = model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
        assertNotNull(originBlock);
        blockGkeys.add(originBlock.getAbnGkey());
        blocksAlreadyHandled.add(originAscBlockName);
      }
    }
    endHibernate();
    return blockGkeys;
  }

  @Override
  protected Serializable getAhtPoolToSchedule() {
    // Set in activateVesselLoadMoves; with several data items this holds the pool assigned for the
    // last one.
    return _agvPoolGkey;
  }

// ----------------------------------------------------------------------------------------
//  AGV Dispatch Assertions
// ----------------------------------------------------------------------------------------

  private void checkAgvPendingWorkAssignmentsForLoadMove() throws BizViolation {
    startHibernateAtYard1111();
    for (BaseCntrMoveTestData data : _loadDataList)
      assertPendingWorkAssignmentsForChe(data.getCarryChe());
    endHibernate();
  }

  private void assertPendingWorkAssignmentsForChe(Che inChe) throws BizViolation{
    // Only assignments in PENDING_DISPATCH are requested, and just the first one found is logged.
    List<WorkAssignment> waList = getControlFinder().findWorkAssignmentForChe(inChe, new WaStatusEnum[]{WaStatusEnum.PENDING_DISPATCH});
    if (waList != null && !waList.isEmpty()) {
      WorkAssignment wa = waList.get(0);
      LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), inChe, inChe.getCheShortName()));
      assertNotNull("Pending WA created with Che=" + inChe.getCheShortName(), wa);
    } else {
      LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN", inChe, inChe.getCheShortName()));
    }
  }

  /**
   * Logs the active assignment of each data item's AGV together with its first work instruction
   * and container, when present.
   */
  private void checkAgvActiveWorkAssignmentsForLoadMove() throws BizViolation {
    startHibernateAtYard1111();
    for (BaseCntrMoveTestData data : _loadDataList)
      assertActiveWorkAssignmentsForChe(data.getCarryChe());
    endHibernate();
  }

  private void assertActiveWorkAssignmentsForChe(Che inChe) throws BizViolation{
    WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(inChe);
    if (wa != null) {
      // An active assignment with no work instructions is logged with NONE in place of the
      // instruction and container.
      List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
      if (wis != null && !wis.isEmpty()) {
        LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), inChe, inChe.getCheShortName(), wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));
      } else {
        LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), inChe, inChe.getCheShortName(), "NONE", "NONE"));
      }
    } else {
      LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN", inChe, inChe.getCheShortName()));
    }
  }

  /**
   * Rebuilds everything in a fixed order. First it switches the yard model, clears the dispatch
   * map and purges moves, AGVs and path model. Next it initialises yard, CHEs and AGVs for every
   * item before any vessel class, racks or units, then it sets move times, bollards, the point of
   * work and clears ASC moves. Activation and the checklist reset come last.
   */
  private void resetTestData() throws BizViolation {
    changeModelForYard1111("468231");
    resetDispachMap();
    startHibernateAtYard1111();
    YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
    purgeMovesAndHistory();
    ControlTestUtils.purgeAllAgvs();
    YardTestUtils.purgeYardPathModel(model);
    endHibernate();

    startHibernateAtYard1111();
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      data.initYardAndChes();
      // Each data item's carry CHE is initialised as a lift AGV by name.
      ControlTestUtils.initLiftAgvChe(data.getCarryCheName());
    }
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      ControlTestUtils.setUpVesselClassWithBinModel(data.getCvId());
      // Flushes after each vessel class is set up, so the rack and unit setup that follows can see
      // it.
      _hibernateApi.flush();
      ControlTestUtils.setupRacks(data.getOriginAscBlockTzName());
      data.initUnits();
    }
    endHibernate();

    startHibernateAtYard1111();
    updateWiEstimatedMoveTime();
    ControlTestUtils.layoutYardWithBollards();
    // The YARD point of work is created for the pool of the first data item's carry CHE only.
    ControlTestUtils.findOrCreatePow("YARD", _loadDataList.get(0).getCarryChe().getChePool());
    IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
    // Deletes the moves held by the ASC move manager, so earlier runs leave no ASC moves behind.
    ascMoveManager.deleteMoves();
    endHibernate();

    // Activation runs after the setup sessions are closed and opens its own, and it must come
    // before resetCheckList.
    activateVesselLoadMoves();
    resetCheckList();
  }

// ----------------------------------------------------------------------------------------
//  Work Assignment Assertions
// ----------------------------------------------------------------------------------------

  private void checkVesselLoadJobStepProjections(boolean inIsOriginalProjections) {
    startHibernateAtYard1111();
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      DispatchCheckList dispatchCheckList = getDispatchMap().get(data);
      assertJobStepProjections(dispatchCheckList, inIsOriginalProjections);
    }
    endHibernate();
  }

  private void assertJobStepProjections(DispatchCheckList inDispatchCheckList, boolean inCheckOriginalProjections) {
    // Every CHE role is checked. Roles still at TBD_GKEY are skipped, and keys that hydrate to no
    // assignment are ignored.
    for (CheRole cheRole : CheRole.values()) {
      Serializable waGKey = inDispatchCheckList.getWaKey(cheRole);
      if (!TBD_GKEY.equals(waGKey)) {
        WorkAssignment wa = WorkAssignment.hydrate(waGKey);
        if (wa != null) {
          // Every move purpose met here must be a key of the chosen map, since its Integer value
          // is unboxed.
          int expectedProjections = inCheckOriginalProjections ? ORIGINAL_PROJECTIONS_MAP.get(wa.getWorkassignmentMovePurposeEnum()) : SPLIT_PROJECTIONS_MAP.get(wa.getWorkassignmentMovePurposeEnum());
          assertEquals("WorkAssignment [" + wa.getWorkassignmentMovePurposeEnum() + "-" + waGKey + "] does not have all job step projections",
            expectedProjections, filterPbSteps(wa.getWorkassignmentJobStepProjections()).size());
        }
      }
    }
  }

  /**
   * Returns a new list, so the assignment's own projection set is not modified.
   */
  private List<JobStepProjection> filterPbSteps(Set<JobStepProjection> inWaProjections) {
    List<JobStepProjection> result = new ArrayList<JobStepProjection>(10);
    for (JobStepProjection jsp : inWaProjections) {
      if (!isPbJobStep(jsp)) {
        result.add(jsp);
      }
    }
    return result;
  }

  private boolean isPbJobStep(JobStepProjection inJsp) {
    // ATPARALLELBUFFER is the only step state excluded from the counts.
    return CheJobStepStateEnum.ATPARALLELBUFFER.equals(inJsp.getJspJobStepState());
  }

  private void updateWiEstimatedMoveTime() {
    // Selects all PLANNED work instructions in the current scope, not just those of the test data.
    DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction").addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));
    Calendar calendar = Calendar.getInstance();
    // One time is computed before the loop, so every planned instruction gets the same estimated
    // move time, offset by EST_MOVE_TIME minutes from now.
    calendar.add(Calendar.MINUTE, EST_MOVE_TIME);
    Iterable<WorkInstruction> workInstructions = (Iterable<WorkInstruction>) Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
    for (WorkInstruction wi: workInstructions) {
      wi.setEstimatedMoveTime(calendar.getTime());
    }
  }

  private void activateVesselLoadMoves() {
    // Hands the data list to the base class before the dispatch map entries are created.
    setDataList(_loadDataList);
    startHibernateAtYard1111();
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      // The pool gkey is overwritten for each item, so getAhtPoolToSchedule returns the last
      // item's pool.
      _agvPoolGkey = AgvTestUtils.assignItvPoolForPow(data);
      // A fresh, empty checklist per data item; processDispatchEvent fills its role keys later as
      // dispatch events arrive.
      getDispatchMap().put(data, new DispatchCheckList());
      Vessel vessel = Vessel.findVesselById(data.getCvId());
      // Each vessel's stowage scheme is reset to UNKNOWN and saved explicitly.
      vessel.setFieldValue(VesselField.VES_STOWAGE_SCHEME, StowageSchemeEnum.UNKNOWN);
      _hibernateApi.update(vessel);
    }
    endHibernate();
  }

  // ----------------------------------------------------------------------------------------
  //  Static Constants
  // ----------------------------------------------------------------------------------------

  private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");

  /**
   * Used as the timeout for every waitForCheckListItem call in the scenarios.
   */
  private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;
  private static final String TEST_DATA_LOAD = "testdata/steadystate/VesselLoadTestDataForJsProgression.xml";
  /**
   * Expected job-step projection counts per move purpose, excluding parallel-buffer steps, before
   * and after the split.
   */
  private static final Map<WaMovePurposeEnum, Integer> ORIGINAL_PROJECTIONS_MAP = new HashMap<WaMovePurposeEnum, Integer>(32);
  private static final Map<WaMovePurposeEnum, Integer> SPLIT_PROJECTIONS_MAP = new HashMap<WaMovePurposeEnum, Integer>(32);
  /**
   * Keyed by (status, job type) and yielding a checklist item; lookups with a key pair not listed
   * return null.
   */
  private static final MultiKeyMap AGV_JOB_STATUS_MAP = new MultiKeyMap();
  /**
   * Keyed by (status, move purpose). Only TRANSFER_OUT pairs are present.
   */
  private static final MultiKeyMap ASC_FETCH_JOB_STATUS_MAP = new MultiKeyMap();
  private static final int EST_MOVE_TIME = -1; //set est Move time to be. yes 1 minute ago.
  /**
   * Flag values passed to checkVesselLoadJobStepProjections to select which expected-count map is
   * used.
   */
  private static final boolean CHECK_ORIGINAL_PROJECTIONS = true;
  private static final boolean CHECK_SPLIT_PROJECTIONS = false;

  private static final String RACK_STATUS = "      R";

  static {
    // Only ITV_RECEIVE differs between the two maps, 5 originally and 3 after the split; every
    // other purpose keeps the same count.
    ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_RECEIVE, 5);
    ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_DELIVER, 2);
    ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_REPOSITION, 2);
    ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_IN, 4);
    ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_OUT, 4);
    ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.UNKNOWN, 0);
    ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_MOVE, 0);

    SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_RECEIVE, 3);
    SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_DELIVER, 2);
    SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_REPOSITION, 2);
    SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_OUT, 4);
    SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_IN, 4);
    SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.UNKNOWN, 0);
    SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_MOVE, 0);

    // Each status from UNKNOWN to COMPLETED maps to one item for each AGV job type.
    // PENDING_DISPATCH has no entry; pre-dispatch is marked in processDispatchEvent instead.
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN,    CheInstructionTypeEnum.AGV_ROW_RECEIVE,  LoadJobCheckListItem.LOAD_UNLADEN_JOBS_DISPATCHED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING,    CheInstructionTypeEnum.AGV_ROW_RECEIVE,  LoadJobCheckListItem.LOAD_UNLADEN_JOBS_INITIALIZED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT,       CheInstructionTypeEnum.AGV_ROW_RECEIVE,  LoadJobCheckListItem.LOAD_UNLADEN_JOBS_SENT);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED,   CheInstructionTypeEnum.AGV_ROW_RECEIVE,  LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ACCEPTED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED,  CheInstructionTypeEnum.AGV_ROW_RECEIVE,  LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN,    CheInstructionTypeEnum.AGV_VSL_DELIVER,  LoadJobCheckListItem.LOAD_LADEN_JOBS_DISPATCHED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING,    CheInstructionTypeEnum.AGV_VSL_DELIVER,  LoadJobCheckListItem.LOAD_LADEN_JOBS_INITIALIZED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT,       CheInstructionTypeEnum.AGV_VSL_DELIVER,  LoadJobCheckListItem.LOAD_LADEN_JOBS_SENT);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED,   CheInstructionTypeEnum.AGV_VSL_DELIVER,  LoadJobCheckListItem.LOAD_LADEN_JOBS_ACCEPTED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED,  CheInstructionTypeEnum.AGV_VSL_DELIVER,  LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED);

    // The same status ladder for the ASC fetch. The ASC_AT_TRANSFER_ZONE item is marked from its
    // own event type, not from this map.
    ASC_FETCH_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN,    WaMovePurposeEnum.TRANSFER_OUT,  LoadJobCheckListItem.ASC_FETCH_JOBS_DISPATCHED);
    ASC_FETCH_JOB_STATUS_MAP.put(WaStatusEnum.SENDING,    WaMovePurposeEnum.TRANSFER_OUT,  LoadJobCheckListItem.ASC_FETCH_JOBS_INITIALIZED);
    ASC_FETCH_JOB_STATUS_MAP.put(WaStatusEnum.SENT,       WaMovePurposeEnum.TRANSFER_OUT,  LoadJobCheckListItem.ASC_FETCH_JOBS_SENT);
    ASC_FETCH_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED,   WaMovePurposeEnum.TRANSFER_OUT,  LoadJobCheckListItem.ASC_FETCH_JOBS_ACCEPTED);
    ASC_FETCH_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED,  WaMovePurposeEnum.TRANSFER_OUT,  LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED);

  }

  private static final Logger LOGGER = Logger.getLogger(AscInitiatedLoadMoveJobStepProgressionIntegrationSaTestSuite.class);

  // ----------------------------------------------------------------------------------------
  //  Instance Fields
  // ----------------------------------------------------------------------------------------

  private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
  /**
   * AGV pool returned by getAhtPoolToSchedule; it stays null until activateVesselLoadMoves runs.
   */
  private Serializable _agvPoolGkey;
  /**
   * Loaded in setUp from TEST_DATA_LOAD; each entry is also a key of the dispatch map once
   * activation has run.
   */
  private List<BasicVesselLoadJobTestData> _loadDataList;
  /**
   * Created at the end of setUp; it stays null when setup returns early.
   */
  private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
}
