/*
 * Standalone tests for TwinCompanionProviderComponent when one move of a twin pair drops out of
 * the scheduler's candidates. Each test builds a dual-trolley quay crane inventory with one pooled
 * AGV and two twinned 20-foot moves, and writes it to the database. In a session it then assigns
 * the second move's WI to the AGV and sets its position to a yard position named EC. Finally it
 * runs only this data-provider component for the POW. For discharge, the remaining move must stay
 * a candidate with a null twin companion; for load, no candidates must remain.
 */
package com.talbero.control.business.htscheduler.harness;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.reader.TwinCompanionProviderComponent;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;

import junit.framework.TestCase;

import org.junit.Assert;
import org.junit.Test;

public class TwinCompanionProviderComponentSaTestSuite extends BaseN4Test implements HtSchedulerMixin, HtWorkflowMixin {
  @Override
  protected Collection<TestFixture> getFixtures() {
    // CHE, crane inventory and yard fixtures supply the equipment, crane and yard data that the
    // model builder writes.
    return ImmutableList.of(
        CheFixture.INSTANCE,
        CraneInventoryFixture.INSTANCE,
        YardFixture.INSTANCE);
  }

  @Test
  public void testNoNpeWhenTwinCandidateMoveNotInModelForDischarge() throws BizViolation {
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    YardModel yardModel = modelBuilder.getYardModel();

    // One agv and two container jobs.
    CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
    // Only the first move gets a destination yard coordinate; the second keeps the builder's
    // default.
    QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20()
        .withDestinationYardPosition(yardModel.coordinate("A", 1, 1, 1));
    QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20();
    // Links the two discharge moves as twins, so each one would normally be the other's twin
    // companion.
    dischargeMove1.twinWith(dischargeMove2);

    // Write model to database.
    harness().writeModel(modelBuilder);

    // Assign one discharge move to the agv and still in the model.
    session().openAndRun(() -> {
      // Putting the second WI on the AGV at position EC takes it out of the candidate set, while
      // its twin stays in.
      WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, dischargeMove2.getWiGkey());
      Che agvChe = (Che) getEntity(Che.class, agv.getCheGkey());
      wi.updateWiItv(agvChe);
      LocPosition ecPosition = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(), "EC", null, EquipBasicLengthEnum.BASIC20, false);
      wi.updateWiPosition(ecPosition);
    });

    // Run data provider.
    IHtSchedulerModel htSchedulerModel = executeDataProviderComponentForPow(modelBuilder.getPowGkey(), TwinCompanionProviderComponent.class);

    // Not assigned move is still in the model.
    TestCase.assertEquals(1, htSchedulerModel.getCandidateWiMap().size());
    // Exactly one candidate and one WI remain, namely the first discharge move, and reading its
    // twin companion must give null instead of throwing, even though its partner is absent.
    TestCase.assertEquals(1, htSchedulerModel.getWiMap().size());
    // Making sure no NPE was encountered.
    Assert.assertNull(htSchedulerModel.getMove(dischargeMove1.getWiGkey()).getTwinCompanionWiGkey());
  }

  @Test
  public void testNoNpeWhenTwinCandidateMoveNotInModelForOtherMove() throws BizViolation {
    QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    YardModel yardModel = modelBuilder.getYardModel();

    // One agv and two container jobs.
    CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
    // The load variant places the first move at a current yard coordinate instead of a destination
    // coordinate.
    QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20()
        .withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
    QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20();
    // Twins the two load moves in the same way as the discharge test.
    loadMove1.twinWith(loadMove2);

    // Write model to database.
    harness().writeModel(modelBuilder);

    // Assign one load move to the agv, this will remove the move from the model.
    session().openAndRun(() -> {
      // Assigning the second load WI to the AGV at EC takes out both moves, so the candidate map
      // is expected to be empty.
      WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, loadMove2.getWiGkey());
      Che agvChe = (Che) getEntity(Che.class, agv.getCheGkey());
      wi.updateWiItv(agvChe);
      LocPosition ecPosition = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(), "EC", null, EquipBasicLengthEnum.BASIC20, false);
      wi.updateWiPosition(ecPosition);
    });

    // Run data provider.
    IHtSchedulerModel htSchedulerModel = executeDataProviderComponentForPow(modelBuilder.getPowGkey(), TwinCompanionProviderComponent.class);

    // Both moves are not in the model.
    Assert.assertTrue(htSchedulerModel.getCandidateWiMap().isEmpty());
  }
}
