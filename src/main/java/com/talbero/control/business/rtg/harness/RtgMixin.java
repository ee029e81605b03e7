/*
 * Test-harness helpers for RTG dispatch and sequencing tests, mixed into test classes through a
 * single interface. Solver runs always invalidate and then rebuild the live data cache before they
 * build the solver, then block until the solve finishes, so each run reads the current database
 * state. Workflow helpers drive a work instruction through an AutoRtgWorkflowEmulator and can
 * complete it, stop it after the lift step, or abort it with fixed problem codes. The
 * truck-positioning helpers change trucks, units, work instructions and exchange lanes inside a
 * session, so a scenario can be staged before the next dispatcher or sequencer run. The remaining
 * helpers assert on or update entity fields, yard traffic direction and EC parameters, each in its
 * own session.
 */
package com.talbero.control.business.rtg.harness;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.testharness.HasHarness;
import com.talbero.argo.testharness.RequiredFixture;
import com.talbero.argo.testharness.RequiredLogs;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.dispatch2.IDispatchConfigProvider;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.IRtgSequencerDataProvider;
import com.talbero.control.business.rtg.RtgSequencerSolveContext;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RoadTruckHelper;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.rise.visualization.ObjectiveHierarchyChartWriter;
import com.talbero.control.rise.visualization2.YardCraneHtmlBuilder2;
import com.talbero.control.testharness.execution.ExecutionMixin;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.logger.LoggerControl;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitEventExtractManager;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.LiveDataCacheMixin;
import com.talbero.yard.testharness.YardModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Mixin combining live-data-cache control, workflow execution and entity resolution. Because
 * create() builds it from a lambda, harness() is its only abstract method, and every other member
 * is a default or static helper built on it.
 */
public interface RtgMixin extends LiveDataCacheMixin, ExecutionMixin, N4Resolver {
  /**
   * Shared logger, used by the two OTR positioning helpers to log where a truck was moved.
   */
  Logger LOGGER = Logger.getLogger(RtgMixin.class);

  /**
   * Returns the shared RtgFixture instance that this mixin declares as its required fixture.
   */
  @RequiredFixture
  static TestFixture required() {
    return RtgFixture.INSTANCE;
  }

  /**
   * Turns on DEBUG for the RTG, dispatch, decking, control business, solver and execution
   * packages. It turns unit event extraction off, lowers the portal cache to ERROR, and sets TRACE
   * for the two visualization writers so their output is produced during tests.
   */
  @RequiredLogs
  static void configureLogs(LoggerControl inLogger) {
    inLogger.setLevel("com.talbero.control.portal.optimization.rtg", Level.DEBUG);
    inLogger.setLevel("com.talbero.extension.dispatch.rtg", Level.DEBUG);
    inLogger.setLevel("com.talbero.extension.optimization.rtg", Level.DEBUG);
    inLogger.setLevel("com.talbero.yard.business.decking", Level.DEBUG);
    inLogger.setLevel("com.talbero.control.business", Level.DEBUG);
    inLogger.setLevel("com.talbero.optimization.portal.solver", Level.DEBUG);
    inLogger.setLevel("com.talbero.framework.portal.cache", Level.ERROR);
    inLogger.setLevel("com.talbero.control.testharness.execution", Level.DEBUG);
    inLogger.setLevel(UnitEventExtractManager.class, Level.OFF);
    inLogger.setLevel(YardCraneHtmlBuilder2.class, Level.TRACE);
    inLogger.setLevel(ObjectiveHierarchyChartWriter.class, Level.TRACE);
  }

  /**
   * The method reference fills in harness() from the given HasHarness, so the returned mixin uses
   * that object's harness for every session and user lookup.
   */
  static RtgMixin create(HasHarness inHarness) {
    return inHarness::harness;
  }

