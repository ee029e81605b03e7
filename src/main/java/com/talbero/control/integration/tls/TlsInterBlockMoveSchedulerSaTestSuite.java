/*
 * Runs the inter-block move schedulers against the TLS ECI, in basic or advanced mode. setUp loads
 * an intra-block decker problem definition from three groovy files and turns off event
 * distribution; tearDown deletes that definition. Each run creates allocation groups for every
 * test unit's from and to blocks, rebuilds the yard's positionable cache, and opens a request view
 * that ignores update and drive-time requests. It then registers itself as the mule component's
 * callback while the scenario steps the schedulers and dispatcher through checklist waits, and
 * finally checks that four AddJobOrderRequests went out.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.DriveTimeRequest;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.integration.BaseInterBlockMoveSchedulerTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.BeforeTest;

public class TlsInterBlockMoveSchedulerSaTestSuite extends BaseInterBlockMoveSchedulerTestCase {

  /**
   * Holds the problem solution loaded in setUp so that tearDown can delete it; it is null before
   * loading and after deletion.
   */
  private ProblemSolution _intraBlockDeckingAddedProblemSolution;
  //
  // create hierarchical view for eci-request evaluation
  //
  private TlsAssertRequests _tlsRequests;

  /**
   * These File paths are relative, so they resolve against the process working directory.
   */
  private final static String INTRABLOCKDECKER_STRATEGY_FILE = "extension/system/IntraBlockDeckerSolveStrategy.groovy";
  private final static String INTRABLOCKDECKER_DATA_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultDataProvider.groovy";
  private final static String INTRABLOCKDECKER_CONFIG_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultConfigurationProvider.groovy";
  private final static String INTRABLOCKDECKER_PROBLEM_TYPE = "INTRA_BLOCK_DECKER";

  /**
   * Test data used by this suite.
   */
  private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAshIntTest.xml";

  public TlsInterBlockMoveSchedulerSaTestSuite(String inS) {
    super(inS);
  }

  @Override
  @BeforeTest
  protected void setUp() throws Exception {
    super.setUp();
    // The decker problem definition is loaded only after the base setup has completed.
    switchToDefaultSolveStrategy();
    EventBusTestUtils.setEventDistribution(false); //turn off events leaving the esb
  }

  @Override
  public void tearDown() throws Exception {
    // The added problem solution is removed before the base teardown runs.
    removeAddedDefaultProblemSolution();
    super.tearDown();
  }

  // --------------------------------------------------------------------------
  @Override
  public void testInterBlockJobExecutionAdvanced() throws BizViolation {
    // Advanced mode runs the advanced ASH scheduler for the AGV phase, and basic mode runs the
    // basic AGV scheduler; everything after that phase is shared.
    execute(true);
  }

  @Override
  public void testInterBlockJobExecutionBasic() throws BizViolation {
    execute(false);
  }

  // --------------------------------------------------------------------------
  //
  // Prepares allocation groups for the test units and runs the scenario
  //
  private void execute(boolean inIsAdvancedMode) throws BizViolation {
    // The run stops at once when no TLS ECI is available, before any test data is touched.
    failIfNoTlsEci();
    resetTestData(false);
    startHibernateAtYard1111();
    // The yard key is read inside the session so that it can still be used for the cache rebuild
    // after endHibernate.
    final Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
    // The raw cast depends on the provider from getTestDataProvider creating
    // TlsInterblockJobTestData instances.
    for (TlsInterblockJobTestData testData : (List<TlsInterblockJobTestData>) (List) getDataList()) {
      WorkInstruction ladenWi = testData.getCarryWi();
      assertNotNull(ladenWi);
      LogUtils.forceLogAtInfo(LOGGER, "about to createTestAllocationGroupForUfvFullBlockRange for " + ladenWi.describeWi());
      LocPosition fromPos = ladenWi.getWiFromPosition();
      LocPosition wiToPos = ladenWi.getWiToPosition();
      ArrayList<AbstractBlock> binList = new ArrayList<>();
      // The blocks of both the from and the to position are collected into binList, and each one
      // gets an allocation group over its full block range for the unit's facility visit.
      obtainAbstractBlockFroLocPosition(fromPos, binList);
      obtainAbstractBlockFroLocPosition(wiToPos, binList);
      UnitFacilityVisit ufv = ladenWi.getWiUfv();
      assertNotNull(ufv);
      for (AbstractBlock bin : binList) {
        YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv, bin);
      }
    }
    endHibernate();
    // reload cache with our yard bins
    YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);
    // create the hierarchical view for eci requests
    _tlsRequests = TlsAssertRequests.getNewInstance();
    // Excluding update-job and drive-time requests keeps those two types out of the count of four
    // that checkEciRequests asserts.
    _tlsRequests.doNotCapture(UpdateJobOrderRequest.class, DriveTimeRequest.class);
    _timer.reportInterval("Start Execution Timer", true);
    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    // The component is activated and this test registered as its callback before the scenario
    // starts, so events raised during the run reach this test.
    muleComponent.setActive(true);
    muleComponent.setEventCallback(this);
    try {
      runInterBlockScenario(inIsAdvancedMode);
      awaitResults();
      checkEciRequests();
    }
    finally {
      // The finally block removes the callback and deactivates the component even when the
      // scenario or a check throws.
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  // --------------------------------------------------------------------------
  //
  // Runs the schedulers and dispatcher step by step, waiting for each phase
  //
  private void runInterBlockScenario(boolean inIsAdvancedMode) throws BizViolation {
    // run basic job or advanced scheduler
    ISolveStatusEvent agvSolveEvent = inIsAdvancedMode ? runAdvancedAshScheduler() : runBasicAgvScheduler();

    // check generated work instructions/assignments for agvs
    checkPendingWorkAssignmentsForAgvs();

    // run asc blocks
    List<Serializable> blockGkeys = getAscBlocksToSchedule();
    // The ASC block list is fetched once and used for both scheduling rounds: the first round
    // produces the fetch (TRANSFER_OUT) assignments, and the second, after the laden AGVs have
    // arrived, produces the put (TRANSFER_IN) assignments.
    for (Serializable blockGkey : blockGkeys) {
      runAscScheduler(blockGkey);
    }
    // run jobs
    runCheDispatcher();

    // check generated work assignments
    checkWorkAssignmentsForAscs(SchedulerIntegrationTestCase.CheRole.FETCH, WaMovePurposeEnum.TRANSFER_OUT);

    // wait for fetch jobs completed on ESB scada (manual data trigger)
    waitForCheckListItem(CheckListItem.FETCH_JOBS_COMPLETED, 300L);

    // wait before dispatching jobs
    sleep(90);
    // run dispatch jobs for agvs
    runCheDispatcher();

    // check active work assignments for agvs
    checkActiveWorkAssignmentsForAgvs();

    // wait for carry unladen jobs done (manual trigger)
    waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, 300L);


    // dispatch laden jobs
    runCheDispatcher();

    // wait for laden jobs accepted and arrived, to avoid overlapping
    waitForCheckListItem(CheckListItem.LADEN_JOBS_ACCEPTED, 300L);
    // Both the laden-accepted and laden-arrived items must be marked before the second ASC round,
    // so that put jobs do not overlap with AGVs still driving. Each wait is given 300.
    waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, 300L);


    // run asc blocks
    for (Serializable blockGkey : blockGkeys) {
      runAscScheduler(blockGkey);
    }
    // run jobs
    runCheDispatcher();

    // check asc put jobs
    checkWorkAssignmentsForAscs(SchedulerIntegrationTestCase.CheRole.PUT, WaMovePurposeEnum.TRANSFER_IN);
    // wait for all jobs to be completed on ESB scada (manual data trigger)
    waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED_ACK, 300L);

  }

  // --------------------------------------------------------------------------
  /**
   * Checks the requests sent to the eci.
   */
  protected void checkEciRequests() {

    // Only the first data entry is read, and each of the four requests is checked for its root
    // type only.
    final BasicInterBlockJobTestData testData = (BasicInterBlockJobTestData) getDataList().get(0);

    _tlsRequests.log().assertRequestCount(4);

    _tlsRequests.assertRequestSent(0).assertRootType(AddJobOrderRequest.class);
    _tlsRequests.assertRequestSent(1).assertRootType(AddJobOrderRequest.class);
    _tlsRequests.assertRequestSent(2).assertRootType(AddJobOrderRequest.class);
    _tlsRequests.assertRequestSent(3).assertRootType(AddJobOrderRequest.class);

  }

  @Override
  protected String getTestDataXml() {
    return TEST_DATA_XML;
  }

  @Override
  protected InterBlockTestDataProvider getTestDataProvider() {
    // The anonymous provider makes every data entry a TlsInterblockJobTestData, which the cast in
    // execute relies on.
    return new InterBlockTestDataProvider() {

      @Override
      protected BasicInterBlockJobTestData createInterBlockTestData() {
        return new TlsInterblockJobTestData();
      }
    };
  }

  @Override
  protected Serializable getActiveWorkAssignmentForCheGkey(final Serializable inCheGkey) {

    // Runs inside a yard session and returns the gkey of the first matching assignment as a Long,
    // or null when the CHE has none in the allowed statuses.
    return  (Long) sessionForYard1111().invokeCallable(() -> {
      Che che = Che.hydrate(inCheGkey);

      // The allowed statuses are UNKNOWN, the sending and pending states, and ACCEPTED.
      final WaStatusEnum[] allowedStatusForAsh = new WaStatusEnum[]{
        WaStatusEnum.UNKNOWN, WaStatusEnum.SENT, WaStatusEnum.SENDING,
        WaStatusEnum.PENDING_REJECTION, WaStatusEnum.PENDING_COMPLETION,
        WaStatusEnum.ACCEPTED};
      final List<WorkAssignment> was = getControlFinder().findWorkAssignmentForChe(che, allowedStatusForAsh);
      return was.isEmpty() ? null : was.get(0).getWorkassignmentGkey();
    }).getResult();
  }

  // --------------------------------------------------------------------------
  private void switchToDefaultSolveStrategy() throws Exception {
    try {
      // The definition is loaded in a session for the CPX11 test user, and the finally block
      // closes that session whether or not the load throws; a failure propagates out of setUp.
      startHibernateWithUser(getTestUserContextAtCpx11());
      _intraBlockDeckingAddedProblemSolution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
              new File(INTRABLOCKDECKER_STRATEGY_FILE),
              new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
              new File(INTRABLOCKDECKER_CONFIG_PROVIDER_FILE),
              INTRABLOCKDECKER_PROBLEM_TYPE,
              SlotChoiceCompletionEvent.class.getName(),
              IntraBlockDeckerSolveContext.class.getName());
    }
    finally {
      endHibernate();
    }
  }

  private void removeAddedDefaultProblemSolution() {
    try {
      // Deletion happens only when a solution was loaded, and the field is reset to null
      // afterwards so that a later call does not delete it again.
      if (_intraBlockDeckingAddedProblemSolution != null) {
        startHibernateWithUser(getTestUserContextAtCpx11());
        OptimizationTestUtils.deleteProblemSolution(getTestUserContextAtCpx11(), _intraBlockDeckingAddedProblemSolution);
        _intraBlockDeckingAddedProblemSolution = null;
      }
    }
    finally {
      endHibernate();
    }
  }
}
