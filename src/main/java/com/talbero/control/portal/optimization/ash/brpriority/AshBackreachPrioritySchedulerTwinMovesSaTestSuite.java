/*
 * Tests how the ASH backreach priority scheduler handles twinned 20-foot load and discharge moves.
 * Each test builds a crane inventory model with an ASC and shuttle ASHs, writes it through the
 * harness, assigns the ASH pool and lays out the yard. It then stages the containers: loads are
 * carried by the ASC to the waterside transfer zone, and discharges are put into backreach. It
 * sets push-rate offsets, runs the scheduler and checks which work instructions got scheduled.
 * Overweight cases use CHE weight-limit config and expect the twins on different work assignments.
 * A filter override forces the partially-identified-twin path.
 */
package com.talbero.control.portal.optimization.ash.brpriority;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ash.brpriority.AshBackreachPrioritySchedulerTestConfigProvider;
import com.talbero.control.business.ash.brpriority.reader.FilterMovesComponent;
import com.talbero.control.business.ash.harness.AshPrioritySchedulerMixin;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.business.qc.craneinventory.BaseCraneInventoryTest;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheModel;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Pairs the crane inventory base test with the ASH scheduler and quay crane mixins, which supply
 * the harness, session, scheduling and assertion helpers used below.
 */
public class AshBackreachPrioritySchedulerTwinMovesSaTestSuite extends BaseCraneInventoryTest implements AshPrioritySchedulerMixin, QuayCraneMixin {

