/*
 * Tests the dispatch of an additional AHT to a work queue: which drive instruction is picked for a
 * queue, how a queue-to-CHE map is turned into work assignments, and how an EC event records a
 * dispatched assignment. Tests that touch the database run inside Hibernate sessions for yard
 * 1111. Keys created in one session are carried into the next through atomic holders and
 * rehydrated there. The nested strategy subclass lets a test inject an EasyMock control finder and
 * turns off the additional AHT assigner, so dispatch runs against a finder whose answers the test
 * fixes in advance.
 */
package com.talbero.control.business.dispatch;

import com.google.common.collect.Sets;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.IWorkQueueAhtAssigner;
import com.talbero.control.business.taskhandlers.aht.IAhtTaskDelegate;
import com.talbero.control.portal.dispatch.ICheDispatchDataProvider;
import com.talbero.control.portal.dispatch.TestDefaultCheDispatchSolveStrategy;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests for Dispatching additional AHT scenario.
 */
public class DispatchAdditionalAhtSaTestSuite extends BaseDispatchAdditionalAhtTestCase {

  public DispatchAdditionalAhtSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  public void setUp() throws Exception {
    super.setUp();
    // The one-time setup runs only while this instance's flag is still false, and the flag is set
    // right after it runs.
    if (!_initialized) {
      oneTimeSetup();
      _initialized = true;
    }
    // A new strategy is made for every test, so a control finder injected by one test does not
    // carry into the next.
    _mockCheDispatchSolveStrategy = new MockCheDispatchSolveStrategy();
  }

  public void testFindUndispatchedDiWithNoDiInWq() {
    startHibernateAtYard1111();
    WorkQueue wq = WorkQueue.findWorkQueue("WQ101_1");
    endHibernate();
    // WQ101_1 has no drive instruction yet, so the real finder must return null.
    assertFindUndispatchedDiReturns(wq, null);
  }

  public void testFindUndispatchedDiWrongDiType() {
    startHibernateAtYard1111();
    final WorkQueue wq = WorkQueue.findWorkQueue("WQ101_1");
    DriveInstruction di = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
    // A PLANNED instruction whose type is REPOSITION must not count as an ITV receive instruction.
    di.setDiType(DriveInstructionTypeEnum.REPOSITION);
    endHibernate();
    assertFindUndispatchedDiReturns(wq, null);
  }

