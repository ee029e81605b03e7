/*
 * Integration suite that drives one TLS vessel load through the carrier scheduler, the ASC
 * scheduler for each block and the CHE dispatcher, then checks the unit's final position and the
 * outbound ECI requests. Each test activates the Mule test component with this suite as its event
 * callback, runs one execute method and reports results, and detaches the callback in a finally
 * block. The execute methods reset _tlsRequests and set _expectDriveTime, which checkEciRequests
 * later reads to pick the request count and indices. The load data comes from initData and is
 * shared by all steps.
 */
package com.talbero.control.integration.tls;

import com.talbero.control.ControlConfig;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ContainerActionEnum;
import com.talbero.control.beans.tls.DriveTimeFixedStackPosition;
import com.talbero.control.beans.tls.DriveTimeRequest;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobStep;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.SingleQCLoadTarget;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.beans.tls.StackBase;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.eci.CommonEciPositionAdapter;
import com.talbero.control.esb.mule.EciFlowFilter;
import com.talbero.control.esb.tls.transformers.outbound.WiEventToJobRequestTransformer;
import com.talbero.control.integration.BaseVesselLoadJobSchedulerTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test TLS Load Job Scheduling
 */
@SuppressWarnings("ALL")
public class TlsVesselLoadJobSchedulerIntegrationSaTestSuite extends BaseVesselLoadJobSchedulerTestCase implements TlsXmlNames {

  /**
   * Raises logging before any test runs: INFO for the flow filter's own logger, and DEBUG for the
   * whole packages of the position adapter and the outbound transformer, so every logger in those
   * packages that inherits its level logs at DEBUG.
   */
  public TlsVesselLoadJobSchedulerIntegrationSaTestSuite(@NotNull String inS) {
    super(inS);
    Logger.getLogger(EciFlowFilter.class.getName()).setLevel(Level.INFO);
    Logger.getLogger(CommonEciPositionAdapter.class.getPackage().getName()).setLevel(Level.DEBUG);
    Logger.getLogger(WiEventToJobRequestTransformer.class.getPackage().getName()).setLevel(Level.DEBUG);
  }

  @Override
  protected void setupQcEmulation() {
    // No QC emulation needed in this class
  }

