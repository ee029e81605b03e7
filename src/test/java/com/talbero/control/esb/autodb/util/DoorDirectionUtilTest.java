/*
 * Pins the mapping between a door given in block terms (NORTH, SOUTH) and one on the carrier (FWD,
 * AFT) at a transfer zone, which depends on the block's compass direction and the lane's traffic
 * direction. It also pins the strings produced for quay crane and rail doors.
 * computeDoorDirOnItvBasedOnTzTrafficDir and pickDoorDirAtTzBasedOnTrafficDirection are checked as
 * inverses for each traffic direction. All calls are static and share no state, so the tests can
 * run in any order.
 */
package com.talbero.control.esb.autodb.util;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Door directions that the automation database orders carry: at a transfer zone (relative to the lane's traffic),
 * at the quay crane and at the rail.
 */
public class DoorDirectionUtilTest {

    /**
     * Short aliases keep each of the four cases per direction on one line.
     */
    private static final TrafficDirectionEnum ASC = TrafficDirectionEnum.ASCENDING;
    private static final TrafficDirectionEnum DESC = TrafficDirectionEnum.DESCENDING;

    @Test
    public void transferZoneDoorOnTheCarrierFollowsTheLanesTrafficAndBack() {
        final CompassDirectionEnum north = CompassDirectionEnum.NORTH;
        // the door as it stands in the block, to the door on the carrier
        assertEquals(DoorDirectionEnum.FWD, DoorDirectionUtil.computeDoorDirOnItvBasedOnTzTrafficDir(north, ASC, DoorDirectionEnum.NORTH));
        assertEquals(DoorDirectionEnum.AFT, DoorDirectionUtil.computeDoorDirOnItvBasedOnTzTrafficDir(north, ASC, DoorDirectionEnum.SOUTH));
        // Descending traffic flips the ascending mapping: with a north block, NORTH becomes AFT
        // and SOUTH becomes FWD.
        assertEquals(DoorDirectionEnum.AFT, DoorDirectionUtil.computeDoorDirOnItvBasedOnTzTrafficDir(north, DESC, DoorDirectionEnum.NORTH));
        assertEquals(DoorDirectionEnum.FWD, DoorDirectionUtil.computeDoorDirOnItvBasedOnTzTrafficDir(north, DESC, DoorDirectionEnum.SOUTH));
        // and the door on the carrier back to the block
        assertEquals(DoorDirectionEnum.NORTH, DoorDirectionUtil.pickDoorDirAtTzBasedOnTrafficDirection(north, ASC, DoorDirectionEnum.FWD));
        // This reverses the ascending SOUTH to AFT case above.
        assertEquals(DoorDirectionEnum.SOUTH, DoorDirectionUtil.pickDoorDirAtTzBasedOnTrafficDirection(north, ASC, DoorDirectionEnum.AFT));
        // Descending again flips it: FWD goes back to SOUTH, mirroring DESC SOUTH to FWD.
        assertEquals(DoorDirectionEnum.SOUTH, DoorDirectionUtil.pickDoorDirAtTzBasedOnTrafficDirection(north, DESC, DoorDirectionEnum.FWD));
        assertEquals(DoorDirectionEnum.NORTH, DoorDirectionUtil.pickDoorDirAtTzBasedOnTrafficDirection(north, DESC, DoorDirectionEnum.AFT));

        // no guess without a block direction or a door of the right kind
        assertEquals(DoorDirectionEnum.UNKNOWN,
                DoorDirectionUtil.computeDoorDirOnItvBasedOnTzTrafficDir(CompassDirectionEnum.UNKNOWN, ASC, DoorDirectionEnum.NORTH));
        // FWD is already a carrier door, so the block-to-carrier call gives UNKNOWN instead of
        // passing it through.
        assertEquals(DoorDirectionEnum.UNKNOWN, DoorDirectionUtil.computeDoorDirOnItvBasedOnTzTrafficDir(north, ASC, DoorDirectionEnum.FWD));
        // ANY names no side, so there is nothing to map back.
        assertEquals(DoorDirectionEnum.UNKNOWN, DoorDirectionUtil.pickDoorDirAtTzBasedOnTrafficDirection(north, ASC, DoorDirectionEnum.ANY));
        // NORTH is a block door, not a carrier one, so the reverse call also gives UNKNOWN.
        assertEquals(DoorDirectionEnum.UNKNOWN, DoorDirectionUtil.pickDoorDirAtTzBasedOnTrafficDirection(north, ASC, DoorDirectionEnum.NORTH));
    }

    @Test
    public void quayCraneAndRailDoorDirections() {
        // a missing input gives no quay crane door direction; any door, or a tank with a stated door, is NA
        final CompassDirectionEnum south = CompassDirectionEnum.SOUTH;
        // Each null is tried alone, and each gives null rather than "NA", so callers can tell a
        // missing input from a direction that does not apply.
        assertNull(DoorDirectionUtil.getAutoDbQcDoorDirection(null, south, true, false));
        assertNull(DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.FWD, null, true, false));
        assertNull(DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.FWD, south, null, false));
        assertNull(DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.FWD, south, true, null));
        assertEquals("NA", DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.ANY, south, true, false));
        // Same inputs as the null cases with the last flag set: NA wins even though a FWD door is
        // given.
        assertEquals("NA", DoorDirectionUtil.getAutoDbQcDoorDirection(DoorDirectionEnum.FWD, south, true, true));

        // at the rail: the stack's side towards the track and the block's row door give yard or track side
        assertEquals("UNKNOWN", DoorDirectionUtil.getAgvRailDoorDirectionString(BooleanTriStateEnum.NULL, "HIGHROW"));
        // An UNKNOWN row door gives "UNKNOWN" even with a known side; all results here are
        // strings, not enum values.
        assertEquals("UNKNOWN", DoorDirectionUtil.getAgvRailDoorDirectionString(BooleanTriStateEnum.TRUE, "UNKNOWN"));
        // With TRUE, HIGHROW maps to YARDSIDE and LOWROW to TRACKSIDE; FALSE swaps both, so the
        // tri-state acts as a flip of the row door.
        assertEquals("YARDSIDE", DoorDirectionUtil.getAgvRailDoorDirectionString(BooleanTriStateEnum.TRUE, "HIGHROW"));
        assertEquals("TRACKSIDE", DoorDirectionUtil.getAgvRailDoorDirectionString(BooleanTriStateEnum.TRUE, "LOWROW"));
        assertEquals("TRACKSIDE", DoorDirectionUtil.getAgvRailDoorDirectionString(BooleanTriStateEnum.FALSE, "HIGHROW"));
        assertEquals("YARDSIDE", DoorDirectionUtil.getAgvRailDoorDirectionString(BooleanTriStateEnum.FALSE, "LOWROW"));
    }
}
