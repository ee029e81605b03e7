/*
 * Tests the RTG stack conflict check at two levels: full dispatch runs against a written yard
 * model, and mock-based calls to the handler itself. Each integration test writes a two-crane lane
 * model and dispatches crane 0's move. It advances that workflow past the container-lifted step,
 * makes crane 1 WORKING and deletes crane 0's RtgMove, then dispatches again while the first move
 * is still in flight. The concurrent variants complete the workflow on another thread during that
 * dispatch. The mock tests check where the handler sits in the handler list and which stacks it
 * hands to the yard stow validator for each move purpose.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.MoreExecutors;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.IRtgDispatchConfigProvider;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.util.concurrent.NamedThreadFactory;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.stow2.validator.IDispatchYardStowValidator;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgStackConflictCheckSaTestSuite extends BaseN4Test implements RtgMixin {

  /**
   * Dispatch fails while the move from the origin stack is still in progress, and fails with a container on top
   * once that workflow has completed.
   */
  @Test
  public void testOriginStackConflict() {
    RtgModelBuilder builder = createOriginStackConflictModel();
    harness().writeModels(builder);
    // Crane 1 is created UNAVAIL, so this first successful request belongs to crane 0's move, and
    // its gkey identifies the workflow to drive.
    Long wiGkey = runRtgDispatcher().getFirstSuccessfulDispatchRequest().getWaGkey();
    WorkflowExecution workflowExecution = execute(wiGkey);
    // Stopping right after HandleAscContainerLifted leaves crane 0's container lifted but not yet
    // placed, which is the window the conflict check must cover.
    workflowExecution.advancePast(HandleAscContainerLifted.class);
    // Everything is done in one session: crane 1 becomes dispatchable, and crane 0's RtgMove is
    // deleted so only crane 1's move remains as an RtgMove record.
    session().openAndRun(() -> {
      Che crane = getEntity(Che.class, builder.crane(1).getCheGkey());
      crane.setCheStatusEnum(CheStatusEnum.WORKING);
      getHibernateApi().delete(getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey()));
    });
    // Crane 1 must lift from A1-3 tier 1 while crane 0 is still placing onto A1-3 tier 2, so
    // dispatch is refused by the stack validation.
    runRtgDispatcher().assertFailure(YardPropertyKeys.YARD_STOW_ASC_DISPATCHED_TO_MOVE_IN_THIS_OR_OVERHANGING_STACK);
    workflowExecution.complete();
    // After completion, crane 0's container sits at A1-3 tier 2, above crane 1's pickup at tier 1,
    // so the failure reason changes to a container on top.
    runRtgDispatcher().assertFailure(ControlPropertyKeys.RTG_DISPATCHER_CONTAINER_PRESENT_ON_TOP);
  }

  /**
   * Completes the running workflow on another thread while dispatching; every dispatch is expected to fail.
   */
  @Test
  public void testOriginStackConflictConcurrent() {
    RtgModelBuilder builder = createOriginStackConflictModel();
    harness().writeModels(builder);
    Long wiGkey = runRtgDispatcher().getFirstSuccessfulDispatchRequest().getWaGkey();
    WorkflowExecution workflowExecution = execute(wiGkey);
    workflowExecution.advancePast(HandleAscContainerLifted.class);
    session().openAndRun(() -> {
      Che crane = getEntity(Che.class, builder.crane(1).getCheGkey());
      crane.setCheStatusEnum(CheStatusEnum.WORKING);
      getHibernateApi().delete(getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey()));
    });
    // A single named thread keeps the completing workflow identifiable in logs and lets the
    // finally block wait for it.
    ExecutorService e = Executors.newSingleThreadExecutor(new NamedThreadFactory(getTestName()));
    try {
      // Completion races with the dispatch below, but every interleaving ends in one of the two
      // failures shown in the sequential test, so assertAllFailed must hold whatever the timing.
      e.execute(workflowExecution::complete);
      runRtgDispatcher().assertAllFailed();
    }
    finally {
      // Runs even when the dispatch assertion throws. shutdownAndAwaitTermination returns false if
      // the completing thread has not stopped within 2 seconds, which fails the test.
      Assert.assertTrue(MoreExecutors.shutdownAndAwaitTermination(e, 2, TimeUnit.SECONDS));
    }
  }

  /**
   * The stack conflict check must come before the overstow checks and the yard stow validation handler.
   */
  @Test
  public void testOrderOfDispatchHandlers() {
    // Default EasyMock mocks throw on calls that were not expected, so building the handler list
    // may only ask for the move purpose and the solver's user context.
    IDispatchRequest dispatchRequest = EasyMock.createMock(IDispatchRequest.class);
    EasyMock.expect(dispatchRequest.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK).anyTimes();
    IProblemSolver problemSolver = EasyMock.createMock(IProblemSolver.class);
    EasyMock.expect(problemSolver.getUserContext()).andReturn(harness().getUserForYard()).anyTimes();
    EasyMock.replay(dispatchRequest, problemSolver);
    IRtgDispatchConfigProvider configProvider = RtgTestUtils.getRtgDispatchConfigForSystem();
    configProvider.setProblemSolver(problemSolver);

    List<IDispatchHandler> handlers = configProvider.getHandlers(dispatchRequest);
    // Iterables.indexOf gives the position of the first handler of each class, or -1 if none
    // matches.
    int indexA = Iterables.indexOf(handlers, Predicates.instanceOf(RtgStackConflictCheck.class));
    int indexB = Iterables.indexOf(handlers, Predicates.instanceOf(RtgDispatchOverstowChecks.class));
    int indexC = Iterables.indexOf(handlers, Predicates.instanceOf(RtgDispatchYardStowValidationHandler.class));
    // The stack conflict check must appear in the list before both the overstow checks and the
    // yard stow validation handler.
    Assert.assertTrue("dispatch handlers must perform checks in a specific order to avoid read skew ARGO-260048", indexA < indexB);
    Assert.assertTrue("dispatch handlers must perform checks in a specific order to avoid read skew ARGO-260048", indexA < indexC);
    EasyMock.verify(dispatchRequest);
  }

  /**
   * Two cranes covering lane A, the second one unavailable. Crane 0 moves a container onto stack A1-3 tier 2 while
   * crane 1 moves the container at A1-3 tier 1 away to A1-10.
   */
  final RtgModelBuilder createOriginStackConflictModel() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    // Crane 0 starts at row 1 and crane 1 at row 10, each at the origin of the move it is assigned
    // below.
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 10, 1)).coveringEntireLane().withProperty(
        RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

    // Crane 0's destination, A1-3 tier 2, is directly above crane 1's origin, A1-3 tier 1; that
    // overlap is the origin stack conflict.
    builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 3, 1, 2))
           .assignTo(builder.crane(0)).writeRtgMoveEntity();

    builder.createIntrastackMove().from(builder.coordinate("A1", 3, 1, 1)).to(builder.coordinate("A1", 10, 1, 1))
        .assignTo(builder.crane(1)).writeRtgMoveEntity();

    return builder;
  }


  /**
   * Dispatch fails while the other move into the same slot is in progress, and succeeds once that workflow has
   * completed.
   */
  @Test
  public void testSameSlotConflict() {
    RtgModelBuilder builder = createSameStackConflictModel();
    harness().writeModels(builder);
    Long wiGkey = runRtgDispatcher().getFirstSuccessfulDispatchRequest().getWaGkey();
    WorkflowExecution workflowExecution = execute(wiGkey);
    workflowExecution.advancePast(HandleAscContainerLifted.class);
    session().openAndRun(() -> {
      Che crane = getEntity(Che.class, builder.crane(1).getCheGkey());
      crane.setCheStatusEnum(CheStatusEnum.WORKING);
      getHibernateApi().delete(getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey()));
    });
    runRtgDispatcher().assertFailure(YardPropertyKeys.YARD_STOW_ASC_DISPATCHED_TO_MOVE_IN_THIS_OR_OVERHANGING_STACK);
    workflowExecution.complete();
    // Unlike the origin case, completing crane 0's move leaves crane 1's move dispatchable, so
    // exactly one success is expected.
    runRtgDispatcher().assertOneDispatchSuccess();
  }

  /**
   * Completes the running workflow on another thread while dispatching; a successful dispatch must target tier 2.
   */
  @Test
  public void testSameSlotConflictConcurrent() {
    RtgModelBuilder builder = createSameStackConflictModel();
    harness().writeModels(builder);
    Long wiGkey = runRtgDispatcher().getFirstSuccessfulDispatchRequest().getWaGkey();
    WorkflowExecution workflowExecution = execute(wiGkey);
    workflowExecution.advancePast(HandleAscContainerLifted.class);
    session().openAndRun(() -> {
      Che crane = getEntity(Che.class, builder.crane(1).getCheGkey());
      crane.setCheStatusEnum(CheStatusEnum.WORKING);
      getHibernateApi().delete(getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey()));
    });
    ExecutorService e = Executors.newSingleThreadExecutor(new NamedThreadFactory(getTestName()));
    IDispatchRequest dispatchRequest;
    try {
      e.execute(workflowExecution::complete);
      // Exactly one dispatch request is expected; whether it succeeded depends on when the other
      // thread finished, so both outcomes are accepted below.
      dispatchRequest = runRtgDispatcher().getOnlyDispatchRequest();
    }
    finally {
      Assert.assertTrue(MoreExecutors.shutdownAndAwaitTermination(e, 2, TimeUnit.SECONDS));
    }
    // A success means the dispatcher saw crane 0's container already in A1-3 tier 1, so crane 1's
    // work instruction must go on top of it at tier 2.
    if (dispatchRequest.isDispatchSuccess()) {
      LOGGER.debug("dispatch success: " + dispatchRequest);
      session().openAndRun(() -> {
        WorkInstruction wi = getEntity(WorkInstruction.class, dispatchRequest.getWiGkey());
        Assert.assertEquals("wi is dispatched to incorrect tier", 2, wi.getWiPosition().getPosTier().longValue());
      });
    }
    else {
      // A failure is a valid race outcome here and is only logged.
      LOGGER.debug("dispatch fails: " + dispatchRequest);
    }
  }

  /**
   * Two cranes covering lane A, the second one unavailable. Both cranes move a container into slot A1-3 tier 1.
   */
  final RtgModelBuilder createSameStackConflictModel() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
    builder.createCrane().withLastKnownPosition(builder.stack("A1", 10, 1)).coveringEntireLane().withProperty(
        RtgModelBuilder.RTG_CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);

    builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 3, 1, 1))
           .assignTo(builder.crane(0)).writeRtgMoveEntity();

    // Both moves target A1-3 tier 1, so crane 1's move competes for the slot crane 0 is filling.
    builder.createIntrastackMove().from(builder.coordinate("A1", 10, 1, 1)).to(builder.coordinate("A1", 3, 1, 1))
           .assignTo(builder.crane(1)).writeRtgMoveEntity();

    return builder;
  }

  /**
   * An intrastack move validates both its origin and its destination stack for the UFV.
   */
  @Test
  public void testIntrastack() {
    // The gkeys and tiers are arbitrary; the test only checks that they reach addRequestForUfv
    // unchanged.
    Long ufvGkey = 12345L;
    Long originStackGkey = 1003L;
    Long originTier = 3L;
    Long destinationStackGkey = 1004L;
    Long destinationTier = 4L;

    // Only the validator is a nice mock, so its unstubbed methods return defaults, while the
    // request, context and resolver reject any call not stubbed below.
    IDispatchYardStowValidator validator = EasyMock.createNiceMock(IDispatchYardStowValidator.class);
    IDispatchRequest dispatchRequest = EasyMock.createMock(IDispatchRequest.class);
    IDispatchContext context = EasyMock.createMock(IDispatchContext.class);
    N4Resolver resolver = EasyMock.createMock(N4Resolver.class);

    EasyMock.expect(resolver.getPortalBean("dispatchYardStowValidator")).andReturn(validator);
    EasyMock.expect(context.getDispatchRequest()).andReturn(dispatchRequest);
    // times(2) means verify fails unless the handler reads the move purpose exactly twice.
    EasyMock.expect(dispatchRequest.getWaMovePurpose()).andReturn(WaMovePurposeEnum.INTRASTACK).times(2);
    EasyMock.expect(dispatchRequest.getUfvGkey()).andReturn(ufvGkey).anyTimes();
    EasyMock.expect(dispatchRequest.getMoveOriginStackGkey()).andReturn(originStackGkey);
    EasyMock.expect(dispatchRequest.getMoveOriginTier()).andReturn(originTier);
    EasyMock.expect(dispatchRequest.getMoveDestinationStackGkey()).andReturn(destinationStackGkey);
    EasyMock.expect(dispatchRequest.getMoveDestinationTier()).andReturn(destinationTier);
    // Both calls are required, with origin stack 1003 at tier 3 and destination stack 1004 at tier
    // 4, each for UFV 12345.
    EasyMock.expect(validator.addRequestForUfv(ufvGkey, originStackGkey, originTier)).andReturn(validator);
    EasyMock.expect(validator.addRequestForUfv(ufvGkey, destinationStackGkey, destinationTier)).andReturn(validator);
    EasyMock.replay(validator, dispatchRequest, context, resolver);

    RtgStackConflictCheck handler = new RtgStackConflictCheck();
    handler.setN4Resolver(resolver);
    handler.setDispatchContext(context);
    // The check is called directly, without a dispatcher, and verify then confirms that every
    // expected call happened.
    handler.checkStacksForWorkInstructionConflicts();
    EasyMock.verify(validator, dispatchRequest, context, resolver);

  }

  /**
   * A transfer-out move validates only its origin stack for the UFV.
   */
  @Test
  public void testTransferOut() {
    Long ufvGkey = 12345L;
    Long originStackGkey = 1003L;
    Long originTier = 3L;

    IDispatchYardStowValidator validator = EasyMock.createNiceMock(IDispatchYardStowValidator.class);
    IDispatchRequest dispatchRequest = EasyMock.createMock(IDispatchRequest.class);
    IDispatchContext context = EasyMock.createMock(IDispatchContext.class);
    N4Resolver resolver = EasyMock.createMock(N4Resolver.class);

    EasyMock.expect(resolver.getPortalBean("dispatchYardStowValidator")).andReturn(validator);
    EasyMock.expect(context.getDispatchRequest()).andReturn(dispatchRequest);
    // Only origin getters are stubbed, so any read of the destination stack or tier would throw on
    // these default mocks.
    EasyMock.expect(dispatchRequest.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_OUT).times(2);
    EasyMock.expect(dispatchRequest.getUfvGkey()).andReturn(ufvGkey).anyTimes();
    EasyMock.expect(dispatchRequest.getMoveOriginStackGkey()).andReturn(originStackGkey);
    EasyMock.expect(dispatchRequest.getMoveOriginTier()).andReturn(originTier);
    EasyMock.expect(validator.addRequestForUfv(ufvGkey, originStackGkey, originTier)).andReturn(validator);
    EasyMock.replay(validator, dispatchRequest, context, resolver);

    RtgStackConflictCheck handler = new RtgStackConflictCheck();
    handler.setN4Resolver(resolver);
    handler.setDispatchContext(context);
    handler.checkStacksForWorkInstructionConflicts();
    EasyMock.verify(validator, dispatchRequest, context, resolver);
  }

  /**
   * A transfer-in move validates only its destination stack for the UFV.
   */
  @Test
  public void testTransferIn() {
    Long ufvGkey = 12345L;
    Long destinationStackGkey = 1004L;
    Long destinationTier = 4L;

    IDispatchYardStowValidator validator = EasyMock.createNiceMock(IDispatchYardStowValidator.class);
    IDispatchRequest dispatchRequest = EasyMock.createMock(IDispatchRequest.class);
    IDispatchContext context = EasyMock.createMock(IDispatchContext.class);
    N4Resolver resolver = EasyMock.createMock(N4Resolver.class);

    EasyMock.expect(resolver.getPortalBean("dispatchYardStowValidator")).andReturn(validator);
    EasyMock.expect(context.getDispatchRequest()).andReturn(dispatchRequest);
    EasyMock.expect(dispatchRequest.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_IN).times(2);
    EasyMock.expect(dispatchRequest.getUfvGkey()).andReturn(ufvGkey).anyTimes();
    // Only destination getters are stubbed, so any read of the origin stack or tier would throw.
    EasyMock.expect(dispatchRequest.getMoveDestinationStackGkey()).andReturn(destinationStackGkey);
    EasyMock.expect(dispatchRequest.getMoveDestinationTier()).andReturn(destinationTier);
    EasyMock.expect(validator.addRequestForUfv(ufvGkey, destinationStackGkey, destinationTier)).andReturn(validator);
    EasyMock.replay(validator, dispatchRequest, context, resolver);

    RtgStackConflictCheck handler = new RtgStackConflictCheck();
    handler.setN4Resolver(resolver);
    handler.setDispatchContext(context);
    handler.checkStacksForWorkInstructionConflicts();
    EasyMock.verify(validator, dispatchRequest, context, resolver);

  }
}
