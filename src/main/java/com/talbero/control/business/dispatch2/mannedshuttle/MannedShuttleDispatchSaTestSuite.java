/*
 * Drives the manned shuttle dispatcher against straddle-carrier moves built in test models and
 * checks which moves it dispatches or fails. Each test runs in the same order: build a crane
 * inventory or WI model with straddles in pool "SC_POOL", write it through the harness, lay out
 * the yard, then create scheduled ItvMoves inside a session that pair work instructions with CHEs.
 * Only the move gkeys leave that session; they are handed to the dispatcher run and to the
 * dispatched or failed assertions, and later sessions re-read the work instructions to check their
 * to-positions. The positive cases cover single and twin discharge, load and yard moves. The
 * negative cases cover blocked yard targets and moves whose WI gkey is null. The last test calls
 * the control manager's transfer-zone decking directly.
 */
package com.talbero.control.business.dispatch2.mannedshuttle;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.control.business.itv.ItvMoveBuilder;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import static com.talbero.control.business.ControlTestUtils.findOrCreateWorkAssignment;
import static com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles;
import static com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory.setupInterBlockMoveForStraddles;
import static com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory.setupOneDischargeMoveForStraddles;
import static com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory.setupOneLoadMoveForStraddles;
import static com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory.setupTwinInterBlockMoveForStraddles;
import static com.talbero.control.testharness.model.WiModelFactory.setupOneInterBlockMoveForStraddles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every test repeats the same build, write, session and dispatch blocks, which is what the
 * Duplicates inspection would otherwise flag.
 */
@SuppressWarnings({"Duplicates", "ConstantConditions"})
public class MannedShuttleDispatchSaTestSuite extends BaseN4Test implements MannedShuttleDispatcherMixin {

