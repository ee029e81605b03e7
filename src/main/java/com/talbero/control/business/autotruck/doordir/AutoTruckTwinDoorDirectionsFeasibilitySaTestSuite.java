/*
 * Checks door-direction feasibility for twin moves that share a yard row. Each test builds a model
 * through the inherited setupTwinMovesFromSameRow or setupTwinMovesToSameRow with four door
 * directions. It then hands the builder to an inherited assertion that expects the twin pair to be
 * feasible or infeasible. In the from-row cases, every mix of three of one direction and one of
 * the other is expected to fail, and all four equal or two of each are expected to pass. The
 * single to-row case uses a three-and-one mix and still expects success.
 */
package com.talbero.control.business.autotruck.doordir;

import com.talbero.control.business.autotruck.BaseAutoTruckTwinTestCase;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import org.junit.Test;

/**
 * Each test only picks four directions and the expected outcome; building the model and running
 * the feasibility check both happen in the inherited helpers.
 */
public class AutoTruckTwinDoorDirectionsFeasibilitySaTestSuite extends BaseAutoTruckTwinTestCase {

    @Test
    public void testFwdFwdAftFwdInfeasible() {
        // Example: FWD, FWD, AFT, FWD holds three FWD and one AFT, which is the kind of mix every
        // case ending in Infeasible passes.
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);
        // The infeasible assertion takes the same builder that the setup call returned, so setup
        // must run first to supply the moves it checks.
        assertInfeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testFwdFwdFwdAftInfeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT);
        assertInfeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testAftAftAftFwdInfeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);
        assertInfeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testAftAftFwdAftInfeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT);
        assertInfeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testAftFwdFwdFwdInfeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
        assertInfeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testFwdAftFwdFwdInfeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
        assertInfeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testAftFwdAftAftInfeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
        assertInfeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testFwdAftAftAftInfeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
        assertInfeasibleTwinsDoorDirections(modelBuilder);
    }


    //Test Feasible Twin Door Directions
    @Test
    public void testFwdFwdFwdFwdFeasible() {
        // Feasible cases start here: all four directions match, or two FWD and two AFT appear in
        // some order.
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
        assertFeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testAftAftAftAftFeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
        assertFeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testAftFwdAftFwdFeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);
        assertFeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testFwdAftFwdAftFeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);
        assertFeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testFwdFwdAftAftFeasible() {
        // With two of each, FWD, FWD, AFT, AFT passes. Turning the last AFT into FWD gives FWD,
        // FWD, AFT, FWD, which testFwdFwdAftFwdInfeasible expects to fail.
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
        assertFeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testAftFwdFwdAftFeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.AFT, DoorDirectionEnum.FWD,
                DoorDirectionEnum.FWD, DoorDirectionEnum.AFT);
        assertFeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testFwdAftAftFwdFeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                DoorDirectionEnum.AFT, DoorDirectionEnum.FWD);
        assertFeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testAftAftFwdFwdFeasible() {
        RtgModelBuilder modelBuilder = setupTwinMovesFromSameRow(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT,
                DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
        assertFeasibleTwinsDoorDirections(modelBuilder);
    }

    @Test
    public void testNoDoorDirectionCheckForVesselDisch() {
        // Builds the twin moves toward the same row instead of from it. FWD, AFT, AFT, AFT is the
        // three-and-one mix that testFwdAftAftAftInfeasible rejects when the moves come from the
        // same row.
        RtgModelBuilder builder = setupTwinMovesToSameRow(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT,
                DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
        // Expecting feasibility here shows the door-direction rule is not applied to the
        // to-same-row setup, so a change that starts checking it there would make this test fail.
        assertFeasibleTwinsDoorDirections(builder);

    }
}
