package com.talbero.control.business.autotruck.doordir;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderCompleted;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.model.StackBlock;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.junit.Before;
import org.junit.Test;

/**
 * TestSuite for ASC and intra-block door direction
 */
public class IntraBlockDoorDirSaTestSuite extends BaseN4Test implements RtgMixin {

    /**
     * The crane's start stack and the move's from and to coordinates all use this block, so the
     * move stays inside one block.
     */
    protected static final String BLOCK_NAME_1 = "A1";
    protected RtgModelBuilder _modelBuilder;

    /**
     * JUnit 4 creates a new instance for each test, so the null check normally builds a fresh lane
     * A model every time.
     */
    @Before
    public void setup() {
        if (_modelBuilder == null) {
            _modelBuilder = RtgModelFactory.newBuilderForLaneA();
        }
    }

    /**
     * In every test the expected final direction equals the unit's current direction. Neither the
     * planned direction (ANY, UNKNOWN or a compass value) nor the block direction changes it.
     */
    @Test
    public void testUfvSouthPlanAnyBlockSouth() {
        //Ufv Dir is SOUTH
        //Plan Dir is ANY
        //Block Dir is SOUTH
        createIntraBlockTestData(DoorDirectionEnum.SOUTH, DoorDirectionEnum.ANY, CompassDirectionEnum.SOUTH);
        processIntraBlockMove(DoorDirectionEnum.SOUTH);
    }

    @Test
    public void testUfvNorthPlanAnyBlockSouth() {
        //Ufv Dir is NORTH
        //Plan Dir is ANY
        //Block Dir is SOUTH
        createIntraBlockTestData(DoorDirectionEnum.NORTH, DoorDirectionEnum.ANY, CompassDirectionEnum.SOUTH);
        processIntraBlockMove(DoorDirectionEnum.NORTH);
    }

    @Test
    public void testUfvSouthPlanAnyBlockNorth() {
        //Ufv Dir is SOUTH
        //Plan Dir is ANY
        //Block Dir is NORTH
        createIntraBlockTestData(DoorDirectionEnum.SOUTH, DoorDirectionEnum.ANY, CompassDirectionEnum.NORTH);
        processIntraBlockMove(DoorDirectionEnum.SOUTH);
    }

    @Test
    public void testUfvNorthBlockPlanAnyNorth() {
        //Ufv Dir is NORTH
        //Plan Dir is ANY
        //Block Dir is NORTH
        createIntraBlockTestData(DoorDirectionEnum.NORTH, DoorDirectionEnum.ANY, CompassDirectionEnum.NORTH);
        processIntraBlockMove(DoorDirectionEnum.NORTH);
    }

    @Test
    public void testUfvNorthPlanUnknownBlockNorth() {
        //Ufv Dir is NORTH
        //Plan Dir is UNKNOWN
        //Block Dir is NORTH
        createIntraBlockTestData(DoorDirectionEnum.NORTH, DoorDirectionEnum.UNKNOWN, CompassDirectionEnum.NORTH);
        processIntraBlockMove(DoorDirectionEnum.NORTH);
    }

    @Test
    public void testUfvNorthPlanSouthBlockNorth() {
        //Ufv Dir is NORTH
        //Plan Dir is SOUTH
        //Block Dir is NORTH
        createIntraBlockTestData(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH, CompassDirectionEnum.NORTH);
        processIntraBlockMove(DoorDirectionEnum.NORTH);
    }

    @Test
    public void testUfvNorthPlanEastBlockNorth() {
        //Ufv Dir is NORTH
        //Plan Dir is EAST
        //Block Dir is NORTH
        createIntraBlockTestData(DoorDirectionEnum.NORTH, DoorDirectionEnum.EAST, CompassDirectionEnum.NORTH);
        processIntraBlockMove(DoorDirectionEnum.NORTH);
    }

    @Test
    public void testUfvSouthPlanEastBlockNorth() {
        //Ufv Dir is SOUTH
        //Plan Dir is EAST
        //Block Dir is NORTH
        createIntraBlockTestData(DoorDirectionEnum.SOUTH, DoorDirectionEnum.EAST, CompassDirectionEnum.NORTH);
        processIntraBlockMove(DoorDirectionEnum.SOUTH);
    }

