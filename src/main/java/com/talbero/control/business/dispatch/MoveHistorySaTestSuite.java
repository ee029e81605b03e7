/*
 * Runs vessel load, inter-block, X-ray and quay-crane discharge jobs end to end against a mocked
 * yard, then checks which CHE names end up in the fetch, carry and put fields of each work
 * instruction's move history and in the discharge move event. Each test resets a shared job
 * fixture, then drives the job in phases, each wrapped in its own Hibernate session at the test
 * yard. Work done in one phase is committed before the next phase reads it. Rack-transfer variants
 * first mark the source stack, and for inter-block moves the target stack too, as a rack, which
 * changes the expected CHE values. setUp lays out the yard once per JVM and turns event
 * distribution off around every test.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.MoveEvent;
import com.talbero.inventory.business.moves.MoveHistory;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.business.rules.EventType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Calendar;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/**
 * Tests that the move history CHE fields are being set as expected.
 */
public class MoveHistorySaTestSuite extends BaseMockEciControlTestCase {

  /**
   * Debug level is set on this logger during the first setUp only.
   */
  private static final Logger LOGGER = Logger.getLogger(MoveHistorySaTestSuite.class);

  /**
   * Reapplied by changeModelForYard1111 in every setUp, so a test that switches model, such as the
   * discharge test, does not leak its model into later tests.
   */
  private static final String YARD_MODEL_CODE = "050853";
  /**
   * Static because JUnit creates a new instance for each test method; this keeps the costly yard
   * layout to the first setUp in the JVM.
   */
  private static boolean _testEnvInitialized = false;
  private final AgvTasks _agvTasks;

  /**
   * Constructor.
   *
   * @param inS is the suite name
   */
  public MoveHistorySaTestSuite(String inS) {
    super(inS);
    // Each test instance gets its own AgvTasks.
    _agvTasks = new AgvTasks();
  }

  /**
   * Builds a JUnit 3 suite holding every public test method of this class.
   */
  public static Test suite() {
    return new TestSuite(MoveHistorySaTestSuite.class);
  }