  /**
   * The cache is invalidated and then rebuilt so the dispatcher works on current data, not data
   * left from an earlier step. Futures.getUnchecked blocks until the solve completes and rethrows
   * a solver failure as an unchecked exception. The result pairs the final status event with the
   * solver so that tests can inspect both.
   */
  default RtgDispatcherResults runRtgDispatcher(IDispatchConfigProvider inConfigProvider) {
    invalidateLiveDataCache();
    rebuildLiveDataCache();
    IProblemSolverClient client = RtgTestUtils
        .buildRtgDispatcher()
        .setConfigProvider(inConfigProvider)
        .setUserContext(harness().getUserForYard())
        .buildClientAndStart();
    ISolveStatusEvent solveStatusEvent = Futures.getUnchecked(client);
    return new RtgDispatcherResults(solveStatusEvent, client.getProblemSolver());
  }

  /**
   * Same as the overload above, using the dispatch configuration meant for tests.
   */
  default RtgDispatcherResults runRtgDispatcher() {
    return runRtgDispatcher(RtgTestUtils.getRtgDispatchConfigForTests());
  }

  /**
   * Same as the two-argument overload, using the sequencer configuration meant for tests.
   */
  default IRtgModel runRtgSequencerDataProvider(String inLaneName) {
    return runRtgSequencerDataProvider(inLaneName, RtgTestUtils.getRtgSequencerConfigForTests());
  }

  /**
   * Runs only the data-provider phase of the sequencer for one lane, without solving, and returns
   * the model it built. The cast assumes the builder installs an IRtgSequencerDataProvider. The
   * model then goes through assertModel, so a model that breaks its invariants fails the test
   * here.
   */
  default IRtgModel runRtgSequencerDataProvider(String inLaneName, IRtgSequencerConfigProvider inConfigProvider) {
    invalidateLiveDataCache();
    rebuildLiveDataCache();
    IProblemSolver problemSolver = RtgTestUtils
        .buildRtgSequencer()
        .setUserContext(harness().getUserForYard())
        .setSolveContext(createRtgSequencerSolveContext(inLaneName))
        .setConfigProvider(inConfigProvider)
        .buildProblemSolver();

    problemSolver.callDataProvider();

    IRtgModel model = ((IRtgSequencerDataProvider) problemSolver.getDataProvider()).getRtgModel();

    return RtgMixin.assertModel(model);
  }

  /**
   * Same as the two-argument overload, using the sequencer configuration meant for tests.
   */
  default RtgSequencerResults runRtgSequencer(String inLaneName) {
    return runRtgSequencer(inLaneName, RtgTestUtils.getRtgSequencerConfigForTests());
  }

  /**
   * Full sequencer solve for one lane, with the same cache refresh and blocking wait as
   * runRtgDispatcher. The lane name reaches the solver through the solve context, so a blank name
   * fails with IllegalArgumentException before anything is built.
   */
  default RtgSequencerResults runRtgSequencer(String inLaneName, IRtgSequencerConfigProvider inConfigProvider) {
    invalidateLiveDataCache();
    rebuildLiveDataCache();
    IProblemSolverClient client = RtgTestUtils
        .buildRtgSequencer()
        .setConfigProvider(inConfigProvider)
        .setUserContext(harness().getUserForYard())
        .setSolveContext(createRtgSequencerSolveContext(inLaneName))
        .buildClientAndStart();
    ISolveStatusEvent solveStatusEvent = Futures.getUnchecked(client);
    return new RtgSequencerResults(solveStatusEvent, client.getProblemSolver());
  }

  /**
   * Replaces the execution's emulator with AutoRtgWorkflowEmulator, so every execution created
   * through this mixin runs with that emulator. A null gkey fails fast with NullPointerException.
   */
  @Override
  default WorkflowExecution execute(Long inWaGkey) {
    Preconditions.checkNotNull(inWaGkey, "waGkey cannot be null");
    WorkflowExecution e = WorkflowExecution.create(harness().getUserForYard(), inWaGkey);
    e.replaceEmulator(new AutoRtgWorkflowEmulator());
    return e;
  }

  /**
   * Checks that the dispatch succeeded before using its gkey, so a failed dispatch fails the test
   * with the request's text rather than inside the workflow.
   */
  default void completeDispatchedMove(@NotNull IDispatchRequest inDispatchRequest) {
    Assert.assertTrue("dispatch request must indicate a successful dispatch: " + inDispatchRequest,
                      inDispatchRequest.isDispatchSuccess());

    execute(inDispatchRequest.getWaGkey()).complete();
  }