    // The harness loads these fixtures for every test, so CHE, crane inventory, yard and work
    // instruction models can all be written by writeModels.
    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE, YardFixture.INSTANCE, WorkInstructionFixture.INSTANCE);
    }

    // A discharge whose yard target range is blocked: the dispatcher must fail the move, and the
    // WI's to-position must be switched to the fail-to-deck position.
    @Test
    public void testDischargeFailToDeck() {
        QuayCraneInventoryModelBuilder modelBuilder = craneInvBuilderWithSingleTrolleyForStraddles();

        final CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
        final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove = modelBuilder.createDischargeMoveLength20().moveToBackreach();

        // Temporarily blocking this range of block T is the only step that differs from the
        // passing discharge setups in testTwoDischarges, so it is what drives the failure path.
        modelBuilder.getYardModel().withTempBlocked(modelBuilder.getYardModel().range("T",1,3,1,2));

        // Models are persisted before the session blocks so that getEntity can find the WI and CHE
        // by the gkeys the builders hold; layoutYard runs after the write so the blocked range is
        // part of the laid-out yard.
        harness().writeModels(modelBuilder);
        layoutYard();

        // openAndGet returns the lambda's value once the session closes. Entities are used only
        // inside it, and just their gkeys are carried out for the dispatcher run and the later
        // checks.
        List<Serializable> itvMoveGkeys = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, dschMove.getWiGkey());
            Che che = getEntity(Che.class, cheBuilder.getCheGkey());
            // createScheduledItvMove returns the new move's gkey rather than the entity, so the
            // move is re-read with getEntity to get its gkey in the list type the assertions take.
            ItvMove move = getEntity(ItvMove.class, ItvMoveBuilder.createScheduledItvMove(wi, che));
            return ImmutableList.of(move.getItvmoveGkey());
        });

        runMannedShuttleDispatcher();
        assertMoveDispatchFailed(itvMoveGkeys);

        // A fresh session re-reads the WI so the check sees the state the dispatcher left behind,
        // not the copy loaded before the run.
        session().openAndRun(() -> {
            final WorkInstruction wi = getEntity(WorkInstruction.class, dschMove.getWiGkey());
            assertTrue("WI should be updated to FDEC block", wi.getWiToPosition().isFailToDeck());
        });
    }

    // The same blocked-target setup for an inter-block yard move: dispatch still fails, but unlike
    // the discharge case the WI's to-position must not become fail-to-deck.
    @Test
    public void testYardMoveFailedToDeck() {
        QuayCraneInventoryModelBuilder modelBuilder = setupInterBlockMoveForStraddles();

        final CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
        final QuayCraneInventoryModelBuilder.QcMoveBuilder yardMove = modelBuilder.lastMove();

        // The blocked range is in block T2 here, the target block of the yard move that
        // setupInterBlockMoveForStraddles builds.
        modelBuilder.getYardModel().withTempBlocked(modelBuilder.getYardModel().range("T2",1,3,1,2));

        harness().writeModels(modelBuilder);
        layoutYard();

        Long itvMoveGkey = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, yardMove.getWiGkey());
            Che che = getEntity(Che.class, cheBuilder.getCheGkey());
            ItvMove move = getEntity(ItvMove.class, ItvMoveBuilder.createScheduledItvMove(wi, che));
            return move.getItvmoveGkey();
        });

        runMannedShuttleDispatcher();
        assertMoveDispatchFailed(ImmutableList.of(itvMoveGkey));

        session().openAndRun(() -> {
            final WorkInstruction wi = getEntity(WorkInstruction.class, yardMove.getWiGkey());
            assertFalse("Yard move should not be updated to FDEC block", wi.getWiToPosition().isFailToDeck());
        });
    }

    // A discharge and a load, each given its own straddle, scheduled together and both expected to
    // be dispatched by a single dispatcher run.
    @Test
    public void testLoadAndDischarge() {
        QuayCraneInventoryModelBuilder modelBuilder = craneInvBuilderWithSingleTrolleyForStraddles();

        final CheBuilder cheBuilder1 = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
        final CheBuilder cheBuilder2 = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
        final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove = modelBuilder.createDischargeMoveLength20().moveToBackreach();
        // The load move needs a current yard position so that it has a pick-up location in block
        // T.
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove = modelBuilder.createLoadMove().withCurrentYardPosition(modelBuilder.coordinate("T", 1,1,1));

        harness().writeModels(modelBuilder);
        layoutYard();

        List<Serializable> itvMoveGkeys = session().openAndGet(() -> {
            WorkInstruction dschWi = getEntity(WorkInstruction.class, dschMove.getWiGkey());
            WorkInstruction loadWi = getEntity(WorkInstruction.class, loadMove.getWiGkey());
            Che che1 = getEntity(Che.class, cheBuilder1.getCheGkey());
            Che che2 = getEntity(Che.class, cheBuilder2.getCheGkey());
            ItvMove move1 = getEntity(ItvMove.class, ItvMoveBuilder.createScheduledItvMove(dschWi, che1));
            // Each move is paired with a different CHE; the two gkeys go into one list so a single
            // assertion covers both moves.
            ItvMove move2 = getEntity(ItvMove.class, ItvMoveBuilder.createScheduledItvMove(loadWi, che2));
            return ImmutableList.of(move1.getItvmoveGkey(), move2.getItvmoveGkey());
        });

        runMannedShuttleDispatcher();

        assertMoveDispatched(itvMoveGkeys);
    }

    // Two independent discharges on two straddles in one run; after dispatch, each WI's
    // to-position must be a waterside transfer point.
    @Test
    public void testTwoDischarges() {
        QuayCraneInventoryModelBuilder modelBuilder = craneInvBuilderWithSingleTrolleyForStraddles();

        final CheBuilder cheBuilder1 = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
        final CheBuilder cheBuilder2 = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
        modelBuilder.getYardModel();
        final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove1 = modelBuilder.createDischargeMoveLength20().moveToBackreach();
        final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove2 = modelBuilder.createDischargeMoveLength20().moveToBackreach();

        harness().writeModels(modelBuilder);
        layoutYard();

        List<Serializable> itvMoveGkeys = session().openAndGet(() -> {
            WorkInstruction wi1 = getEntity(WorkInstruction.class, dschMove1.getWiGkey());
            WorkInstruction wi2 = getEntity(WorkInstruction.class, dschMove2.getWiGkey());
            Che che1 = getEntity(Che.class, cheBuilder1.getCheGkey());
            Che che2 = getEntity(Che.class, cheBuilder2.getCheGkey());
            ItvMove move1 = getEntity(ItvMove.class, ItvMoveBuilder.createScheduledItvMove(wi1, che1));
            ItvMove move2 = getEntity(ItvMove.class, ItvMoveBuilder.createScheduledItvMove(wi2, che2));

            return ImmutableList.of(move1.getItvmoveGkey(), move2.getItvmoveGkey());
        });

        runMannedShuttleDispatcher();

        assertMoveDispatched(itvMoveGkeys);

        session().openAndRun(() -> {
            assertTrue("Wi pos not updated", getEntity(WorkInstruction.class, dschMove1.getWiGkey()).getWiToPosition().isWatersideTransferPoint());
            assertTrue("Wi pos not updated", getEntity(WorkInstruction.class, dschMove2.getWiGkey()).getWiToPosition().isWatersideTransferPoint());
        });
    }

    // The same two discharges, but the second move is created only after the first has been
    // dispatched. Each run is then checked on its own move, and at the end both WIs must hold
    // waterside transfer points, so the second run must leave the first dispatch intact.
    @Test
    public void testTwoDischargesTwoDispatches() {
        QuayCraneInventoryModelBuilder modelBuilder = craneInvBuilderWithSingleTrolleyForStraddles();

        final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove1 = modelBuilder.createDischargeMoveLength20().moveToBackreach();
        final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove2 = modelBuilder.createDischargeMoveLength20().moveToBackreach();

        final CheBuilder cheBuilder1 = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
        final CheBuilder cheBuilder2 = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");

        harness().writeModels(modelBuilder);
        layoutYard();

        Long itvMoveGkey1 = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, dschMove1.getWiGkey());
            Che che = getEntity(Che.class, cheBuilder1.getCheGkey());
            // Here the gkey returned by createScheduledItvMove is passed out as it is, without
            // loading the move.
            return ItvMoveBuilder.createScheduledItvMove(wi, che);
        });

        runMannedShuttleDispatcher();
        assertMoveDispatched(ImmutableList.of(itvMoveGkey1));

        // The second move is created in a new session after the first run, so it did not exist
        // when the dispatcher ran the first time.
        Long itvMoveGkey2 = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, dschMove2.getWiGkey());
            Che che = getEntity(Che.class, cheBuilder2.getCheGkey());
            return ItvMoveBuilder.createScheduledItvMove(wi, che);
        });

        runMannedShuttleDispatcher();
        assertMoveDispatched(ImmutableList.of(itvMoveGkey2));

        session().openAndRun(() -> {
            assertTrue("Wi1 pos not updated", getEntity(WorkInstruction.class, dschMove1.getWiGkey()).getWiToPosition().isWatersideTransferPoint());
            assertTrue("Wi2 pos not updated", getEntity(WorkInstruction.class, dschMove2.getWiGkey()).getWiToPosition().isWatersideTransferPoint());
        });
    }

    // A discharge built by the factory helper instead of by hand; the WI must end up with a
    // waterside transfer point as its to-position.
    @Test
    public void testDispatchSingleDischargeMove() {
        QuayCraneInventoryModelBuilder modelBuilder = setupOneDischargeMoveForStraddles();
        // lastMove() is the discharge the factory created. It is moved to the backreach before
        // writeModels so the persisted move carries that change.
        modelBuilder.lastMove().moveToBackreach();

        final CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");

        harness().writeModels(modelBuilder);
        layoutYard();

        Long itvMoveGkey = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, modelBuilder.lastMove().getWiGkey());
            Che che = getEntity(Che.class, cheBuilder.getCheGkey());
            return ItvMoveBuilder.createScheduledItvMove(wi, che);
        });

        runMannedShuttleDispatcher();
        assertMoveDispatched(ImmutableList.of(itvMoveGkey));

        // lastMove() is resolved again here, so it must still be the same discharge; adding moves
        // to the builder after setup would change which WI is checked.
        session().openAndRun(() -> assertTrue("Wi pos not updated", getEntity(WorkInstruction.class, modelBuilder.lastMove().getWiGkey()).getWiToPosition().isWatersideTransferPoint()));

    }

    // Two 20-foot discharges twinned and carried by one straddle; both WIs must be dispatched and
    // both to-positions updated.
    @Test
    public void testDispatchTwinDischargeMove() {
        QuayCraneInventoryModelBuilder modelBuilder = craneInvBuilderWithSingleTrolleyForStraddles();

        final CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
        modelBuilder.getYardModel();

        final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove1 = modelBuilder.createDischargeMoveLength20().moveToBackreach();
        final QuayCraneInventoryModelBuilder.QcMoveBuilder dschMove2 = modelBuilder.createDischargeMoveLength20().moveToBackreach();
        // twinWith pairs the two model moves before they are written, which the twin ItvMove
        // creation below relies on.
        dschMove1.twinWith(dschMove2);

        harness().writeModels(modelBuilder);
        layoutYard();

        List<Serializable> itvMoveGkeys = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, dschMove1.getWiGkey());
            WorkInstruction twinWi = getEntity(WorkInstruction.class, dschMove2.getWiGkey());
            Che che = getEntity(Che.class, cheBuilder.getCheGkey());
            // createScheduledTwinItvMove returns the gkey of the main move; the twin move's gkey
            // is read back from the main move's twin link, so both halves are asserted.
            ItvMove move = getEntity(ItvMove.class, ItvMoveBuilder.createScheduledTwinItvMove(wi, twinWi, che));
            return ImmutableList.of(move.getItvmoveGkey(), move.getItvmoveTwinItvMoveGkey());
        });

        runMannedShuttleDispatcher();

        assertMoveDispatched(itvMoveGkeys);

        session().openAndRun(() -> {
            assertTrue("Wi pos not updated", getEntity(WorkInstruction.class, dschMove1.getWiGkey()).getWiToPosition().isWatersideTransferPoint());
            assertTrue("Twin pos not updated", getEntity(WorkInstruction.class, dschMove2.getWiGkey()).getWiToPosition().isWatersideTransferPoint());
        });
    }

    // A single load picked up from block T by one straddle, expected to be dispatched.
    @Test
    public void testDispatchSingleLoadMove() {
        QuayCraneInventoryModelBuilder modelBuilder = craneInvBuilderWithSingleTrolleyForStraddles();

        modelBuilder.createLoadMove().withCurrentYardPosition(modelBuilder.coordinate("T", 1,1,1));
        final CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");

        harness().writeModels(modelBuilder);
        layoutYard();

        Long itvMoveGkey = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, modelBuilder.lastMove().getWiGkey());
            Che che = getEntity(Che.class, cheBuilder.getCheGkey());
            return ItvMoveBuilder.createScheduledItvMove(wi, che);
        });

        runMannedShuttleDispatcher();
        assertMoveDispatched(ImmutableList.of(itvMoveGkey));
    }

    // Two 20-foot loads at different coordinates in block T, twinned and carried by one straddle;
    // both halves must be dispatched.
    @Test
    public void testDispatchTwinLoadMove() {
        QuayCraneInventoryModelBuilder modelBuilder = craneInvBuilderWithSingleTrolleyForStraddles();

        final CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(modelBuilder.coordinate("T", 1,1,1));
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(modelBuilder.coordinate("T", 1,2,1));
        loadMove1.twinWith(loadMove2);

        harness().writeModels(modelBuilder);
        layoutYard();

        List<Serializable> itvMoveGkeys = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, loadMove1.getWiGkey());
            WorkInstruction twinWi = getEntity(WorkInstruction.class, loadMove2.getWiGkey());
            Che che = getEntity(Che.class, cheBuilder.getCheGkey());
            ItvMove move = getEntity(ItvMove.class, ItvMoveBuilder.createScheduledTwinItvMove(wi, twinWi, che));
            return ImmutableList.of(move.getItvmoveGkey(), move.getItvmoveTwinItvMoveGkey());
        });

        runMannedShuttleDispatcher();
        assertMoveDispatched(itvMoveGkeys);
    }

    // A single inter-block yard move from the factory setup, with no blocked range, expected to be
    // dispatched; compare testYardMoveFailedToDeck.
    @Test
    public void testDispatchSingleYardMove() {
        QuayCraneInventoryModelBuilder modelBuilder = setupInterBlockMoveForStraddles();

        final CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");

        harness().writeModels(modelBuilder);
        layoutYard();

        Long itvMoveGkey = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, modelBuilder.lastMove().getWiGkey());
            Che che = getEntity(Che.class, cheBuilder.getCheGkey());
            return ItvMoveBuilder.createScheduledItvMove(wi, che);
        });

        runMannedShuttleDispatcher();
        assertMoveDispatched(ImmutableList.of(itvMoveGkey));
    }

    // A twin inter-block yard move. move(0) and move(1) are the two moves the factory set up, and
    // they become the main and twin WIs of one straddle move.
    @Test
    public void testDispatchTwinYardMove() {
        QuayCraneInventoryModelBuilder modelBuilder = setupTwinInterBlockMoveForStraddles();

        final CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");

        harness().writeModels(modelBuilder);
        layoutYard();

        List<Serializable> itvMoveGkeys = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, modelBuilder.move(0).getWiGkey());
            WorkInstruction twinWi = getEntity(WorkInstruction.class, modelBuilder.move(1).getWiGkey());
            Che che = getEntity(Che.class, cheBuilder.getCheGkey());
            ItvMove move = getEntity(ItvMove.class, ItvMoveBuilder.createScheduledTwinItvMove(wi, twinWi, che));
            return ImmutableList.of(move.getItvmoveGkey(), move.getItvmoveTwinItvMoveGkey());
        });

        runMannedShuttleDispatcher();
        assertMoveDispatched(itvMoveGkeys);
    }

    /////////////////////////////////////////////////////////NEGATIVE CASES///////////////////////////////////////////////////////////////

    @Test
    public void testNullWiGkey() {
        // Negative case: a scheduled move created with a null WI gkey must be failed by the
        // dispatcher, not dispatched.
        QuayCraneInventoryModelBuilder modelBuilder = setupOneLoadMoveForStraddles();

        final CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");

        harness().writeModels(modelBuilder);
        layoutYard();

        Long itvMoveGkey = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, modelBuilder.lastMove().getWiGkey());
            Che che = getEntity(Che.class, cheBuilder.getCheGkey());
            // createItvMove is called directly so the WI gkey can be set to null. The WI is still
            // loaded because its from-position name is used as the move's position, and the rest
            // of the fields (CHE, pool, time, yard, SCHEDULED status) match a normal scheduled
            // move.
            ItvMove move = ItvMoveBuilder.createItvMove(null, che.getCheGkey(), che.getCheShortName(), che.getChePool().getPoolGkey(), ArgoUtils.timeNow(), ContextHelper.getThreadYard(),
                                                        WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED, wi.getWiFromPosition().getPosName(), ControlItvMoveTwinCarryTypeEnum.NONE, 1);
            // Unlike createScheduledItvMove, createItvMove returns the move entity, so its gkey is
            // read off directly.
            return move.getItvmoveGkey();
        });

        runMannedShuttleDispatcher();
        assertMoveDispatchFailed(ImmutableList.of(itvMoveGkey));
    }

    // Negative case: a twin pair whose main move has a real WI but whose twin move has a null WI
    // gkey. Both halves are expected to fail dispatch.
    @Test
    public void testNullTwinWiGkey() {
        QuayCraneInventoryModelBuilder modelBuilder = craneInvBuilderWithSingleTrolleyForStraddles();

        final CheBuilder cheBuilder = modelBuilder.getCheModel().createStraddle().withPool("SC_POOL");
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(modelBuilder.coordinate("T", 1,1,1));
        final QuayCraneInventoryModelBuilder.QcMoveBuilder loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(modelBuilder.coordinate("T", 1,2,1));
        loadMove1.twinWith(loadMove2);

        harness().writeModels(modelBuilder);
        layoutYard();

        List<Serializable> itvMoveGkeys = session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, loadMove1.getWiGkey());
            WorkInstruction twinWi = getEntity(WorkInstruction.class, loadMove2.getWiGkey());
            Che che = getEntity(Che.class, cheBuilder.getCheGkey());
            ItvMove move = ItvMoveBuilder.createItvMove(wi.getWiGkey(), che.getCheGkey(), che.getCheShortName(), che.getChePool().getPoolGkey(), ArgoUtils.timeNow(), ContextHelper.getThreadYard(),
                                                        WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED, wi.getWiFromPosition().getPosName(), ControlItvMoveTwinCarryTypeEnum.NONE, 1);
            // The twin half has a null WI gkey and otherwise repeats the main move's values,
            // except for the final argument.
            ItvMove twinMove = ItvMoveBuilder.createItvMove(null, che.getCheGkey(), che.getCheShortName(), che.getChePool().getPoolGkey(), ArgoUtils.timeNow(), ContextHelper.getThreadYard(),
                                                            WaMovePurposeEnum.UNKNOWN, ControlItvMoveStatusEnum.SCHEDULED, wi.getWiFromPosition().getPosName(), ControlItvMoveTwinCarryTypeEnum.NONE, 2);

            // The moves are linked both ways so that each half points at the other as its twin.
            move.setItvmoveTwinItvMoveGkey(twinMove.getItvmoveGkey());
            twinMove.setItvmoveTwinItvMoveGkey(move.getItvmoveGkey());

            // The second gkey is read back through the twin link just set, so the list holds the
            // two moves of the pair.
            return ImmutableList.of(move.getItvmoveGkey(), move.getItvmoveTwinItvMoveGkey());
        });

        runMannedShuttleDispatcher();
        assertMoveDispatchFailed(itvMoveGkeys);
    }

    // Calls the control manager's transfer-zone decking for a single yard move, using a work
    // assignment and a straddle, and expects a transfer WI that starts from block T2.
    @Test
    public void testTzDeckSingleYardMove() {
        WiModel wiModel = setupOneInterBlockMoveForStraddles();
        CheModel cheModel = wiModel.getCheModel();
        // che(0) is the first CHE already in the WI model; it takes the TRANSFER_OUT work
        // assignment, and the straddle created next is passed to the decking call.
        final CheBuilder asc1 = cheModel.che(0);
        final CheBuilder strad = cheModel.createStraddle();

        harness().writeModels(wiModel);
        layoutYard();

        // Create Work Assignments
        session().openAndRun(() -> {
            // This runs in its own session ahead of the decking call, so the work assignment
            // exists when the next session starts.
            WorkInstruction wi = getEntity(WorkInstruction.class, wiModel.lastMove().getWiGkey());
            Che asc = getEntity(Che.class, asc1.getCheGkey());
            findOrCreateWorkAssignment(asc, wi, WaMovePurposeEnum.TRANSFER_OUT);
        });

        session().openAndRun(() -> {
            // The control manager is fetched by bean name and cast to IControlManager.
            IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
            WorkInstruction wi = getEntity(WorkInstruction.class, wiModel.lastMove().getWiGkey());
            Che straddle = Che.hydrate(strad.getCheGkey());
            // The single WI is passed as a list, together with the abn gkey of the bin of its
            // to-position, a transfer type request from QueueServerClass, the REFINE redecking
            // preference, the straddle and URGENT urgency.
            List<WorkInstruction> wi2 = controlManager.findOrCreateRequiredTransferWorkInstruction(ImmutableList.of(wi), null, new ArrayList<>(),
                    wi.getWiToPosition().getPosBin().getAbnGkey(),QueueServerClass.getAsynchronousTransferTypeRequest(true),
                    null, false, TransferZoneRedeckingPreference.REFINE, straddle, QueueJob.JobUrgency.URGENT, false);
            assertNotNull(wi2);
            assertFalse("Tz decking should not fail to deck for decking to T2", wi2.isEmpty());
            // Only the first returned WI is checked: its from-position must lie in block T2.
            assertEquals("Move should be decked to a TP in T2", "T2", wi2.get(0).getWiFromPosition().getBlockName());
        });
    }
}
