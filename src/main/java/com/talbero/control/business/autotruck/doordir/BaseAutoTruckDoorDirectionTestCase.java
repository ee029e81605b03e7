/*
 * Base test support that builds quay-crane and yard scenarios for an automated truck (AGV) and an
 * ASC, then drives their workflows step by step while checking the container's (UFV's) door
 * direction at each stage. Scenario builders (single or twin discharge, single or twin inter-block
 * move) write the model, lay out the yard and set block direction, traffic direction and
 * parameters. Process methods then follow a fixed order: an unladen receive work assignment is
 * dispatched and completed, a laden delivery is dispatched, the AGV is advanced to the ASC, and
 * the ASC is advanced through lift, landing and order completion. The AGV builder stored by
 * setCheModel is shared state, so setCheModel must run before any dispatch or process helper.
 */
package com.talbero.control.business.autotruck.doordir;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.autotruck.BaseAutoTruckTwinTestCase;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtAsc;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderCompleted;
import com.talbero.control.esb.autodb.util.DoorDirectionCommon;
import com.talbero.control.testharness.JobStepConfigurationFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

public class BaseAutoTruckDoorDirectionTestCase extends BaseAutoTruckTwinTestCase {

    /**
     * Builder for the single automated truck created in setCheModel; every dispatch, correction
     * and cancel helper reads its gkey or name, so it is null until setCheModel runs.
     */
    protected CheBuilder _agv;
    /**
     * Block names used to build yard coordinates; the model builder's yard must contain blocks
     * with these names or the coordinate lookups in the scenario builders have nothing to resolve
     * to.
     */
    protected static final String BLOCK_NAME = "A";
    protected static final String TZ_BLOCK_NAME = "T";
    protected static final String BLOCK_NAME1 = "A1";
    protected static final String BLOCK_NAME2 = "A2";
    protected static final String BLOCK_NAME3 = "A3";