  /**
   * Runs the workflow only until it has passed the HandleAscContainerLifted step, which leaves the
   * move part done so tests can check the state in the middle of a move.
   */
  default void advanceMoveLifted(@NotNull IDispatchRequest inDispatchRequest) {
    Assert.assertTrue("dispatch request must indicate a successful dispatch: " + inDispatchRequest,
                      inDispatchRequest.isDispatchSuccess());

    execute(inDispatchRequest.getWaGkey()).advancePast(HandleAscContainerLifted.class);
  }

  /**
   * Sets the ABORT_06 problem code, the detail text and the no-truck abort type as overrides on
   * the execution, and then calls abort().
   */
  default void abort06TruckNotPresent(WorkflowExecution inExecution) {
    inExecution.override(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORT_06");
    inExecution.override(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "No Truck");
    inExecution.override(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_ON_NO_TRUCK);
    inExecution.abort();
  }

  /**
   * Puts a UTR (non-gate move) at its transfer position and updates the units it carries, all in
   * one session. The truck's Che is found through the TT_GKEY resource on the model truck. For
   * TRANSFER_OUT the truck WI starts at the transfer position, so its from-position is used; for
   * any other purpose its to-position is used. Either position must be in a transfer zone.
   */
  default void moveUTRToTpPosition(IRtgMove inMove) {
    Assert.assertFalse(inMove.isGateMove());
    session().openAndRun(() -> {
      Long wiGkey = Preconditions.checkNotNull(inMove.getCarryWiGkey());
      WorkInstruction truckWi = Preconditions.checkNotNull(getEntity(WorkInstruction.class, wiGkey));
      Che utr = getEntity(Che.class, (Serializable) inMove.getTruck().findResource(RtgModelBuilder.TT_GKEY));
      LocPosition tpPosition = WaMovePurposeEnum.TRANSFER_OUT.equals(inMove.getWaMovePurpose()) ? truckWi.getWiFromPosition() : truckWi.getWiToPosition();
      Assert.assertTrue("work instruction must have endpoint in a transfer zone", tpPosition.isTransferZone());

      //Also update the last known positions of all the done containers out.
      for (IRtgMove move : inMove.getTruck().getTruckMoves()) {
        WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
        boolean isMoveCompleted = isYardCraneWiCompleted(move);
        if ((WaMovePurposeEnum.TRANSFER_IN.equals(move.getWaMovePurpose()) && !isMoveCompleted) ||
            (WaMovePurposeEnum.TRANSFER_OUT.equals(move.getWaMovePurpose()) && isMoveCompleted)) {
          UnitFacilityVisit ufv = wi.getWiUfv();
          ufv.updateLastKnownPosition(tpPosition, new Date());
        }
      }

      //Update the Utr
      if (inMove.isInbound()) {
        utr.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTODROPCNTR);
      } else {
        utr.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
      }
      utr.setCheLastKnownLocPos(tpPosition);
      // One timestamp is used for both the job-step transition and the last-seen time, so the two
      // values agree.
      final Date transitionTime = new Date();
      utr.setCheLastJobstepTransition(transitionTime);
      utr.setCheLastTime(transitionTime);

    });
  }

