/*
 * Checks which work assignment the CHE dispatcher leaves on an ASC after an intrastack move when a
 * unit sitting in block A1 is no longer in the yard. Each test follows the same order. It builds a
 * lane A yard with one ASC covering the lane and an inventory container, writes both models, and
 * changes the container's transit state in a separate session. It then saves an AscMove tied to a
 * new pending-dispatch work assignment, runs the dispatcher, and counts the work assignments found
 * for the crane.
 */
package com.talbero.control.business.dispatch.harness;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.dispatch.DefaultCheDispatchConfigurationProvider;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.inventory.InventoryModel;
import com.talbero.yard.testharness.inventory.UfvBuilder;

import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;
import org.testng.annotations.BeforeTest;

public class CheDispatchSolveStrategySaTestSuite extends BaseN4Test implements RtgMixin {

  @BeforeTest
  public void setUp() {
    // Dispatcher and auto-dispatch logging is raised to DEBUG so the solver's decisions for these
    // scenarios appear in the test output.
    _loggers.setLevel("com.talbero.extension.dispatch.auto", Level.DEBUG);
    _loggers.setLevel("com.talbero.control.business.dispatch", Level.DEBUG);
  }

  /**
   * This test verifies that retired units do not take ASC for intra moves
   */
  @Test
  public void testCheDispatcherShouldNotConsiderRetiredUnits() {
    // The lane A builder supplies the yard used by the inventory model below, so crane, move and
    // container coordinates all resolve against the same blocks.
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    YardModel yardModel = builder.yard();
    //Create ohbc
    RtgModelBuilder.RtgCraneBuilder che = builder.createCrane().coveringEntireLane()
                                                 .withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
                                                 .withLastKnownPosition(builder.stack("A1", 10, 1));

    // The inventory model is built on the same yard, so the container's coordinate refers to the
    // stack the move targets.
    InventoryModel inventoryModel = new InventoryModel(yardModel);
    // The container is placed at A1 (3, 1, 1), the same coordinate the intrastack move uses as its
    // destination.
    UfvBuilder retiredUnit = inventoryModel.createContainer().withCurrentPosition(yardModel.coordinate("A1", 3,
                                                                                                       1, 1));
    // The move lifts from A1 (10, 1, 1), which is the stack the crane was last known at.
    RtgModelBuilder.RtgMoveBuilder move = builder.createIntrastackMove()
                                                 .from(builder.coordinate("A1", 10, 1, 1))
                                                 .to(builder.coordinate("A1", 3, 1,
                                                                        1));
    // Both models are persisted before the session below, so the container's UFV gkey can be
    // hydrated there.
    harness().writeModels(builder, inventoryModel);

    // The transit state change runs in its own session after the models are written, so the
    // dispatcher later reads a unit already marked retired.
    session().openAndRun(() -> {
      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(retiredUnit.getUfvGkey());
      ufv.setFieldValue(InventoryField.UFV_TRANSIT_STATE, UfvTransitStateEnum.S99_RETIRED);
    });
    // The AscMove is created only after the unit state change, with destination tier 1 and the
    // move's lift work instruction.
    createAscMove(builder.getRtgLane().findBlockByName("A1").getBlockGkey(), che.getCheGkey(),
                  move.getLiftWiGkey(),
                  WaMovePurposeEnum.INTRASTACK, 1L);
    DefaultCheDispatchSolveContext solveContext =
        new DefaultCheDispatchSolveContext(new DefaultCheDispatchConfigurationProvider());

    // The solve context is built fresh for each test from the default configuration provider, so
    // one test's state does not carry into the other.
    ControlTestUtils.runCheDispatcher(harness().getUserForYard(), 120000L, solveContext);
    // Exactly one work assignment must be found for the crane after the dispatcher run.
    assertActiveWaForChe(che.getCheGkey());
  }