    @Test
    public void testUfvNorthPlanEastBlockSouth() {
        //Ufv Dir is NORTH
        //Plan Dir is EAST
        //Block Dir is SOUTH
        createIntraBlockTestData(DoorDirectionEnum.NORTH, DoorDirectionEnum.EAST, CompassDirectionEnum.SOUTH);
        processIntraBlockMove(DoorDirectionEnum.NORTH);
    }

    @Test
    public void testUfvEastPlanEastBlockSouth() {
        //Ufv Dir is EAST
        //Plan Dir is EAST
        //Block Dir is SOUTH
        createIntraBlockTestData(DoorDirectionEnum.EAST, DoorDirectionEnum.EAST, CompassDirectionEnum.SOUTH);
        processIntraBlockMove(DoorDirectionEnum.EAST);
    }

    /**
     * Sets up one ASC at stack (1,1) of block A1 and dispatches one move to it, from (1,1,1) to
     * (3,1,1) in the same block.
     */
    private void createIntraBlockTestData(@NotNull DoorDirectionEnum inUfvDoorDir,
                                          @NotNull DoorDirectionEnum inPlannedDoorDir,
                                          @NotNull CompassDirectionEnum inBlockDoorDir) {

        RtgModelBuilder.RtgCraneBuilder che1 = _modelBuilder.createCrane()
                .coveringEntireLane()
                .withProperty(RtgModelBuilder.CHE_KIND, CheKindEnum.ASC)
                .withLastKnownPosition(_modelBuilder.stack(BLOCK_NAME_1, 1, 1));

        _modelBuilder.createIntrastackMove()
                .from(_modelBuilder.coordinate(BLOCK_NAME_1, 1, 1, 1))
                .to(_modelBuilder.coordinate(BLOCK_NAME_1, 3, 1, 1))
                .dispatchMoveToCrane(che1)
                .withCurrentDoorDirection(inUfvDoorDir)
                .withPlannedDoorDirection(inPlannedDoorDir);

        // Models are written before the block direction is set, because the update hydrates each
        // StackBlock by its gkey.
        harness().writeModels(_modelBuilder);

        updateBlockDirection(_modelBuilder, inBlockDoorDir);
    }

    private void updateBlockDirection(@NotNull RtgModelBuilder inModelBuilder,
                                      @NotNull CompassDirectionEnum inBlockDirection) {
        // Runs inside a session so the hydrated blocks can be updated. Every block the builder
        // holds gets the same direction, not just A1.
        session().openAndRun(() -> {
            for (IBlock block : inModelBuilder.getAllBlocks()) {
                StackBlock stackBlock = StackBlock.hydrate(block.getBlockGkey());
                stackBlock.updateStkblkDirection(inBlockDirection);
            }
        });
    }

    /**
     * Drives the single move to completion and checks the unit's door direction after landing and
     * again after the order completes, so a change at either step fails the test.
     */
    private void processIntraBlockMove(@NotNull DoorDirectionEnum inExpectedUfvDoorDir) {
        // Index 0 is the only move createIntraBlockTestData adds.
        RtgModelBuilder.RtgMoveBuilder move = _modelBuilder.move(0);

        Long waGkey = (Long) move.findResource(RtgModelBuilder.CHE_WA_GKEY);
        // Without a work assignment key there is no workflow to execute, so the test stops here
        // instead of failing later.
        TestCase.assertNotNull(waGkey);

        WorkflowExecution workflowExecution = execute(waGkey);
        // Steps through the lift handler without checks; door direction is only asserted from
        // landing onward.
        workflowExecution.advancePast(HandleAscContainerLifted.class);
        workflowExecution.next(new HandleAscContainerLanded());

        assertUfvDoorDirection(move.getUfvGkey(), inExpectedUfvDoorDir);
        workflowExecution.next(new HandleAscOrderCompleted());

        assertUfvDoorDirection(move.getUfvGkey(), inExpectedUfvDoorDir);


    }


}