    /**
     * Two twinned loads in block A, differing only in the third coordinate argument, are expected
     * to be scheduled together in a single scheduler run.
     */
    public void testSchedulingForTwinLoadMoves() throws BizViolation {
        QuayCraneInventoryModelBuilder modelBuilder = setupBlocksAndChe();
        YardModel yardModel = modelBuilder.getYardModel();
        // After setupBlocksAndChe the last CHE is the ASC it created, so lastChe must be read
        // before createAsh adds the shuttle.
        CheBuilder asc = modelBuilder.getCheModel().lastChe();
        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");

        QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1));
        loadMove2.twinWith(loadMove1);

        // The models are written before any session work, so the later lookups by gkey find the
        // persisted entities.
        harness().writeModels(modelBuilder, new N4SetupModel[0]);
        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder);
        layoutYard();

        // Loads must sit in the waterside transfer zone before the scheduler considers them for
        // the shuttle.
        moveAllLoadsToWatersideTz(modelBuilder, asc.getCheGkey());
        updatePushRateTimes(modelBuilder, 120L);

        runAshPriorityScheduler(ahtPoolGkey);
        assertMoveScheduled(ImmutableList.of(loadMove1.getWiGkey(), loadMove2.getWiGkey()));
    }

    @Test
    public void testOverweightTwinLoadMoves() throws BizViolation {
        // Enables the test CHE weight limits and allows a twin lift to be carried as a single
        // carry.
        ConfigModel configModel = new ConfigModel().withConfig(ArgoConfig.CHE_WEIGHT_LIMITS, InventoryTestUtils.getTestSettingsForCheWeightLimits()).withConfig(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.TRUE);

        QuayCraneInventoryModelBuilder modelBuilder = setupBlocksAndChe();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder asc = modelBuilder.getCheModel().lastChe();
        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");

        QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        // Each load weighs 30000, so the twin pair totals 60000, and the assertions expect the
        // scheduler to take only the first move.
        loadMove1.getUfv().withGrossWeight(30000D);
        QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1));
        loadMove2.getUfv().withGrossWeight(30000D);
        loadMove2.twinWith(loadMove1);

        harness().writeModels(configModel, modelBuilder);
        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder);
        layoutYard();

        moveAllLoadsToWatersideTz(modelBuilder, asc.getCheGkey());
        updatePushRateTimes(modelBuilder, 120L);

        runAshPriorityScheduler(ahtPoolGkey);
        assertMoveScheduled(ImmutableList.of(loadMove1.getWiGkey()));
        // The twin is expected to stay unscheduled for now, on a work assignment separate from the
        // first move.
        assertTwinsScheduledToDifferentWa(loadMove1.getWiGkey(), loadMove2.getWiGkey());
    }

    @Test
    public void testSchedulingForTwinDischargeMoves() throws BizViolation {
        QuayCraneInventoryModelBuilder modelBuilder = setupBlocksAndChe();
        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");

        // Discharge moves get no yard position; dischargeTwinsToBackreach stages them under the
        // crane before scheduling.
        QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20();
        QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20();
        dischargeMove2.twinWith(dischargeMove1);

        harness().writeModels(modelBuilder, new N4SetupModel[0]);
        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder);
        layoutYard();
        dischargeTwinsToBackreach(modelBuilder.getPowGkey(), modelBuilder.getQcGKey(), dischargeMove1, dischargeMove2);
        updatePushRateTimes(modelBuilder, 120L);

        runAshPriorityScheduler(ahtPoolGkey);
        assertMoveScheduled(ImmutableList.of(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey()));
    }

    @Test
    public void testOverweightTwinDischargeMoves() throws BizViolation {
        ConfigModel configModel = new ConfigModel().withConfig(ArgoConfig.CHE_WEIGHT_LIMITS, InventoryTestUtils.getTestSettingsForCheWeightLimits());

        QuayCraneInventoryModelBuilder modelBuilder = setupBlocksAndChe();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder asc = modelBuilder.getCheModel().lastChe();
        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        // The second shuttle starts with auto-dispatch suspended, so the first run has only ash1
        // to assign the overweight pair to.
        CheBuilder ash2 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE").suspendAutoDispatch();

        QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20();
        dischargeMove1.getUfv().withGrossWeight(30000D);
        QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20();
        dischargeMove2.getUfv().withGrossWeight(30000D);
        dischargeMove2.twinWith(dischargeMove1);

        harness().writeModels(configModel, modelBuilder);
        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder);
        layoutYard();

        dischargeTwinsToBackreach(modelBuilder.getPowGkey(), modelBuilder.getQcGKey(), dischargeMove1, dischargeMove2);
        updatePushRateTimes(modelBuilder, 120L);

        runAshPriorityScheduler(ahtPoolGkey);
        assertMoveScheduled(ImmutableList.of(dischargeMove1.getWiGkey()));
        assertTwinsScheduledToDifferentWa(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey());

        // Re-enabling ash2 gives the second run a free shuttle for the remaining twin.
        updateSuspendAutoDispatch(ash2.getCheGkey(), false);

        runAshPriorityScheduler(ahtPoolGkey);
        // The second run must pick up only dischargeMove2, and the pair must still be split across
        // work assignments.
        assertMoveScheduled(ImmutableList.of(dischargeMove2.getWiGkey()));
        assertTwinsScheduledToDifferentWa(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey());
    }

    @Test
    public void testPartiallyIdentifiedTwinDischargeMoves() throws BizViolation {
        QuayCraneInventoryModelBuilder modelBuilder = setupBlocksAndChe();
        YardModel yardModel = modelBuilder.getYardModel();
        CheBuilder asc = modelBuilder.getCheModel().lastChe();
        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");

        QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20();
        QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20();
        dischargeMove2.twinWith(dischargeMove1);

        harness().writeModels(modelBuilder, new N4SetupModel[0]);
        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder);
        layoutYard();
        // Passes true and false as the two extra flags, unlike the four-argument overload used in
        // the other discharge tests.
        dischargeTwinsToBackreach(modelBuilder.getPowGkey(), modelBuilder.getQcGKey(), dischargeMove1, dischargeMove2, true, false);
        updatePushRateTimes(modelBuilder, 120L);

        AshBackreachPrioritySchedulerTestConfigProvider configProvider = new AshBackreachPrioritySchedulerTestConfigProvider();
        // Swaps in a filter that reports every work instruction as a partially identified
        // discharge twin, so neither twin may be scheduled.
        configProvider.replaceComponent(FilterMovesComponent.class, new TestFilterMovesComponent());
        runAshPriorityScheduler(ahtPoolGkey, configProvider);
        assertMoveNotScheduled(ImmutableList.of(dischargeMove1.getWiGkey(), dischargeMove2.getWiGkey()));
    }

    /**
     * Runs in one session and gives each move's work instruction a push-rate offset that grows
     * with its position in getMoves. It marks the instruction's work queue as having sent its WIs,
     * then sets the point of work's base offset.
     */
    private void updatePushRateTimes(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, Long inPowBaseOffset) {
        session().openAndRun(() -> {
            int cycleCount = 0;
            for (QcMoveBuilder move : inModelBuilder.getMoves()) {
                WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getWiGkey());
                // Offsets step by 120 per move: the first move gets 0, the second 120, a third
                // would get 240.
                wi.updateWiPushrateTimeOffset(cycleCount * 120L);
                // Every work queue touched here is flagged, including a queue shared by both
                // twins, which is flagged twice.
                wi.getWiWorkQueue().setFieldValue(MovesField.WQHAS_WIS_SENT_TO_T_L_S, Boolean.TRUE);
                cycleCount++;
            }
            PointOfWork pow = (PointOfWork) getEntity(PointOfWork.class, inModelBuilder.getPowGkey());
            pow.setPointofworkBasePushrateOffset(inPowBaseOffset);
        });
    }

    /**
     * Lays out the yard with bollards inside a session, after the models are written and the pool
     * is assigned.
     */
    private void layoutYard() {
        session().openAndRun(() -> {
            YardTestUtils.layoutYardWithBollards(true, null);
        });
    }

    /**
     * Builds a single-trolley crane inventory model and sets a stack status on block T. It gives
     * the existing last CHE a QCBR range, then adds an ASC covering blocks A and T.
     */
    private static QuayCraneInventoryModelBuilder setupBlocksAndChe() {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

        YardModel yardModel = builder.getYardModel();
        yardModel.withStackStatus(yardModel.block("T"), 6, 'R');

        // lastChe here is the CHE the factory created, because the ASC is only added on the next
        // lines.
        builder.getCheModel().lastChe().coveringRange(new BasicBlockRange("QCBR", 2, 2, 1, 3, 1, 2, null));
        CheModel cheModel = builder.getCheModel();
        cheModel.createAsc().coveringRange(yardModel.block("A")).coveringRange(yardModel.block("T"));

        return builder;
    }

    /**
     * Called only in the load tests; it moves every move's container with the same ASC, one after
     * another.
     */
    private void moveAllLoadsToWatersideTz(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull Long inAscGkey) {
        for (QcMoveBuilder move : inModelBuilder.getMoves()) {
            moveLoadContainerToTz(move.getWiGkey(), inAscGkey);
        }
    }

    /**
     * Uses two sessions: the first stores the unit's transfer-location and stowage preferences,
     * and the second creates and runs the ASC move.
     */
    private void moveLoadContainerToTz(@NotNull Long inWiGkey, @NotNull Long inAscGkey) {
        // Mark container as TZ-Expected on waterside
        session().openAndRun(() -> {
            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
            UnitFacilityVisit ufv = wi.getWiUfv();
            // ROWLOW with EITHER stowage marks the container as expected at the waterside transfer
            // zone, as the comment above says.
            ufv.setFieldValue(UnitField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.ROWLOW);
            ufv.setFieldValue(UnitField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.EITHER);
        });

        // Execute move
        session().openAndRun(() -> {
            Che asc = (Che) getEntity(Che.class, inAscGkey);
            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
            // Finds or creates the ASC work assignment with the TRANSFER_OUT purpose, and the test
            // fails at once if none is returned.
            WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(asc, wi, WaMovePurposeEnum.TRANSFER_OUT);
            Assert.assertNotNull(wa);

            // Executes the workflow and completes it inside the same session, so the container is
            // left in its transfer-zone position when the scheduler runs.
            WorkflowExecution we = execute(wa.getWorkassignmentGkey());
            we.complete();
        });
    }

    /**
     * Overrides only the twin check, so every other filtering rule of FilterMovesComponent still
     * applies.
     */
    private static class TestFilterMovesComponent extends FilterMovesComponent {
        @Override
        protected boolean isPartiallyIdentifiedDischargeTwin(WorkInstruction inWi) {
            return true;
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(AshBackreachPrioritySchedulerTwinMovesSaTestSuite.class);

}