  @Override
  protected void setUp() throws Exception {
    // The base setup runs first; the flags and the queue-next-order setting below are then applied
    // on top of it for each test.
    super.setUp();

    // Both flags start false in every test; only testVesselLoadWithAdvancedScheduler switches the
    // advanced scheduler on.
    _isAdvancedMode = false;
    _doUnorderedGround = false;

    // The setting is written inside a yard session; throwIfError makes a failure inside the
    // runnable fail setUp instead of being lost.
    sessionForYard1111().invokeRunnable(() -> setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true)).throwIfError();
  }

  @Override
  protected void initData() {
    _data = TlsVesselLoadJobTestData.getTestData();

    // Adding the same data to _loadDataList lets the final-position loop in executeVesselLoad
    // verify it.
    _loadDataList.add(_data);
  }

  /**
   * @return Model code for yard to create from
   */
  @Override
  protected String getYardModelCode() {
    return YARD_MODEL_CODE;
  }

  public void testVesselLoadWithAdvancedScheduler() throws Exception {
    failIfNoTlsEci();
    resetLoadMoveData();

    _timer.reportInterval("Start Execution Timer", true);

    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    // The component is activated and this suite registered as callback before any scheduling, so
    // events raised during the run reach the test; the finally block detaches them even when an
    // assertion fails.
    muleComponent.setActive(true);
    muleComponent.setEventCallback(this);

    try {
      // Set inside the try so executeVesselLoad picks runAdvancedAshScheduler on both carrier
      // passes.
      _isAdvancedMode = true;
      executeVesselLoad();
      reportResults();
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  public void testAscInitiatedVesselLoad() throws Exception {
    failIfNoTlsEci();
    resetLoadMoveData();

    _timer.reportInterval("Start Execution Timer", true);

    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    muleComponent.setActive(true);
    muleComponent.setEventCallback(this);

    try {
      // This path calls runBasicAgvScheduler directly, so _isAdvancedMode has no effect here.
      executeAscInitiatedVesselLoad();
      reportResults();
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  @Override
  protected void executeVesselLoad() throws BizViolation {
    // A fresh instance empties the captured requests, so the indices checked in checkEciRequests
    // count from 0 for this run only.
    _tlsRequests = TlsAssertRequests.getNewInstance(); // drop previous requests
    _tlsRequests.doNotCapture(null);

    // With drive time expected, checkEciRequests requires five requests with the drive-time query
    // at index 0.
    _expectDriveTime = true;

    // Run the carrier scheduler (advanced or basic)
    ISolveStatusEvent event = (_isAdvancedMode) ? runAdvancedAshScheduler() : runBasicAgvScheduler();

    // Pending assignments are checked right after the first carrier pass, before any ASC work is
    // scheduled.
    checkAgvPendingWorkAssignmentsForLoadMove();

    List<Serializable> blockGkeys = getAscBlocksToSchedule();

    // A null list fails here; an empty list passes and schedules no ASC.
    assertNotNull("blockGkeys is null", blockGkeys);

    for (Serializable blockGkey : blockGkeys) {
      // Schedule the Automated Stacking Crane of each block
      runAscScheduler(blockGkey);
    }

    runCheDispatcher();
    // Blocks for up to MAX_TESTCOMPLETION_TIME_SECS until the ASC fetch jobs report completion.
    waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    // Run the carrier scheduler again once the ASC fetch jobs are completed
    event = (_isAdvancedMode) ? runAdvancedAshScheduler() : runBasicAgvScheduler();

    runCheDispatcher();

    // After the second carrier pass and a dispatcher run, the load assignments must be active
    // rather than pending.
    checkAgvActiveWorkAssignmentsForLoadMove();

    waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    runCheDispatcher();

    // The grounded event is published only after the laden jobs reach the accepted checklist item,
    // and the test then still waits for their completion.
    if (_doUnorderedGround) {
      waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
      sendUnorderedContainerEvent();
    }

    waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    // Verify UFV is at final position
    startHibernateAtYard1111();
    for (BasicVesselLoadJobTestData data : _loadDataList) {
      LOGGER.info(String.format("Verified last UFV position (%s/%s) against expected (%s)", data.getUfv().getUfvLastKnownPosition(), data.getUfv().getLastYardPosition(), data.getLocSlotQcTz()));

      // Verify last position is in the 2nd tier
      assertEquals("At QC-TZ, 2nd tier", String.format("Y-YRD1111-%s11.B", data.getLocSlotQcTz()), data.getUfv().getUfvLastKnownPosition().toString());
    }
    endHibernate();

    MessageCollector mc = MessageCollectorFactory.createMessageCollector();

    // A new collector is passed to the facade, which must report a quayside-to-vessel load work
    // instruction for this UFV.
    assertTrue(getControlBizFacade().isQuaySideToVesselLoadWiExist(getEciUserContext(), mc, _data.getUfvGkey()));

    // Requests are checked last, after the laden jobs are complete, so every expected request has
    // been captured.
    checkEciRequests();
  }

  /**
   * ASC Initiated Load Request
   */
  protected void executeAscInitiatedVesselLoad() throws BizViolation {
    _tlsRequests = TlsAssertRequests.getNewInstance(); // drop previous requests
    // Without drive time, checkEciRequests expects three requests and no drive-time query.
    _expectDriveTime = false;

    List<Serializable> blockGkeys = getAscBlocksToSchedule();
    assertNotNull("blockGkeys is null", blockGkeys);

    // Here each ASC block is scheduled before any carrier scheduler runs, the reverse of
    // executeVesselLoad.
    for (Serializable blockGkey : blockGkeys) {
      runAscScheduler(blockGkey);
    }

    runCheDispatcher();

    // Run Chariot scheduler
    runBasicAgvScheduler();

    checkAgvPendingWorkAssignmentsForLoadMove();

    waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    runCheDispatcher();

    checkAgvActiveWorkAssignmentsForLoadMove();

    waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    runCheDispatcher();

    waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);


    /* Check requests/messages were sent out */
    checkEciRequests();
  }

  private void sendUnorderedContainerEvent() {
    TlsVesselLoadJobTestData data = _data;
    // The position combines the origin transfer-zone name with fixed lane, bay and tier parts; the
    // same parts build both the stack and the slot position.
    PositionParts posParts = new PositionParts(new String[] {data.getOriginAscBlockTzName(), "C", "03", "A"});
    String originPos = data.getOriginAscBlockTzName();
    StackBase stack = TlsUnorderedJobExecutionSaTestSuite.createFixedStack(originPos, posParts);
    // Publishes a GROUNDED container event with id "unordered-01" for the carry CHE and unit; the
    // test fails if the emulation flow does not accept it.
    assertTrue("ContainerEvent was not published", TlsControlTestUtils.publishPayloadToTlsEmulationSendFlow(
        TlsUnorderedJobExecutionSaTestSuite.createContainerEvent(ContainerActionEnum.GROUNDED, "unordered-01", data.getCarryCheName(), data.getUnitId(),
            TlsUnorderedJobExecutionSaTestSuite.createSlotPosition(stack, posParts), null, null)));

  }

  @Override
  protected void insertQcLoadCommand() {
    // Do nothing
  }

  /**
   * Verify ECI requests sent out<br>
   * <i>With drive time expected, five requests are checked:</i><br>
   * <ul>
   * <li>0. Drive Time</li>
   * <li>1. AddJobOrderRequest - carry CHE: pick at the ASC block transfer zone</li>
   * <li>2. AddJobOrderRequest - fetch CHE: pick in the ASC block, ground at the transfer zone</li>
   * <li>3. UpdateJobOrderRequest - carry CHE: allowed to complete</li>
   * <li>4. AddJobOrderRequest - carry CHE: ground at the QC</li>
   * </ul>
   * Without drive time, three requests are expected.
   */
  protected void checkEciRequests() {
    TlsVesselLoadJobTestData data = _data;
    int idx = 0;
    // Logs the captured requests, then requires exactly 5 with drive time or 3 without.
    _tlsRequests.log().assertRequestCount((_expectDriveTime) ? 5 : 3);

    // For drive times
    if (_expectDriveTime) {
      // The request id joins "DT-" with the carry work assignment gkey, so gkey 42 gives "DT-42";
      // the queried position is the origin transfer zone and its lane part.
      _tlsRequests.assertRequestSent(idx++).assertRootType(DriveTimeRequest.class)                             // Get Drive Time Request
          .assertAttribute("RequestID", "DT-" + data.getCarryWaGkey())
          .assertElement("DriveTimeQuery")
          .assertAttribute("CHEID", data.getCarryCheName())
          .assertTypeInstance("Position", DriveTimeFixedStackPosition.class)
          .assertAttribute("AreaID", data.getOriginAscBlockTzName())
          .assertAttribute("LaneID", data.getOriginTzPosPart(1));
    }

    // Set to 1 in both modes: with drive time the carry pick follows the query at index 0, and
    // without it the fetch job comes first, so the carry pick is still at index 1.
    idx = 1; // For Jobs

    // save marks the job-steps node and restore returns to it, so the GROUND step is looked up
    // among the same steps after the nested PICK checks; each up leaves one element, and the
    // double up leaves Stack, then HandlingPosition.
    _tlsRequests.assertRequestSent(idx++).assertRootType(AddJobOrderRequest.class)                             // (1) Pick at ASC block transfer zone
        .assertJob().assertElement("CHEID").assertValue(data.getCarryCheName()).up()
        .assertJobSteps().save()
        .assertJobStep(JobTypeEnum.PICK.value(), true)
        .assertTypeInstance("Target", SingleTarget.class)

        .assertTypeInstance("HandlingPosition", SlotPosition.class)
        .assertTypeInstance("Stack", FixedStack.class)
        .assertElement("AreaID").assertValue(data.getOriginAscBlockTzName()).up()
        .assertElement("LaneID").assertValue(data.getOriginTzPosPart(1)).up()
        .assertElement("BayID").assertValue(data.getOriginTzPosPart(2)).up().up()
        .assertElement("Tier").assertValue(data.getOriginTzPosPart(3)).up()
        .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up().up()

        .assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up()
        .restore()

        .assertJobStep(JobTypeEnum.GROUND.value(), false)
    ;

    // Fetch job index: 2 after the query and carry pick, or 0 when no drive time is sent.
    idx = (_expectDriveTime) ? 2 : 0;

    // The fetch CHE picks inside the block at the origin lane, bay and tier, then grounds at the
    // block's transfer zone where the carry CHE picks it up.
    _tlsRequests.assertRequestSent(idx++).assertRootType(AddJobOrderRequest.class)                               // (2) Move within {ASC BLOCK} to transfer zone
        .assertJob().assertElement("CHEID").assertValue(data.getFetchCheName()).up()
        .assertJobSteps().save()
        .assertJobStep(JobTypeEnum.PICK.value(), true)
        .assertTypeInstance("Target", SingleTarget.class)

        .assertTypeInstance("HandlingPosition", SlotPosition.class)
        .assertTypeInstance("Stack", FixedStack.class)
        .assertElement("AreaID").assertValue(data.getOriginAscBlockName()).up()
        .assertElement("LaneID").assertValue(data.getOriginPart(1)).up()
        .assertElement("BayID").assertValue(data.getOriginPart(2)).up().up()
        .assertElement("Tier").assertValue(data.getOriginPart(3)).up()
        .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up().up()

        .assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up()
        .restore()

        .assertJobStep(JobTypeEnum.GROUND.value(), true)
        .assertTypeInstance("Target", SingleTarget.class)

        .assertTypeInstance("HandlingPosition", SlotPosition.class)
        .assertTypeInstance("Stack", FixedStack.class)
        .assertElement("AreaID").assertValue(data.getOriginAscBlockTzName()).up()
        .assertElement("LaneID").assertValue(data.getOriginTzPosPart(1)).up()
        .assertElement("BayID").assertValue(data.getOriginTzPosPart(2)).up().up()
        .assertElement("Tier").assertValue(data.getOriginTzPosPart(3)).up()
        .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up().up()

        .assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up()
    ;

    // The next index is 3 with drive time, for the update, or 2 without it, for the QC ground job.
    idx = (_expectDriveTime) ? 3 : 2;

    if (_expectDriveTime) {
      // The update marks the carry CHE's job step AllowedToComplete = true; it appears only in the
      // drive-time run.
      _tlsRequests.assertRequestSent(idx++).assertRootType(UpdateJobOrderRequest.class)                            // (3) Update job
          .assertElement("CHEID").assertValue(data.getCarryCheName()).up()
          .assertElement(UpdateJobOrderRequest.UpdateJobSteps.class.getSimpleName())
          .assertElement(JobStep.class.getSimpleName())
          .assertElement("AllowedToComplete")
          .assertValue(Boolean.TRUE.toString())
      ;
    }

    // The last job grounds at the QC: its target is a QC load target naming the put CHE, visit and
    // destination bay, and the door faces SOUTH, unlike the NORTH used for the yard picks.
    _tlsRequests.assertRequestSent(idx++).assertRootType(AddJobOrderRequest.class)                              // (4) Ground at QC
        .assertJob().assertElement("CHEID").assertValue(data.getCarryCheName()).up()
        .assertJobSteps().save()
        .assertJobStep(JobTypeEnum.PICK.value(), false)
        .restore()

        .assertJobStep(JobTypeEnum.GROUND.value(), true)
        .assertTypeInstance("Target", SingleQCLoadTarget.class)
        .assertElement("QCID").assertValue(data.getPutCheName()).up()
        .assertElement("VesselVisitID").assertValue(data.getCvId()).up()
        .assertElement("BayID").assertValue(data.getDestinationPart(0)).up()
        .assertElement("Position")

        .assertElement("AreaID").assertValue(data.getLocSlotQcTz()).up()
        .assertElement("Offset").up().up()

        .assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up()
        .assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.SOUTH.value()).up()
    ;
  }

  /**
   * Chooses the advanced or basic carrier scheduler in executeVesselLoad.
   */
  private boolean _isAdvancedMode = false;
  /**
   * Enables sending the unordered grounded event during executeVesselLoad.
   */
  private boolean _doUnorderedGround = false;
  private TlsVesselLoadJobTestData _data;
  /**
   * Replaced at the start of each execute method and read by checkEciRequests.
   */
  private TlsAssertRequests _tlsRequests;
  /**
   * Set by each execute method; drives the request count and indices in checkEciRequests.
   */
  private boolean _expectDriveTime = false;
  private static final String YARD_MODEL_CODE = "631461";
  private static final Logger LOGGER = Logger.getLogger(TlsVesselLoadJobSchedulerIntegrationSaTestSuite.class);

  static {
    // Fixes this suite's own logger at INFO, independent of the levels set in the constructor.
    LOGGER.setLevel(Level.INFO);
  }
}
