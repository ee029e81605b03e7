package com.talbero.control.portal.optimization.ash.brpriority;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ash.harness.AshPrioritySchedulerMixin;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.business.qc.craneinventory.BaseCraneInventoryTest;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheModel;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the ASH backreach priority scheduling
 */
public class AshBackreachPrioritySchedulerSaTestSuite extends BaseCraneInventoryTest implements AshPrioritySchedulerMixin, QuayCraneMixin {

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Verifies that load moves in the TZ and a discharge move in the backreach all get scheduled
     */
    @Test
    public void testBackreachPriorityForSingleMoves() throws BizViolation {
        //for T block set stack- row assignment as "RRRRRR"
        QuayCraneInventoryModelBuilder modelBuilder = setupBlocksAndChe();
        YardModel yardModel = modelBuilder.getYardModel();
        // Read this before the shuttles are created: at this point the last CHE is the ASC from
        // setupBlocksAndChe, which moveAllLoadsToWatersideTz needs.
        CheBuilder asc = modelBuilder.getCheModel().lastChe();
        // All shuttles share the SHUTTLE pool; only ash1 is passed to assignAhtPool.
        final CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");

        //create two load moves
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1));

        //Setup second qc model with two discharge moves
        QuayCraneInventoryModelBuilder modelBuilder2 = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        modelBuilder2.getCheModel().lastChe().coveringRange(new BasicBlockRange("QCBR", 2, 2, 1, 3, 1, 2, null));
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove1 = modelBuilder2.createDischargeMove();
        modelBuilder2.createDischargeMove();
        //Dont create load move for this qc, use the same load moves from above QC and move them to TZ
        harness().writeModels(modelBuilder, new N4SetupModel[]{modelBuilder2});

        //Assign the AHT pool
        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder, modelBuilder2);

        //lay out the yard with bollards
        layoutYard();

        // move both the loads to TZ
        moveAllLoadsToWatersideTz(modelBuilder, asc.getCheGkey());

        //discharge move1 moved to backreach
        dischargeToBackreach(modelBuilder2.getPowGkey(), modelBuilder2.getQcGKey(), dischargeMove1.getUnitRef(),
                dischargeMove1.getTranId(), dischargeMove1.getUnitId(), dischargeMove1.getPosOnVessel(), true);

        // Both cranes get the same base offset, so only the per-move offsets differ between moves.
        updatePushRateTimes(modelBuilder, 360L);
        updatePushRateTimes(modelBuilder2, 360L);

        runAshPriorityScheduler(ahtPoolGkey);

        // All four shuttles are dispatchable here; the second discharge move was never sent to the
        // backreach and is not asserted either way.
        assertMoveScheduled(ImmutableList.of(loadMove1.getWiGkey(), loadMove2.getWiGkey(), dischargeMove1.getWiGkey()));

    }

    /**
     * Verifies which moves get scheduled as suspended shuttles become available
     */
    @Test
    public void testRelativePriority() throws BizViolation {
        //for T block set stack- row assignment as "RRRRRR"
        QuayCraneInventoryModelBuilder modelBuilder = setupBlocksAndChe();
        YardModel yardModel = modelBuilder.getYardModel();
        // Must be read before createAsh, while the ASC from setupBlocksAndChe is still the last
        // CHE.
        CheBuilder asc = modelBuilder.getCheModel().lastChe();
        final CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        final CheBuilder ash3 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        final CheBuilder ash4 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");

        //create two load moves
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1));

        //Setup second qc model with two discharge moves
        QuayCraneInventoryModelBuilder modelBuilder2 = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        modelBuilder2.getCheModel().lastChe().coveringRange(new BasicBlockRange("QCBR", 2, 2, 1, 3, 1, 2, null));
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove1 = modelBuilder2.createDischargeMove();
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove2 = modelBuilder2.createDischargeMove();
        //Dont create load move for this qc, use the same load moves from above QC and move them to TZ
        harness().writeModels(modelBuilder, new N4SetupModel[]{modelBuilder2});

        //Assign the AHT pool
        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder, modelBuilder2);

        //lay out the yard with bollards
        layoutYard();

        // move both the loads to TZ
        moveAllLoadsToWatersideTz(modelBuilder, asc.getCheGkey());

        //discharge move1 and 2 moved to backreach
        dischargeToBackreach(modelBuilder2.getPowGkey(), modelBuilder2.getQcGKey(), dischargeMove1.getUnitRef(),
                dischargeMove1.getTranId(), dischargeMove1.getUnitId(), dischargeMove1.getPosOnVessel(), true);
        dischargeToBackreach(modelBuilder2.getPowGkey(), modelBuilder2.getQcGKey(), dischargeMove2.getUnitRef(),
                dischargeMove2.getTranId(), dischargeMove2.getUnitId(), dischargeMove2.getPosOnVessel(), true);

        updatePushRateTimes(modelBuilder, 360L);
        updatePushRateTimes(modelBuilder2, 360L);

        // Suspending ash3 and ash4 leaves two of the four shuttles dispatchable, so only two of
        // the four staged moves are expected on the first run.
        updateSuspendAutoDispatchForShuttles(true, ash3, ash4);

        runAshPriorityScheduler(ahtPoolGkey);

        //with two shuttles suspended, load move2 and discharge move2 are not scheduled
        assertMoveScheduled(ImmutableList.of(loadMove1.getWiGkey(), dischargeMove1.getWiGkey()));
        // With two shuttles free, one load and one discharge are expected: loadMove1 and
        // dischargeMove1.
        assertMoveNotScheduled(ImmutableList.of(loadMove2.getWiGkey(), dischargeMove2.getWiGkey()));

        //one more shuttle is free
        updateSuspendAutoDispatchForShuttles(false, ash3);
        // Each rerun frees one more shuttle; the expected order is loadMove2 first, then
        // dischargeMove2.
        runAshPriorityScheduler(ahtPoolGkey);

        //loadMove2 gets scheduled, discharge move2 not yet
        assertMoveScheduled(ImmutableList.of(loadMove2.getWiGkey()));
        assertMoveNotScheduled(ImmutableList.of(dischargeMove2.getWiGkey()));

        //last shuttle is free, discharge move2 should get scheduled
        updateSuspendAutoDispatchForShuttles(false, ash4);
        runAshPriorityScheduler(ahtPoolGkey);

        assertMoveScheduled(ImmutableList.of(dischargeMove2.getWiGkey()));

    }

    /**
     * Takes varargs; with no shuttles the session opens and changes nothing. All flags are set in
     * one session.
     */
    private void updateSuspendAutoDispatchForShuttles(final boolean inSuspendAutoDispatch, final CheBuilder... inShuttles) {
        session().openAndRun(() ->
        {
            for (CheBuilder c : inShuttles) {
                final Che shuttle = Che.hydrate(c.getCheGkey());
                shuttle.setCheSuspendAutoDispatch(inSuspendAutoDispatch);
            }
        });
    }

    private void updatePushRateTimes(@NotNull final QuayCraneInventoryModelBuilder inModelBuilder, final Long inPowBaseOffset) {
        // set wi push rate time
        session().openAndRun(() ->
        {
            // Offsets follow the order of getMoves(): 0, 120, 240 and so on. For example,
            // loadMove1 gets 0 and loadMove2 gets 120; in the second model dischargeMove1 gets 0
            // and dischargeMove2 gets 120.
            int cycleCount = 0;
            for (QuayCraneInventoryModelBuilder.QcMoveBuilder move : inModelBuilder.getMoves()) {
                WorkInstruction wi = (WorkInstruction)getEntity(WorkInstruction.class, move.getWiGkey());
                wi.updateWiPushrateTimeOffset(cycleCount * 120L);

                // This is set once per move, so a work queue shared by several moves gets the same
                // value written repeatedly.
                wi.getWiWorkQueue().setFieldValue(MovesField.WQHAS_WIS_SENT_TO_T_L_S, Boolean.TRUE);
                cycleCount++;
            }

            PointOfWork pow = (PointOfWork)getEntity(PointOfWork.class, inModelBuilder.getPowGkey());
            // The base offset is per point of work; both tests pass 360 for each crane.
            pow.setPointofworkBasePushrateOffset(inPowBaseOffset);
        });
    }

    private void layoutYard() {
        session().openAndRun(() -> ControlTestUtils.layoutYardWithBollards());
    }

    /**
     * For T block, set stack- row assignment as "RRRRRR"
     */
    private static QuayCraneInventoryModelBuilder setupBlocksAndChe() {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

        YardModel yardModel = builder.getYardModel();
        // Matches the "RRRRRR" stack-row assignment described for block T.
        yardModel.withStackStatus(yardModel.block("T"), 6, 'R');

        //For asc set ranges
        CheModel cheModel = builder.getCheModel();
        // A single ASC serves block A, where the loads start, and block T, where they are moved
        // to.
        cheModel.createAsc().coveringRange(yardModel.block("A")).coveringRange(yardModel.block("T"));

        return builder;
    }

    /**
     * Use already planned load moves and move all to TZ (via ASC).
     */
    private void moveAllLoadsToWatersideTz(@NotNull final QuayCraneInventoryModelBuilder inModelBuilder, @NotNull Long inAscGkey) {
        // Every move in the builder is treated as a load, so only the first model, which holds
        // only load moves, is passed here.
        for (QuayCraneInventoryModelBuilder.QcMoveBuilder move : inModelBuilder.getMoves()) {
            moveLoadContainerToTz(move.getWiGkey(), inAscGkey);
        }
    }

    /**
     * Uses two sessions: the transfer preference is written in the first, before the ASC work
     * assignment is found or created and executed in the second.
     */
    private void moveLoadContainerToTz(@NotNull final Long inWiGkey, @NotNull final Long inAscGkey) {
        //change transfer location preference to row low
        session().openAndRun(() ->
        {
            WorkInstruction wi = (WorkInstruction)getEntity(WorkInstruction.class, inWiGkey);
            UnitFacilityVisit ufv = wi.getWiUfv();
            ufv.setFieldValue(UnitField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.ROWLOW);
            ufv.setFieldValue(UnitField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.EITHER);
        });

        //Move the containers to t-block
        session().openAndRun(() ->
        {
            Che asc = (Che)getEntity(Che.class, inAscGkey);
            WorkInstruction wi = (WorkInstruction)getEntity(WorkInstruction.class, inWiGkey);
            WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(asc, wi, WaMovePurposeEnum.TRANSFER_OUT);
            // Fails the test here if no TRANSFER_OUT assignment could be made for the ASC.
            Assert.assertNotNull(wa);

            WorkflowExecution we = execute(wa.getWorkassignmentGkey());
            // Completes the workflow so the unit has left block A before the scheduler runs.
            we.complete();
        });
    }

    private static final Logger LOGGER = Logger.getLogger(AshBackreachPrioritySchedulerSaTestSuite.class);
}
