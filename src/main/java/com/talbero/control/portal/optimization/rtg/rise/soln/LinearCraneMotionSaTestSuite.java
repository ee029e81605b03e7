/*
 * Unit tests that pin down how LinearCraneMotion behaves: how each setter changes the motion type
 * and the start, intermediate and end positions, when a push is applied or ignored, how extents
 * and distances are read, and how copying, cloning and deep equality work. Each test builds its
 * own motion, so the tests share no state and can run in any order. Two tests expect an
 * AssertionError, so they pass only if the motion class raises one for an IDLE setCurrent and for
 * pushing an ASSIGNED motion.
 */
package com.talbero.control.portal.optimization.rtg.rise.soln;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class LinearCraneMotionSaTestSuite {

    @Test
    public void testSetStartPosition() {
        // An ASSIGNED motion moves only its start, but an IDLE one drags its intermediate and end
        // to the new start as well, so an idle crane stays where it begins the slot.
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 1, 2, 3);
        assignedMotion.setStartPosition(-1);
        assertEquals(-1, assignedMotion.getStartPosition());
        assertEquals(2, assignedMotion.getIntermediatePosition());
        assertEquals(3, assignedMotion.getEndPosition());
        LinearCraneMotion idleMotion = new LinearCraneMotion(MotionType.IDLE, 1, 2, 3);
        idleMotion.setStartPosition(-1);
        assertEquals(-1, idleMotion.getStartPosition());
        assertEquals(-1, idleMotion.getIntermediatePosition());
        assertEquals(-1, idleMotion.getEndPosition());
    }

    @Test
    public void testSetAssigned() {
        // setAssigned keeps the existing start (1) and replaces only the intermediate and end,
        // here with 10 and 20.
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.IDLE, 1, 2, 3);
        assignedMotion.setAssigned(10, 20);
        assertEquals(MotionType.ASSIGNED, assignedMotion.getMotionType());
        assertEquals(1, assignedMotion.getStartPosition());
        assertEquals(10, assignedMotion.getIntermediatePosition());
        assertEquals(20, assignedMotion.getEndPosition());
    }

    @Test
    public void testSetCurrent() {
        // Only an already busy motion may be marked CURRENT; the next test shows that an IDLE one
        // is rejected.
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 1, 2, 3);
        assignedMotion.setCurrent();
        assertEquals(MotionType.CURRENT, assignedMotion.getMotionType());
    }

    @Test(expected = AssertionError.class)
    public void testSetCurrentThrows() {
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.IDLE, 1, 2, 3);
        assignedMotion.setCurrent();
    }

    @Test
    public void testGetEndPosition() {
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 1, 2, 3);
        assertEquals(3, assignedMotion.getEndPosition());
    }


    @Test
    public void testPushLeft() {
        // A default motion is IDLE at 0, 0, 0 (see testPushLeftIgnore), so a target of -1 lies to
        // its left and turns it into a REPOSITION that ends at -1 while its start stays 0.
        LinearCraneMotion assignedMotion = new LinearCraneMotion();
        assignedMotion.pushLeft(-1);
        assertEquals(MotionType.REPOSITION, assignedMotion.getMotionType());
        assertEquals(0, assignedMotion.getStartPosition());
        assertEquals(-1, assignedMotion.getIntermediatePosition());
        assertEquals(-1, assignedMotion.getEndPosition());
    }

    @Test
    public void testPushLeftIgnore() {
        // A target of 1 is to the right of position 0, so a left push leaves the idle motion
        // unchanged.
        LinearCraneMotion assignedMotion = new LinearCraneMotion();
        assignedMotion.pushLeft(1);
        assertEquals(MotionType.IDLE, assignedMotion.getMotionType());
        assertEquals(0, assignedMotion.getStartPosition());
        assertEquals(0, assignedMotion.getIntermediatePosition());
        assertEquals(0, assignedMotion.getEndPosition());
    }

    /**
     * A busy motion must not be pushed, so an ASSIGNED motion at 0 is expected to fail even though
     * -1 is to its left.
     */
    @Test(expected = AssertionError.class)
    public void testPushLeftThrows() {
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 0, 0, 0);
        assignedMotion.pushLeft(-1);
    }

    @Test
    public void testPushRight() {
        // This mirrors testPushLeft: a target of 1 lies right of 0, so the motion becomes a
        // REPOSITION ending at 1.
        LinearCraneMotion assignedMotion = new LinearCraneMotion();
        assignedMotion.pushRight(1);
        assertEquals(MotionType.REPOSITION, assignedMotion.getMotionType());
        assertEquals(0, assignedMotion.getStartPosition());
        assertEquals(1, assignedMotion.getIntermediatePosition());
        assertEquals(1, assignedMotion.getEndPosition());
    }

    @Test
    public void testPushRightIgnore() {
        LinearCraneMotion assignedMotion = new LinearCraneMotion();
        assignedMotion.pushRight(-1);
        assertEquals(MotionType.IDLE, assignedMotion.getMotionType());
        assertEquals(0, assignedMotion.getStartPosition());
        assertEquals(0, assignedMotion.getIntermediatePosition());
        assertEquals(0, assignedMotion.getEndPosition());
    }

     /**
      * Placing -1 in each of the three positions in turn shows that the leftmost coordinate is the
      * minimum of start, intermediate and end.
      */
     @Test
    public void testGetLeftMostCoord() {
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, -1, 0, 0);
        assertEquals(-1, assignedMotion.getLeftMostCoord());
        assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 0, -1, 0);
        assertEquals(-1, assignedMotion.getLeftMostCoord());
        assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 0, 0, -1);
        assertEquals(-1, assignedMotion.getLeftMostCoord());
    }

    /**
     * The same three placements with +1 show that the rightmost coordinate is the maximum of the
     * three positions.
     */
    @Test
    public void testGetRightMostCoord() {
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 1, 0, 0);
        assertEquals(1, assignedMotion.getRightMostCoord());
        assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 0, 1, 0);
        assertEquals(1, assignedMotion.getRightMostCoord());
        assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 0, 0, 1);
        assertEquals(1, assignedMotion.getRightMostCoord());
    }

    /**
     * A reposition from 0 to 10 and one from 10 to 0 both give 10, and IDLE and ASSIGNED motions
     * report 0, so only REPOSITION motions add reposition distance.
     */
    @Test
    public void testGetRepositionDistance() {
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.REPOSITION, 0, 10, 0);
        assertEquals(10, assignedMotion.getRepositionDistance());
        assignedMotion = new LinearCraneMotion(MotionType.REPOSITION, 10, 0, 0);
        assertEquals(10, assignedMotion.getRepositionDistance());
        assignedMotion = new LinearCraneMotion(MotionType.IDLE, 0, 10, 0);
        assertEquals(0, assignedMotion.getRepositionDistance());
        assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 0, 10, 0);
        assertEquals(0, assignedMotion.getRepositionDistance());
    }

    /**
     * For ASSIGNED motions, start 0 to intermediate 10 and start 10 to intermediate 0 both give
     * 10, and CURRENT and IDLE give 0, so only newly assigned work counts as unladen travel.
     */
    @Test
    public void testGetUnladenDistance() {
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 0, 10, 0);
        assertEquals(10, assignedMotion.getUnladenDistance());
        assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 10, 0, 0);
        assertEquals(10, assignedMotion.getUnladenDistance());
        assignedMotion = new LinearCraneMotion(MotionType.CURRENT, 0, 10, 0);
        assertEquals(0, assignedMotion.getUnladenDistance());
        assignedMotion = new LinearCraneMotion(MotionType.IDLE, 0, 10, 0);
        assertEquals(0, assignedMotion.getUnladenDistance());
    }

    @Test
    public void testReset() {
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 1, 2, 3);
        assignedMotion.reset();
        assertEquals(MotionType.IDLE, assignedMotion.getMotionType());
        assertEquals(0, assignedMotion.getStartPosition());
        assertEquals(0, assignedMotion.getIntermediatePosition());
        assertEquals(0, assignedMotion.getEndPosition());
    }

    @Test
    public void testCopyValueOf() {
        // The target starts as a default IDLE motion, so the copied values 1, 2, 3 can only have
        // come from the source.
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 1, 2, 3);
        LinearCraneMotion copyTo = new LinearCraneMotion();
        copyTo.copyValueOf(assignedMotion);
        assertEquals(MotionType.ASSIGNED, assignedMotion.getMotionType());
        assertEquals(1, copyTo.getStartPosition());
        assertEquals(2, copyTo.getIntermediatePosition());
        assertEquals(3, copyTo.getEndPosition());
    }

    @Test
    public void testSafeClone() {
        // The clone must be a separate object that still compares deep-equal to the original.
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 1, 2, 3);
        LinearCraneMotion copy = assignedMotion.safeClone();
        assertNotSame(assignedMotion, copy);
        assertTrue(assignedMotion.deepEquals(copy));
    }

    @Test
    public void testDeepEquals() {
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.ASSIGNED, 1, 2, 3);
        assertTrue(assignedMotion.deepEquals(assignedMotion));
    }

    @Test
    public void testSetReposition() {
        // setReposition keeps the start (1) and sends both the intermediate and the end to the
        // target (4).
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.IDLE, 1, 2, 3);
        assignedMotion.setReposition(4);
        assertEquals(MotionType.REPOSITION, assignedMotion.getMotionType());
        assertEquals(1, assignedMotion.getStartPosition());
        assertEquals(4, assignedMotion.getIntermediatePosition());
        assertEquals(4, assignedMotion.getEndPosition());
    }

    @Test
    public void testSetRepositionAlreadyIsReposition() {
        // A motion that is already a REPOSITION is overwritten as well: its 2 and 3 both become 1.
        LinearCraneMotion assignedMotion = new LinearCraneMotion(MotionType.REPOSITION, 1, 2, 3);
        assignedMotion.setReposition(1);
        assertEquals(MotionType.REPOSITION, assignedMotion.getMotionType());
        assertEquals(1, assignedMotion.getStartPosition());
        assertEquals(1, assignedMotion.getIntermediatePosition());
        assertEquals(1, assignedMotion.getEndPosition());
    }
}
