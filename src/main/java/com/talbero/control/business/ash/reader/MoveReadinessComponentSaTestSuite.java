/*
 * Checks which crane moves the move readiness component leaves included in an AHT problem
 * snapshot. Each test builds load or discharge moves on a single-trolley crane inventory model,
 * writes it through the harness, and makes the pool of a new ASH CHE the owner of the model's
 * point of work. Loads that stay in block A are expected to be excluded. Loads that an ASC has
 * taken out via a completed TRANSFER_OUT work assignment are expected to be included, and a twin
 * pair only when both halves have been moved. Each helper opens its own session, so the model must
 * be written before any helper loads its work instructions by gkey.
 */
package com.talbero.control.business.ash.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtZoneProvider;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.business.qc.craneinventory.BaseCraneInventoryTest;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheModel;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Gets harness, session, entity lookup and workflow execution from its base class and mixin; the
 * tests only combine those calls.
 */
public class MoveReadinessComponentSaTestSuite extends BaseCraneInventoryTest implements QuayCraneMixin {

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Two loads are stacked at tiers 1 and 2 of the same stack in block A. There is no ASC and no
     * yard layout, so neither can be moved and both must stay excluded.
     */
    @Test
    public void testLoadMoveInStowBlockNotIncluded() {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        YardModel yardModel = builder.getYardModel();

        QcMoveBuilder move1 = builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        QcMoveBuilder move2 = builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 2));

        harness().writeModel(builder);

        Long ahtPoolGkey = setupAhtPool(builder.getPowGkey());

        runMoveReadinessComponentAndAssertMoveIsNotIncluded(ahtPoolGkey, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));
    }

    /**
     * This is the same single-load case, but with the ASC from setupBlocksAndChe and a completed
     * transfer-out, so the load is expected to be included.
     */
    @Test
    public void testLoadMoveAtWatersideTzIncluded() {
        QuayCraneInventoryModelBuilder builder = setupBlocksAndChe();
        YardModel yardModel = builder.getYardModel();

        QcMoveBuilder move1 = builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));

        // The empty setup-model array means only the builder's own model is written.
        harness().writeModels(
                builder,
                new N4SetupModel[0]
        );
        layoutYard();

        Long ahtPoolGkey = setupAhtPool(builder.getPowGkey());
        // lastChe() is taken to be the ASC that setupBlocksAndChe added to the CHE model.
        moveLoadContainerToTz(move1.getWiGkey(), builder.getCheModel().lastChe().getCheGkey());

        runMoveReadinessComponentAndAssertMoveIsIncluded(ahtPoolGkey, ImmutableList.of(move1.getUnitId()));
    }

    /**
     * Of three loads in block A, only the one at row 1, column 2 is transferred. The other two
     * must remain excluded in the same run.
     */
    @Test
    public void testMultipleLoadMoves() {
        QuayCraneInventoryModelBuilder builder = setupBlocksAndChe();
        YardModel yardModel = builder.getYardModel();

        QcMoveBuilder move1 = builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        QcMoveBuilder move2 = builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1));
        QcMoveBuilder move3 = builder.createLoadMove().withCurrentYardPosition(yardModel.coordinate("A", 2, 1, 1));

        harness().writeModels(
                builder,
                new N4SetupModel[0]
        );
        layoutYard();

        Long ahtPoolGkey = setupAhtPool(builder.getPowGkey());
        moveLoadContainerToTz(move2.getWiGkey(), builder.getCheModel().lastChe().getCheGkey());

        AhtProblemSnapshot snapshot = runMoveReadinessComponentAndAssertMoveIsIncluded(ahtPoolGkey, ImmutableList.of(move2.getUnitId()));

        // Reuses the snapshot that the component has already processed instead of running it a
        // second time.
        assertMoveIsNotIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move3.getUnitId()));
    }

    /**
     * Twinned 20-length loads that both stay in block A must both be excluded.
     */
    @Test
    public void testTwinLoadMoveInStowBlockNotIncluded() {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        YardModel yardModel = builder.getYardModel();

        QcMoveBuilder move1 = builder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        QcMoveBuilder move2 = builder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 2));
        move1.twinWith(move2);

        harness().writeModel(builder);

        Long ahtPoolGkey = setupAhtPool(builder.getPowGkey());

        runMoveReadinessComponentAndAssertMoveIsNotIncluded(ahtPoolGkey, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));
    }

    /**
     * Only move1 is transferred; move2 stays in block A row 2. This test does no yard layout.
     */
    @Test
    public void testTwinLoadMoveOneInTzOneInStowBlock() {
        QuayCraneInventoryModelBuilder builder = setupBlocksAndChe();
        YardModel yardModel = builder.getYardModel();

        QcMoveBuilder move1 = builder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        QcMoveBuilder move2 = builder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 2, 1, 1));
        move1.twinWith(move2);

        harness().writeModel(builder);
        moveLoadContainerToTz(move1.getWiGkey(), builder.getCheModel().lastChe().getCheGkey());

        // Points move2's previous work instruction at the position move1 reached. The test first
        // asserts that this instruction exists, because the update would otherwise fail with a
        // null. Even so, the twin pair must still come out excluded.
        session().openAndRun(() -> {
            UnitFacilityVisit ufv1 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, move1.getUfv().getUfvGkey());
            WorkInstruction wi2 = (WorkInstruction) getEntity(WorkInstruction.class, move2.getWiGkey());
            WorkInstruction wi2PrevWi = wi2.getPreviousWorkInstruction();
            Assert.assertNotNull(wi2PrevWi);
            wi2PrevWi.updatePosition(ufv1.getUfvLastKnownPosition());
        });

        Long ahtPoolGkey = setupAhtPool(builder.getPowGkey());

        runMoveReadinessComponentAndAssertMoveIsNotIncluded(ahtPoolGkey, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));
    }

    /**
     * Both halves of the twin are transferred with the same ASC, so both must be included.
     */
    @Test
    public void testTwinLoadMovesInTzIncluded() {
        QuayCraneInventoryModelBuilder builder = setupBlocksAndChe();
        YardModel yardModel = builder.getYardModel();

        QcMoveBuilder move1 = builder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        QcMoveBuilder move2 = builder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1));
        move1.twinWith(move2);

        harness().writeModel(builder);
        moveLoadContainerToTz(move1.getWiGkey(), builder.getCheModel().lastChe().getCheGkey());
        moveLoadContainerToTz(move2.getWiGkey(), builder.getCheModel().lastChe().getCheGkey());

        Long ahtPoolGkey = setupAhtPool(builder.getPowGkey());

        runMoveReadinessComponentAndAssertMoveIsIncluded(ahtPoolGkey, ImmutableList.of(move1.getUnitId(), move2.getUnitId()));
    }

    /**
     * A discharge needs no yard setup, ASC or transfer, and is still expected to be included.
     */
    @Test
    public void testDischargeMoveIsIncluded() {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

        QcMoveBuilder move1 = builder.createDischargeMove();

        harness().writeModel(builder);

        Long ahtPoolGkey = setupAhtPool(builder.getPowGkey());

        runMoveReadinessComponentAndAssertMoveIsIncluded(ahtPoolGkey, ImmutableList.of(move1.getUnitId()));
    }

    /**
     * Lays out the yard with bollards inside its own session, after the model has been written.
     */
    private void layoutYard() {
        session().openAndRun(() -> ControlTestUtils.layoutYardWithBollards());
    }

    /**
     * Builds a single-trolley crane model, sets a stack status on block T and adds one ASC whose
     * range covers both blocks A and T. The tests then use that ASC to take loads out of block A.
     */
    private static QuayCraneInventoryModelBuilder setupBlocksAndChe() {
        QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        YardModel yardModel = builder.getYardModel();

        yardModel.withStackStatus(yardModel.block("T"), 6, 'R');

        CheModel cheModel = builder.getCheModel();
        cheModel.createAsc()
                .coveringRange(yardModel.block("A"))
                .coveringRange(yardModel.block("T"));

        return builder;
    }

    /**
     * Uses two sessions in order. The first sets the unit visit's preferred transfer location to
     * ROWLOW and its yard stowage type to EITHER. The second reloads the ASC and the work
     * instruction by gkey, finds or creates a TRANSFER_OUT work assignment, and runs its workflow
     * to completion.
     */
    private void moveLoadContainerToTz(@NotNull Long inWiGkey, @NotNull Long inAscGkey) {
        session().openAndRun(() -> {
            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
            UnitFacilityVisit ufv = wi.getWiUfv();
            ufv.setFieldValue(UnitField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.ROWLOW);
            ufv.setFieldValue(UnitField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.EITHER);
        });

        session().openAndRun(() -> {
            Che asc = (Che) getEntity(Che.class, inAscGkey);
            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
            WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(asc, wi, WaMovePurposeEnum.TRANSFER_OUT);
            // Fails the test here rather than letting execute receive a null gkey.
            Assert.assertNotNull(wa);
            WorkflowExecution we = execute(wa.getWorkassignmentGkey());

            we.complete();
        });
    }

    /**
     * Runs the component on a fresh snapshot, asserts exclusion for the named units and returns
     * the snapshot so callers can make further checks.
     */
    private AhtProblemSnapshot runMoveReadinessComponentAndAssertMoveIsNotIncluded(Long inAhtPoolGkey, List<String> inMovesNotReady) {
        AhtProblemSnapshot snapshot = runMoveReadinessComponent(inAhtPoolGkey);
        assertMoveIsNotIncluded(snapshot, inMovesNotReady);

        return snapshot;
    }

    /**
     * Only moves whose name key appears in the list are checked. A name that is absent from the
     * snapshot is not reported, and an empty list or an empty snapshot asserts nothing.
     */
    private static void assertMoveIsNotIncluded(AhtProblemSnapshot inSnapshot, List<String> inMoves) {
        for (IAhtMove move : inSnapshot.getMoves()) {
            if (inMoves.contains(move.getNameKey())) {
                Assert.assertTrue(!move.isIncluded());
            }
        }
    }

    /**
     * Mirror of the not-included helper: it runs the component, asserts inclusion for the named
     * units and returns the snapshot.
     */
    private AhtProblemSnapshot runMoveReadinessComponentAndAssertMoveIsIncluded(Long inAhtPoolGkey, List<String> inMovesReady) {
        AhtProblemSnapshot snapshot = runMoveReadinessComponent(inAhtPoolGkey);
        assertMoveIsIncluded(snapshot, inMovesReady);

        return snapshot;
    }

    /**
     * Has the same matching rule as the exclusion check: unmatched names and empty inputs pass
     * silently.
     */
    private static void assertMoveIsIncluded(AhtProblemSnapshot inSnapshot, List<String> inMoves) {
        for (IAhtMove move : inSnapshot.getMoves()) {
            if (inMoves.contains(move.getNameKey())) {
                Assert.assertTrue(move.isIncluded());
            }
        }
    }

    /**
     * The snapshot is built in one session and handed to the component in a second one. The
     * component mutates that same object in place, so the returned snapshot carries each move's
     * included flag.
     */
    private AhtProblemSnapshot runMoveReadinessComponent(Long inAhtPoolGkey) {
        AhtProblemSnapshot snapshot = prepareSnapshot(inAhtPoolGkey);
        // Uses the subclass below so that the component runs with prefetch turned off.
        session().openAndRun(() ->
            new MoveReadinessComponentPrefetchDisabled().dropMovesNotReadyForScheduling(snapshot));

        return snapshot;
    }

    /**
     * Reads the advanced ASH model configuration, then gives it a test configuration provider with
     * the requested strict-sequencing flag and sets the pool key. Only after that does it let the
     * zone provider register moves, which are appended to the snapshot's move list.
     */
    private AhtProblemSnapshot prepareSnapshot(Long inAhtPoolGkey, boolean inStrictSequenceEnabled) {
        return (AhtProblemSnapshot) session().openAndGet(() -> {
            AhtProblemSnapshot snapshot = AgvTestUtils.readAdvancedAshModelConfiguration();
            AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED);
            configProvider.setStrictSequencingEnabled(inStrictSequenceEnabled);
            snapshot.setConfigurationProvider(configProvider);
            snapshot.setAgvPoolKey(inAhtPoolGkey);

            AhtZoneProvider zoneProvider = new AhtZoneProvider();
            zoneProvider.provideAgvZones(snapshot);
            snapshot.getMoves().addAll(zoneProvider.getRegisteredMoves());
            return snapshot;
        });
    }

    /**
     * Every test reaches the snapshot through this overload, so strict sequencing is always off
     * here.
     */
    private AhtProblemSnapshot prepareSnapshot(Long inAhtPoolGkey) {
        return prepareSnapshot(inAhtPoolGkey, false);
    }

    /**
     * Creates an ASH CHE named SH01 and makes its pool the owner pool of the given point of work.
     * It returns that pool's gkey, which prepareSnapshot uses as the snapshot's pool key.
     */
    private Long setupAhtPool(Long inPowGkey) {
        return (Long) session().openAndGet(() -> {
            Che ash = ControlTestUtils.initAhtChe("SH01", CheKindEnum.ASH);
            PointOfWork pow = (PointOfWork) getEntity(PointOfWork.class, inPowGkey);
            pow.setPointofworkOwnerPool(ash.getChePool());
            return ash.getChePool().getPoolGkey();
        });
    }

    /**
     * Turns prefetch off for every snapshot, whatever the snapshot contains.
     */
    private static class MoveReadinessComponentPrefetchDisabled extends MoveReadinessComponent {
        @Override
        protected boolean isPrefetchEnabled(@NotNull AhtProblemSnapshot inSnapshot) {
            return false;
        }
    }

    /**
     * Shared by all instances and returned by getLogger.
     */
    private static final Logger LOGGER = Logger.getLogger(MoveReadinessComponentSaTestSuite.class);
}