  /**
   * This test verifies that departed units do not take ASC for intra moves
   */
  @Test
  public void testCheDispatcherShouldNotConsiderDepartedUnits() {
    // This test matches the retired-unit test step for step; only the transit state written in the
    // session below differs.
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    YardModel yardModel = builder.yard();
    //Create ohbc
    RtgModelBuilder.RtgCraneBuilder che = builder.createCrane().coveringEntireLane()
                                                 .withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
                                                 .withLastKnownPosition(builder.stack("A1", 10, 1));

    InventoryModel inventoryModel = new InventoryModel(yardModel);
    UfvBuilder retiredUnit = inventoryModel.createContainer().withCurrentPosition(yardModel.coordinate("A1", 3,
                                                                                                       1, 1));
    RtgModelBuilder.RtgMoveBuilder move = builder.createIntrastackMove()
                                                 .from(builder.coordinate("A1", 10, 1, 1))
                                                 .to(builder.coordinate("A1", 3, 1,
                                                                        1));
    harness().writeModels(builder, inventoryModel);

    // The unit is marked S70_DEPARTED instead of S99_RETIRED; the variable keeps the name
    // retiredUnit.
    session().openAndRun(() -> {
      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(retiredUnit.getUfvGkey());
      ufv.setFieldValue(InventoryField.UFV_TRANSIT_STATE, UfvTransitStateEnum.S70_DEPARTED);
    });
    createAscMove(builder.getRtgLane().findBlockByName("A1").getBlockGkey(), che.getCheGkey(),
                  move.getLiftWiGkey(),
                  WaMovePurposeEnum.INTRASTACK, 1L);
    DefaultCheDispatchSolveContext solveContext =
        new DefaultCheDispatchSolveContext(new DefaultCheDispatchConfigurationProvider());

    // The dispatcher gets the same 120000L argument and a new context, as in the retired-unit
    // test.
    ControlTestUtils.runCheDispatcher(harness().getUserForYard(), 120000L, solveContext);
    assertActiveWaForChe(che.getCheGkey());
  }

  /**
   * Creates a PENDING_DISPATCH work assignment on the given CHE and an AscMove that points at it,
   * both in one session. The work instruction must exist, or the assertion fails before anything
   * is created. Its unit must have a last known position with a bin, and so must the instruction's
   * own position. Otherwise the getter chains below throw a NullPointerException.
   */
  protected void createAscMove(Long inBlockGkey, @NotNull final Long inCheGkey, @NotNull final Long inWiGkey,
                               final WaMovePurposeEnum inWaMovePurpose, final Long inDestTier) {
    session().openAndRun(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
      TestCase.assertNotNull(wi);
      Che asc = Che.hydrate(inCheGkey);
      // The work assignment is created first because its gkey is stored on the AscMove further
      // down.
      WorkAssignment ascWa = WorkAssignment.create(asc, WaStatusEnum.PENDING_DISPATCH, inWaMovePurpose);
      AscMove ascMove = new AscMove();
      ascMove.setAscmoveYard(ContextHelper.getThreadYard());
      ascMove.setAscmoveBlockGkey(inBlockGkey);
      ascMove.setAscmoveMoveType(ControlAscMoveTypeEnum.YARD);
      ascMove.setAscmoveTransferType(ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT);

      // The origin stack comes from the unit's last known position, not from the move builder's
      // coordinate. The origin tier is fixed at 1 whatever tier the unit is on.
      ascMove.setAscmoveOriginYardStackGkey(wi.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnGkey());
      ascMove.setAscmoveOriginTier(1L);
      // The destination stack comes from the work instruction's planned position, while the
      // destination tier is the caller's value.
      ascMove.setAscmoveDestYardStackGkey(wi.getWiPosition().getPosBin().getAbnGkey());
      ascMove.setAscmoveDestTier(inDestTier);
      ascMove.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
      ascMove.setAssignedCrane(inCheGkey, 1L);
      ascMove.setAscmoveWorkInstructionGkey(inWiGkey);
      ascMove.setAscmovePurpose(inWaMovePurpose);
      // This link from the move to the work assignment is what lets the dispatcher tie the ASC
      // move to the crane's assignment.
      ascMove.setAscmoveWorkAssignmentGkey(ascWa.getWorkassignmentGkey());
      ascMove.setAscmoveStartTime(ArgoUtils.timeNow());
      // The move is saved through HibernateApi inside the same session as the work assignment, so
      // both are written together.
      HibernateApi.getInstance().save(ascMove);
    });
  }

  /**
   * Hydrates the CHE, which must exist, and asks the control finder for its work assignments with
   * the WaStatusEnum.UNKNOWN filter. It fails unless the list holds exactly one entry.
   */
  protected void assertActiveWaForChe(@NotNull Long inCheGkey) {
    session().openAndRun(() -> {
      Che asc = Che.hydrate(inCheGkey);
      TestCase.assertNotNull(asc);
      List<WorkAssignment> waList = ControlTestUtils.getControlFinder().findWorkAssignmentForChe(asc,
                                                                                                 WaStatusEnum.UNKNOWN);

      TestCase.assertEquals(1, waList.size());
    });
  }

}