  public void testFindUndispatchedDiNoPlannedDi() {
    startHibernateAtYard1111();
    final WorkQueue wq = WorkQueue.findWorkQueue("WQ101_1");
    // Only PLANNED instructions can be dispatched, so an UNDERWAY one must not be found.
    createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.UNDERWAY);
    endHibernate();
    assertFindUndispatchedDiReturns(wq, null);
  }

  public void testFindUndispatchedManyDi() {
    startHibernateAtYard1111();
    WorkQueue wq = WorkQueue.findWorkQueue("WQ101_1");
    DriveInstruction di1 = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
    createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
    createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
    endHibernate();
    // With three PLANNED instructions on the queue, the finder must return the first one created.
    assertFindUndispatchedDiReturns(wq, di1);
  }

  public void testDispatchEmptyCheWqAssignment() {
    startHibernateAtYard1111();
    Map<WorkQueue, Che> wqCheAssignment = new HashMap();
    // An empty assignment map gives the strategy nothing to dispatch, so no CHE keys may come
    // back.
    Collection<Long> dispatchedChes = processDispatchAdditionalAht(wqCheAssignment);
    assertTrue("Successfully dispatched CHEs should be empty", dispatchedChes.isEmpty());
    endHibernate();
  }

  public void testDispatchWqCheAssignmentNoDiFound() {
    startHibernateAtYard1111();
    WorkQueue wq = WorkQueue.findWorkQueue("WQ101_1");
    Che che = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
    Map<WorkQueue, Che> wqCheAssignment = new HashMap<WorkQueue, Che>();
    wqCheAssignment.put(wq, che);

    // The mocked finder reports that the queue has no instruction to dispatch, so AGV01 must get
    // no work assignment and must not be reported as dispatched.
    EasyMock.expect(_mockControlFinder.findItvReceiveDriveInstructionToDispatch(wq.getWqGkey())).andReturn(null);
    EasyMock.replay(_mockControlFinder);
    _mockCheDispatchSolveStrategy.setControlFinder(_mockControlFinder);
    Collection<Long> dispatchedChes = processDispatchAdditionalAht(wqCheAssignment);
    assertWaExistsForChe(che, false);
    assertTrue("Successfully dispatched CHEs should be empty", dispatchedChes.isEmpty());
    // Verifying the mock proves the strategy really asked the finder for this queue's instruction.
    EasyMock.verify(_mockControlFinder);
    endHibernate();
  }

  public void testSuccessfulDispatch() {
    //longs which will be returned from inside runnable
    final AtomicLong diGkey = new AtomicLong();
    sessionForYard1111().invokeRunnable(() -> {
      DriveInstruction di = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
      assertNotNull(di);
      diGkey.set(di.getDiGkey());
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq = WorkQueue.findWorkQueue("WQ101_1");
      assertNotNull(wq);
      Che che = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
      Map<WorkQueue, Che> wqCheAssignment = new HashMap();
      wqCheAssignment.put(wq, che);

      EasyMock.expect(_mockControlFinder.findItvReceiveDriveInstructionToDispatch(wq.getWqGkey())).
          andReturn(DriveInstruction.hydrate(diGkey.get()));
      EasyMock.replay(_mockControlFinder);
      _mockCheDispatchSolveStrategy.setControlFinder(_mockControlFinder);
      Collection<Long> dispatchedChes = processDispatchAdditionalAht(wqCheAssignment);
      EasyMock.verify(_mockControlFinder);
      WorkAssignment wa = assertWaExistsForChe(che, true);
      assertNotNull(wa);
      // The returned collection holds CHE gkeys, so it is checked against AGV01's gkey.
      assertTrue("Successfully dispatched CHEs should contain ", dispatchedChes.containsAll(getCheGkeys(che)));
      // Accepting the assignment must move it to ACCEPTED and keep the AGV vessel receive job
      // type.
      acceptAndAssertWaJobType(wa);
      assertJobTypeForWa(wa);
    }).throwIfError();
  }

  public void testDispatchMultipleWqCheAssignment() {
    //longs which will be returned from inside runnable
    final AtomicLong diGkey1 = new AtomicLong();
    final AtomicLong diGkey2 = new AtomicLong();
    final AtomicLong diGkey3 = new AtomicLong();

    sessionForYard1111().invokeRunnable(() -> {
      DriveInstruction di101 = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
      assertNotNull(di101);
      DriveInstruction di102 = createDriveInstruction("WQ102_1", DriveInstructionStatusEnum.PLANNED);
      assertNotNull(di102);
      DriveInstruction di103 = createDriveInstruction("WQ103_1", DriveInstructionStatusEnum.PLANNED);
      assertNotNull(di103);
      diGkey1.set(di101.getDiGkey());
      diGkey2.set(di102.getDiGkey());
      diGkey3.set(di103.getDiGkey());
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue wq1011 = WorkQueue.findWorkQueue("WQ101_1");
      assertNotNull(wq1011);
      WorkQueue wq1021 = WorkQueue.findWorkQueue("WQ102_1");
      assertNotNull(wq1021);
      WorkQueue wq1031 = WorkQueue.findWorkQueue("WQ103_1");
      assertNotNull(wq1031);
      Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
      Che agv02 = Che.findCheByShortName("AGV02", ContextHelper.getThreadYard());
      Che agv03 = Che.findCheByShortName("AGV03", ContextHelper.getThreadYard());
      Map<WorkQueue, Che> wqCheAssignment = new HashMap();
      wqCheAssignment.put(wq1011, agv01);
      wqCheAssignment.put(wq1021, agv02);
      wqCheAssignment.put(wq1031, agv03);

      // Each queue gets its own expectation, so verify fails unless the strategy looks up an
      // instruction for all three entries in the map.
      EasyMock.expect(_mockControlFinder.findItvReceiveDriveInstructionToDispatch(wq1011.getWqGkey())).
          andReturn(DriveInstruction.hydrate(diGkey1.get()));
      EasyMock.expect(_mockControlFinder.findItvReceiveDriveInstructionToDispatch(wq1021.getWqGkey())).
          andReturn(DriveInstruction.hydrate(diGkey2.get()));
      EasyMock.expect(_mockControlFinder.findItvReceiveDriveInstructionToDispatch(wq1031.getWqGkey())).
          andReturn(DriveInstruction.hydrate(diGkey3.get()));
      EasyMock.replay(_mockControlFinder);
      _mockCheDispatchSolveStrategy.setControlFinder(_mockControlFinder);
      Collection<Long> dispatchedChes = processDispatchAdditionalAht(wqCheAssignment);
      assertTrue("Successfully dispatched CHEs should contain ",
          dispatchedChes.containsAll(getCheGkeys(agv01, agv02, agv03)));
      WorkAssignment wa1 = assertWaExistsForChe(agv01, true);
      acceptAndAssertWaJobType(wa1);
      WorkAssignment wa2 = assertWaExistsForChe(agv02, true);
      acceptAndAssertWaJobType(wa2);
      WorkAssignment wa3 = assertWaExistsForChe(agv03, true);
      acceptAndAssertWaJobType(wa3);
      EasyMock.verify(_mockControlFinder);
    }).throwIfError();
  }

  public void testWqExpectingAdditionalAhtIsEmpty() {
    // Nice mocks return default values for calls nobody expected, so only the calls recorded here
    // shape the test.
    ICheDispatchDataProvider mockDispatchDataProvider = EasyMock.createNiceMock(ICheDispatchDataProvider.class);
    EasyMock.expect(mockDispatchDataProvider.getWorkQueuesExpectingAdditionalAht()).andReturn(Collections.emptySet());
    IProblemSolver solver = EasyMock.createNiceMock(IProblemSolver.class);
    EasyMock.expect(solver.getDataProvider()).andReturn(mockDispatchDataProvider);

    MockCheDispatchSolveStrategy mockCheDispatchSolveStrategy = new MockCheDispatchSolveStrategy();
    mockCheDispatchSolveStrategy.setProblemSolver(solver);
    EasyMock.replay(mockDispatchDataProvider, solver);

    Collection<Long> idleChes = Arrays.asList(1L, 2L, 3L);
    // A null user context is passed because, with no queue waiting for an additional AHT, the
    // strategy is expected to return before it needs one.
    mockCheDispatchSolveStrategy.processDispatchAdditionalAht(idleChes, null);
    EasyMock.verify(mockDispatchDataProvider, solver);
    // Arrays.asList gives a fixed-size list, so if the strategy tried to remove an idle CHE it
    // would throw and fail the test before this check.
    assertEquals("Expecting the size of Idle che list to be same ", 3, idleChes.size());
  }

  public void testAdditionalAhtAssignerIsNull() {
    // One mocked queue is reported as waiting for an additional AHT. The mock strategy's assigner
    // is null, so processing has to stop without changing the idle list.
    final WorkQueue wq = EasyMock.createNiceMock(WorkQueue.class);
    ICheDispatchDataProvider mockDispatchDataProvider = EasyMock.createNiceMock(ICheDispatchDataProvider.class);
    EasyMock.expect(mockDispatchDataProvider.getWorkQueuesExpectingAdditionalAht()).
        andReturn(Sets.newHashSet(wq));
    IProblemSolver solver = EasyMock.createNiceMock(IProblemSolver.class);
    EasyMock.expect(solver.getDataProvider()).andReturn(mockDispatchDataProvider);
    UserContext userContext = EasyMock.createNiceMock(UserContext.class);
    EasyMock.replay(wq, mockDispatchDataProvider, solver, userContext);
    MockCheDispatchSolveStrategy mockCheDispatchSolveStrategy = new MockCheDispatchSolveStrategy();
    mockCheDispatchSolveStrategy.setProblemSolver(solver);
    Collection<Long> idleChes = Arrays.asList(1L, 2L, 3L);
    mockCheDispatchSolveStrategy.processDispatchAdditionalAht(idleChes, userContext);
    EasyMock.verify(wq, mockDispatchDataProvider, solver, userContext);
    assertEquals("Expecting the size of Idle che list to be same ", 3, idleChes.size());
  }

  public void testEcEventInformation() {
    final AtomicReference<Long> waGkey = new AtomicReference<>();
    final AtomicReference<String> waId = new AtomicReference<>();
    final AtomicReference<Long> cheId = new AtomicReference<>();
    final AtomicReference<String> powName = new AtomicReference<>();
    final AtomicReference<String> wqName = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      DriveInstruction di = createDriveInstruction("WQ101_1", DriveInstructionStatusEnum.PLANNED);
      // The instruction is dispatched to AGV01 with status UNKNOWN. The assignment's key and
      // identifier are kept for checking against the event.
      WorkAssignment wa = dispatchDiToChe(di, "AGV01", WaStatusEnum.UNKNOWN);
      waId.set(wa.getWorkassignmentIdentifier());
      waGkey.set(wa.getWorkassignmentGkey());
      WorkQueue wq = WorkQueue.findWorkQueue("WQ101_1");
      assertNotNull(wq);
      wqName.set(wq.getWqName());
      // The point-of-work name is read through the queue's work shift. The event's point-of-work
      // field is compared with this name.
      PointOfWork pow = wq.getWqPowViaWorkShift();
      assertNotNull(pow);
      powName.set(pow.getPointofworkName());
      Che che = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
      cheId.set(che.getCheId());
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      // Registering an IDLE event for the rehydrated assignment must produce exactly one event.
      // That event must copy the assignment key and identifier, the CHE id, the queue and
      // point-of-work names, and a vessel discharge move kind. Its unit id name must be left null.
      final List<EcEvent> ecEventList = getControlManager().
          registerEcEvent("IDLE", new Date(), WorkAssignment.hydrate(waGkey.get()));
      assertEquals(1, ecEventList.size());
      EcEvent ecEvent = ecEventList.get(0);
      assertNotNull(ecEvent);
      assertEquals(waGkey.get(), ecEvent.getEceventWorkAssignmentGkey());
      assertEquals(waId.get(), ecEvent.getEceventWorkAssignmentId());
      assertEquals(cheId.get(), ecEvent.getEceventCheId());
      assertEquals(WiMoveKindEnum.VeslDisch.getName(), ecEvent.getEceventMoveKind());
      assertEquals(wqName.get(), ecEvent.getEceventWorkQueue());
      assertEquals(powName.get(), ecEvent.getEceventPowName());
      assertNull(ecEvent.getEceventUnitIdName());
    }).throwIfError();
  }

  /**
   * Builds a list of gkeys, one per CHE and in the order given, for comparing with the dispatched
   * keys the strategy returns.
   */
  private static Collection<Long> getCheGkeys(Che... inChes) {
    return Arrays.stream(inChes).map(che -> che.getCheGkey()).collect(
        Collectors.toList());
  }

  /**
   * Runs the per-queue dispatch on this test's strategy with the current thread's user context,
   * and returns the gkeys of the CHEs dispatched.
   */
  private Collection<Long> processDispatchAdditionalAht(Map<WorkQueue, Che> inWqCheAssignment) {
    return _mockCheDispatchSolveStrategy
        .processDispatchAdditionalAhtToWq(ContextHelper.getThreadUserContext(), inWqCheAssignment);
  }


  /**
   * Looks up the CHE's active ITV receive assignment with the real control finder, not the mock.
   * When an assignment is expected, a drive instruction must also be linked to it. Otherwise the
   * lookup must find nothing. A BizViolation fails the test. The method returns the assignment
   * found, which is null in the negative case.
   */
  private static WorkAssignment assertWaExistsForChe(Che inChe, boolean inExpectWaForDi) {
    WorkAssignment wa = null;
    try {
      wa = getControlFinder().findActiveWorkAssignmentForChe(inChe, WaMovePurposeEnum.ITV_RECEIVE);
      if (inExpectWaForDi) {
        assertNotNull("Expecting a work assignment for " + inChe, wa);
        DriveInstruction di = DriveInstruction.findBy(wa);
        assertNotNull("Expecting to find a drive instruction linked to the WA " + wa, di);
      } else {
        assertNull("No active work assignment expected for CHE " + inChe, wa);
      }
    } catch (BizViolation inBizViolation) {
      fail("Not expecting any violation " + inBizViolation);

    }
    return wa;
  }

  private static void assertJobTypeForWa(@NotNull final WorkAssignment inWa) {
    assertEquals("Expecting the work assignment job type to be ",
        CheInstructionTypeEnum.AGV_VSL_RECEIVE, inWa.getWorkassignmentJobType());
  }

  /**
   * Opens and closes its own Hibernate session. Callers must already have ended theirs, as each
   * find test does before calling this.
   */
  private void assertFindUndispatchedDiReturns(@NotNull final WorkQueue inWq, @Nullable DriveInstruction inExpectedDi) {
    startHibernateAtYard1111();
    // As per existing logic, we are checking only for PLANNED DI
    DriveInstruction foundDi = getControlFinder().findItvReceiveDriveInstructionToDispatch(inWq.getWqGkey());
    if (inExpectedDi != null) {
      // The expected instruction is reloaded by primary key in the session just opened, so it is
      // compared with an object from the same session as foundDi.
      inExpectedDi = DriveInstruction.hydrate(inExpectedDi.getPrimaryKey());
    }
    assertEquals("Expecting the drive instruction to be ", inExpectedDi, foundDi);
    endHibernate();
  }

  private static void acceptAndAssertWaJobType(@NotNull final WorkAssignment inWa) throws Exception {
    // The AHT task delegate is fetched as the "agvTasks" bean. Running travel-to-QC-to-load on the
    // assignment is what moves it to ACCEPTED.
    IAhtTaskDelegate ahtTasks = (IAhtTaskDelegate) Roastery.getBean("agvTasks");
    ahtTasks.processAhtTravelToQcToLoad(inWa, ArgoUtils.timeNow());
    assertEquals("Expecting the work assignment status to be ", WaStatusEnum.ACCEPTED, inWa.getWorkassignmentStatusEnum());
    assertJobTypeForWa(inWa);
  }

  /**
   * Strategy used by the tests. Its control finder is whatever the test injects, and its
   * additional AHT assigner is always null.
   */
  @SuppressWarnings("unchecked")
  public static class MockCheDispatchSolveStrategy extends TestDefaultCheDispatchSolveStrategy {

    private IControlFinder _controlFinder;

    /**
     * Override that only calls the parent method. It gives the tests a declared entry point for
     * whole-flow dispatch.
     */
    protected void processDispatchAdditionalAht(final Collection<Long> inOutIdleAhts, UserContext inUserContext) {
      super.processDispatchAdditionalAht(inOutIdleAhts, inUserContext);
    }

    @Nullable
    @Override
    protected IWorkQueueAhtAssigner getAdditionalAhtAssigner(UserContext inUserContext) {
      // With no assigner, queues waiting for an additional AHT cannot be matched to idle CHEs.
      return null;
    }


    /**
     * Override that only calls the parent method. The tests use it to dispatch a queue-to-CHE map
     * they build themselves.
     */
    protected Collection<Long> processDispatchAdditionalAhtToWq(final UserContext inUserContext,
                                                                final Map<WorkQueue, Che> inWqCheAssignments) {
      return super.processDispatchAdditionalAhtToWq(inUserContext, inWqCheAssignments);
    }

    public void setControlFinder(IControlFinder inControlFinder) {
      _controlFinder = inControlFinder;
    }

    @Override
    @NotNull
    protected IControlFinder getControlFinder() {
      // Returns null until setControlFinder is called, even though the method is marked NotNull.
      // Tests that dispatch must inject a finder first.
      return _controlFinder;
    }

  }

  /**
   * One nice mock per test instance. Each test records its expectations, replays the mock and
   * injects it before dispatching.
   */
  private final IControlFinder _mockControlFinder = EasyMock.createNiceMock(IControlFinder.class);
  private MockCheDispatchSolveStrategy _mockCheDispatchSolveStrategy;

  /**
   * Instance flag that decides whether oneTimeSetup still has to run.
   */
  private boolean _initialized;

}