    /**
     * Registers the CHE, crane inventory, job step configuration and work instruction fixtures
     * with the harness, so tests built on this base can rely on all of them.
     */
    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE, JobStepConfigurationFixture.INSTANCE, WorkInstructionFixture.INSTANCE);
    }

    /**
     * Builds, in one session, a pending-dispatch work assignment of the given purpose for the
     * truck, typed AGV_ROW_RECEIVE with an IDLE SINGLE job step projection whose two times are 20
     * minutes and 20 seconds before now. The work instruction is then tied to the truck's ITV id
     * and to the new assignment, and the assignment's gkey is returned for later dispatch and
     * completion calls.
     */
    protected Long createPendingDispatchWaForSingleDisch(@NotNull Serializable inCheGkey, @NotNull Long inWiGkey, @NotNull WaMovePurposeEnum inMovePurpose) {
        return session().openAndGet(() -> {
            Che autoTruck = Che.getChe(inCheGkey);
            WorkAssignment wa =
                    ControlTestUtils.getWaManager().createPendingDispatchWorkAssignment(autoTruck, inMovePurpose);
            wa.updateJobType(CheInstructionTypeEnum.AGV_ROW_RECEIVE);
            JobExecutionOrderEnum jobExecutionOrder = JobExecutionOrderEnum.SINGLE;
            JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.IDLE, jobExecutionOrder, DateUtils.addMinutes(ArgoUtils.timeNow(), -20), DateUtils.addSeconds(ArgoUtils.timeNow(), -20));
            // The assertion fails the test early if the work instruction gkey does not resolve,
            // before it is linked to the assignment.
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Assert.assertNotNull(wi);
            wi.setItvFromItvId(autoTruck.getCheId());
            wi.updateWiItvWorkAssignment(wa);
            return wa.getWorkassignmentGkey();
        });
    }

    /**
     * Switches workflows off, then adds one automated truck in pool AGV_POOL and one ASC in pool
     * RTG that covers every block. The ASC covering every block is what lets dispatchNextWiToAsc
     * use findOneAsc for any destination block.
     */
    protected void setCheModel(@NotNull QuayCraneInventoryModelBuilder inModelBuilder) {
        AutomationTestUtils.disableWorkFlows();
        _agv = inModelBuilder.getCheModel().createAutoTruck().withPool("AGV_POOL");
        inModelBuilder.getCheModel().createAsc().coveringEveryBlock().withPool("RTG");
    }

    /**
     * Goes through every block of the model and keeps only transfer-zone blocks; each one gets
     * withStackStatus with the arguments 6 and 'D', and all other blocks are left unchanged.
     */
    protected void updateStackStatusToDirect(@NotNull QuayCraneInventoryModelBuilder inModelBuilder) {
        YardModel yardModel = inModelBuilder.getYardModel();
        inModelBuilder.getAllBlocks().stream()
                .filter(IBlockRange::isTransferZone)
                .forEach((blk) -> yardModel.withStackStatus(
                        yardModel.block(blk.getBlockName()), 6, 'D'));
    }

    /**
     * Runs the unladen leg of a single move: it creates the receive assignment, dispatches it,
     * asserts the dispatch, and completes the job. The discharge onto the AGV with the given door
     * direction happens only when the move is a vessel discharge and both the point-of-work and
     * quay crane gkeys are non-null. Inter-block callers pass null gkeys, so for them the door
     * direction argument is not used.
     */
    protected void dispatchAndCompleteUnladenItv(@NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove, @Nullable Long inPowGkey, @Nullable Long inQcGkey, @NotNull DoorDirectionEnum inDoorDirOnChe) throws BizViolation {
        Long itvReceiveWaGkey = createPendingDispatchWaForSingleDisch(_agv.getCheGkey(), inMove.getWiGkey(), WaMovePurposeEnum.ITV_RECEIVE);
        dispatchItvReceive(inMove.getWiGkey(), _agv.getCheGkey());
        assertItvDispatched(itvReceiveWaGkey);
        if (WiMoveKindEnum.VeslDisch.equals(inMove.getWiMoveKind()) && inPowGkey != null && inQcGkey != null) {
            dischargeSingleOnAgv(inPowGkey, inQcGkey, inMove, inDoorDirOnChe, _agv.getCheName());
        }
        completeItvJob(itvReceiveWaGkey);
    }

    /**
     * Builds one 20-foot discharge move into block A at coordinate (2, 1, 1) with the planned and
     * on-vessel door directions, then writes the models and lays out the yard. Block direction is
     * set only after layout, because updateBlockDirection hydrates persisted stack blocks. The
     * work instruction is read back through move(0), so the builder must hold no earlier moves.
     * The returned move builder is the same one stored as move(0).
     */
    protected QuayCraneInventoryModelBuilder.QcMoveBuilder createSingleDischargeMove(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inPlannedDoorDirection, @NotNull DoorDirectionEnum inUfvDoorDirOnVessel, @NotNull CompassDirectionEnum inBlockDirection) {
        YardModel yardModel = inModelBuilder.getYardModel();
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischMove = inModelBuilder.createDischargeMoveLength20()
                .withDestinationYardPosition(yardModel.coordinate(BLOCK_NAME, 2, 1, 1))
                .withPlannedDoorDirection(inPlannedDoorDirection)
                .withCurrentDoorDirection(inUfvDoorDirOnVessel);
        harness().writeModels(inModelBuilder, getDefaultConfigModel());
        layoutYard();
        updateBlockDirection(inModelBuilder, inBlockDirection);
        // Marks the discharge work instruction as a definite move in its own session before any
        // dispatch is attempted.
        session().openAndRun(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inModelBuilder.move(0).getWiGkey());
            wi.updateIsDefiniteMove(true);
        });
        return dischMove;
    }

    /**
     * Sets the same compass direction on every block of the model inside a single session. Each
     * stack block is hydrated by gkey, so the yard must already be written and laid out.
     */
    protected void updateBlockDirection(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull CompassDirectionEnum inBlockDirection) {
        session().openAndRun(() -> {
            for (IBlock block : inModelBuilder.getAllBlocks()) {
                StackBlock stackBlock = StackBlock.hydrate(block.getBlockGkey());
                stackBlock.updateStkblkDirection(inBlockDirection);
            }
        });
    }

    /**
     * Runs a complete single discharge: the unladen receive with the container placed on the AGV
     * at inDoorDirOnChe, a laden delivery dispatch that must target the move's work instruction,
     * and then the yard-side steps that check the door direction up to landing.
     */
    protected void processSingleDischarge(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inDoorDirOnChe, @NotNull DoorDirectionEnum inExpectedDoorDir) throws BizViolation {
        QuayCraneInventoryModelBuilder.QcMoveBuilder move = inModelBuilder.move(0);
        dispatchAndCompleteUnladenItv(move, inModelBuilder.getPowGkey(), inModelBuilder.getQcGKey(), inDoorDirOnChe);
        Long itvDeliverWaGkey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGkey, move.getWiGkey());
        processSingleMoveFromAutoTruckIntoStowageBlock(inModelBuilder, move, itvDeliverWaGkey, inDoorDirOnChe, inExpectedDoorDir);
    }

    /**
     * Like processSingleDischarge, but between the laden dispatch and the ASC steps the work
     * instruction on the truck is corrected to a new carry position and door direction. The UFV's
     * door direction is checked before the correction (inDoorDirOnChe) and after it
     * (inDoorDirToCorrect). The active assignment is then cancelled and a new laden delivery is
     * dispatched, so the yard steps run against the new assignment gkey and treat the corrected
     * direction as the on-truck direction.
     */
    protected void processSingleDischargeWithCorrectWiOnItv(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inDoorDirOnChe, @NotNull DoorDirectionEnum inDoorDirToCorrect,
                                                            @NotNull CarryPositionEnum inCarryPositionEnum, @NotNull DoorDirectionEnum inExpectedDoorDir) throws BizViolation {
        QuayCraneInventoryModelBuilder.QcMoveBuilder move = inModelBuilder.move(0);
        dispatchAndCompleteUnladenItv(move, inModelBuilder.getPowGkey(), inModelBuilder.getQcGKey(), inDoorDirOnChe);
        Long itvDeliverWaGkey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(itvDeliverWaGkey, move.getWiGkey());
        assertUfvDoorDirection(move.getUfv().getUfvGkey(), inDoorDirOnChe);
        correctWiOnItv(_agv.getCheGkey(), move.getWiGkey(), inCarryPositionEnum, inDoorDirToCorrect);
        assertUfvDoorDirection(move.getUfv().getUfvGkey(), inDoorDirToCorrect);
        cancelWaForChe(_agv.getCheName());
        Long newItvDeliverWaGkey = dispatchLadenItv(_agv.getCheGkey());
        assertLadenItvDispatchedToWi(newItvDeliverWaGkey, move.getWiGkey());
        processSingleMoveFromAutoTruckIntoStowageBlock(inModelBuilder, move, newItvDeliverWaGkey, inDoorDirToCorrect, inExpectedDoorDir);
    }

    /**
     * Moves the laden AGV past its arrival at the ASC, dispatches the transfer-in to the ASC and
     * advances the ASC past the lift, and only then sends the AGV's unloaded event, so the lift
     * has already happened when the truck reports unloading. Landing afterwards must always leave
     * the UFV at inExpectedDoorDir.
     */
    protected void processSingleMoveFromAutoTruckIntoStowageBlock(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove, @NotNull Long inItvWaGkey, @NotNull DoorDirectionEnum inDoorDirOnChe, @NotNull DoorDirectionEnum inExpectedDoorDir) {
        WorkflowExecution itvExecution = WorkflowExecution.create(harness().getUserForYard(), inItvWaGkey);
        itvExecution.advancePast(HandleAgvAtAscToUnload.class);
        Long ascWaGkey = dispatchNextWiToAsc(inModelBuilder, inMove);
        WorkflowExecution ascExecution = WorkflowExecution.create(harness().getUserForYard(), ascWaGkey);
        ascExecution.advancePast(HandleAscContainerLifted.class);
        itvExecution.next(new HandleAgvUnloadedAtAsc());
        // After the unload event, the door direction is kept as it was on the truck only when that
        // direction is relative and the planned direction is ANY. For example, with a relative
        // on-truck direction and planned ANY, the first check expects the on-truck value; with
        // planned NORTH, it expects inExpectedDoorDir at once.
        if (DoorDirectionCommon.isRelativeDirection(inDoorDirOnChe) && DoorDirectionEnum.ANY.equals(getPlannedDoorDir(inMove))) {
            assertUfvDoorDirection(inMove.getUfv().getUfvGkey(), inDoorDirOnChe);
        } else {
            assertUfvDoorDirection(inMove.getUfv().getUfvGkey(), inExpectedDoorDir);
        }
        ascExecution.next(new HandleAscContainerLanded());
        assertUfvDoorDirection(inMove.getUfv().getUfvGkey(), inExpectedDoorDir);
    }

    /**
     * In one session, finds the single ASC and the move's work instruction and takes the next work
     * instruction in its chain, which is the transfer leg the ASC carries out. It returns the gkey
     * of a TRANSFER_IN work assignment, found or created for that ASC. The assertion fails the
     * test if the chain has no next instruction.
     */
    protected Long dispatchNextWiToAsc(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove) {
        return session().openAndGet(() -> {
            Che asc = getEntity(Che.class, inModelBuilder.getCheModel().findOneAsc().getCheGkey());
            WorkInstruction wi = getEntity(WorkInstruction.class, inMove.getWiGkey());
            WorkInstruction transferWi = wi.getNextWorkInstruction();
            Assert.assertNotNull("Next work instruction not found for " + wi.describeWi(), transferWi);
            WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(asc, transferWi, WaMovePurposeEnum.TRANSFER_IN);
            return wa.getWorkassignmentGkey();
        });
    }

    /**
     * Places both twin discharges in block A at (1, 1, 1) and (1, 2, 1), differing only in the
     * second coordinate, so one ASC visit can take both from the same truck.
     */
    protected QuayCraneInventoryModelBuilder createTwinDischPlannedToSameBlock(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inPlannedDoorDir1,
                                                                               @NotNull DoorDirectionEnum inPlannedDoorDir2, @NotNull DoorDirectionEnum inUfvDoorDirOnVessel1, @NotNull DoorDirectionEnum inUfvDoorDirOnVessel2, @NotNull CompassDirectionEnum inBlockDirection) {
        YardModel yardModel = inModelBuilder.getYardModel();
        ICoordinate coordinate1 = yardModel.coordinate(BLOCK_NAME, 1, 1, 1);
        ICoordinate coordinate2 = yardModel.coordinate(BLOCK_NAME, 1, 2, 1);
        return createTwinDischargeMove(inModelBuilder, coordinate1, coordinate2, inPlannedDoorDir1, inPlannedDoorDir2, inUfvDoorDirOnVessel1, inUfvDoorDirOnVessel2, inBlockDirection);
    }

    /**
     * Places the twin discharges in two blocks, A1 and A2, each at (1, 1, 1), so the truck must
     * deliver them one block at a time.
     */
    protected QuayCraneInventoryModelBuilder createTwinDischPlannedToDiffBlock(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inPlannedDoorDir1,
                                                                                @NotNull DoorDirectionEnum inPlannedDoorDir2, @NotNull DoorDirectionEnum inUfvDoorDirOnVessel1, @NotNull DoorDirectionEnum inUfvDoorDirOnVessel2, @NotNull CompassDirectionEnum inBlockDirection) {
        YardModel yardModel = inModelBuilder.getYardModel();
        ICoordinate coordinate1 = yardModel.coordinate(BLOCK_NAME1, 1, 1, 1);
        ICoordinate coordinate2 = yardModel.coordinate(BLOCK_NAME2, 1, 1, 1);
        return createTwinDischargeMove(inModelBuilder, coordinate1, coordinate2, inPlannedDoorDir1, inPlannedDoorDir2, inUfvDoorDirOnVessel1, inUfvDoorDirOnVessel2, inBlockDirection);
    }

    /**
     * Creates two 20-foot discharge moves, twins the first with the second, writes the models,
     * lays out the yard, sets the block direction and sets the parameters "1"/"2" and "0". Both
     * work instructions are then marked definite. Callers read the moves back with move(0) and
     * move(1) in creation order, so the builder must start with no moves.
     */
    protected QuayCraneInventoryModelBuilder createTwinDischargeMove(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull ICoordinate inCoordinate1, @NotNull ICoordinate inCoordinate2,
                                                             @NotNull DoorDirectionEnum inPlannedDoorDir1, @NotNull DoorDirectionEnum inPlannedDoorDir2, @NotNull DoorDirectionEnum inUfvDoorDirOnVessel1, @NotNull DoorDirectionEnum inUfvDoorDirOnVessel2, @NotNull CompassDirectionEnum inBlockDirection) {
        QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = inModelBuilder.createDischargeMoveLength20()
                .withDestinationYardPosition(inCoordinate1)
                .withPlannedDoorDirection(inPlannedDoorDir1)
                .withCurrentDoorDirection(inUfvDoorDirOnVessel1);
        QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = inModelBuilder.createDischargeMoveLength20()
                .withDestinationYardPosition(inCoordinate2)
                .withPlannedDoorDirection(inPlannedDoorDir2)
                .withCurrentDoorDirection(inUfvDoorDirOnVessel2);
        move1.twinWith(move2);
        harness().writeModels(inModelBuilder, getDefaultConfigModel());
        layoutYard();
        updateBlockDirection(inModelBuilder, inBlockDirection);
        updateTrkEcParameters("1", "2");
        updateAscdrtEcParameter("0");
        session().openAndRun(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate(inModelBuilder.move(0).getWiGkey());
            wi1.updateIsDefiniteMove(true);
            WorkInstruction wi2 = WorkInstruction.hydrate(inModelBuilder.move(1).getWiGkey());
            wi2.updateIsDefiniteMove(true);
        });
        return inModelBuilder;
    }

    /**
     * Unladen leg for twins: both work instructions share one receive assignment, whose dispatch
     * is started from the first instruction and asserted to carry both twins. Only the first
     * move's kind is checked to decide whether to discharge both containers onto the AGV with
     * their own door directions.
     */
    protected void dispatchAndCompleteUnladenTwinsWithDoorDir(@NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove1, @NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove2,
                                                              @NotNull Long inPowGkey, @NotNull Long inQcGkey, @NotNull DoorDirectionEnum inUfvDoorDirOnChe1, @NotNull DoorDirectionEnum inUfvDoorDirOnChe2) throws BizViolation {
        Long itvReceiveWaGkey = createPendingDispatchWa(_agv.getCheGkey(), inMove1.getWiGkey(), inMove2.getWiGkey(), WaMovePurposeEnum.ITV_RECEIVE);
        dispatchTwinItvReceive(inMove1.getWiGkey(), _agv.getCheGkey());
        assertItvDispatched(itvReceiveWaGkey);
        assertTwinsDispatchedWithOneItvWa(itvReceiveWaGkey);
        if (WiMoveKindEnum.VeslDisch.equals(inMove1.getWiMoveKind())) {
            dischargeTwinsWithDoorDirOnAgv(inPowGkey, inQcGkey, inMove1, inMove2, _agv.getCheName(), inUfvDoorDirOnChe1, inUfvDoorDirOnChe2);
        }
        completeItvJob(itvReceiveWaGkey);
    }

    /**
     * Runs a twin discharge into one block. A single laden dispatch serves both containers,
     * because both destinations are in the same block.
     */
    protected void processTwinDischargeToSameBlock(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inDoorDironChe1, @NotNull DoorDirectionEnum inDoorDironChe2,
                                                   @NotNull DoorDirectionEnum inExpectedDoorDir1, @NotNull DoorDirectionEnum inExpectedDoorDir2) throws BizViolation {
        QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = inModelBuilder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = inModelBuilder.move(1);
        dispatchAndCompleteUnladenTwinsWithDoorDir(move1, move2, inModelBuilder.getPowGkey(), inModelBuilder.getQcGKey(), inDoorDironChe1, inDoorDironChe2);
        Long itvDeliverWaGkey = dispatchLadenItv(_agv.getCheGkey());
        processTwinMoveFromAutoTruckIntoSameBlock(inModelBuilder, move1, move2, itvDeliverWaGkey, inDoorDironChe1, inDoorDironChe2, inExpectedDoorDir1, inExpectedDoorDir2);
    }

    /**
     * Keeps the AGV stopped at the ASC while the ASC handles move1 from lift to order completion,
     * and then move2 in the same way. After each lift the door direction must still equal its
     * on-truck value, and after each landing it must equal the expected value. The AGV's unloaded
     * event is sent only after both ASC orders are done, and the final checks confirm that the
     * event changes neither direction.
     */
    protected void processTwinMoveFromAutoTruckIntoSameBlock(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove1,
                                                             @NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove2, @NotNull Long inItvWaGkey, @NotNull DoorDirectionEnum inDoorDirOnChe1, @NotNull DoorDirectionEnum inDoorDirOnChe2, @NotNull DoorDirectionEnum inExpectedDoorDir1, @NotNull DoorDirectionEnum inExpectedDoorDir2) {
        WorkflowExecution itvExecution = WorkflowExecution.create(harness().getUserForYard(), inItvWaGkey);
        itvExecution.advancePast(HandleAgvAtAscToUnload.class);
        Long ascWaGkey1 = dispatchNextWiToAsc(inModelBuilder, inMove1);
        WorkflowExecution ascExecution1 = WorkflowExecution.create(harness().getUserForYard(), ascWaGkey1);
        ascExecution1.advancePast(HandleAscContainerLifted.class);
        assertUfvDoorDirection(inMove1.getUfv().getUfvGkey(), inDoorDirOnChe1);
        ascExecution1.next(new HandleAscContainerLanded());
        assertUfvDoorDirection(inMove1.getUfv().getUfvGkey(), inExpectedDoorDir1);
        ascExecution1.next(new HandleAscOrderCompleted());
        Long ascWaGkey2 = dispatchNextWiToAsc(inModelBuilder, inMove2);
        WorkflowExecution ascExecution2 = WorkflowExecution.create(harness().getUserForYard(), ascWaGkey2);
        ascExecution2.advancePast(HandleAscContainerLifted.class);
        assertUfvDoorDirection(inMove2.getUfv().getUfvGkey(), inDoorDirOnChe2);
        ascExecution2.next(new HandleAscContainerLanded());
        assertUfvDoorDirection(inMove2.getUfv().getUfvGkey(), inExpectedDoorDir2);
        ascExecution2.next(new HandleAscOrderCompleted());
        assertUfvDoorDirection(inMove1.getUfv().getUfvGkey(), inExpectedDoorDir1);
        assertUfvDoorDirection(inMove2.getUfv().getUfvGkey(), inExpectedDoorDir2);
        itvExecution.next(new HandleAgvUnloadedAtAsc());
        assertUfvDoorDirection(inMove1.getUfv().getUfvGkey(), inExpectedDoorDir1);
        assertUfvDoorDirection(inMove2.getUfv().getUfvGkey(), inExpectedDoorDir2);
    }

    /**
     * Runs a twin discharge into two blocks with one laden dispatch per container. The second
     * dispatch happens only after the first container's ASC order is completed, so the truck
     * visits block A1 and then A2 in that order.
     */
    protected void processTwinDischargeToDifferentBlocks(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inDoorDirOnChe1, @NotNull DoorDirectionEnum inDoorDirOnChe2,
                                                         @NotNull DoorDirectionEnum inExpectedDoorDir1, @NotNull DoorDirectionEnum inExpectedDoorDir2) throws BizViolation {
        QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = inModelBuilder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = inModelBuilder.move(1);
        dispatchAndCompleteUnladenTwinsWithDoorDir(move1, move2, inModelBuilder.getPowGkey(), inModelBuilder.getQcGKey(), inDoorDirOnChe1, inDoorDirOnChe2);
        Long itvDeliverWaGkey1 = dispatchLadenItv(_agv.getCheGkey());
        processTwinMoveFromAutoTruckIntoDiffBlocks(inModelBuilder, move1, itvDeliverWaGkey1, inDoorDirOnChe1, inExpectedDoorDir1);
        Long itvDeliverWaGkey2 = dispatchLadenItv(_agv.getCheGkey());
        processTwinMoveFromAutoTruckIntoDiffBlocks(inModelBuilder, move2, itvDeliverWaGkey2, inDoorDirOnChe2, inExpectedDoorDir2);
    }

    /**
     * Unlike the single-move flow, here the door direction must stay at inCurrentDoorDir across
     * both the lift and the AGV unloaded event, and change only when the ASC reports landing. For
     * example, on-truck SOUTH with expected NORTH gives SOUTH, SOUTH, then NORTH. The ASC order is
     * completed at the end so that the next laden dispatch can go ahead.
     */
    protected void processTwinMoveFromAutoTruckIntoDiffBlocks(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove,
                                                              @NotNull Long inItvWaGkey, @NotNull DoorDirectionEnum inCurrentDoorDir, @NotNull DoorDirectionEnum inExpectedDoorDir) {
        WorkflowExecution itvExecution = WorkflowExecution.create(harness().getUserForYard(), inItvWaGkey);
        itvExecution.advancePast(HandleAgvAtAscToUnload.class);
        Long ascWaGkey = dispatchNextWiToAsc(inModelBuilder, inMove);
        WorkflowExecution ascExecution1 = WorkflowExecution.create(harness().getUserForYard(), ascWaGkey);
        ascExecution1.advancePast(HandleAscContainerLifted.class);
        assertUfvDoorDirection(inMove.getUfv().getUfvGkey(), inCurrentDoorDir);
        itvExecution.next(new HandleAgvUnloadedAtAsc());
        assertUfvDoorDirection(inMove.getUfv().getUfvGkey(), inCurrentDoorDir);
        ascExecution1.next(new HandleAscContainerLanded());
        assertUfvDoorDirection(inMove.getUfv().getUfvGkey(), inExpectedDoorDir);
        ascExecution1.next(new HandleAscOrderCompleted());
    }

    /**
     * Twin yard-to-yard move whose targets are both in block A2, at (1, 1, 1) and (1, 2, 1).
     */
    protected void createTwinInterBlockMoveToSameBlock(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inPlannedDoorDir1, @NotNull DoorDirectionEnum inPlannedDoorDir2,
                                                       @NotNull DoorDirectionEnum inCurrentDoorDir1, @NotNull DoorDirectionEnum inCurrentDoorDir2, @NotNull CompassDirectionEnum inBlockDirection, @NotNull TrafficDirectionEnum inTrafficDirection) {
        YardModel yardModel = inModelBuilder.getYardModel();
        ICoordinate toCoordinate1 = yardModel.coordinate(BLOCK_NAME2, 1, 1, 1);
        ICoordinate toCoordinate2 = yardModel.coordinate(BLOCK_NAME2, 1, 2, 1);
        createTwinInterBlockMove(inModelBuilder, inBlockDirection, inTrafficDirection, inPlannedDoorDir1, inPlannedDoorDir2, inCurrentDoorDir1, inCurrentDoorDir2, toCoordinate1, toCoordinate2);
    }

    /**
     * Twin yard-to-yard move whose targets are split between A2 and A3, each at (1, 1, 1).
     */
    protected void createTwinInterBlockMoveToDiffBlock(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inPlannedDoorDir1, @NotNull DoorDirectionEnum inPlannedDoorDir2,
                                                       @NotNull DoorDirectionEnum inCurrentDoorDir1, @NotNull DoorDirectionEnum inCurrentDoorDir2, @NotNull CompassDirectionEnum inBlockDirection, @NotNull TrafficDirectionEnum inTrafficDirection) {
        YardModel yardModel = inModelBuilder.getYardModel();
        ICoordinate toCoordinate1 = yardModel.coordinate(BLOCK_NAME2, 1, 1, 1);
        ICoordinate toCoordinate2 = yardModel.coordinate(BLOCK_NAME3, 1, 1, 1);
        createTwinInterBlockMove(inModelBuilder, inBlockDirection, inTrafficDirection, inPlannedDoorDir1, inPlannedDoorDir2, inCurrentDoorDir1, inCurrentDoorDir2, toCoordinate1, toCoordinate2);
    }

    /**
     * Builds two 20-foot inter-stack moves that start at A1 (1, 1, 1) and A1 (1, 2, 1), twins
     * them, writes and lays out the yard, then sets block direction, traffic direction for all
     * blocks, and the parameters "1"/"2" and "0". Unlike the discharge builders, it neither marks
     * the work instructions definite nor returns anything, so callers take the moves back with
     * move(0) and move(1).
     */
    protected void createTwinInterBlockMove(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull CompassDirectionEnum inBlockDirection, @NotNull TrafficDirectionEnum inTrafficDirection,
                                            @NotNull DoorDirectionEnum inPlannedDoorDir1, @NotNull DoorDirectionEnum inPlannedDoorDir2, @NotNull DoorDirectionEnum inCurrentDoorDir1, @NotNull DoorDirectionEnum inCurrentDoorDir2, @NotNull ICoordinate inToCoordinate1, @NotNull ICoordinate inToCoordinate2) {
        YardModel yardModel = inModelBuilder.getYardModel();
        QuayCraneInventoryModelBuilder.QcMoveBuilder yardMove1 = inModelBuilder.createInterStackMoveLength20()
                .withCurrentYardPosition(yardModel.coordinate(BLOCK_NAME1, 1, 1, 1))
                .withDestinationYardPosition(inToCoordinate1)
                .withCurrentDoorDirection(inCurrentDoorDir1)
                .withPlannedDoorDirection(inPlannedDoorDir1);
        QuayCraneInventoryModelBuilder.QcMoveBuilder yardMove2 = inModelBuilder.createInterStackMoveLength20()
                .withCurrentYardPosition(yardModel.coordinate(BLOCK_NAME1, 1, 2, 1))
                .withDestinationYardPosition(inToCoordinate2)
                .withCurrentDoorDirection(inCurrentDoorDir2)
                .withPlannedDoorDirection(inPlannedDoorDir2);
        yardMove1.twinWith(yardMove2);
        harness().writeModels(inModelBuilder, getDefaultConfigModel());
        layoutYard();
        updateBlockDirection(inModelBuilder, inBlockDirection);
        setTrafficDirection(inModelBuilder.getYardModel(), inModelBuilder.getAllBlocks(), inTrafficDirection);
        updateTrkEcParameters("1", "2");
        updateAscdrtEcParameter("0");
    }

    /**
     * Builds one 20-foot inter-stack move from A1 (1, 1, 1) to A2 (1, 1, 1) and applies the same
     * setup steps as the twin builder. The first parameter call uses "1"/"1" here instead of
     * "1"/"2". It returns the move builder, which is also move(0).
     */
    protected QuayCraneInventoryModelBuilder.QcMoveBuilder createSingleInterBlockMove(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inPlannedDoorDir, @NotNull DoorDirectionEnum inCurrentDoorDir, @NotNull CompassDirectionEnum inBlockDirection, @NotNull TrafficDirectionEnum inTrafficDirection) {
        YardModel yardModel = inModelBuilder.getYardModel();
        QuayCraneInventoryModelBuilder.QcMoveBuilder interBlockMove = inModelBuilder.createInterStackMoveLength20()
                .withCurrentYardPosition(yardModel.coordinate(BLOCK_NAME1, 1, 1, 1))
                .withDestinationYardPosition(yardModel.coordinate(BLOCK_NAME2, 1, 1, 1))
                .withCurrentDoorDirection(inCurrentDoorDir)
                .withPlannedDoorDirection(inPlannedDoorDir);
        harness().writeModels(inModelBuilder, getDefaultConfigModel());
        layoutYard();
        updateBlockDirection(inModelBuilder, inBlockDirection);
        setTrafficDirection(inModelBuilder.getYardModel(), inModelBuilder.getAllBlocks(), inTrafficDirection);
        updateTrkEcParameters("1", "1");
        updateAscdrtEcParameter("0");
        return interBlockMove;
    }

    /**
     * Runs an inter-block move with a correction on the truck. After the unladen receive, the UFV
     * must still have its yard direction. Completing the ASC transfer-out puts it on the truck at
     * inDoorDirOnChe. The first laden run to the destination block is then superseded: the
     * correction is applied, the active assignment is cancelled, and a new laden run is started.
     * From there the corrected direction stands in for the on-truck direction through the ASC
     * lift.
     */
    protected void processInterBlockMoveWithCorrectWiOnItv(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inCurrentDoorDir,
                                                           @NotNull DoorDirectionEnum inDoorDirOnChe, @NotNull DoorDirectionEnum inDoorDirToCorrect, @NotNull CarryPositionEnum inCarryPositionEnum, @NotNull DoorDirectionEnum inExpectedDoorDir) throws BizViolation {
        QuayCraneInventoryModelBuilder.QcMoveBuilder move = inModelBuilder.move(0);
        // Null point-of-work and crane gkeys skip the vessel discharge branch, so the SOUTH passed
        // here is not used for a yard-to-yard move.
        dispatchAndCompleteUnladenItv(move, null, null, DoorDirectionEnum.SOUTH);
        assertUfvDoorDirection(move.getUfv().getUfvGkey(), inCurrentDoorDir);
        completePrevTransferOutMove(inModelBuilder.getCheModel().findOneAsc(), move.getWiGkey());
        assertUfvDoorDirection(move.getUfv().getUfvGkey(), inDoorDirOnChe);
        advanceLadenItvToDestinationBlock();
        assertUfvDoorDirection(move.getUfv().getUfvGkey(), inDoorDirOnChe);
        correctWiOnItv(_agv.getCheGkey(), move.getWiGkey(), inCarryPositionEnum, inDoorDirToCorrect);
        assertUfvDoorDirection(move.getUfv().getUfvGkey(), inDoorDirToCorrect);
        cancelWaForChe(_agv.getCheName());
        WorkflowExecution newItvExecution = advanceLadenItvToDestinationBlock();
        assertUfvDoorDirection(move.getUfv().getUfvGkey(), inDoorDirToCorrect);
        WorkflowExecution ascTransferInExe = processAscLiftAndAssertDoorDir(inModelBuilder, move, inDoorDirToCorrect);
        newItvExecution.next(new HandleAgvUnloadedAtAsc());
        // After the unload event the corrected direction is kept only when the planned direction
        // is ANY. Unlike the single discharge case, there is no relative-direction condition here.
        if (DoorDirectionEnum.ANY.equals(getPlannedDoorDir(move))) {
            assertUfvDoorDirection(move.getUfv().getUfvGkey(), inDoorDirToCorrect);
        } else {
            assertUfvDoorDirection(move.getUfv().getUfvGkey(), inExpectedDoorDir);
        }
        advanceAscMoveComplete(inModelBuilder, move, ascTransferInExe, inExpectedDoorDir);
    }

    /**
     * Runs an uncorrected inter-block move. The UFV must keep its yard direction through the
     * unladen receive, take inDoorDirOnChe once the ASC transfer-out completes, keep it through
     * the destination ASC's lift, and reach inExpectedDoorDir by landing. After the unload event
     * it already has that value, unless the planned direction is ANY.
     */
    protected void processInterBlockMoveAndAssertUfvDoorDir(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull DoorDirectionEnum inCurrentDoorDir,
                                                            @NotNull DoorDirectionEnum inDoorDirOnChe, @NotNull DoorDirectionEnum inExpectedDoorDir) throws BizViolation {
        QuayCraneInventoryModelBuilder.QcMoveBuilder move = inModelBuilder.move(0);
        dispatchAndCompleteUnladenItv(move, null, null, DoorDirectionEnum.SOUTH);
        assertUfvDoorDirection(move.getUfv().getUfvGkey(), inCurrentDoorDir);
        completePrevTransferOutMove(inModelBuilder.getCheModel().findOneAsc(), move.getWiGkey());
        assertUfvDoorDirection(move.getUfv().getUfvGkey(), inDoorDirOnChe);
        WorkflowExecution itvExecution = advanceLadenItvToDestinationBlock();
        WorkflowExecution ascTransferInExe = processAscLiftAndAssertDoorDir(inModelBuilder, move, inDoorDirOnChe);
        itvExecution.next(new HandleAgvUnloadedAtAsc());
        if (DoorDirectionEnum.ANY.equals(getPlannedDoorDir(move))) {
            assertUfvDoorDirection(move.getUfv().getUfvGkey(), inDoorDirOnChe);
        } else {
            assertUfvDoorDirection(move.getUfv().getUfvGkey(), inExpectedDoorDir);
        }
        advanceAscMoveComplete(inModelBuilder, move, ascTransferInExe, inExpectedDoorDir);
    }

    /**
     * Unladen leg for twin yard moves: one shared receive assignment is dispatched from the first
     * instruction, asserted to hold both twins, and completed. There is no discharge step, because
     * the containers are picked up in the yard.
     */
    protected void dispatchAndCompleteUnladenTwins(@NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove1, @NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove2) throws BizViolation {
        Long itvReceiveWaGkey = createPendingDispatchWa(_agv.getCheGkey(), inMove1.getWiGkey(), inMove2.getWiGkey(), WaMovePurposeEnum.ITV_RECEIVE);
        dispatchTwinItvReceive(inMove1.getWiGkey(), _agv.getCheGkey());
        assertItvDispatched(itvReceiveWaGkey);
        assertTwinsDispatchedWithOneItvWa(itvReceiveWaGkey);
        completeItvJob(itvReceiveWaGkey);
    }

    /**
     * Runs a twin inter-block move. Each container's transfer-out is completed separately, so each
     * takes its own on-truck direction. With isSameBlock true, one laden run delivers both: both
     * ASC orders finish before the single unload event. With isSameBlock false, the first run
     * delivers only move1. A second laden run then carries move2, still at its on-truck direction,
     * to the other block, and it is lifted, landed and unloaded there.
     */
    protected void processTwinInterBlockMoveAndAssertUfvDoorDir(@NotNull QuayCraneInventoryModelBuilder inModelBuilder,
                                                                @NotNull DoorDirectionEnum inUfvDoorDir1, @NotNull DoorDirectionEnum inUfvDoorDir2, @NotNull DoorDirectionEnum inDoorDirOnChe1, @NotNull DoorDirectionEnum inDoorDirOnChe2,
                                                                @NotNull DoorDirectionEnum inExpectedDoorDir1, @NotNull DoorDirectionEnum inExpectedDoorDir2, boolean isSameBlock) throws BizViolation {
        QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = inModelBuilder.move(0);
        QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = inModelBuilder.move(1);
        dispatchAndCompleteUnladenTwins(move1, move2);
        assertUfvDoorDirection(move1.getUfv().getUfvGkey(), inUfvDoorDir1);
        assertUfvDoorDirection(move2.getUfv().getUfvGkey(), inUfvDoorDir2);
        completePrevTransferOutMove(inModelBuilder.getCheModel().findOneAsc(), move1.getWiGkey());
        assertUfvDoorDirection(move1.getUfv().getUfvGkey(), inDoorDirOnChe1);
        completePrevTransferOutMove(inModelBuilder.getCheModel().findOneAsc(), move2.getWiGkey());
        assertUfvDoorDirection(move2.getUfv().getUfvGkey(), inDoorDirOnChe2);
        WorkflowExecution itvExecution = advanceLadenItvToDestinationBlock();
        assertUfvDoorDirection(move1.getUfv().getUfvGkey(), inDoorDirOnChe1);
        assertUfvDoorDirection(move2.getUfv().getUfvGkey(), inDoorDirOnChe2);
        WorkflowExecution ascTransferInExe1 = processAscLiftAndAssertDoorDir(inModelBuilder, move1, inDoorDirOnChe1);
        advanceAscMoveComplete(inModelBuilder, move1, ascTransferInExe1, inExpectedDoorDir1);
        if (isSameBlock) {
            WorkflowExecution ascTransferInExe2 = processAscLiftAndAssertDoorDir(inModelBuilder, move2, inDoorDirOnChe2);
            advanceAscMoveComplete(inModelBuilder, move2, ascTransferInExe2, inExpectedDoorDir2);
        }
        itvExecution.next(new HandleAgvUnloadedAtAsc());
        assertUfvDoorDirection(move1.getUfv().getUfvGkey(), inExpectedDoorDir1);
        if (isSameBlock) {
            assertUfvDoorDirection(move2.getUfv().getUfvGkey(), inExpectedDoorDir2);
        } else {
            // Second delivery leg for the split case: move1 must already be final, while move2
            // must be unchanged until its own ASC lift and landing.
            WorkflowExecution itvDeliverExecution2 = advanceLadenItvToDestinationBlock();
            assertUfvDoorDirection(move1.getUfv().getUfvGkey(), inExpectedDoorDir1);
            assertUfvDoorDirection(move2.getUfv().getUfvGkey(), inDoorDirOnChe2);
            WorkflowExecution ascTransferInExe2 = processAscLiftAndAssertDoorDir(inModelBuilder, move2, inDoorDirOnChe2);
            advanceAscMoveComplete(inModelBuilder, move2, ascTransferInExe2, inExpectedDoorDir2);
            itvDeliverExecution2.next(new HandleAgvUnloadedAtAsc());
            assertUfvDoorDirection(move1.getUfv().getUfvGkey(), inExpectedDoorDir1);
            assertUfvDoorDirection(move2.getUfv().getUfvGkey(), inExpectedDoorDir2);
        }
    }

    /**
     * Dispatches the transfer-in to the ASC, advances it past the lift and checks the door
     * direction. It returns the execution paused at that point, so the caller can send AGV events
     * before landing, which the per-case assertions rely on.
     */
    protected WorkflowExecution processAscLiftAndAssertDoorDir(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove, @NotNull DoorDirectionEnum inExpectedDoorDir) {
        Long transferInAscWaGkey = dispatchNextWiToAsc(inModelBuilder, inMove);
        WorkflowExecution ascTransferInExe = WorkflowExecution.create(harness().getUserForYard(), transferInAscWaGkey);
        ascTransferInExe.advancePast(HandleAscContainerLifted.class);
        assertUfvDoorDirection(inMove.getUfv().getUfvGkey(), inExpectedDoorDir);
        return ascTransferInExe;
    }

    /**
     * Completes an ASC execution that was paused after the lift. It sends landed and then order
     * completed, and checks after each that the door direction is inExpectedDoorDir, so order
     * completion must not change the direction set at landing.
     */
    protected void advanceAscMoveComplete(@NotNull QuayCraneInventoryModelBuilder inModelBuilder, @NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove, @NotNull WorkflowExecution inAscWorkflowExec, @NotNull DoorDirectionEnum inExpectedDoorDir) {
        inAscWorkflowExec.next(new HandleAscContainerLanded());
        assertUfvDoorDirection(inMove.getUfv().getUfvGkey(), inExpectedDoorDir);
        inAscWorkflowExec.next(new HandleAscOrderCompleted());
        assertUfvDoorDirection(inMove.getUfv().getUfvGkey(), inExpectedDoorDir);
    }

    /**
     * Dispatches a new laden delivery for the shared AGV and moves it past the travel handler,
     * then through exited origin and arrival at the ASC. It returns the execution stopped there,
     * so the caller sends the unloaded event only after the ASC has lifted. Each call creates a
     * new assignment, which is why a second leg or a post-correction run calls it again.
     */
    protected WorkflowExecution advanceLadenItvToDestinationBlock() {
        Long itvDeliverWaGkey = dispatchLadenItv(_agv.getCheGkey());
        WorkflowExecution itvDeliverExecution = WorkflowExecution.create(harness().getUserForYard(), itvDeliverWaGkey);
        itvDeliverExecution.advancePast(HandleAgvTravelToAscToUnload.class);
        itvDeliverExecution.next(new HandleAgvExitedOrigin());
        itvDeliverExecution.next(new HandleAgvAtAscToUnload());
        return itvDeliverExecution;
    }

    /**
     * Reads the work instruction's planned door direction in its own session. Callers compare it
     * with ANY to choose which direction to expect right after the unload event.
     */
    protected DoorDirectionEnum getPlannedDoorDir(@NotNull QuayCraneInventoryModelBuilder.QcMoveBuilder inMove) {
        return session().openAndGet(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, inMove.getWiGkey());
            Assert.assertNotNull("WorkInstruction not found for wi gkey" + inMove.getWiGkey(), wi);
            return wi.getWiDoorDirection();
        });
    }

    /**
     * In one session, hydrates the CHE and the work instruction, asks the control dispatcher to
     * correct the instruction on the ITV with the given carry position and door direction, and
     * then flags the instruction as having requested laden dispatch. Callers follow this with
     * cancelWaForChe and a fresh laden dispatch.
     */
    private void correctWiOnItv(@NotNull Serializable inCheGkey, @NotNull Long inWiGkey, @NotNull CarryPositionEnum inCarryPositionEnum, @NotNull DoorDirectionEnum inDoorDirOnChe) {
        session().openAndRun(() -> {
            Che che = Che.hydrate(inCheGkey);
            Assert.assertNotNull("Che not found for che gkey" + inCheGkey);
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Assert.assertNotNull("WorkInstruction not found for wi gkey" + inWiGkey, wi);
            ControlTestUtils.getControlDispatcher().correctWiOnItv(che, wi, inCarryPositionEnum, inDoorDirOnChe);
            wi.setLadenDispatchRequested(true);
        });
    }

    /**
     * Cancels every active work assignment for the named CHE inside a session. Callers use it
     * after a correction so that the next laden dispatch creates a new assignment instead of
     * reusing the old one.
     */
    protected void cancelWaForChe(@NotNull String inCheName) {
        session().openAndRun(() -> {
            ControlTestUtils.cancelActiveWasForChe(inCheName);
        });
    }

}