  /**
   * Puts a UTR on its way to the transfer zone. Unlike the Tp variant, it points the truck at the
   * whole zone block instead of the exact slot, it sets the TOROW job steps, and it does not touch
   * carried units or the job-step transition time.
   */
  default void moveUTRToTZPosition(IRtgMove inMove) {
    Assert.assertFalse(inMove.isGateMove());
    session().openAndRun(() -> {
      Long wiGkey = Preconditions.checkNotNull(inMove.getCarryWiGkey());
      WorkInstruction truckWi = Preconditions.checkNotNull(getEntity(WorkInstruction.class, wiGkey));
      Che utr = getEntity(Che.class, (Serializable) inMove.getTruck().findResource(RtgModelBuilder.TT_GKEY));
      LocPosition tzPosition = WaMovePurposeEnum.TRANSFER_OUT.equals(inMove.getWaMovePurpose()) ? truckWi.getWiFromPosition() : truckWi.getWiToPosition();
      Assert.assertTrue("work instruction must have endpoint in a transfer zone", tzPosition.isTransferZone());

      // level 2 is the transfer zone block
      AbstractBin tzBlock = tzPosition.getPosBin().findAncestorBinAtLevel(2L);
      // The block-level position takes its orientation from the truck WI's to-position and its
      // length from the unit's basic length.
      LocPosition tzBlockLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzBlock,
                                                                      truckWi.getWiToPosition().getPosOrientation(),
                                                                      truckWi.getWiUfv().getUfvUnit().getBasicLength(),
                                                                      null);

      //Update the Utr
      if (inMove.isInbound()) {
        utr.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
      } else {
        utr.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
      }
      utr.setCheLastKnownLocPos(tzBlockLocPosition);
      utr.setCheLastTime(new Date());

    });
  }

  /**
   * Puts an OTR (gate move) at its transfer position. The position is the yard stack of the
   * transaction's appointed exchange lane, so a missing transaction or lane fails with
   * NullPointerException. The truck visit, the units and the lanes are then updated to match.
   */
  default void moveOtrToTPPosition(IRtgMove inMove) {
    Assert.assertTrue("method only valid for gate moves", inMove.isGateMove());
    session().openAndRun(() -> {
      Long wiGkey = Preconditions.checkNotNull(inMove.getCarryWiGkey());
      WorkInstruction truckWi = Preconditions.checkNotNull(getEntity(WorkInstruction.class, wiGkey));
      TruckTransaction truckTransaction = Preconditions.checkNotNull(getEntity(TruckTransaction.class, truckWi.getWiTranGkey()));
      ExchangeLane exchangeLane = Preconditions.checkNotNull(truckTransaction.getTranAppointedExchangeLane());
      LocPosition tpPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), exchangeLane.getYardStack(),
                                                              StringUtils.EMPTY, EquipBasicLengthEnum.BASIC20, 1L);

      //Also update the last known positions of all the done containers out.
      for (IRtgMove move : inMove.getTruck().getTruckMoves()) {
        WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
        boolean isMoveCompleted = isYardCraneWiCompleted(move);
        if ((WaMovePurposeEnum.TRANSFER_IN.equals(move.getWaMovePurpose()) && !isMoveCompleted) ||
            (WaMovePurposeEnum.TRANSFER_OUT.equals(move.getWaMovePurpose()) && isMoveCompleted)) {
          UnitFacilityVisit ufv = wi.getWiUfv();
          ufv.updateLastKnownPosition(tpPosition, new Date());
        }
        // An outbound move that is not yet done has its WI position moved to the truck as well,
        // but only if its exchange-lane range lies inside this move's exchange-lane coordinate.
        // Outbound work bound for a different lane stays where it is. The casts require those
        // model values to be a coordinate and a block range.
        if (WaMovePurposeEnum.TRANSFER_OUT.equals(move.getWaMovePurpose()) && !isMoveCompleted
            && ((ICoordinate) inMove.getValue(RtgModelWriter.ROAD_TRUCK_EXCHANGE_LANE))
            .contains((IBlockRange) move.getValue(RtgModelWriter.ROAD_TRUCK_EXCHANGE_LANE))) {
          wi.updateWiPosition(tpPosition);
        }
      }

      //Update the truck and the Tv
      TruckVisitDetails truckVisitDetails = truckTransaction.getTranTruckVisit();
      // The lane the visit held before is cleared of its carrier visit before the visit moves to
      // the appointed lane, so the old lane no longer shows the truck.
      if (truckVisitDetails.getTvdtlsExchangeLane() != null) {
        ExchangeLane lane = truckVisitDetails.getTvdtlsExchangeLane();
        lane.setLaneCarrierVisit(null);
      }
      truckVisitDetails.setTvdtlsPosition(tpPosition);
      truckVisitDetails.setTvdtlsExchangeLane(exchangeLane);
      // The lane's in-lane time comes from the model's planned Tp arrival time, not from the
      // clock.
      exchangeLane.setLaneInLaneTime(inMove.getTruckTpArrivalTime());

      // Links the truck's carrier visit, found through the WI's TV gkey, to the new lane. It must
      // exist, or the call fails with NullPointerException.
      final CarrierVisit carrierVisit = Preconditions.checkNotNull(getEntity(CarrierVisit.class,
                                                                             truckWi.getWiTvGkey()));
      exchangeLane.setLaneCarrierVisit(carrierVisit);
      LOGGER.debug("Truck" + truckWi.describeWi() + "moved to" + ' ' + RoadTruckHelper.toString(truckTransaction) +
                   ' ' + RoadTruckHelper.toString(truckVisitDetails));
    });
  }

  /**
   * Puts an OTR at the transfer-zone block above its appointed lane's yard stack. The unit and WI
   * updates follow the Tp variant, but the visit's earlier lane is not cleared, and the lane time
   * uses the planned Tz arrival time.
   */
  default void moveOtrToTZPosition(IRtgMove inMove) {
    Assert.assertTrue("method only valid for gate moves", inMove.isGateMove());
    session().openAndRun(() -> {
      Long wiGkey = Preconditions.checkNotNull(inMove.getCarryWiGkey());
      WorkInstruction truckWi = Preconditions.checkNotNull(getEntity(WorkInstruction.class, wiGkey));
      TruckTransaction truckTransaction = Preconditions.checkNotNull(getEntity(TruckTransaction.class, truckWi.getWiTranGkey()));
      ExchangeLane exchangeLane = Preconditions.checkNotNull(truckTransaction.getTranAppointedExchangeLane());
      AbstractBin yardStack = exchangeLane.getYardStack();
      // level 2 is the transfer zone block
      AbstractBin tzBlock = yardStack.findAncestorBinAtLevel(2L);
      // This Java assert only runs when assertions are enabled; otherwise a missing ancestor
      // reaches createYardPosition as null.
      assert tzBlock != null;
      LocPosition tzPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), tzBlock,
                                                              StringUtils.EMPTY, EquipBasicLengthEnum.BASIC20, 1L);

      //Also update the last known positions of all the done containers out.
      for (IRtgMove move : inMove.getTruck().getTruckMoves()) {
        WorkInstruction wi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
        boolean isMoveCompleted = isYardCraneWiCompleted(move);
        if ((WaMovePurposeEnum.TRANSFER_IN.equals(move.getWaMovePurpose()) && !isMoveCompleted) ||
            (WaMovePurposeEnum.TRANSFER_OUT.equals(move.getWaMovePurpose()) && isMoveCompleted)) {
          UnitFacilityVisit ufv = wi.getWiUfv();
          ufv.updateLastKnownPosition(tzPosition, new Date());
        }
        if (WaMovePurposeEnum.TRANSFER_OUT.equals(move.getWaMovePurpose()) && !isMoveCompleted
            && ((ICoordinate) inMove.getValue(RtgModelWriter.ROAD_TRUCK_EXCHANGE_LANE))
            .contains((IBlockRange) move.getValue(RtgModelWriter.ROAD_TRUCK_EXCHANGE_LANE))) {
          wi.updateWiPosition(tzPosition);
        }
      }

      //Update the truck and the Tv
      TruckVisitDetails truckVisitDetails = truckTransaction.getTranTruckVisit();
      truckVisitDetails.setTvdtlsPosition(tzPosition);
      truckVisitDetails.setTvdtlsExchangeLane(exchangeLane);
      exchangeLane.setLaneInLaneTime(inMove.getTruckTzArrivalTime());

      final CarrierVisit carrierVisit = Preconditions.checkNotNull(getEntity(CarrierVisit.class,
                                                                             truckWi.getWiTvGkey()));
      exchangeLane.setLaneCarrierVisit(carrierVisit);
      LOGGER.debug("Truck" + truckWi.describeWi() + "moved to" + ' ' + RoadTruckHelper.toString(truckTransaction) +
                   ' ' + RoadTruckHelper.toString(truckVisitDetails));

    });
  }

  /**
   * Changes the slot on carriage of the WI's to-position. The position must exist, and the change
   * is made in place in its own session.
   */
  default void updateSlotOnCarriageForWiPosition(Long inWiGKey, @NotNull String inSlotOnCarriage) {
    session().openAndRun(() -> {
      WorkInstruction wi = getEntity(WorkInstruction.class, inWiGKey);
      LocPosition wiPosition = wi.getWiToPosition();
      Assert.assertNotNull(wiPosition);
      wiPosition.updatePosSlotOnCarriage(inSlotOnCarriage);
    });
  }

  /**
   * Unlike most helpers here, this session is opened with throwIfError(true). The check reads the
   * short name of the WI's intended Che, so a WI without one fails with NullPointerException.
   */
  default void assertIntendedChe(@NotNull Long inWiGkey, @NotNull String inExpectedCheName) {
    session().throwIfError(true).openAndRun(() -> {
      WorkInstruction carryWi = getEntity(WorkInstruction.class, inWiGkey);
      Assert.assertEquals(inExpectedCheName, carryWi.getWiIntendedChe().getCheShortName());
    });
  }

  /**
   * Checks the WI's current position, not the to-position changed by
   * updateSlotOnCarriageForWiPosition. Passing null expects no slot on carriage.
   */
  default void assertSlotOnCarriageForWiPosition(Long inWiGKey, @Nullable String inSlotOnCarriage) {
    session().openAndRun(() -> {
      WorkInstruction wi = getEntity(WorkInstruction.class, inWiGKey);
      Assert.assertNotNull("WiPosition is null", wi.getWiPosition());
      Assert.assertEquals("Unexpected wi slot on carriage", inSlotOnCarriage, wi.getWiPosition().getPosSlotOnCarriage());
    });
  }

  /**
   * Compares the unit visit's door direction with the expected one; null expects no door
   * direction.
   */
  default void assertUfvDoorDirection(Long inUfvGKey, @Nullable DoorDirectionEnum inDoorDirectionEnum) {
    session().openAndRun(() -> {
      UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inUfvGKey);
      Assert.assertEquals("Ufv door direction is not same", inDoorDirectionEnum, ufv.getUfvDoorDirection());
    });
  }

  /**
   * Sets the unit visit's current door direction in its own session; null is passed on unchanged.
   */
  default void updateUfvDoorDirection(Long inUfvGKey, @Nullable DoorDirectionEnum inDoorDirectionEnum) {
    session().openAndRun(() -> {
      UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inUfvGKey);
      ufv.updateCurrentDoorDir(inDoorDirectionEnum);
    });
  }

  /**
   * Tells whether the yard crane has finished the given move. It runs an exists query for a WI on
   * the same unit visit with the same move purpose that belongs to a work assignment whose status
   * is COMPLETED. If several such WIs exist, one match is enough. It uses the Hibernate API
   * directly, so callers invoke it from inside an open session, as the positioning helpers do.
   */
  default boolean isYardCraneWiCompleted(IRtgMove inMove) {
    Long ufvGkey = Preconditions.checkNotNull(inMove.getUfvGkey(), "ufv gkey is missing");
    DomainQuery dq =
        QueryUtils.createDomainQuery("WorkInstruction")
                  .addDqPredicate(PredicateFactory
                                      .eq(MovesCompoundField.WI_UYV_UFV, ufvGkey))
                  .addDqPredicate(PredicateFactory
                                      .eq(MovesCompoundField.WI_CHE_WA_MOVE_PURPOSE, inMove.getWaMovePurpose()))
                  .addDqPredicate(PredicateFactory
                                      .isNotNull(MovesField.WI_CHE_WORK_ASSIGNMENT))
                  .addDqPredicate(PredicateFactory
                                      .eq(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, WaStatusEnum.COMPLETED));
    return getHibernateApi().existsByDomainQuery(dq);
  }

  /**
   * Moves the blocking truck to its transfer position first, through the gate or UTR helper
   * depending on the move, so it is in place when the execution aborts with a wrong-truck code.
   */
  default void abort05WrongTruck(WorkflowExecution inExecution, IRtgMove inBlockingMove) {
    if (inBlockingMove.isGateMove()) {
      moveOtrToTPPosition(inBlockingMove);
    } else {
      moveUTRToTpPosition(inBlockingMove);
    }
    abort05(inExecution);
  }

  /**
   * Sets the ABORT_05 problem code, the detail text and the wrong-truck abort type as overrides on
   * the execution, and then calls abort().
   */
  default void abort05(WorkflowExecution inExecution) {
    inExecution.override(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORT_05");
    inExecution.override(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Wrong Truck");
    inExecution.override(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK);
    inExecution.abort();
  }

  /**
   * Counts every RtgMove row, without a filter, and compares the count with the expected value.
   */
  default void assertRtgMoveEntityCount(int inExpected) {
    session().openAndRun(() -> {
      DomainQuery dq = QueryUtils.createDomainQuery("RtgMove");
      int actualCount = Roastery.getHibernateApi().findCountByDomainQuery(dq);
      Assert.assertEquals("unexpected number of RtgMoves", inExpected, actualCount);
    });
  }

  /**
   * Checks only the message key and ignores any message parameters.
   */
  default void assertPropertyKey(PropertyKey inExpected, UserMessage inMessage) {
    Assert.assertEquals("user message has incorrect property key", inExpected, inMessage.getMessageKey());
  }

  /**
   * Applies the direction to every block of the builder's RTG lane in the builder's yard.
   */
  default void setTrafficDirection(RtgModelBuilder inBuilder, TrafficDirectionEnum inTrafficDirection) {
    setTrafficDirection(inBuilder.yard(), inBuilder.getRtgLane().getAllBlocks(), inTrafficDirection);
  }

  /**
   * Bin codes must be unique before blocks are changed. Only blocks that are transfer zones get
   * the new direction; all others are skipped. Every change runs in one session.
   */
  default void setTrafficDirection(YardModel inYardModel, Collection<IBlock> inBlocks, TrafficDirectionEnum inTrafficDirection) {
    inYardModel.assertUniqueBinCode();
    session().openAndRun(() -> inBlocks.stream().filter(IBlockRange::isTransferZone)
                                       .forEach(br -> RtgTestUtils.setTrafficDirection(br.getBlockGkey(),
                                                                                       inTrafficDirection)));
  }

  /**
   * Sets the TRKDIR and TRKSSQ EC parameters together in one session.
   */
  default void updateTrkEcParameters(String inTrkdir, String inTrkssq) {
    session().openAndRun(() -> {
      ArgoTestUtil.setTRKDIREcParameter(inTrkdir);
      ArgoTestUtil.setTRKSSQEcParameter(inTrkssq);
    });
  }

  /**
   * Sets the ASCDRT EC parameter in its own session.
   */
  default void updateAscdrtEcParameter(String inAscdrt) {
    session().openAndRun(() -> ArgoTestUtil.setASCDRTEcParameter(inAscdrt));
  }

  /**
   * The sequencer reads its lane from the solve context property LANE_NAME. A null, empty or
   * whitespace-only name fails with IllegalArgumentException.
   */
  static ISolveContext createRtgSequencerSolveContext(String inLaneName) {
    Preconditions.checkArgument(StringUtils.isNotBlank(inLaneName), "invalid lane name: " + inLaneName);

    RtgSequencerSolveContext solveContext = new RtgSequencerSolveContext();
    solveContext.setProperty("LANE_NAME", inLaneName);
    return solveContext;
  }

  /**
   * RtgModelAssertions collects its failures into one AssertionCollectorException. It is rethrown
   * as an AssertionError so JUnit reports it as a failed test. The model is returned unchanged so
   * the call can be chained.
   */
  static IRtgModel assertModel(IRtgModel inModel) {
    try {
      new RtgModelAssertions(inModel).doAssert();

    } catch (AssertionCollectorException e) {
      throw new AssertionError(e);
    }
    return inModel;
  }
}