  @BeforeTest
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Runs before the one-time block on every test, so the model is always reset even after the
    // layout is done.
    changeModelForYard1111(YARD_MODEL_CODE);
    if (!_testEnvInitialized) {
      _testEnvInitialized = true;
      LOGGER.setLevel(Level.DEBUG);
      // The optimization problem solutions are loaded before the yard layout, inside the one-time
      // block.
      OptimizationTestUtils.loadSystemProvidedProblemSolutions();
      startHibernateAtYard1111();
      try {
        // A layout failure is only logged, so setup goes on and later tests run against whatever
        // layout exists.
        ControlTestUtils.layoutYard();
      } catch (BizViolation e) {
        Logger.getLogger(MoveHistorySaTestSuite.class.getName())
                .error(e.getMessage());
      }
      endHibernate();
    }
    // Event distribution stays off for the whole test body and is turned back on in tearDown after
    // the base teardown.
    EventBusTestUtils.setEventDistribution(false);
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
    EventBusTestUtils.setEventDistribution(true);
  }

  /**
   * Moves a container from stack to vessel via direct transfer and asserts the move history Che post move.
   *
   * @throws BizViolation actual or wrapped
   */
  public void testMoveHistoryForLoadViaDirectTransfer() throws BizViolation {
    // -- Basic environment prep
    startHibernateAtYard1111();
    BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    // The fixture is shared, so it is reset in its own session before each use to clear state left
    // by earlier tests.
    testData.reset();
    endHibernate();

    // -- Get the work instruction onto the agv carry using CarryOnly.
    startHibernateAtYard1111();
    WorkAssignment carryWa = testData.dispatchCarryWi();

    testData.arriveAgvAtAscToLoad(carryWa);
    testData.completeAscLoadContainerOnAgv(carryWa);
    // Only a laden AGV is dispatched to deliver, so this must come after the ASC has loaded the
    // container onto it.
    WorkAssignment agvDeliverWa = getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
    assertNotNull("Dispatch WorkAssignment not found", agvDeliverWa);

    WorkAssignment putWa = testData.initiateQcMove();
    assertNotNull("Put WorkAssignment not found", putWa);
    testData.qcLiftContainerOffAgv(putWa);
    // The QC lift must happen before the AGV unload completes, so the delivery assignment can
    // finish.
    testData.completeAgvUnloadedAtQc(agvDeliverWa);
    endHibernate();

    startHibernateAtYard1111();

    WorkInstruction wi = testData.getCarryWi();
    // For a direct transfer the carry WI keeps three distinct CHEs, while the previous (fetch) WI
    // shows the fetch CHE in all three fields.
    assertMoveHistoryChe(wi, testData.getFetchCheName(), testData.getCarryCheName(), testData.getPutCheName());
    assertMoveHistoryChe(wi.getPreviousWorkInstruction(), testData.getFetchCheName(), testData.getFetchCheName(),
            testData.getFetchCheName());
    endHibernate();
  }

  /**
   * Moves a container from stack to vessel via rack transfer and asserts the move history Che post move.
   *
   * @throws BizViolation actual or wrapped
   */
  public void testMoveHistoryForLoadViaRackTransfer() throws BizViolation {
    // -- Basic environment prep
    startHibernateAtYard1111();
    BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    testData.reset();
    endHibernate();

    // -- Get the work instruction onto the agv carry using CarryOnly.
    startHibernateAtYard1111();
    testData.dispatchCarryWi();
    StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(testData.getCarryWi().getWiFromPosition()
            .getPosBin());
    stackStatus.setStackstatusStatusChars(STACK_STATUS_RACK);

    endHibernate();

    startHibernateAtYard1111();
    assertTrue(testData.getCarryWi().getWiFromPosition().isRack());
    // No AGV arrival step is needed here; with a rack source the ASC loads straight onto the carry
    // assignment.
    testData.completeAscLoadContainerOnAgv(testData.getCarryWaFromWi());

    WorkAssignment agvDeliverWa = getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
    assertNotNull("Dispatch WorkAssignment not found", agvDeliverWa);

    WorkAssignment putWa = testData.initiateQcMove();
    assertNotNull("Put WorkAssignment not found", putWa);
    testData.qcLiftContainerOffAgv(putWa);
    testData.completeAgvUnloadedAtQc(agvDeliverWa);
    endHibernate();

    startHibernateAtYard1111();

    WorkInstruction wi = testData.getCarryWi();
    // With a rack source the carry WI's fetch CHE is expected to be the carry CHE rather than the
    // fetch CHE.
    assertMoveHistoryChe(wi, testData.getCarryCheName(), testData.getCarryCheName(), testData.getPutCheName());
    assertMoveHistoryChe(wi.getPreviousWorkInstruction(), testData.getFetchCheName(), testData.getFetchCheName(),
            testData.getFetchCheName());
    endHibernate();
  }

  /**
   * Moves a container between blocks via direct transfer and asserts the move history Che post move.
   *
   * @throws BizViolation actual or wrapped
   */
  public void testMoveHistoryForInterBlockMoveViaDirectTransfer() throws BizViolation {
    // -- Basic environment prep
    startHibernateAtYard1111();
    BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
    testData.reset();
    endHibernate();

    // -- Get the work instruction onto the agv carry using CarryOnly.
    startHibernateAtYard1111();
    testData.dispatchCarryWi();

    testData.arriveAgvAtAscToLoad();
    testData.completeAscLoadContainerOnAgv();
    WorkAssignment deliverWa1 = getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
    assertNotNull("WorkAssignment not found", deliverWa1);

    // The AGV reaches the unload ASC and the container is moved from the transfer zone before the
    // ASC unload completes.
    testData.arriveAgvAtAscToUnload(deliverWa1);
    testData.performMoveFromTz();
    Calendar.getInstance().getTime();

    testData.completeAscUnloadContainerFromAgv();
    endHibernate();

    startHibernateAtYard1111();
    WorkInstruction wi = testData.getCarryWi();
    // The next WI is the put-side move in the destination block, and it is expected to carry the
    // put CHE in all three fields.
    assertMoveHistoryChe(wi, testData.getFetchCheName(), testData.getCarryCheName(), testData.getPutCheName());
    assertMoveHistoryChe(wi.getPreviousWorkInstruction(), testData.getFetchCheName(), testData.getFetchCheName(),
            testData.getFetchCheName());
    assertMoveHistoryChe(wi.getNextWorkInstruction(), testData.getPutCheName(), testData.getPutCheName(),
            testData.getPutCheName());
    endHibernate();
  }

  /**
   * Moves a container between blocks via rack transfer and asserts the move history Che post move.
   *
   * @throws BizViolation actual or wrapped
   */
  public void testMoveHistoryForInterBlockMoveViaRackTransfer() throws BizViolation {
    // -- Basic environment prep
    startHibernateAtYard1111();
    BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
    testData.reset();
    endHibernate();

    // -- Get the work instruction onto the agv carry using CarryOnly.
    startHibernateAtYard1111();
    testData.dispatchCarryWi();
    // Only the source stack is marked here; the destination is marked in a later session, after
    // the delivery assignment exists.
    StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(testData.getCarryWi().getWiFromPosition()
            .getPosBin());
    stackStatus.setStackstatusStatusChars(STACK_STATUS_RACK);
    endHibernate();

    startHibernateAtYard1111();
    testData.arriveAgvAtAscToLoad();
    testData.completeAscLoadContainerOnAgv();
    WorkAssignment deliverWa1 = getControlDispatcher().dispatchItvIfLaden(testData.getCarryWaFromWi(), true);
    assertNotNull("WorkAssignment not found", deliverWa1);

    // The key is kept so the assignment can be reloaded in a later session instead of reusing the
    // object across session boundaries.
    Long waGkey = deliverWa1.getWorkassignmentGkey();

    endHibernate();
    startHibernateAtYard1111();

    // The to-position stack is marked as a rack only after dispatch, so the delivery assignment
    // was created against a direct-transfer target.
    StackStatus stackStatus1 = YardTestUtils.findOrCreateStackStatus(testData.getCarryWi().getWiToPosition()
            .getPosBin());
    stackStatus1.setStackstatusStatusChars(STACK_STATUS_RACK);
    endHibernate();

    startHibernateAtYard1111();
    deliverWa1 = WorkAssignment.hydrate(waGkey);

    testData.arriveAgvAtAscToUnload(deliverWa1);
    testData.performMoveFromTz();
    Calendar.getInstance().getTime();

    testData.completeAscUnloadContainerFromAgv();
    endHibernate();

    startHibernateAtYard1111();
    WorkInstruction wi = testData.getCarryWi();
    // With racks at both ends the carry WI records the carry CHE in all three fields, and the
    // neighbouring WIs keep the fetch and put CHEs.
    assertMoveHistoryChe(wi, testData.getCarryCheName(), testData.getCarryCheName(), testData.getCarryCheName());
    assertMoveHistoryChe(wi.getPreviousWorkInstruction(), testData.getFetchCheName(), testData.getFetchCheName(),
            testData.getFetchCheName());
    assertMoveHistoryChe(wi.getNextWorkInstruction(), testData.getPutCheName(), testData.getPutCheName(),
            testData.getPutCheName());
    endHibernate();
  }

  /**
   * Moves an X-ray WI and asserts the move history carry Che.
   *
   * @throws BizViolation actual or wrapped
   */
  public void testMoveHistoryForXRayMoves() throws BizViolation {

    // -- Basic environment prep
    startHibernateAtYard1111();
    BasicXrayJobTestData testData = BasicXrayJobTestData.getTestData();
    testData.reset();
    endHibernate();
    startHibernateAtYard1111();

    // -- Get the work instruction onto the agv carry using CarryOnly.
    startHibernateAtYard1111();
    testData.dispatchCarryWi();

    testData.arriveAgvAtAscToLoad();

    testData.completeAscLoadContainerOnAgv().getWiGkey();
    endHibernate();
    startHibernateAtYard1111();
    // The X-ray move creates a next WI after the carry WI; only its carry CHE is checked.
    testData.performMoveToXray();
    endHibernate();

    startHibernateAtYard1111();
    WorkInstruction wi = testData.getCarryWi().getNextWorkInstruction();
    assertNotNull(wi);
    MoveHistory mvhs = wi.getWiMoveHistory();
    assertEquals("MoveHistory Carry Che is wrongly set", testData.getCarryCheName(), mvhs.getMvhsCarryCheId());
    endHibernate();
  }

  /**
   * Discharges a container via the apron and asserts the UNIT_DISCH move event.
   *
   * @throws Exception on any error
   */
  public void testMoveHistoryForQCStackDischarge() throws Exception {

    // Switches to a different yard model for this test only; the next setUp restores
    // YARD_MODEL_CODE.
    changeModelForYard1111("813715");

    final BasicVesselDschJobTestData testData = BasicVesselDschJobTestData.getVesselDischargeToApronTestData();

    // Each invokeRunnable block runs in its own yard session, and throwIfError rethrows any
    // failure from the lambda so the test fails.
    sessionForYard1111().invokeRunnable(() -> {
      // -- SET UP
      ControlTestUtils.purgeAllAhts();
      testData.reset();
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      WorkAssignment fetchWa = testData.initiateQcMove();
      //fetch to center
      testData.moveFromVesselToMainTrolley(fetchWa);
      //put qc
      testData.identifyContainer(fetchWa);
      // Builds a yard position in the APRN block with the unit's basic length, and the carry WI is
      // moved onto it.
      LocPosition apron = LocPosition
              .createYardPosition(ContextHelper.getThreadYard(), "APRN", null, testData.getUfv().getBasicLength(), true);
      WorkInstruction wi = testData.getCarryWi();
      wi.updateWiPosition(apron);
      // Clearing the fetch CHE id and setting its index to 0 makes the discharge start from the
      // apron with no fetch CHE on the move history.
      wi.updateMvhsFetchCheId(null);
      wi.updateMvhsFetchCheIndex(0L);
      testData.moveFromMainTrolleyToApron(fetchWa);
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {

      // -- Then validate the UNIT_DISCH move event is created but having originated from the apron without an error.
      EventType eventType = EventType.resolveIEventType(EventEnum.UNIT_DISCH);
      assertNotNull(eventType);
      // The latest UNIT_DISCH event for the unit visit must exist and must still record the fetch
      // CHE as both fetch and quay-crane CHE, plus the WI's POW name.
      MoveEvent event = MoveEvent.getLastMoveEvent(testData.getUfv(), eventType);
      assertNotNull("No move event found for type" + EventEnum.UNIT_DISCH, event);
      assertEquals("Fetch CHE index should match ", testData.getFetchChe(), event.getMveCheFetch());
      assertEquals("Move CHE quay crane should match ", testData.getFetchChe(), event.getMveCheQuayCrane());
      assertEquals("Movehistory's POW should match ", testData.getCarryWi().getField(MovesCompoundField.WI_WQ_SHIFT_POW_NAME), event.getMvePOW());
    }).throwIfError();
  }

  /**
   * Compares the three CHE id fields of the WI's move history with the expected names; a null move
   * history would surface as a NullPointerException.
   */
  private void assertMoveHistoryChe(WorkInstruction inWi, String inFetchChe, String inCarryChe, String inPutChe) {
    MoveHistory mvhs = inWi.getWiMoveHistory();
    assertEquals("MoveHistory Fetch Che is wrongly set", inFetchChe, mvhs.getMvhsFetchCheId());
    assertEquals("MoveHistory Carry Che is wrongly set", inCarryChe, mvhs.getMvhsCarryCheId());
    assertEquals("MoveHistory Put Che is wrongly set", inPutChe, mvhs.getMvhsPutCheId());
  }

  /**
   * Sets stackstatus as rack.
   *
   * @param inBlock - stack block name to be set as rack
   */
  private void setStackStatusAsRackForBlock(final String inBlock) {
    startHibernateAtYard1111();

    // Looks up the block in the yard bin model, then walks every stack the block owns, keyed by
    // primary key, and marks each stack's status as a rack.
    StackBlock block = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), inBlock);
    assertNotNull(block);
    Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());
    for (final Serializable stackGkey : yardStacks) {

      YardStack stack = YardStack.hydrate(stackGkey);

      // A status is created for any stack that has none, so every stack in the block ends with a
      // rack status.
      StackStatus stackStatus = StackStatus.findOrCreateStackStatus(stack,
              ContextHelper.getThreadYard());
      StackStatusUtils.updateRackStatus(stackStatus, true);
    }

    endHibernate();
  }

  private static final String STACK_STATUS_RACK = "      R";
}
