/*
 * Unit tests for LinearCranePositionModel, built with a crane count, a time-slot count and a
 * minimum separation distance. Motions are held per crane and per time slot in
 * _craneMotion[crane][slot]. The tests set crane motions through the model's setters or by writing
 * _craneMotion directly, then check the motion types, positions, reposition distances and conflict
 * flags that result. Coordinates are EasyMock mocks that answer only getXCoord(). The last tests
 * check that cloning, copying and deepEquals keep separate arrays and compare contents.
 */
package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.google.common.primitives.Booleans;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgConfigStrategy;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class LinearCranePositionModelSaTestSuite {

    @Test
    public void testConstructor() {
        // One crane and two slots: the outer array is sized by crane count, while _conflicts has
        // one entry per time slot, so both lengths here come from different constructor arguments.
        LinearCranePositionModel linearCranePositionModel = create(1, 2, 0);
        Assert.assertEquals(1, linearCranePositionModel._craneMotion.length);
        Assert.assertEquals(2, linearCranePositionModel._timeSlotCount);
        Assert.assertEquals(2, linearCranePositionModel._conflicts.length);
        // Every slot of crane 0 must already hold a motion object, because later tests call
        // getters on entries without creating them first.
        Assert.assertFalse("constructor should populate array", Arrays.asList(linearCranePositionModel._craneMotion[0]).contains(null));
        Assert.assertFalse("constructor should not have any conflicts", Booleans.contains(linearCranePositionModel._conflicts, true));
        Assert.assertFalse(linearCranePositionModel.hasConflicts());
    }

    @Test
    public void testSetCraneInitialPosition() {
        LinearCranePositionModel linearCranePositionModel = create(2, 2, 0);
        ICoordinate coordinate = EasyMock.createMock(ICoordinate.class);
        EasyMock.expect(coordinate.getXCoord()).andReturn(2.2).anyTimes();
        EasyMock.replay(coordinate);
        linearCranePositionModel.setCraneInitialPosition(0, coordinate);
        // An x coordinate of 2.2 is expected to come out as position 2, and all three positions of
        // the first slot take that value.
        Assert.assertEquals(2, linearCranePositionModel._craneMotion[0][0].getStartPosition());
        Assert.assertEquals(2, linearCranePositionModel._craneMotion[0][0].getIntermediatePosition());
        Assert.assertEquals(2, linearCranePositionModel._craneMotion[0][0].getEndPosition());

        // Only crane 0 in slot 0 changes: its next slot and the other crane's first slot keep
        // position 0.
        Assert.assertEquals(0, linearCranePositionModel._craneMotion[0][1].getStartPosition());
        Assert.assertEquals(0, linearCranePositionModel._craneMotion[1][0].getStartPosition());
    }

    @Test
    public void testSetCraneHasCurrentMove() {
        LinearCranePositionModel linearCranePositionModel = create(2, 2, 0);
        ICoordinate coordinate = EasyMock.createMock(ICoordinate.class);
        EasyMock.expect(coordinate.getXCoord()).andReturn(2.2).anyTimes();
        EasyMock.replay(coordinate);
        // Arguments are crane 1, slot 0, then the two coordinates; the current-move flag is then
        // applied to crane 1.
        linearCranePositionModel.setCraneAssigned(1, 0, coordinate, coordinate);
        linearCranePositionModel.setCraneHasCurrentMove(1);
        Assert.assertEquals(MotionType.IDLE, linearCranePositionModel._craneMotion[0][0].getMotionType());
        // The assigned motion in slot 0 becomes CURRENT, while slot 1 of the same crane and all of
        // crane 0 stay IDLE.
        Assert.assertEquals(MotionType.CURRENT, linearCranePositionModel._craneMotion[1][0].getMotionType());
        Assert.assertEquals(MotionType.IDLE, linearCranePositionModel._craneMotion[1][1].getMotionType());
    }

    @Test
    public void testSetCraneAssigned() {
        LinearCranePositionModel linearCranePositionModel = create(2, 2, 0);

        ICoordinate leftCoord = EasyMock.createMock(ICoordinate.class);
        EasyMock.expect(leftCoord.getXCoord()).andReturn(2.2).anyTimes();

        ICoordinate rightCoord = EasyMock.createMock(ICoordinate.class);
        EasyMock.expect(rightCoord.getXCoord()).andReturn(5.0).anyTimes();

        EasyMock.replay(leftCoord, rightCoord);

        linearCranePositionModel.setCraneAssigned(1, 0, leftCoord, rightCoord);
        Assert.assertEquals(MotionType.IDLE, linearCranePositionModel._craneMotion[0][0].getMotionType());
        Assert.assertEquals(MotionType.IDLE, linearCranePositionModel._craneMotion[0][1].getMotionType());
        Assert.assertEquals(MotionType.IDLE, linearCranePositionModel._craneMotion[1][1].getMotionType());

        // Only crane 1 in slot 0 changes. Its start stays 0, the position it held before. The
        // first coordinate, 2.2, becomes intermediate 2 and the second, 5.0, becomes end 5.
        Assert.assertEquals(MotionType.ASSIGNED, linearCranePositionModel._craneMotion[1][0].getMotionType());
        Assert.assertEquals(0, linearCranePositionModel._craneMotion[1][0].getStartPosition());
        Assert.assertEquals(2, linearCranePositionModel._craneMotion[1][0].getIntermediatePosition());
        Assert.assertEquals(5, linearCranePositionModel._craneMotion[1][0].getEndPosition());
    }

    @Test
    public void testUpdateStartPositionFromPreviousTimeslot0() {
        LinearCranePositionModel linearCranePositionModel = create(1, 2, 0);
        // A null motion in slot 0 must not matter for slot 0: the test passes only if the call
        // completes without throwing.
        linearCranePositionModel._craneMotion[0][0] = null;
        linearCranePositionModel.updateStartPositionFromPrevious(0);
    }

    @Test
    public void testUpdateStartPositionFromPreviousTimeslot1() {
        LinearCranePositionModel linearCranePositionModel = create(2, 2, 0);
        linearCranePositionModel._craneMotion[0][0].setAssigned(2, 3);
        linearCranePositionModel._craneMotion[1][0].setAssigned(4, 5);
        // Slot 0 ends at 3 for crane 0 and at 5 for crane 1 (the second setAssigned argument), and
        // these ends must become the slot 1 start positions.
        linearCranePositionModel.updateStartPositionFromPrevious(1);

        Assert.assertEquals(3, linearCranePositionModel._craneMotion[0][1].getStartPosition());
        Assert.assertEquals(5, linearCranePositionModel._craneMotion[1][1].getStartPosition());
    }

    @Test
    public void testRepositionIdleCranes() {
        LinearCranePositionModel linearCranePositionModel = create(3, 2, 0);
        // Crane 1 moves through -10 and 20 while cranes 0 and 2 stay idle at 0, so the idle
        // neighbours must move 10 to the left and 20 to the right to clear it.
        linearCranePositionModel.setCraneAssigned(1, 0, createCoordinate(-10), createCoordinate(20));

        linearCranePositionModel.repositionIdleCranes(0);
        Assert.assertEquals(10, linearCranePositionModel._craneMotion[0][0].getRepositionDistance());

        Assert.assertEquals(20, linearCranePositionModel._craneMotion[2][0].getRepositionDistance());
    }

    @Test
    public void testRepositionIdleCranesForCurrentMove() {
        LinearCranePositionModel linearCranePositionModel = create(3, 2, 0);
        linearCranePositionModel.setCraneAssigned(1, 0, createCoordinate(-10), createCoordinate(20));
        // Marking the move as CURRENT must not change how far the idle neighbours are pushed, so
        // the same 10 and 20 are expected.
        linearCranePositionModel.setCraneHasCurrentMove(1);

        linearCranePositionModel.repositionIdleCranes(0);
        Assert.assertEquals(10, linearCranePositionModel._craneMotion[0][0].getRepositionDistance());

        Assert.assertEquals(20, linearCranePositionModel._craneMotion[2][0].getRepositionDistance());
    }

    @Test
    public void testRepositionIdleCranesTwice() {
        LinearCranePositionModel linearCranePositionModel = create(3, 2, 0);
        linearCranePositionModel.setCraneAssigned(1, 0, createCoordinate(-10), createCoordinate(20));

        linearCranePositionModel.repositionIdleCranes(0);
        Assert.assertEquals(10, linearCranePositionModel._craneMotion[0][0].getRepositionDistance());
        Assert.assertEquals(20, linearCranePositionModel._craneMotion[2][0].getRepositionDistance());

        // The second assignment pushes further. The expected 100 and 120 show that a repeated call
        // replaces the earlier reposition distances instead of adding to them; 110 and 140 would
        // mean they had built up.
        linearCranePositionModel.setCraneAssigned(1, 0, createCoordinate(-100), createCoordinate(120));

        linearCranePositionModel.repositionIdleCranes(0);
        Assert.assertEquals(100, linearCranePositionModel._craneMotion[0][0].getRepositionDistance());
        Assert.assertEquals(120, linearCranePositionModel._craneMotion[2][0].getRepositionDistance());
    }

    @Test
    public void testIsConflict() {
        // Seven cranes in one slot with zero separation, each with its own start and end, so
        // isConflict can be checked pair by pair. The third argument is passed as 0 and then as 1
        // for the same pairs.
        final LinearCranePositionModel model = create(7, 1, 0);
        model.setCraneAssigned(0, 0, createCoordinate(10), createCoordinate(20));
        model.setCraneAssigned(1, 0, createCoordinate(15), createCoordinate(25));
        model.setCraneAssigned(2, 0, createCoordinate(0), createCoordinate(25));
        model.setCraneAssigned(3, 0, createCoordinate(25), createCoordinate(10));
        model.setCraneAssigned(4, 0, createCoordinate(10), createCoordinate(0));
        model.setCraneAssigned(5, 0, createCoordinate(25), createCoordinate(0));
        model.setCraneAssigned(6, 0, createCoordinate(10), createCoordinate(10));

        LinearCraneMotion[] withinGroup = getCraneMotionAtTimeSlot(model, 0);
        // These two locals are not read by any assertion.
        LinearCraneMotion leftCrane = model._craneMotion[0][0];
        LinearCraneMotion rightCrane = model._craneMotion[1][0];

        // Argument order matters: (3, 4) conflicts but (4, 3) does not when the third argument is
        // 0. With 1, more pairs conflict, including (0, 1) and (4, 3).
        Assert.assertFalse(model.isConflict(withinGroup[0], withinGroup[1], 0));
        Assert.assertTrue(model.isConflict(withinGroup[0], withinGroup[2], 0));
        Assert.assertTrue(model.isConflict(withinGroup[2], withinGroup[0], 0));
        Assert.assertTrue(model.isConflict(withinGroup[0], withinGroup[5], 0));
        Assert.assertFalse(model.isConflict(withinGroup[4], withinGroup[1], 0));
        Assert.assertTrue(model.isConflict(withinGroup[4], withinGroup[6], 0));
        Assert.assertTrue(model.isConflict(withinGroup[6], withinGroup[5], 0));
        Assert.assertTrue(model.isConflict(withinGroup[3], withinGroup[4], 0));
        Assert.assertFalse(model.isConflict(withinGroup[4], withinGroup[3], 0));

        Assert.assertTrue(model.isConflict(withinGroup[0], withinGroup[1], 1));
        Assert.assertTrue(model.isConflict(withinGroup[0], withinGroup[2], 1));
        Assert.assertTrue(model.isConflict(withinGroup[2], withinGroup[0], 1));
        Assert.assertTrue(model.isConflict(withinGroup[0], withinGroup[5], 1));
        Assert.assertFalse(model.isConflict(withinGroup[4], withinGroup[1], 1));
        Assert.assertTrue(model.isConflict(withinGroup[1], withinGroup[4], 1));
        Assert.assertTrue(model.isConflict(withinGroup[4], withinGroup[6], 1));
        Assert.assertTrue(model.isConflict(withinGroup[6], withinGroup[5], 1));
        Assert.assertTrue(model.isConflict(withinGroup[3], withinGroup[4], 1));
        Assert.assertTrue(model.isConflict(withinGroup[4], withinGroup[3], 1));
    }

    @Test
    public void testIsConflictWithActualSafetyDistance() {
        // The separation comes from the real config strategy, and the coordinates are multiples of
        // 940, 470 and 500. The layout follows the zero-distance test, so most expectations
        // repeat.
        final long actualSafetyDistance = new BasicRtgConfigStrategy().getCraneMinimumSeparationDistanceCm();
        final LinearCranePositionModel model = create(7, 1, actualSafetyDistance);
        model.setCraneAssigned(0, 0, createCoordinate(3 * 940), createCoordinate(6 * 940));
        model.setCraneAssigned(1, 0, createCoordinate(9 * 470), createCoordinate(15 * 470));
        model.setCraneAssigned(2, 0, createCoordinate(0), createCoordinate(14 * 500));
        model.setCraneAssigned(3, 0, createCoordinate(15 * 470), createCoordinate(6 * 470));
        model.setCraneAssigned(4, 0, createCoordinate(3 * 940), createCoordinate(0));
        model.setCraneAssigned(5, 0, createCoordinate(15 * 470), createCoordinate(0));
        model.setCraneAssigned(6, 0, createCoordinate(3 * 940), createCoordinate(3 * 940));

        LinearCraneMotion[] withinGroup = getCraneMotionAtTimeSlot(model, 0);
        LinearCraneMotion leftCrane = model._craneMotion[0][0];
        LinearCraneMotion rightCrane = model._craneMotion[1][0];

        Assert.assertFalse(model.isConflict(withinGroup[0], withinGroup[1], 0));
        Assert.assertTrue(model.isConflict(withinGroup[0], withinGroup[2], 0));
        Assert.assertTrue(model.isConflict(withinGroup[2], withinGroup[0], 0));
        Assert.assertTrue(model.isConflict(withinGroup[0], withinGroup[5], 0));

        Assert.assertFalse(model.isConflict(withinGroup[4], withinGroup[1], 0));
        Assert.assertTrue(model.isConflict(withinGroup[4], withinGroup[6], 0));
        Assert.assertTrue(model.isConflict(withinGroup[6], withinGroup[5], 0));
        Assert.assertTrue(model.isConflict(withinGroup[3], withinGroup[4], 0));
        Assert.assertFalse(model.isConflict(withinGroup[4], withinGroup[3], 0));

        Assert.assertTrue(model.isConflict(withinGroup[0], withinGroup[1], 1));
        Assert.assertTrue(model.isConflict(withinGroup[0], withinGroup[2], 1));
        Assert.assertTrue(model.isConflict(withinGroup[2], withinGroup[0], 1));
        Assert.assertTrue(model.isConflict(withinGroup[0], withinGroup[5], 1));
        // Unlike the zero-distance case, (4, 1) with third argument 1 now conflicts, so the
        // configured separation widens what counts as a conflict.
        Assert.assertTrue(model.isConflict(withinGroup[4], withinGroup[1], 1));
        Assert.assertTrue(model.isConflict(withinGroup[1], withinGroup[4], 1));
        Assert.assertTrue(model.isConflict(withinGroup[4], withinGroup[6], 1));
        Assert.assertTrue(model.isConflict(withinGroup[6], withinGroup[5], 1));
        Assert.assertTrue(model.isConflict(withinGroup[3], withinGroup[4], 1));
        Assert.assertTrue(model.isConflict(withinGroup[4], withinGroup[3], 1));
    }

    @Test
    public void testFindConflictsIgnoresIdleCranes() {
        LinearCranePositionModel model = create(2, 1, 0);

        // With no assignments, every crane is idle and no conflict may be flagged for the slot.
        model.findConflicts(0);
        Assert.assertFalse(model.hasConflict(0));
    }

    @Test
    public void testFindConflictsIgnoresOngoingMoves() {
        LinearCranePositionModel model = create(2, 1, 0);
        model.setCraneAssigned(0, 0, createCoordinate(10), createCoordinate(20));
        model.setCraneAssigned(1, 0, createCoordinate(15), createCoordinate(15));

        // Both cranes overlap, but both are CURRENT; a pair of ongoing moves must not be flagged.
        model.setCraneHasCurrentMove(0);
        model.setCraneHasCurrentMove(1);

        model.findConflicts(0);
        Assert.assertFalse(model.hasConflict(0));
    }

    @Test
    public void testFindConflictsWithOngoingMove() {
        LinearCranePositionModel model = create(2, 1, 0);
        model.setCraneAssigned(0, 0, createCoordinate(10), createCoordinate(20));
        model.setCraneAssigned(1, 0, createCoordinate(15), createCoordinate(15));

        // The same overlap with only crane 0 CURRENT must be flagged, so one ongoing move paired
        // with an assigned move still counts.
        model.setCraneHasCurrentMove(0);

        model.findConflicts(0);
        Assert.assertTrue(model.hasConflict(0));
    }

    @Test
    public void testFindConflictsIgnoresRepositions() {
        LinearCranePositionModel model = create(2, 1, 0);
        model.setCraneAssigned(0, 0, createCoordinate(1), createCoordinate(20));
        // Crane 1 only repositions via pushRight, which must not be counted as a conflict against
        // crane 0's assigned move.
        model._craneMotion[1][0].pushRight(20);

        model.findConflicts(0);
        Assert.assertFalse(model.hasConflict(0));
    }

    @Test
    public void testFindConflictsAdjacentCranes() {
        LinearCranePositionModel model = create(2, 1, 0);
        // The cranes meet exactly at 10 with zero separation; as neighbours this is expected to
        // pass without a conflict.
        model.setCraneAssigned(0, 0, createCoordinate(0), createCoordinate(10));
        model.setCraneAssigned(1, 0, createCoordinate(10), createCoordinate(20));

        model.findConflicts(0);
        Assert.assertFalse(model.hasConflict(0));
    }

    @Test
    public void testFindConflictsNonAdjacentCranes() {
        LinearCranePositionModel model = create(3, 1, 0);
        model.setCraneAssigned(0, 0, createCoordinate(0), createCoordinate(10));
        // The same shared point 10 on cranes 0 and 2, with idle crane 1 between them, is expected
        // to conflict.
        model.setCraneAssigned(2, 0, createCoordinate(10), createCoordinate(20));

        model.findConflicts(0);
        Assert.assertTrue(model.hasConflict(0));
    }

    @Test
    public void testFindConflictsShortCircuit() {
        LinearCranePositionModel model = create(3, 1, 0);
        model.setCraneAssigned(0, 0, createCoordinate(10), createCoordinate(20));
        model.setCraneAssigned(1, 0, createCoordinate(15), createCoordinate(15));
        // Crane 2's motion is removed. The conflict between cranes 0 and 1 must still be reported
        // without the call failing on the null entry.
        model._craneMotion[2][0] = null;

        model.findConflicts(0);
        Assert.assertTrue(model.hasConflict(0));
    }

    @Test
    public void testSafeClone() {
        LinearCranePositionModel model = create(2, 1, 0);
        model.setCraneAssigned(0, 0, createCoordinate(1), createCoordinate(2));
        LinearCranePositionModel clone = model.safeClone();

        Assert.assertNotSame(model, clone);
        Assert.assertTrue(model.deepEquals(clone));

        // An identity-based set: add returns false if the same array object was already added. So
        // every add succeeding proves that no outer or per-crane array, and not the conflict
        // array, is shared between the model and its clone.
        Set<Object> uniqueArrayInstances = Collections.newSetFromMap(new IdentityHashMap<>());
        Assert.assertTrue(uniqueArrayInstances.add(clone._conflicts));
        Assert.assertTrue(uniqueArrayInstances.add(clone._craneMotion));
        Assert.assertTrue(uniqueArrayInstances.add(clone._craneMotion[0]));
        Assert.assertTrue(uniqueArrayInstances.add(clone._craneMotion[1]));

        Assert.assertTrue(uniqueArrayInstances.add(model._conflicts));
        Assert.assertTrue(uniqueArrayInstances.add(model._craneMotion));
        Assert.assertTrue(uniqueArrayInstances.add(model._craneMotion[0]));
        Assert.assertTrue(uniqueArrayInstances.add(model._craneMotion[1]));
    }

    @Test
    public void testCopyValueOf() {
        LinearCranePositionModel model = create(2, 1, 0);
        LinearCranePositionModel modelCopy = create(2, 1, 0);

        model.setCraneAssigned(0, 0, createCoordinate(1), createCoordinate(2));
        // copyValueOf writes into an existing model of the same size, and the assigned motion type
        // must carry over along with the positions.
        modelCopy.copyValueOf(model);

        Assert.assertTrue(model.deepEquals(modelCopy));
        Assert.assertEquals(MotionType.ASSIGNED, modelCopy._craneMotion[0][0].getMotionType());
    }

    @Test
    public void testDeepEquals() {
        LinearCranePositionModel model1 = create(2, 1, 0);
        LinearCranePositionModel model2 = create(2, 1, 0);

        model1.setCraneAssigned(0, 0, createCoordinate(1), createCoordinate(2));
        model2.setCraneAssigned(0, 0, createCoordinate(1), createCoordinate(2));
        Assert.assertTrue(model1.deepEquals(model2));

        // Changing only the end coordinate of one motion from 2 to 3 must make deepEquals return
        // false.
        model1.setCraneAssigned(0, 0, createCoordinate(1), createCoordinate(3));
        Assert.assertFalse(model1.deepEquals(model2));
    }

    /**
     * Collects one time slot across all cranes, so element i is crane i's motion in that slot; the
     * entries are the model's own objects, not copies.
     */
    LinearCraneMotion[] getCraneMotionAtTimeSlot(LinearCranePositionModel inModel, int inTimeSlot) {
        LinearCraneMotion[] array = new LinearCraneMotion[inModel._craneMotion.length];
        for(int i = 0; i < array.length; i++) {
            array[i] = inModel._craneMotion[i][inTimeSlot];
        }
        return array;
    }

    /**
     * The mock is replayed before it is returned and allows any number of getXCoord calls. The
     * model may read a coordinate more than once.
     */
    ICoordinate createCoordinate(double inXCoord) {
        ICoordinate coordinate = EasyMock.createMock(ICoordinate.class);
        EasyMock.expect(coordinate.getXCoord()).andReturn(inXCoord).anyTimes();
        EasyMock.replay(coordinate);
        return coordinate;
    }

    LinearCranePositionModel create(
            int inCraneCount,
            int inTimeSlotCount,
            long inMinimumSafetyDistance) {
        return new LinearCranePositionModel(inCraneCount, inTimeSlotCount, inMinimumSafetyDistance);
    }
}
