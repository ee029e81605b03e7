/*
 * Exercises PreDispatchWorkAssignmentComponent, which turns a worker-to-move assignment into a
 * pending-dispatch work assignment (WA) and links the move's work instructions (WIs) to it. Each
 * test builds a quay-crane inventory model with one move or a twin pair, adds an AGV in pool
 * "AGV_POOL" and writes the model. It then wraps the first WI in an AhtMove paired with that AGV
 * and marks the assignment as assigned. preDispatch runs inside one harness session, and a later
 * session reloads the WIs, unit facility visits and CHE to check what was persisted. The two
 * private runners subclass the component anonymously to inject a test config provider and a
 * scheduler model keyed on the pool; the twin-load runner also injects mocked candidate moves.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.model.TwinWiFromDifferentBlockDispatchOrderSelector;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.WorkerJobAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class PreDispatchWorkAssignmentComponentSaTestSuite extends BaseN4Test implements HtSchedulerMixin {

    /**
     * Declares the CHE, crane-inventory and work-instruction fixtures this suite depends on, as an
     * immutable list.
     */
    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE, WorkInstructionFixture.INSTANCE);
    }

    /**
     * Single discharge: the WI is expected to end up linked to the returned pending-dispatch WA,
     * with the AGV as its intended CHE.
     */
    @Test
    public void testPreDispatchDischarge() {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();
        // The pool created with this AGV is the one read back below through lastPool() to key the
        // scheduler model.
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        harness().writeModel(modelBuilder);
        // WI gkeys are read from the builder after the model is written and are then used to
        // reload entities in later sessions.
        Long wiGkey = modelBuilder.move(0).getWiGkey();
        IAhtMove move = new AhtMove(wiGkey, modelBuilder.move(0).getUnitId());
        move.setMoveKind(new MoveKind("DSCH"));
        IAhtWorker worker = new AhtWorker(agv.getCheGkey(), agv.getCheName());
        // The worker is built from the AGV's gkey and name, and 0.0 is passed as the third
        // constructor argument.
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 0.0);
        // The assignment is flagged as assigned before it reaches the component, as in every test
        // here.
        assignment.markAssigned();
        // runPreDispatch already asserts that the WA is non-null and PENDING_DISPATCH, and it
        // returns the WA's gkey so the link check below can compare against it.
        Long itvWaGkey = runPreDispatch(modelBuilder.getCheModel().lastPool().getPoolGkey(), assignment, null);
        assertWiPreDispatched(wiGkey, itvWaGkey, agv.getCheGkey());
    }

    /**
     * Single load: besides the WI-to-WA link, a load move is expected to leave the WI's decking
     * restriction and the unit's yard stowage type at TRANSFER_DIRECT.
     */
    @Test
    public void testPreDispatchLoad() {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        harness().writeModel(modelBuilder);
        Long wiGkey = modelBuilder.move(0).getWiGkey();
        IAhtMove move = new AhtMove(wiGkey, modelBuilder.move(0).getUnitId());
        move.setMoveKind(new MoveKind("LOAD"));
        IAhtWorker worker = new AhtWorker(agv.getCheGkey(), agv.getCheName());
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 0.0);
        assignment.markAssigned();
        Long itvWaGkey = runPreDispatch(modelBuilder.getCheModel().lastPool().getPoolGkey(), assignment, null);
        assertWiPreDispatched(wiGkey, itvWaGkey, agv.getCheGkey());

        // Check decking restriction and stowage type of wi1
        harness().session().openAndRun(() -> {
            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey);
            Assert.assertEquals("wi1 decking restriction should be TRANSFER_DIRECT", DeckingRestrictionEnum.TRANSFER_DIRECT, wi.getWiDeckingRestrict());

            // The UFV is reloaded by the gkey held in the builder, so the assertion sees the state
            // that preDispatch persisted, not the builder's copy.
            UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(0).getUfv().getUfvGkey());
            Assert.assertEquals("UFV1 stowage type should be TRANSFER_DIRECT", YardStowRqmntEnum.TRANSFER_DIRECT, ufv.getUfvYardStowageType());
        });
    }

    /**
     * Twin discharge: one AhtMove carries both WIs, and both are expected to share one WA and one
     * intended CHE.
     */
    @Test
    public void testPreDispatchTwinDischarge() {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinDischargeMove();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        harness().writeModels(modelBuilder);
        Long wiGkey1 = modelBuilder.move(0).getWiGkey();
        Long wiGkey2 = modelBuilder.move(1).getWiGkey();
        AhtMove move = new AhtMove(wiGkey1, modelBuilder.move(0).getUnitId());
        // The second twin WI is attached as a related move key, so a single assignment covers the
        // pair.
        move.addRelatedMoveKey(wiGkey2);
        move.setMoveKind(new MoveKind("DSCH"));
        IAhtWorker worker = new AhtWorker(agv.getCheGkey(), agv.getCheName());
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 0.0);
        assignment.markAssigned();
        // The returned WA gkey is not needed here; assertTwinsPreDispatched compares the two WIs'
        // WAs with each other instead.
        runPreDispatch(modelBuilder.getCheModel().lastPool().getPoolGkey(), assignment, null);
        assertTwinsPreDispatched(wiGkey1, wiGkey2, agv.getCheGkey(), false);
    }

    /**
     * Twin load: same shape as the twin discharge test, with move kind LOAD.
     */
    @Test
    public void testPreDispatchTwinLoad() {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinLoadMove();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        harness().writeModels(modelBuilder);
        Long wiGkey1 = modelBuilder.move(0).getWiGkey();
        Long wiGkey2 = modelBuilder.move(1).getWiGkey();
        AhtMove move = new AhtMove(wiGkey1, modelBuilder.move(0).getUnitId());
        move.addRelatedMoveKey(wiGkey2);
        move.setMoveKind(new MoveKind("LOAD"));
        IAhtWorker worker = new AhtWorker(agv.getCheGkey(), agv.getCheName());
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 0.0);
        assignment.markAssigned();
        runPreDispatch(modelBuilder.getCheModel().lastPool().getPoolGkey(), assignment, null);
        assertTwinsPreDispatched(wiGkey1, wiGkey2, agv.getCheGkey(), false);
    }

    /**
     * A WI already pre-dispatched to a pending WA must not get a new one: preDispatch is expected
     * to return null and the WI must keep its earlier WA.
     */
    @Test
    public void testPreDispatchForMoveWithActiveAssignment() {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMove();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        harness().writeModels(modelBuilder);
        AhtMove move = new AhtMove(modelBuilder.lastMove().getWiGkey(), modelBuilder.lastMove().getUnitId());
        move.setMoveKind(new MoveKind("LOAD"));
        IAhtWorker worker = new AhtWorker(agv.getCheGkey(), agv.getCheName());
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 0.0);
        assignment.markAssigned();

        // Link no-active work assignment to the WI
        Serializable activeWaGkey = session().openAndGet(() -> {
            // Builds the earlier state directly through the managers, in its own session, and
            // returns the WA key for the final comparison.
            WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(Che.hydrate(agv.getCheGkey()), WaMovePurposeEnum.ITV_RECEIVE);
            // Arguments are SINGLE execution order, true, and two identical pairs of ROWLOW
            // location with the synchronous transfer type.
            getControlManager().preDispatchUnitMoveToPendingAssignment(WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey()),
                    workAssignment, JobExecutionOrderEnum.SINGLE, true, TransferLocationEnum.ROWLOW,
                    QueueServerClass.getSynchronousTransferType(), TransferLocationEnum.ROWLOW, QueueServerClass.getSynchronousTransferType());
            return workAssignment.getPrimaryKey();
        });

        // Run PreDispatch - no new WA should be created since same active WI has a link to no-active work assignment
        session().openAndRun(() -> {
            // A plain component is used here, without the config-provider and model overrides that
            // runPreDispatch installs, and no non-null assertion is made.
            WorkAssignment wa = new PreDispatchWorkAssignmentComponent().preDispatch(assignment);
            Assert.assertNull(wa);
        });

        // Check WI still  linked to old work assignment
        session().openAndRun(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(modelBuilder.lastMove().getWiGkey());
            // Compares against the key captured when the earlier WA was created.
            Assert.assertEquals(activeWaGkey, wi.getWiItvWorkAssignment().getWorkassignmentGkey());
        });
    }

    /**
     * Twin variant of the test above: only the second twin WI is linked to a pending WA
     * beforehand, yet preDispatch on the assignment keyed by the first WI must still return null.
     */
    @Test
    public void testPreDispatchForTwinWithActiveAssignment() {
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinDischargeMove();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        harness().writeModels(modelBuilder);
        Long wiGkey1 = modelBuilder.move(0).getWiGkey();
        Long wiGkey2 = modelBuilder.move(1).getWiGkey();
        AhtMove move = new AhtMove(wiGkey1, modelBuilder.move(0).getUnitId());
        move.addRelatedMoveKey(wiGkey2);
        move.setMoveKind(new MoveKind("DSCH"));
        IAhtWorker worker = new AhtWorker(agv.getCheGkey(), agv.getCheName());
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 0.0);
        assignment.markAssigned();

        // Link no-active work assignment to the twin WI child
        Serializable activeWaGkey = session().openAndGet(() -> {
            // The pending WA is attached to the second WI only, so the first WI starts with no ITV
            // WA.
            WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(Che.hydrate(agv.getCheGkey()), WaMovePurposeEnum.ITV_RECEIVE);
            WorkInstruction twinWi = WorkInstruction.hydrate(wiGkey2);
            Assert.assertNotNull(twinWi);
            getControlManager().preDispatchUnitMoveToPendingAssignment(twinWi,
                    workAssignment, JobExecutionOrderEnum.SINGLE, true, TransferLocationEnum.ROWLOW,
                    QueueServerClass.getSynchronousTransferType(), TransferLocationEnum.ROWLOW, QueueServerClass.getSynchronousTransferType());
            return workAssignment.getPrimaryKey();
        });

        // Run PreDispatch - no new WA should be created since same active WI's twin has a link to no-active work assignment
        session().openAndRun(() -> {
            WorkAssignment wa = new PreDispatchWorkAssignmentComponent().preDispatch(assignment);
            TestCase.assertNull(wa);
        });

        // Check WI1 is not linked to a new work assignment
        session().openAndRun(() -> {
            // The first WI must stay untouched: no ITV WA link and its ITV dispatch state flag
            // still false.
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey1);
            Assert.assertNotNull(wi);
            TestCase.assertNull("WI should not be linked to any WA", wi.getWiItvWorkAssignment());
            Assert.assertFalse("WI's ecStateItvDispatch should be false ", wi.getWiEcStateItvDispatch());
        });
    }

    /**
     * Run pre-dispatch for twins which cannot be done in parallel. Verify both WIs have the same WA and the WA is assigned to the correct AGV.
     */
    @Test
    public void testPreDispatchTwinsNonePossibleAsSecondViaDirect() {
        // Neither mocked twin allows async handling as the second twin; both WIs are expected to
        // share one WA and both to switch from NONE and EITHER to TRANSFER_DIRECT.
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinLoadMove();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        harness().writeModels(modelBuilder);
        Long wiGkey1 = modelBuilder.move(0).getWiGkey();
        Long wiGkey2 = modelBuilder.move(1).getWiGkey();
        // The mocks are never verified, so the call counts below act only as upper limits: a call
        // beyond the maximum throws, while fewer calls pass.
        IHtCandidateMove move1 = EasyMock.createMock(IHtCandidateMove.class);
        IHtCandidateMove move2 = EasyMock.createMock(IHtCandidateMove.class);
        // times(1, 2) limits each getWiGkey to two calls; getHtCandidateMove in the runner calls
        // move1.getWiGkey on every lookup, so with one lookup per twin move1's count reaches 2,
        // and a third lookup would fail.
        EasyMock.expect(move1.getWiGkey()).andReturn(wiGkey1).times(1, 2);
        EasyMock.expect(move2.getWiGkey()).andReturn(wiGkey2).times(1, 2);
        // Each mock answers getAllowedAsyncIfSecondTwin once; a second query on either mock would
        // throw.
        EasyMock.expect(move1.getAllowedAsyncIfSecondTwin()).andReturn(false).once();
        EasyMock.expect(move2.getAllowedAsyncIfSecondTwin()).andReturn(false).once();
        EasyMock.replay(move1, move2);
        AhtMove move = new AhtMove(wiGkey1, modelBuilder.move(0).getUnitId());
        move.addRelatedMoveKey(wiGkey2);
        move.setMoveKind(new MoveKind("LOAD"));
        IAhtWorker worker = new AhtWorker(agv.getCheGkey(), agv.getCheName());
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 0.0);
        assignment.markAssigned();

        // Records the starting state, NONE and EITHER, so the assertions after pre-dispatch show a
        // change rather than a preset value.
        harness().session().openAndRun(() -> {
            // Check decking restriction and stowage type
            WorkInstruction wi1 = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey1);
            WorkInstruction wi2 = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey2);
            Assert.assertEquals("wi1 decking restriction should initially be NONE", DeckingRestrictionEnum.NONE, wi1.getWiDeckingRestrict());
            Assert.assertEquals("wi2 decking restriction should initially be NONE", DeckingRestrictionEnum.NONE, wi2.getWiDeckingRestrict());

            UnitFacilityVisit ufv1 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(0).getUfv().getUfvGkey());
            UnitFacilityVisit ufv2 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(1).getUfv().getUfvGkey());
            Assert.assertEquals("UFV1 stowage type should be EITHER", YardStowRqmntEnum.EITHER, ufv1.getUfvYardStowageType());
            Assert.assertEquals("UFV2 stowage type should be EITHER", YardStowRqmntEnum.EITHER, ufv2.getUfvYardStowageType());
        });

        // false means no twin set is registered as collected separately, so
        // assertTwinsPreDispatched below also requires a shared WA.
        runPreDispatchForTwinVesselLoads(modelBuilder.getCheModel().lastPool().getPoolGkey(), assignment, move1, move2, false);
        assertTwinsPreDispatched(wiGkey1, wiGkey2, agv.getCheGkey(), false);
        harness().session().openAndRun(() -> {
            // Check decking restriction and stowage type
            WorkInstruction wi1 = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey1);
            WorkInstruction wi2 = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey2);
            Assert.assertEquals("wi1 decking restriction should be TRANSFER_DIRECT", DeckingRestrictionEnum.TRANSFER_DIRECT, wi1.getWiDeckingRestrict());
            Assert.assertEquals("wi2 decking restriction should be TRANSFER_DIRECT", DeckingRestrictionEnum.TRANSFER_DIRECT, wi2.getWiDeckingRestrict());

            UnitFacilityVisit ufv1 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(0).getUfv().getUfvGkey());
            UnitFacilityVisit ufv2 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(1).getUfv().getUfvGkey());
            Assert.assertEquals("UFV1 stowage type should be TRANSFER_DIRECT", YardStowRqmntEnum.TRANSFER_DIRECT, ufv1.getUfvYardStowageType());
            Assert.assertEquals("UFV2 stowage type should be TRANSFER_DIRECT", YardStowRqmntEnum.TRANSFER_DIRECT, ufv2.getUfvYardStowageType());
        });
    }

    /**
     * Run pre-dispatch for twins when second WI isn't feasible to be handled via TRANSFER_DIRECT.
     * Both WIs should have the same WA and the WA is assigned to the correct AGV.
     */
    @Test
    public void testPreDispatchTwinWiNotFeasibleAsSecondViaDirect() {
        // Only the first mock allows async as the second twin; the expected result matches the
        // both-false case: shared WA and TRANSFER_DIRECT on both WIs and units.
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneTwinLoadMove();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        harness().writeModels(modelBuilder);
        Long wiGkey1 = modelBuilder.move(0).getWiGkey();
        Long wiGkey2 = modelBuilder.move(1).getWiGkey();
        IHtCandidateMove move1 = EasyMock.createMock(IHtCandidateMove.class);
        IHtCandidateMove move2 = EasyMock.createMock(IHtCandidateMove.class);
        EasyMock.expect(move1.getWiGkey()).andReturn(wiGkey1).times(1, 2);
        EasyMock.expect(move2.getWiGkey()).andReturn(wiGkey2).times(1, 2);
        // This true/false split is the only difference from the previous test's setup.
        EasyMock.expect(move1.getAllowedAsyncIfSecondTwin()).andReturn(true).once();
        EasyMock.expect(move2.getAllowedAsyncIfSecondTwin()).andReturn(false).once();
        EasyMock.replay(move1, move2);
        AhtMove move = new AhtMove(wiGkey1, modelBuilder.move(0).getUnitId());
        move.addRelatedMoveKey(wiGkey2);
        move.setMoveKind(new MoveKind("LOAD"));
        IAhtWorker worker = new AhtWorker(agv.getCheGkey(), agv.getCheName());
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 0.0);
        assignment.markAssigned();

        harness().session().openAndRun(() -> {
            // Check decking restriction and stowage type
            WorkInstruction wi1 = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey1);
            WorkInstruction wi2 = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey2);
            Assert.assertEquals("wi1 decking restriction should initially be NONE", DeckingRestrictionEnum.NONE, wi1.getWiDeckingRestrict());
            Assert.assertEquals("wi2 decking restriction should initially be NONE", DeckingRestrictionEnum.NONE, wi2.getWiDeckingRestrict());

            UnitFacilityVisit ufv1 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(0).getUfv().getUfvGkey());
            UnitFacilityVisit ufv2 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(1).getUfv().getUfvGkey());
            Assert.assertEquals("UFV1 stowage type should be EITHER", YardStowRqmntEnum.EITHER, ufv1.getUfvYardStowageType());
            Assert.assertEquals("UFV2 stowage type should be EITHER", YardStowRqmntEnum.EITHER, ufv2.getUfvYardStowageType());
        });

        // Same runner call and flag as the previous test, so the twins again go through the
        // non-separate path.
        runPreDispatchForTwinVesselLoads(modelBuilder.getCheModel().lastPool().getPoolGkey(), assignment, move1, move2, false);
        assertTwinsPreDispatched(wiGkey1, wiGkey2, agv.getCheGkey(), false);
        harness().session().openAndRun(() -> {
            // Check decking restriction and stowage type
            WorkInstruction wi1 = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey1);
            WorkInstruction wi2 = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey2);
            Assert.assertEquals("wi1 decking restriction should be TRANSFER_DIRECT", DeckingRestrictionEnum.TRANSFER_DIRECT, wi1.getWiDeckingRestrict());
            Assert.assertEquals("wi2 decking restriction should be TRANSFER_DIRECT", DeckingRestrictionEnum.TRANSFER_DIRECT, wi2.getWiDeckingRestrict());

            UnitFacilityVisit ufv1 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(0).getUfv().getUfvGkey());
            UnitFacilityVisit ufv2 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(1).getUfv().getUfvGkey());
            Assert.assertEquals("UFV1 stowage type should be TRANSFER_DIRECT", YardStowRqmntEnum.TRANSFER_DIRECT, ufv1.getUfvYardStowageType());
            Assert.assertEquals("UFV2 stowage type should be TRANSFER_DIRECT", YardStowRqmntEnum.TRANSFER_DIRECT, ufv2.getUfvYardStowageType());
        });
    }

    /**
     * Run pre-dispatch for twins when both WI are planned from different holding block and they are able to be handled via TRANSFER_RACK Block.
     * Both WIs should have the same intended AGV; the second unit's stowage type becomes TRANSFER_RACK.
     */
    @Test
    public void testPreDispatchTwinFromDifferentBlocksViaRack() {
        // Twins planned from different RTG blocks, both allowing async, are registered to be
        // collected separately; they keep one intended CHE, but only the second unit's stowage
        // type becomes TRANSFER_RACK.
        QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();
        CheBuilder agv = modelBuilder.getCheModel().createAgv().withPool("AGV_POOL");
        harness().writeModels(modelBuilder);
        Long wiGkey1 = modelBuilder.move(0).getWiGkey();
        Long wiGkey2 = modelBuilder.move(1).getWiGkey();
        IHtCandidateMove move1 = EasyMock.createMock(IHtCandidateMove.class);
        IHtCandidateMove move2 = EasyMock.createMock(IHtCandidateMove.class);
        // anyTimes is needed here, because with the different-blocks flag the runner calls
        // getWiGkey on both mocks once while building the twin set, and every getHtCandidateMove
        // lookup calls move1.getWiGkey again.
        EasyMock.expect(move1.getWiGkey()).andReturn(wiGkey1).anyTimes();
        EasyMock.expect(move2.getWiGkey()).andReturn(wiGkey2).anyTimes();
        EasyMock.expect(move1.getAllowedAsyncIfSecondTwin()).andReturn(true).once();
        EasyMock.expect(move2.getAllowedAsyncIfSecondTwin()).andReturn(true).once();
        EasyMock.replay(move1, move2);
        AhtMove move = new AhtMove(wiGkey1, modelBuilder.move(0).getUnitId());
        move.addRelatedMoveKey(wiGkey2);
        move.setMoveKind(new MoveKind("LOAD"));
        IAhtWorker worker = new AhtWorker(agv.getCheGkey(), agv.getCheName());
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 0.0);
        assignment.markAssigned();

        // true registers both WI gkeys with the model before preDispatch runs.
        runPreDispatchForTwinVesselLoads(modelBuilder.getCheModel().lastPool().getPoolGkey(), assignment, move1, move2, true);
        // true drops the shared-WA check, since separately collected twins are not required to
        // share one WA.
        assertTwinsPreDispatched(wiGkey1, wiGkey2, agv.getCheGkey(), true);
        harness().session().openAndRun(() -> {
            // Check decking restriction and stowage type
            WorkInstruction wi1 = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey1);
            WorkInstruction wi2 = (WorkInstruction) getEntity(WorkInstruction.class, wiGkey2);
            // Both WIs still get the TRANSFER_DIRECT decking restriction; only the second unit's
            // stowage type differs.
            Assert.assertEquals("wi1 decking restriction should be TRANSFER_DIRECT", DeckingRestrictionEnum.TRANSFER_DIRECT, wi1.getWiDeckingRestrict());
            Assert.assertEquals("wi2 decking restriction should be TRANSFER_DIRECT", DeckingRestrictionEnum.TRANSFER_DIRECT, wi2.getWiDeckingRestrict());

            UnitFacilityVisit ufv1 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(0).getUfv().getUfvGkey());
            UnitFacilityVisit ufv2 = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, modelBuilder.move(1).getUfv().getUfvGkey());
            Assert.assertEquals("UFV1 stowage type should be TRANSFER_DIRECT", YardStowRqmntEnum.TRANSFER_DIRECT, ufv1.getUfvYardStowageType());
            Assert.assertEquals("UFV2 stowage type should be TRANSFER_RACK", YardStowRqmntEnum.TRANSFER_RACK, ufv2.getUfvYardStowageType());

        });
    }

    //------------Private Methods ------------- //

    /**
     * Run pre-dispatch and verify a pending dispatch WA is returned
     */
    private Long runPreDispatch(final Long inChePoolGkey, IWorkerJobAssignment inAssignment, TwinWiFromDifferentBlockDispatchOrderSelector inSelector) {
        // A fresh model is built on each call from the pool gkey and the current time; the
        // anonymous subclass returns this same instance from getModel and a new test config
        // provider on each getConfigProvider call.
        final IHtSchedulerModel model = new HtSchedulerModel(inChePoolGkey, new Date());
        PreDispatchWorkAssignmentComponent component = new PreDispatchWorkAssignmentComponent() {
            @Override
            public IHtSchedulerConfigProvider getConfigProvider() {
                return new TestHtSchedulerConfigProvider();
            }

            @Override
            public IHtSchedulerModel getModel() {
                return model;
            }
        };
        // preDispatch and its assertions run inside one session; only the gkey leaves it, so
        // callers reopen a session to inspect the entities.
        return harness().session().openAndGet(() -> {
            WorkAssignment wa = component.preDispatch(inAssignment);
            Assert.assertNotNull("WA should not be null", wa);
            Assert.assertEquals("WA should be pending dispatch", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
            return wa.getWorkassignmentGkey();
        });
    }

    /**
     * Same as runPreDispatch, but also lets the test fix each twin's candidate move and, when
     * twins come from different blocks, register them in the model before dispatching.
     */
    private Long runPreDispatchForTwinVesselLoads(final Long inChePoolGkey, IWorkerJobAssignment inAssignment, IHtCandidateMove inMove1, IHtCandidateMove inMove2, boolean inTwinsFromDifferentBlocks) {
        final IHtSchedulerModel model = new HtSchedulerModel(inChePoolGkey, new Date());
        if (inTwinsFromDifferentBlocks) {
            // ImmutableSet rejects null elements, so both mocks must return a non-null WI gkey
            // here.
            model.addTwinWisToBeCollectedSeparately(ImmutableSet.of(inMove1.getWiGkey(), inMove2.getWiGkey()));
        }
        PreDispatchWorkAssignmentComponent component = new PreDispatchWorkAssignmentComponent() {
            @Override
            public IHtSchedulerConfigProvider getConfigProvider() {
                return new TestHtSchedulerConfigProvider();
            }

            @Override
            public IHtSchedulerModel getModel() {
                return model;
            }

            @Override
            protected IHtCandidateMove getHtCandidateMove(Long inWiGkey) {
                // Any key other than move1's gkey, including null, maps to move2; each lookup
                // spends one getWiGkey call on move1.
                return Objects.equals(inWiGkey, inMove1.getWiGkey()) ? inMove1 : inMove2;
            }
        };
        return harness().session().openAndGet(() -> {
            WorkAssignment wa = component.preDispatch(inAssignment);
            Assert.assertNotNull("WA should not be null", wa);
            Assert.assertEquals("WA should be pending dispatch", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
            return wa.getWorkassignmentGkey();
        });
    }

    /**
     * Check WI is correctly associated with the new WA
     */
    private void assertWiPreDispatched(final Long inWiGkey, final Long inItvWaGkey, final Long inAgvCheGkey) {
        // Checks the whole link chain: WI to WA by gkey, WI to intended CHE, the WA's CHE against
        // that CHE, the CHE's gkey against the AGV, and the CHE's WA collection containing the WA.
        harness().session().openAndRun(() -> {
            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey);
            Che intendedChe = wi.getWiIntendedChe();
            WorkAssignment itvWa = wi.getWiItvWorkAssignment();

            Assert.assertNotNull("ITV WA should not be null", itvWa);
            Assert.assertEquals("ITV WA should match WA created by preDispatch", inItvWaGkey, itvWa.getWorkassignmentGkey());
            Assert.assertNotNull("Intended Che should not be null", intendedChe);
            Assert.assertEquals("ITV WA Che should match intended Che", intendedChe, itvWa.getWorkassignmentChe());

            Assert.assertEquals("Intended Che should match expected AGV", inAgvCheGkey, intendedChe.getCheGkey());
            Assert.assertTrue("Intended Che should have expected WA", intendedChe.getCheWorkAssignments().contains(itvWa));
        });
    }

    /**
     * Reloads both twins in a new session; both must share the intended CHE and, unless twins come
     * from different blocks, the same ITV WA.
     */
    private void assertTwinsPreDispatched(final Long inWiGkey1, final Long inWiGkey2, final Long inAgvCheGkey, boolean inTwinsFromDifferentBlocks) {
        harness().session().openAndRun(() -> {
            WorkInstruction wi1 = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey1);
            WorkInstruction wi2 = (WorkInstruction) getEntity(WorkInstruction.class, inWiGkey2);
            Che intendedChe1 = wi1.getWiIntendedChe();
            Che intendedChe2 = wi2.getWiIntendedChe();
            WorkAssignment itvWa1 = wi1.getWiItvWorkAssignment();
            WorkAssignment itvWa2 = wi2.getWiItvWorkAssignment();

            Assert.assertNotNull("WI 1 should not be null", wi1);
            Assert.assertNotNull("WI 2 should not be null", wi2);
            // Only the first WI's WA is checked for presence, CHE and membership; the second is
            // covered by the equality check when that check runs.
            Assert.assertNotNull("ITV WA should not be null", itvWa1);
            if (!inTwinsFromDifferentBlocks) {
                Assert.assertEquals("ITV WA of both WIs should match", itvWa1, itvWa2);
            }
            Assert.assertNotNull("Intended Che should not be null", intendedChe1);
            Assert.assertEquals("Intended Che of both WIs should match", intendedChe1, intendedChe2);
            Assert.assertEquals("ITV WA Che should match intended Che", intendedChe1, itvWa1.getWorkassignmentChe());

            Assert.assertEquals("Intended Che should match expected AGV", inAgvCheGkey, intendedChe1.getCheGkey());

            Assert.assertTrue("Intended Che should have expected WA", intendedChe1.getCheWorkAssignments().contains(itvWa1));

        });
    }

    /**
     * Looked up by bean name on each call; used only inside sessions, to build a pending WA before
     * preDispatch runs.
     */
    protected IWorkAssignmentManager getWorkAssignmentManager() {
        return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
    }

    /**
     * Looked up by bean name on each call; used only inside sessions, to link a WI to the pending
     * WA built in the active-assignment tests.
     */
    protected IControlManager getControlManager() {
        return (IControlManager) Roastery.getBean("controlManager");
    }


}
