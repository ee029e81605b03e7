/*
 * Runs integration scenarios in which two container load jobs are carried together by automated
 * guided vehicles (AGVs) from yard stacking cranes to quay cranes, and checks their progress
 * against event-bus messages. Each scenario first rebuilds its data from an XML test data file: it
 * purges old data, creates units in the yard, plans load work instructions, lays out the yard and
 * creates emulated drive times. It then runs schedulers and the CHE dispatcher in a fixed order
 * and blocks on check-list items between steps. Meanwhile the event callback
 * evaluateEventChecklist filters messages down to the scenario's work assignments, CHEs and units,
 * and turns work-assignment status and job type into LoadJobCheckListItem marks through two static
 * multi-key maps. The execute methods and the callback share the load data records, the planned
 * work-instruction keys and the inherited dispatch map.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvOpportunisticTwinCarryMoveFinder;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Ignore;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

@Ignore
public class OpportunisticTwinLoadIntegrationSaTestSuite extends BaseOpportunisticTwinMoveSchedulerIntegrationTestCase implements EventCallback {

  /**
   * Sets AgvOpportunisticTwinCarryMoveFinder logging to ALL so every twin-carry decision it makes
   * appears in the test log.
   */
  public OpportunisticTwinLoadIntegrationSaTestSuite(@NotNull String s) {
    super(s);

    LogUtils.setLogLevel(AgvOpportunisticTwinCarryMoveFinder.class, Level.ALL);
  }

  /**
   * Same-QC scenario. It resets the data, then registers this instance as the Mule test
   * component's callback so bus events reach evaluateEventChecklist. The finally block detaches
   * the callback and deactivates the component even when a wait times out, so no later test has
   * events routed here.
   */
  public void fixmetestOpportunisticTwinCarryToSameQc() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    this.resetSameQcData();

    _timer.reportInterval("Start Execution Timer", true);

    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    muleComponent.setActive(true);
    muleComponent.setEventCallback(this);
    try {
      executeTwinLoadToSameQc();
      this.reportResults();
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  /**
   * Runs the same steps as the same-QC scenario, but with the different-QC data reset and
   * execution flow.
   */
  public void doNotTestOpportunisticTwinCarryToDifferentQc() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    this.resetDifferentQcData();

    _timer.reportInterval("Start Execution Timer", true);

    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    muleComponent.setActive(true);
    muleComponent.setEventCallback(this);
    try {
      executeTwinLoadToDifferentQc();
      this.reportResults();
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  /**
   * Runs the same steps as the same-QC scenario, but with the different-origin data reset and
   * execution flow.
   */
  public void fixmetestOpportunisticTwinCarryFromDifferentOrigin() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    this.resetDifferentOriginData();

    _timer.reportInterval("Start Execution Timer", true);

    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    muleComponent.setActive(true);
    muleComponent.setEventCallback(this);
    try {
      executeTwinLoadFromDifferentOrigin();
      this.reportResults();
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  /**
   * The AGV scheduler must first produce the twin control action. The pending and then the active
   * work assignments of each carry AGV are logged around the first dispatcher run. The stacking
   * cranes are scheduled only after the AGV receive jobs have been accepted.
   */
  private void executeTwinLoadToSameQc() throws Exception {
    this.runAdvancedAgvSchedulerAndAssertTwinControlAction();
    this.checkAgvPendingWorkAssignmentsForLoadMove();
    this.runCheDispatcher();
    this.checkAgvActiveWorkAssignmentsForLoadMove();

    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
    this.runAscSchedulerForBlocks(this.getOriginAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
    this.runCheDispatcher();

    // The listener is registered before the wait so the fetch crane's CMPL event cannot arrive
    // unseen. The check-list item is cleared after it is seen, so any later check of it needs a
    // new completion. waitForCheEvent then blocks until that registered CMPL event has been
    // received.
    listenForEvent(_loadData1.getFetchCheName(), "CMPL", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
    this.waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    this.resetCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED);
    ControlTestUtils.waitForCheEvent(_loadData1.getFetchCheName(), "CMPL", MAX_TESTCOMPLETION_TIME_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);

    // Each dispatcher run advances the AGVs one stage: from unladen completion, to sending the
    // laden jobs, to arrival at the quay.
    this.runCheDispatcher();
    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    this.runCheDispatcher();
    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_SENT, MAX_TESTCOMPLETION_TIME_SECS);
    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

    // Both containers go to the same quay crane, so both QC commands are inserted together before
    // the unit captures drive the put jobs to completion.
    insertQcLoadCommand(_loadData1, _loadData2);
    this.waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
    this.triggerLoadUnitCapture(_loadData1, _loadData2);
    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    this.waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
  }

  /**
   * The containers come from different origins and are fetched in two passes. The first pass waits
   * on marks for _loadData1 only: unladen arrival, then unladen and fetch completion.
   */
  private void executeTwinLoadFromDifferentOrigin() throws Exception {
    this.runAdvancedAgvSchedulerAndAssertTwinControlAction();
    this.checkAgvPendingWorkAssignmentsForLoadMove();
    this.runCheDispatcher();
    this.checkAgvActiveWorkAssignmentsForLoadMove();

    this.waitForItemMarkedForJob(_loadData1, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
    this.runAscSchedulerForBlocks(this.getOriginAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
    this.runCheDispatcher();
    this.waitForItemMarkedForJob(_loadData1, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    this.waitForItemMarkedForJob(_loadData1, LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    // Second pass: the origin blocks are scheduled again so the second container is fetched, and
    // its completions are awaited per _loadData2.
    this.runCheDispatcher();
    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
    this.runAscSchedulerForBlocks(this.getOriginAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
    this.runCheDispatcher();
    this.waitForItemMarkedForJob(_loadData2, LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    this.waitForItemMarkedForJob(_loadData2, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    // After both fetches, the laden trip and the QC put run as in the same-QC flow.
    this.runCheDispatcher();
    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_SENT, MAX_TESTCOMPLETION_TIME_SECS);
    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

    insertQcLoadCommand(_loadData1, _loadData2);
    this.waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
    this.triggerLoadUnitCapture(_loadData1, _loadData2);
    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    this.waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
  }

  /**
   * The containers go to different quay cranes, so the laden deliveries are finished one crane at
   * a time. The order comes from orderJobByQcDelivery.
   */
  private void executeTwinLoadToDifferentQc() throws Exception {
    this.runAdvancedAgvSchedulerAndAssertTwinControlAction();
    this.checkAgvPendingWorkAssignmentsForLoadMove();
    this.runCheDispatcher();
    this.checkAgvActiveWorkAssignmentsForLoadMove();

    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
    this.runAscSchedulerForBlocks(this.getOriginAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
    this.runCheDispatcher();
    this.waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    this.runCheDispatcher();
    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);


    // The dispatcher runs before orderJobByQcDelivery because the ordering reads the carry AGV's
    // active ITV_DELIVER work assignment.
    this.runCheDispatcher();
    BasicVesselLoadJobTestData[] orderedJobs = orderJobByQcDelivery(_loadData1, _loadData2);
    this.waitForItemMarkedForJob(orderedJobs[0], LoadJobCheckListItem.LOAD_LADEN_JOBS_SENT, MAX_TESTCOMPLETION_TIME_SECS);
    this.waitForItemMarkedForJob(orderedJobs[0], LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

    insertQcLoadCommand(orderedJobs[0]);
    this.waitForItemMarkedForJob(orderedJobs[0], LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
    this.triggerLoadUnitCapture(orderedJobs[0]);
    // The first crane's put completion gets a fixed 300-second timeout instead of
    // MAX_TESTCOMPLETION_TIME_SECS.
    this.waitForItemMarkedForJob(orderedJobs[0], LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, 300L);

    // A dispatcher run between the two deliveries lets the AGV go on to the second crane before
    // that crane's command is inserted.
    this.runCheDispatcher();
    insertQcLoadCommand(orderedJobs[1]);
    this.waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
    this.triggerLoadUnitCapture(orderedJobs[1]);
    this.waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    this.waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, 300L);
  }

  /**
   * Finds the active ITV_DELIVER work assignment of inLoadData1's carry CHE and resolves the test
   * data behind it. That data becomes orderedJobs[0]; the other input becomes orderedJobs[1]. If
   * nothing resolves, both entries stay null.
   */
  private BasicVesselLoadJobTestData[] orderJobByQcDelivery(BasicVesselLoadJobTestData inLoadData1, BasicVesselLoadJobTestData inLoadData2) throws BizViolation {
    BasicVesselLoadJobTestData[] orderedJobs = new BasicVesselLoadJobTestData[2];
    this.startHibernateAtYard1111();
    WorkAssignment ladenWa = this.getControlFinder().findActiveWorkAssignmentForChe(inLoadData1.getCarryChe(), WaMovePurposeEnum.ITV_DELIVER);
    assertNotNull(ladenWa);
    // Only the primary key is kept once the session ends; resolveDataFromWa is given the key
    // rather than the entity.
    Serializable ladenWaGKey = ladenWa.getPrimaryKey();
    this.endHibernate();

    List<BaseCntrMoveTestData> dataList = this.resolveDataFromWa(ladenWaGKey, true);
    if (!dataList.isEmpty()) {
      orderedJobs[0] = (BasicVesselLoadJobTestData)dataList.get(0);
      // The second job is picked by unit id. If entry 0 has inLoadData1's unit id, entry 1 is
      // inLoadData2; otherwise it is inLoadData1.
      orderedJobs[1] = inLoadData1.getUnitId().equals(orderedJobs[0].getUnitId()) ? inLoadData2 : inLoadData1;
    }
    return orderedJobs;
  }

  /**
   * Closes the timer, logs the dispatch map, then reports the check list and asserts on it.
   */
  private void reportResults() {
    _timer.reportTotalInterval("End Execution Timer");
    this.reportDispatchMap();
    this.reportAndAssertCheckList();
  }

  /**
   * Emulates one QC command insert per job. It passes the put crane name, reference id,
   * transaction id, unit id, position on the vehicle, trolley position and container length, with
   * null as the last argument. The varargs let the same-QC flow send both jobs in one call and the
   * different-QC flow send one at a time.
   */
  private void insertQcLoadCommand(BasicVesselLoadJobTestData... inLoadJobs) {
    for (BasicVesselLoadJobTestData data : inLoadJobs) {
      this._autodbCommandEmulationHelper.emulateQcCommandInsert(data.getPutCheName(), data.getQcRefId(), data.getQcTransId(),
        data.getUnitId(), data.getPosOnItvEcsFormat(), data.getQcPortalTrolleyPositionEcsFormat(), data.getContainerLength(), null);
    }
  }

  /**
   * Triggers one unit capture per job, in argument order, at that job's put crane.
   */
  private void triggerLoadUnitCapture(BasicVesselLoadJobTestData... inLoadJobs) throws Exception {
    for (BasicVesselLoadJobTestData data : inLoadJobs) {
      this.triggerUnitCapture(data.getCvId(), data.getQcRefId(), data.getQcTransId(), data.getPutCheName(), data.getUnitId());
    }
  }

  /**
   * Authenticates as the admin user with empty scope coordinates, then calls the unit-capture web
   * service with the "Identify" values and verifies the reply. String.valueOf turns a null
   * transaction id into "null" rather than throwing.
   */
  private void triggerUnitCapture(String inCvId, String inQcRefId, Long inQcTransId, String inCheName, String inUnitId) throws IOException {
    LOGGER.info("triggering capture (" + inUnitId + ") for " + inQcRefId + " at " + inCheName);

    UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin",
      new ScopeCoordinates(new Serializable[0]));

    CasTestUtils.invokeWSForUnitCaptureAndVerify(inCvId, inQcRefId, String.valueOf(inQcTransId), inCheName,
      "Identify", inUnitId, null, adminUserContext, _scopeCoordinatesWSType,
      "Identify");
  }

  @Override
  protected void setUp() throws Exception {
    // When no candidate ECI adapter type is configured, setUp returns before super.setUp, so
    // _autodbCommandEmulationHelper stays null.
    if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(this.getCandidateEciAdapterTypes())) {
      // no ECI adapter type configured, skip the setup
      return;
    }

    super.setUp();

    // The QC command helper is bound to the ESB configuration type of the emulation context and to
    // this test's ECI adapter id; insertQcLoadCommand relies on it.
    EsbConfigurationTypeEnum esbConfigurationTypeEnum = this.getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum();
    assertNotNull(esbConfigurationTypeEnum);
    _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, this.getEciAdapterId());
  }

  /*
   * OVERRIDES
   */

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    // Every LoadJobCheckListItem value takes part in the check list that reportAndAssertCheckList
    // evaluates.
    return OpportunisticTwinLoadIntegrationSaTestSuite.LoadJobCheckListItem.values();
  }

  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // The payload is cast to BaseBusEvent, so any other payload type fails with
    // ClassCastException.
    BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();

    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() +
                   "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

    // The interest filter runs first, so the lookups below only happen for events about this
    // scenario.
    if (!this.isEventOfInterest(inEvent)) {
      return;
    }

    Serializable cheActiveWaKey = null;
    // An event that carries a job step state is treated as a CHE event, and the CHE's active work
    // assignment is looked up. If that lookup reports an error or finds nothing, the whole event
    // is dropped, including the dispatch check.
    boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
    if (isEventForChe) {
      MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
      cheActiveWaKey = this.getControlBizFacade().findActiveWorkAssignmentForChe(this.getEciUserContext(), messageCollector,
          inEvent.getEntityPrimaryKey());
      if (messageCollector.hasError() || cheActiveWaKey == null) {
        return;
      }
    }

    // Dispatch roles are recorded before the status marks, so isEventOfInterest can match later
    // events by work-assignment key.
    this.checkForDispatchEvent(inEvent);

    // Looks up the work assignment by the event's entity key. If none is found, the value object
    // is null and evaluateLoadJobEvent skips its status branch.
    ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(this.getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(),
        new String[]{ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(), ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
            ControlCompoundField.WA_CHE_GKEY.getQualifiedId(), ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});
    this.evaluateLoadJobEvent(inEvent, waVao, cheActiveWaKey);
  }

  /**
   * @param inEvent          active event in control fw
   * @param inEventWaVao     work assignment and related fields, if available, from work assignment entity associated with event
   * @param inCheActiveWaGKey primary key for active work assignment of che associated with event, or null
   */
  private void evaluateLoadJobEvent(BaseBusEvent inEvent, ValueObject inEventWaVao, Serializable inCheActiveWaGKey) {
    // The status is read from the event, not from the value object. For example, an AGV event with
    // status ACCEPTED, job type AGV_ROW_RECEIVE and move purpose ITV_RECEIVE marks
    // LOAD_UNLADEN_JOBS_ACCEPTED. An ASC event with ASC_OUTBOUND and COMPLETED marks
    // ASC_FETCH_JOBS_COMPLETED.
    WaStatusEnum statusChange = (WaStatusEnum)inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
    if (inEventWaVao != null) {
      CheInstructionTypeEnum jobType = (CheInstructionTypeEnum)inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
      WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum)inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
      CheKindEnum cheKindEnum = (CheKindEnum)inEventWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId());

      // A non-AGV CHE kind yields two nulls, so the markEventReceived call below still gets a
      // value for both slots.
      ICheckListItem[] unladenAndLadenJobEvents = CheKindEnum.AGV.equals(cheKindEnum) ?
          this.checkUnladenAndLadenJobEvents(statusChange, waMovePurposeEnum, jobType) : new ICheckListItem[]{null, null};
      ICheckListItem fetchJobEvent = null;
      ICheckListItem putJobEvent = null;
      if (CheKindEnum.ASC.equals(cheKindEnum)) {
        fetchJobEvent = (ICheckListItem) FETCH_AND_PUT_JOB_STATUS_MAP.get(statusChange, jobType);
      } else if (CheKindEnum.QC.equals(cheKindEnum)) {
        // For a quay crane, three statuses map straight to put items; any other status leaves
        // putJobEvent null.
        if (WaStatusEnum.UNKNOWN.equals(statusChange)) {
          putJobEvent = LoadJobCheckListItem.QC_PUT_JOBS_DISPATCHED;
        } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
          putJobEvent = LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED;
        } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
          putJobEvent = LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED;
        }
      }
      // markEventReceived takes the unladen, fetch, laden and put items in that order; any of them
      // may be null.
      this.markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchJobEvent, unladenAndLadenJobEvents[1], putJobEvent);
    }

    // Arrival steps are marked against the CHE's active work assignment, not the event key.
    // ATSHIPTODROPCNTR marks laden arrival and ATROWTOCOLLECTCNTR marks unladen arrival.
    if (inCheActiveWaGKey != null) {
      if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
        this.markEventReceived(inCheActiveWaGKey, null, null, LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, null);
      } else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
        this.markEventReceived(inCheActiveWaGKey, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, null, null, null);
      }
    }
  }

  /**
   * The item comes from AGV_JOB_STATUS_MAP keyed by (status, job type), and is null for unmapped
   * pairs. The slot depends only on move purpose: ITV_RECEIVE fills slot 0, anything else (null
   * included) fills slot 1. For example, SENT with AGV_VSL_DELIVER and ITV_DELIVER gives [null,
   * LOAD_LADEN_JOBS_SENT].
   */
  private ICheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum, WaMovePurposeEnum inWaMovePurposeEnum,
                                                         CheInstructionTypeEnum inJobType) {
    ICheckListItem[] unladenAndLadenJobEvents = {null, null};
    ICheckListItem jobEvent = (ICheckListItem) AGV_JOB_STATUS_MAP.get(inWaStatusEnum, inJobType);
    if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWaMovePurposeEnum)) {
      unladenAndLadenJobEvents[0] = jobEvent;
    } else {
      unladenAndLadenJobEvents[1] = jobEvent;
    }
    return unladenAndLadenJobEvents;
  }

  private void checkForDispatchEvent(BaseBusEvent inEvent) {
    // Only PENDING_DISPATCH and UNKNOWN event statuses count as dispatch events; every other
    // status returns at once.
    if (!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) &&
        !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
      return;
    }

    ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(this.getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(),
        new String[]{ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(), ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
            ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(), ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
            ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});
    if (waVao == null) {
      return;
    }

    // The work-instruction keys are put on the value object under a synthetic field id, so
    // processDispatchEvent gets everything from one object. Errors in mc are not checked.
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    List<Serializable> wiGkeys = this.getControlBizFacade().findWorkInstructionsForWorkAssignment(this.getEciUserContext(),
        mc, waVao.getEntityPrimaryKey());
    waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);

    // Each data entry is checked against this work assignment. The cast assumes every dispatch-map
    // key is a BaseSingleCntrMoveTestData.
    for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : this.getDispatchMap().entrySet()) {
      this.processDispatchEvent(waVao, entry.getValue(), (BaseSingleCntrMoveTestData) entry.getKey());
    }
  }

  /**
   * Runs three independent checks, and one work assignment can match more than one. The fetch and
   * put checks match on the CHE gkey; the carry check matches on the planned work instructions
   * instead. Each match records the work-assignment key under its CheRole in the dispatch check
   * list.
   */
  private void processDispatchEvent(ValueObject inWaVao, DispatchCheckList inDispatchCheckList, BaseSingleCntrMoveTestData inData) {
    List<Serializable> wiGkeys = (List<Serializable>)inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
    Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
    CheKindEnum waCheKindEnum = (CheKindEnum)inWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
    WaMovePurposeEnum movePurpose = (WaMovePurposeEnum)inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);

    if (inData.getFetchCheGkey() != null && inData.getFetchCheGkey().equals(waCheGkey)) {
      inDispatchCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());
      // A fetch is marked dispatched only for TRANSFER_OUT moves; any other move purpose is just
      // logged as a warning.
      if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
        this.markEventReceived(inWaVao.getEntityPrimaryKey(), null, LoadJobCheckListItem.ASC_FETCH_JOBS_DISPATCHED, null, null);
      } else {
        LOGGER.warn("Fetch CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() +
                      " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
      }
    }

    if (inData.getPutCheGkey() != null && inData.getPutCheGkey().equals(waCheGkey)) {
      inDispatchCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());
      // The put role is marked only when the matched CHE is a quay crane; otherwise it is logged.
      if (CheKindEnum.QC.equals(waCheKindEnum)) {
        this.markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, null, LoadJobCheckListItem.QC_PUT_JOBS_DISPATCHED);
      } else {
        LOGGER.warn("Put CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() +
                      " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
      }
    }

    // Carry work assignments are recognised when any of their work instructions is in _wiList.
    // ITV_RECEIVE marks predispatched for PENDING_DISPATCH and dispatched for UNKNOWN. ITV_DELIVER
    // marks laden dispatched whatever its status.
    if (wiGkeys != null && this.isKnownWi(wiGkeys)) {
      if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
        inDispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
        if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
          this.markEventReceived(inWaVao.getEntityPrimaryKey(), LoadJobCheckListItem.LOAD_UNLADEN_JOBS_PREDISPATCHED, null, null, null);
        } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
          this.markEventReceived(inWaVao.getEntityPrimaryKey(), LoadJobCheckListItem.LOAD_UNLADEN_JOBS_DISPATCHED, null, null, null);
        }
      } else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
        inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
        this.markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, LoadJobCheckListItem.LOAD_LADEN_JOBS_DISPATCHED, null);
      }
    }
  }

  /**
   * Returns true at the first key found in _wiList; an empty list, or one with no planned
   * instruction, gives false.
   */
  private boolean isKnownWi(List<Serializable> inWiGKeys) {
    for (Serializable assertWi : inWiGKeys) {
      for (Serializable knownWi : _wiList) {
        if (assertWi.equals(knownWi)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @param inEvent active event in control fw
   * @return whether event is associated with active test scenario
   */
  private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
    // Each flag is reassigned on every pass, but the method returns within the same pass that set
    // it, so each entry is judged on its own.
    boolean isWaOfInterest = false;
    boolean isCheOfInterest = false;
    boolean isWaCheOfInterest = false;

    // The work assignment's CHE gkey is fetched once, before the loop. It stays null for events
    // that are not about work assignments, and for work assignments that are not found.
    Serializable waCheGKey = null;
    if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
      Serializable waGkey = inEvent.getEntityPrimaryKey();
      if (waGkey != null) {
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(this.getEciUserContext(), "WorkAssignment",
            inEvent.getEntityPrimaryKey(), new String[]{ControlCompoundField.WA_CHE_GKEY.getQualifiedId()});
        waCheGKey = waVao != null ? (Serializable)waVao.getFieldValue(ControlCompoundField.WA_CHE_GKEY) : null;
      }
    }

    // A new work assignment passes through a match on its CHE or unit before any role key is
    // recorded for it. That lets checkForDispatchEvent see it and record the key. Later events
    // match on the recorded FETCH, UNLADEN_CARRY, LADEN_CARRY or PUT key.
    for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : this.getDispatchMap().entrySet()) {
      DispatchCheckList dispatchCheckList = entry.getValue();
      BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData) entry.getKey();
      if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
        Serializable waGkey = inEvent.getEntityPrimaryKey();
        if (waGkey != null) {
          isWaOfInterest = waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH)) ||
              waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY)) ||
              waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY)) ||
              waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT));

          // Matches when the work assignment's CHE is the carry, fetch or put CHE of this data
          // entry; a null waCheGKey never matches.
          isWaCheOfInterest = data.getCarryCheGkey().equals(waCheGKey) ||
                              data.getFetchCheGkey().equals(waCheGKey) ||
                              data.getPutCheGkey().equals(waCheGKey);
        }
      } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
        isCheOfInterest = data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey()) ||
            data.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey()) ||
            data.getPutCheGkey().equals(inEvent.getEntityPrimaryKey());
      }

      // As a last resort, the event is accepted when isEventForTestUnit ties it to this entry's
      // unit yard visit.
      if (isWaOfInterest || isWaCheOfInterest || isCheOfInterest || this.isEventForTestUnit(inEvent, data.getUyvGkey())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns null here; the scenarios pass explicit block keys from getOriginAscBlocksToSchedule to
   * runAscSchedulerForBlocks instead.
   */
  @Override
  @Nullable
  protected List<Serializable> getAscBlocksToSchedule() {
    return null;
  }

  /**
   * Collects the distinct origin block gkeys in first-seen order, resolved in the
   * STOWAGE_CONTAINERS bin context. Two jobs from the same block give one key; the
   * different-origin data gives two. A block name that does not resolve fails the assertion.
   */
  private List<Serializable> getOriginAscBlocksToSchedule() {
    List<Serializable> blockGkeys = new ArrayList<Serializable>(10);
    this.startHibernateAtYard1111();
    BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
    Yard threadYard = ContextHelper.getThreadYard();
    assertNotNull(threadYard);
    YardBinModel model = YardBinModel.downcast(threadYard.getYrdBinModel());
    Collection<String> blocksAlreadyHandled = new ArrayList<String>(10);
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      String originAscBlockName = data.getOriginAscBlockName();
      if (!blocksAlreadyHandled.contains(originAscBlockName)) {
        AbstractBin originBlock = model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
        assertNotNull(originBlock);
        blockGkeys.add(originBlock.getAbnGkey());
        blocksAlreadyHandled.add(originAscBlockName);
      }
    }
    this.endHibernate();
    return blockGkeys;
  }

  /**
   * Logs the first pending work assignment of each carry AGV, or placeholder values when there is
   * none. It doesn't fail the test for either case.
   */
  private void checkAgvPendingWorkAssignmentsForLoadMove() throws BizViolation {
    this.startHibernateAtYard1111();
    for (BaseCntrMoveTestData data : _loadDataList) {
      this.assertPendingWorkAssignmentsForChe(data.getCarryChe());
    }
    this.endHibernate();
  }

  private void assertPendingWorkAssignmentsForChe(Che inChe) throws BizViolation {
    List<WorkAssignment> waList = this.getControlFinder().findPendingWAsForChe(inChe);
    if (waList != null && !waList.isEmpty()) {
      WorkAssignment wa = waList.get(0);
      LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", wa.describeWa(),
          wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
          inChe, inChe.getCheShortName()));
    } else {
      LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN",
          inChe, inChe.getCheShortName()));
    }
  }

  /**
   * Logs each carry AGV's active work assignment together with its first work instruction and that
   * instruction's unit id. It uses "NONE" when there are no instructions and placeholders when
   * there is no active assignment.
   */
  private void checkAgvActiveWorkAssignmentsForLoadMove() throws BizViolation {
    this.startHibernateAtYard1111();
    for (BaseCntrMoveTestData data : _loadDataList) {
      this.assertActiveWorkAssignmentsForChe(data.getCarryChe());
    }
    this.endHibernate();
  }

  private void assertActiveWorkAssignmentsForChe(Che inChe) throws BizViolation {
    WorkAssignment wa = this.getControlFinder().findActiveWorkAssignmentForChe(inChe);
    if (wa != null) {
      List<WorkInstruction> wis = this.getControlFinder().findWorkInstructionsForWorkAssignment(wa);
      if (wis != null && !wis.isEmpty()) {
        LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(),
            wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
            inChe, inChe.getCheShortName(), wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));
      } else {
        LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(),
            wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
            inChe, inChe.getCheShortName(), "NONE", "NONE"));
      }
    } else {
      LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN",
          inChe, inChe.getCheShortName()));
    }
  }

  /**
   * The pool is taken from the given data's carry CHE; resetData passes the first data record.
   */
  private void setAgvPoolGKey(BaseCntrMoveTestData inData) {
    ChePool pool = inData.getCarryChe().getChePool();
    assertNotNull(pool);
    _agvPoolGkey = pool.getPoolGkey();
  }

  /**
   * Needs at least two records, because get(1) throws otherwise; only the first two become
   * _loadData1 and _loadData2. Each QC reference id gets three step entries: platform with
   * transfer point, main trolley, and destination.
   */
  private void initDataAndEmulation(String inTestDataPath) {
    EciEmulationScenario eciEmulationScenario = this.getEciEmulationTestHelper().createStandardEmulationScenario();
    _loadDataList = VesselLoadTestDataProvider.getTestData(inTestDataPath);
    _loadData1 = _loadDataList.get(0);
    _loadData2 = _loadDataList.get(1);
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      eciEmulationScenario.setReferenceIdToQcSteps(data.getQcRefId(),
          new EciEmulationQcStepData(data.getAutoDbPosQcPlatform(), data.getAutoDbPosQcTp()),
          new EciEmulationQcStepData(data.getAutoDbPosQcMainTrolley()),
          new EciEmulationQcStepData(data.getDestinationPositionEcsFormat()));
    }

    // When both jobs share a transfer-point position, one handoff visit key is registered with
    // both reference ids. Otherwise each transfer-point key gets its own reference id.
    if (_loadData1.getAutoDbPosQcTp().equals(_loadData2.getAutoDbPosQcTp())) {
      eciEmulationScenario.setHandoffVisitKeyToReferenceIds(_loadData2.getAutoDbPosQcTp(), _loadData1.getQcRefId(), _loadData2.getQcRefId());
    } else {
      eciEmulationScenario.setHandoffVisitKeyToReferenceIds(_loadData1.getAutoDbPosQcTp(), _loadData1.getQcRefId());
      eciEmulationScenario.setHandoffVisitKeyToReferenceIds(_loadData2.getAutoDbPosQcTp(), _loadData2.getQcRefId());
    }
    this.getEciEmulationTestHelper().getEciEmulationContext().setEciEmulationScenario(eciEmulationScenario);
  }

  /**
   * initDataAndEmulation must run before resetData, which reads _loadDataList and fills _wiList.
   * The two updates then read indices 0 and 1. Both work instructions get the same estimated move
   * time, LOAD_JOB_EST_MOVE_TIME (3).
   */
  private void resetSameQcData() throws BizViolation {
    changeModelForYard1111("585771");
    this.initDataAndEmulation(LOAD_DATA_SAME_QC);
    this.resetData();

    this.startHibernateAtYard1111();
    updateWiEstimatedMoveTime(_wiList.get(0), LOAD_JOB_EST_MOVE_TIME);
    updateWiEstimatedMoveTime(_wiList.get(1), LOAD_JOB_EST_MOVE_TIME);
    this.endHibernate();
  }

  /**
   * The estimates differ here: 3 - 4 = -1 for the first work instruction and 3 - 3 = 0 for the
   * second.
   */
  private void resetDifferentQcData() throws BizViolation {
    changeModelForYard1111("585772");
    this.initDataAndEmulation(LOAD_DATA_DIFFERENT_QC);
    this.resetData();

    this.startHibernateAtYard1111();
    updateWiEstimatedMoveTime(_wiList.get(0), (LOAD_JOB_EST_MOVE_TIME - 4));
    updateWiEstimatedMoveTime(_wiList.get(1), (LOAD_JOB_EST_MOVE_TIME - 3));
    this.endHibernate();
  }

  /**
   * Uses the same estimate offsets as the different-QC data: -1 for the first work instruction and
   * 0 for the second.
   */
  private void resetDifferentOriginData() throws BizViolation {
    changeModelForYard1111("585773");
    this.initDataAndEmulation(LOAD_DATA_DIFFERENT_ORIGIN);
    this.resetData();

    this.startHibernateAtYard1111();
    updateWiEstimatedMoveTime(_wiList.get(0), (LOAD_JOB_EST_MOVE_TIME - 4));
    updateWiEstimatedMoveTime(_wiList.get(1), (LOAD_JOB_EST_MOVE_TIME - 3));
    this.endHibernate();
  }

  /**
   * Purging comes first so the new units and work instructions don't clash with leftovers. Every
   * CHE is initialised and added to the dispatch map before any unit is planned, because
   * initLoadUnit reads the carry and put CHEs. Layout, pool, POW and drive times each run in their
   * own session, and the check list is reset last.
   */
  private void resetData() throws BizViolation {
    this.purgeData();

    this.resetDispachMap();
    this.setDataList(_loadDataList);
    this.startHibernateAtYard1111();
    for (BaseCntrMoveTestData data : _loadDataList) {
      data.initYardAndChes();
      // Each carry AGV's lift status is set to FULL before scheduling.
      data.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
      this.addToDispatchMap(data);
    }
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      this.initLoadUnit(data);
    }
    this.endHibernate();

    this.startHibernateAtYard1111();
    ControlTestUtils.layoutYardWithParallelBuffers();
    this.endHibernate();

    this.startHibernateAtYard1111();
    this.setAgvPoolGKey(_loadDataList.get(0));
    this.ensureYardPow();
    this.runAutoDbDriveTimeEmulation();
    this.endHibernate();

    this.resetCheckList();
  }

  /**
   * First creates drive times for all AGVs and work instructions of the scheduled pool. It then
   * adds one set for each carry AGV and origin transfer-zone pair: two jobs make 2 × 2 = 4 calls,
   * even when both jobs name the same AGV or zone. Last, it invalidates the data provider cache so
   * the new times are read.
   */
  private void runAutoDbDriveTimeEmulation() {
    AutoDbDriveTimeEmulationHelper driveTimeEmulation = new AutoDbDriveTimeEmulationHelper();
    driveTimeEmulation.createDriveTimesForAllAgvsAndWis(getAhtPoolToSchedule());

    Collection<Che> agvs = new ArrayList<Che>(10);
    Collection<AbstractBin> transferZones = new ArrayList<AbstractBin>(10);
    for (BasicVesselLoadJobTestData loadData : _loadDataList) {
      StackBlock tz = StackBlock.findStackBlock(loadData.getOriginAscBlockTzName());
      transferZones.add(tz);
      agvs.add(loadData.getCarryChe());
    }
    for (Che agv : agvs) {
      for (AbstractBin tz : transferZones) {
        driveTimeEmulation.createDriveTimesForAgvAndTz(agv, tz);
      }
    }

    driveTimeEmulation.createDriveTimesForAllWsTzsAndPbs();

    AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
  }

  /**
   * Purges the unit and reference, creates the unit in the yard at the data's origin, and stores
   * its nominal length for the QC command. It plans the load to the destination at the put crane's
   * point of work and makes the carry AGV the intended CHE. The work-instruction key is appended
   * to _wiList in data order.
   */
  private void initLoadUnit(BasicVesselLoadJobTestData inLoadJobTestData) throws BizViolation {
    ControlTestUtils.purgeUnitAndRef(inLoadJobTestData.getUnitId(), inLoadJobTestData.getQcRefId());
    UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inLoadJobTestData.getUnitId(), EQUIP_TYPE_2100, inLoadJobTestData.getOrigin());
    UnitFacilityVisit ufv = uyv.getUyvUfv();
    inLoadJobTestData.setContainerLength(inLoadJobTestData.getUnitNominalLength(ufv));

    PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(inLoadJobTestData.getPutChe().getCheId(), ContextHelper.getThreadYard());

    WorkInstruction wi = ControlTestUtils.planUnitLoad(uyv, inLoadJobTestData.getCvId(), inLoadJobTestData.getDestination(), pow);
    wi.setFieldValue(MovesField.WI_INTENDED_CHE, inLoadJobTestData.getCarryChe());
    _wiList.add(wi.getPrimaryKey());

    // Unit and work instruction both get door direction FWD.
    ufv.updateCurrentDoorDir(DoorDirectionEnum.FWD);
    wi.updateWiDoorDirection(DoorDirectionEnum.FWD);

    // The point of work is owned by the carry AGV's pool and set to dispatch mode A4.
    pow.setPointofworkOwnerPool(inLoadJobTestData.getCarryChe().getChePool());
    pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    ControlTestUtils.findOrCreateTransferQueue();
  }

  private static final Category LOGGER = Logger.getLogger(OpportunisticTwinLoadIntegrationSaTestSuite.class);
  /**
   * Synthetic field id under which checkForDispatchEvent stores the work-instruction keys on a
   * work-assignment value object.
   */
  private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");

  /**
   * Timeout, in seconds, for most waits in the execute flows.
   */
  private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;
  private static final String LOAD_DATA_SAME_QC = "testdata/steadystate/OpportunisticTwinLoadToSameQc.xml";
  private static final String LOAD_DATA_DIFFERENT_QC = "testdata/steadystate/OpportunisticTwinLoadToDifferentQc.xml";
  private static final String LOAD_DATA_DIFFERENT_ORIGIN = "testdata/steadystate/OpportunisticTwinLoadFromDifferentOrigin.xml";

  /**
   * Check-list stages for each job role. The AGV unladen and laden items and the ASC fetch items
   * follow the status order of the maps below; the QC put items are set directly in
   * evaluateLoadJobEvent and processDispatchEvent.
   */
  private enum LoadJobCheckListItem implements ICheckListItem {
    LOAD_UNLADEN_JOBS_PREDISPATCHED, LOAD_UNLADEN_JOBS_DISPATCHED, LOAD_UNLADEN_JOBS_INITIALIZED, LOAD_UNLADEN_JOBS_SENT,
    LOAD_UNLADEN_JOBS_ACCEPTED, LOAD_UNLADEN_JOBS_ARRIVED, LOAD_UNLADEN_JOBS_COMPLETED, LOAD_LADEN_JOBS_DISPATCHED,
    LOAD_LADEN_JOBS_INITIALIZED, LOAD_LADEN_JOBS_SENT, LOAD_LADEN_JOBS_ACCEPTED, LOAD_LADEN_JOBS_ARRIVED, LOAD_LADEN_JOBS_COMPLETED,
    ASC_FETCH_JOBS_DISPATCHED, ASC_FETCH_JOBS_INITIALIZED, ASC_FETCH_JOBS_SENT, ASC_FETCH_JOBS_ACCEPTED, ASC_FETCH_JOBS_COMPLETED,
    QC_PUT_JOBS_DISPATCHED, QC_PUT_JOBS_ACCEPTED, QC_PUT_JOBS_COMPLETED;
  }

  /**
   * Keyed by (work-assignment status, CHE instruction type); a get for any other pair returns
   * null.
   */
  private static final MultiKeyMap AGV_JOB_STATUS_MAP = new MultiKeyMap();
  private static final MultiKeyMap FETCH_AND_PUT_JOB_STATUS_MAP = new MultiKeyMap();

  static {
    // This class's own logger is fixed at INFO, separate from the ALL level set for the move
    // finder in the constructor.
    LOGGER.setLevel(Level.INFO);

    // Receive-to-row jobs map to the unladen items, and vessel-deliver jobs map to the laden
    // items. The statuses run UNKNOWN, SENDING, SENT, ACCEPTED, COMPLETED.
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_DISPATCHED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_INITIALIZED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_SENT);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ACCEPTED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED);

    AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_DISPATCHED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_INITIALIZED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_SENT);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_ACCEPTED);
    AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED);

    // Only ASC_OUTBOUND is mapped, so for a yard crane only outbound jobs produce fetch items.
    FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_DISPATCHED);
    FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_INITIALIZED);
    FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_SENT);
    FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_ACCEPTED);
    FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED);
  }
  /**
   * Base estimated move time; the reset methods use it directly or offset by -4 and -3.
   */
  private static final int LOAD_JOB_EST_MOVE_TIME = 3;

  private static final String EQUIP_TYPE_2100 = "2100";
  private BasicVesselLoadJobTestData _loadData1;
  private BasicVesselLoadJobTestData _loadData2;
  /**
   * Keys of the planned load work instructions, in the order of _loadDataList; isKnownWi uses them
   * to recognise carry work assignments.
   */
  private final List<Serializable> _wiList = new ArrayList<Serializable>(2);
  /**
   * Scope coordinates sent with each unit-capture web-service call.
   */
  private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

  private List<BasicVesselLoadJobTestData> _loadDataList;
  private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
}
