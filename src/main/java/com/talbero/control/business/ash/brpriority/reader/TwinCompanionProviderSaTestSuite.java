/*
 * Tests the twin companion provider component that the ASH priority scheduler runs. Each test
 * builds a crane inventory model with two 20-foot moves and writes it through the harness. It then
 * assigns a shuttle pool and, inside a session, builds a scheduler model whose candidate map holds
 * only the first move under the point of work, runs the component on it and queries its results.
 * The load tests check pairing in both directions and the weight rules that force single carry.
 * The discharge tests put twins into backreach slots and edit their state in an earlier session,
 * then check how the component classifies them.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.control.business.ash.harness.AshPrioritySchedulerMixin;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.CsoPosition;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.business.qc.craneinventory.BaseCraneInventoryTest;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.yard.business.api.ICraneInventoryManager;
import com.talbero.yard.business.model.CraneSlotOccupant;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;

import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * The two mixins supply the scheduler helpers used below, such as pool assignment, scheduler model
 * setup and backreach twin discharge.
 */
public class TwinCompanionProviderSaTestSuite extends BaseCraneInventoryTest
        implements AshPrioritySchedulerMixin, QuayCraneMixin {

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Only loadMove1 is given to the component, so finding loadMove2 proves the companion is
     * resolved from the twin link rather than from the candidate list.
     */
    @Test
    public void testTwinCompanion() {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        YardModel yardModel = modelBuilder.getYardModel();

        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1));
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1));
        // Links the two moves as twins before the model is written; the provider reads this link
        // back to report companions.
        loadMove2.twinWith(loadMove1);
        harness().writeModels(modelBuilder);

        // The pool must be assigned after writeModels so the ASH exists in storage; its key scopes
        // the scheduler model to that pool.
        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder);
        session().openAndRun(() -> {
            Collection<WorkInstruction> moves = ImmutableList.of(getWi(loadMove1.getWiGkey()));

            ITwinCompanionProvider twinCompanionProvider = invokeTwinCompanionProviderComponent(ahtPoolGkey, moves, modelBuilder.getPowGkey());
            // Both directions are asserted, so the lookup must be symmetric: each twin's companion
            // key is the other twin's key.
            Assert.assertEquals("Twin companion not found", loadMove2.getWiGkey(), twinCompanionProvider.getTwinCompanionGkey(loadMove1.getWiGkey()));
            Assert.assertEquals("Twin companion not found", loadMove1.getWiGkey(), twinCompanionProvider.getTwinCompanionGkey(loadMove2.getWiGkey()));
        });
    }

    @Test
    public void testTwinCompanionWithExceedingTotalWeight() {
        // Single carry of a twin lift is only permitted when this flag is on, and the weight
        // limits config supplies the CHE limits that the 2 x 30000 kg = 60000 kg pair is checked
        // against.
        ConfigModel configModel = new ConfigModel()
                .withConfig(ArgoConfig.CHE_WEIGHT_LIMITS, InventoryTestUtils.getTestSettingsForCheWeightLimits())
                .withConfig(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.TRUE);

        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        YardModel yardModel = modelBuilder.getYardModel();

        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1)).withGrossContainerWeight(30000.0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1)).withGrossContainerWeight(30000.0);
        loadMove2.twinWith(loadMove1);
        // The config model is written together with the yard model so the settings are in place
        // when the component runs.
        harness().writeModels(configModel, modelBuilder);

        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder);
        session().openAndRun(() -> {
            Collection<WorkInstruction> moves = ImmutableList.of(getWi(loadMove1.getWiGkey()));

            ITwinCompanionProvider twinCompanionProvider = invokeTwinCompanionProviderComponent(ahtPoolGkey, moves, modelBuilder.getPowGkey());
            // Both twins must be flagged, not just the one passed in, because the pair is split as
            // a whole once it fails validation.
            Assert.assertTrue("Twin must be carried as single", twinCompanionProvider.shouldBeCarriedAsSingle(loadMove1.getWiGkey()));
            Assert.assertTrue("Twin must be carried as single", twinCompanionProvider.shouldBeCarriedAsSingle(loadMove2.getWiGkey()));
        });
    }

    /**
     * No CHE weight limits are set here, so only the per-ASH difference tolerance can trigger
     * single carry.
     */
    @Test
    public void testTwinCompanionWithExceedingWeightDifference() {
        ConfigModel configModel = new ConfigModel()
                .withConfig(ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY, Boolean.TRUE);

        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        YardModel yardModel = modelBuilder.getYardModel();

        // The tolerance is set on the ASH itself. Example: 30000 - 15000 = 15000 kg difference,
        // which is above the 5000 kg tolerance, so the pair must be split.
        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE").withCheTwinDiffWgtToleranceInKg(5000.0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 1, 1)).withGrossContainerWeight(15000.0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("A", 1, 2, 1)).withGrossContainerWeight(30000.0);
        loadMove2.twinWith(loadMove1);
        harness().writeModels(configModel, modelBuilder);

        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder);
        session().openAndRun(() -> {
            Collection<WorkInstruction> moves = ImmutableList.of(getWi(loadMove1.getWiGkey()));

            ITwinCompanionProvider twinCompanionProvider = invokeTwinCompanionProviderComponent(ahtPoolGkey, moves, modelBuilder.getPowGkey());
            Assert.assertTrue("Twin must be carried as single", twinCompanionProvider.shouldBeCarriedAsSingle(loadMove1.getWiGkey()));
            Assert.assertTrue("Twin must be carried as single", twinCompanionProvider.shouldBeCarriedAsSingle(loadMove2.getWiGkey()));
        });
    }

    /**
     * Only move 1 is marked as twin fetch while move 2 is left as is, which the component should
     * classify as a partially identified twin.
     */
    @Test
    public void testPartiallyIdentifiedTwinDischargeMoves() throws BizViolation {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20();
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20();
        harness().writeModels(modelBuilder);

        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder);

        // Events must be distributed so the occupant-updated subscriptions below receive slot
        // changes during discharge.
        enableEventDistribution();

        // Places both discharge containers into the crane's backreach; this test and the next
        // differ only in the last flag passed here.
        dischargeTwinsToBackreach(modelBuilder.getPowGkey(), modelBuilder.getQcGKey(), dischargeMove1, dischargeMove2, true, false);
        // The first slot of the tuple goes with move 1 and the second with move 2, matching the
        // subscriptions that follow.
        Tuple<CsoPosition, CsoPosition> twinBackreachSlots = getTwinBackreachSlots(modelBuilder.getPowGkey());
        subscribeForOccupantUpdatedEventAtPositions(dischargeMove1.getUnitRef(), twinBackreachSlots.getFirst());
        subscribeForOccupantUpdatedEventAtPositions(dischargeMove2.getUnitRef(), twinBackreachSlots.getSecond());

        // Runs in its own session so the twin-fetch change is stored before the component reads
        // the work instruction in the next session.
        session().openAndRun(() -> {
            WorkInstruction move1 = WorkInstruction.hydrate(dischargeMove1.getWiGkey());
            move1.updateMvhsTwinFetch(true);
        });

        session().openAndRun(() -> {
            Collection<WorkInstruction> moves = ImmutableList.of(getWi(dischargeMove1.getWiGkey()));

            // The concrete test type is kept here instead of the interface, because
            // isPartiallyIdentifiedTwin is only reachable on the component.
            TestTwinCompanionProviderComponent companionProviderComponent = new TestTwinCompanionProviderComponent();
            invokeTwinCompanionProviderComponent(companionProviderComponent, ahtPoolGkey, moves, modelBuilder.getPowGkey());
            Assert.assertTrue("Discharge move is partially identified twin", companionProviderComponent.isPartiallyIdentifiedTwin(dischargeMove1.getWiGkey()));
        });
    }

    @Test
    public void testIdentifiedButNotDeckedDischargeMoves() throws BizViolation {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
        CheBuilder ash1 = modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        modelBuilder.getCheModel().createAsh().withPool("SHUTTLE");
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove1 = modelBuilder.createDischargeMoveLength20();
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMoveLength20();
        harness().writeModels(modelBuilder);

        Long ahtPoolGkey = assignAhtPool(ash1, modelBuilder);

        enableEventDistribution();

        dischargeTwinsToBackreach(modelBuilder.getPowGkey(), modelBuilder.getQcGKey(), dischargeMove1, dischargeMove2, true, true);
        Tuple<CsoPosition, CsoPosition> twinBackreachSlots = getTwinBackreachSlots(modelBuilder.getPowGkey());
        subscribeForOccupantUpdatedEventAtPositions(dischargeMove1.getUnitRef(), twinBackreachSlots.getFirst());
        subscribeForOccupantUpdatedEventAtPositions(dischargeMove2.getUnitRef(), twinBackreachSlots.getSecond());

        // Clearing the facility visit on move 2's slot occupant leaves that container in the slot
        // but no longer tied to a unit visit, which sets up the identified-but-not-decked state.
        session().openAndRun(() -> {
            // clear the CSO
            ICraneInventoryManager craneInventoryManager = (ICraneInventoryManager) Roastery.getBean("craneInventoryManager");
            CraneSlotOccupant cso = craneInventoryManager.findByUnitId(dischargeMove2.getUnitId());
            cso.updateUfvGkey(null);

            // Move 1 is set as twin fetch and move 2 explicitly as not, so only one side of the
            // pair carries the twin flag.
            WorkInstruction move1 = WorkInstruction.hydrate(dischargeMove1.getWiGkey());
            move1.updateMvhsTwinFetch(true);

            WorkInstruction move2 = WorkInstruction.hydrate(dischargeMove2.getWiGkey());
            move2.updateMvhsTwinFetch(false);
        });

        session().openAndRun(() -> {
            WorkInstruction move = getWi(dischargeMove1.getWiGkey());
            Collection<WorkInstruction> moves = ImmutableList.of(move);

            // Declared with the base component type to show that both classification checks are
            // members of TwinCompanionProviderComponent itself.
            TwinCompanionProviderComponent companionProviderComponent = new TestTwinCompanionProviderComponent();
            invokeTwinCompanionProviderComponent(companionProviderComponent, ahtPoolGkey, moves, modelBuilder.getPowGkey());
            Assert.assertTrue("Discharge move 1 should be identified but not decked", companionProviderComponent.isIdentifiedButNotDeckedTwin(dischargeMove1.getWiGkey()));
            // The lane key comes from the bin of the move's last known unit position, so the same
            // lane holding the backreach slot is checked for the not-decked container.
            Assert.assertTrue("Discharge move 1 should be identified but not decked", companionProviderComponent.laneHasContainerIdentifiedButNotDecked(move, move.getWiUfv().getUfvLastKnownPosition().getPosBin().getAbnGkey()));
        });
    }

    /**
     * Convenience overload for tests that only need the interface results; it uses a fresh test
     * component so that run and weight checks are forced on.
     */
    private ITwinCompanionProvider invokeTwinCompanionProviderComponent(@NotNull Serializable inChePoolGkey, @NotNull Collection<WorkInstruction> inMoves, @NotNull Serializable inPowGkey) {
        TestTwinCompanionProviderComponent twinCompanionProvider = new TestTwinCompanionProviderComponent();
        return invokeTwinCompanionProviderComponent(twinCompanionProvider, inChePoolGkey, inMoves, inPowGkey);
    }

    /**
     * Returns the same component it was given, now filled by the run, so callers can query it as
     * ITwinCompanionProvider or as the concrete type.
     */
    private ITwinCompanionProvider invokeTwinCompanionProviderComponent(@NotNull TwinCompanionProviderComponent inTwinCompanionProviderComponent, @NotNull Serializable inChePoolGkey, @NotNull Collection<WorkInstruction> inMoves, @NotNull Serializable inPowGkey) {
        // The scheduler model is built first, and the component then reads its candidates during
        // invokeDataProviderComponent.
        invokeDataProviderComponent(inTwinCompanionProviderComponent, prepareSchedulerModel(inChePoolGkey, inMoves, inPowGkey));
        return inTwinCompanionProviderComponent;
    }

    /**
     * Builds a pool-scoped scheduler model whose candidate map holds the given moves under one
     * point of work; an empty collection adds nothing to it.
     */
    private IAshPrioritySchedulerModel prepareSchedulerModel(@NotNull Serializable inChePoolGkey, @NotNull Collection<WorkInstruction> inMoves, @NotNull Serializable inPowGkey) {
        PointOfWork pow = (PointOfWork) getEntity(PointOfWork.class, inPowGkey);
        IAshPrioritySchedulerModel model = initSchedulerModel(inChePoolGkey);
        // putAll on the candidate map files every move under the same point of work key, which is
        // how the component finds the work to inspect.
        model.getCandidateWiMap().putAll(pow, inMoves);
        return model;
    }

    /**
     * Overrides the two guards of the production component so the tests don't depend on the
     * scheduler settings that would otherwise decide them.
     */
    private static class TestTwinCompanionProviderComponent extends TwinCompanionProviderComponent {
        @Override
        protected boolean shouldRun() {
            return true;
        }
        @Override
        protected boolean shouldPerformWeightValidation() { return true; }
    }

    /**
     * Returned by getLogger so the base test class logs under this suite's name.
     */
    private static final Logger LOGGER = Logger.getLogger(TwinCompanionProviderSaTestSuite.class);
}
